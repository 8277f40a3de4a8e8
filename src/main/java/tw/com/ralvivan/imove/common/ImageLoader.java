package tw.com.ralvivan.imove.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import tw.com.ralvivan.imove.R;

/**
 * Loads web images into ImageViews in the background and keeps them in memory. A view that is
 * reused for another address shows only the image last asked for it.
 */
public class ImageLoader {

	private Context mContext;
	private Map<String, Bitmap> mCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		mContext = context;
	}

	public void DisplayImage(String url, ImageView imageView) {
		mImageViews.put(imageView, url);
		Bitmap bitmap = mCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageDrawable(null);
			new LoadImageTask(url, imageView).execute();
		}
	}

	private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private String mUrl;
		private ImageView mImageView;
		private int mRetry = 0;

		LoadImageTask(String url, ImageView imageView) {
			mUrl = url;
			mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			while (bitmap == null && mRetry < mContext.getResources().getInteger(R.integer.max_retry_number)) {
				bitmap = UtilsBitmap.loadWebBitmap(mUrl);
				mRetry++;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				mCache.put(mUrl, bitmap);
				if (mUrl.equals(mImageViews.get(mImageView))) {
					mImageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
