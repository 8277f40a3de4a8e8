// Stand-in for Google's android-imageloader (com.google.android.imageloader): fetches an
// image's URL on a background task and sets the bitmap on the image view it is bound to, then
// tells the callback, if one is given.
package com.google.android.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {

	public interface Callback {
		void onImageLoaded(ImageView view, String url);

		void onImageError(ImageView view, String url, Throwable error);
	}

	private static ImageLoader sInstance;

	/**
	 * The URL each view was last bound to; a fetch for an older binding of a reused view is dropped.
	 */
	private final Map<ImageView, String> mBindings = new WeakHashMap<ImageView, String>();

	private ImageLoader() {
	}

	public static synchronized ImageLoader get(Context context) {
		if (sInstance == null) {
			sInstance = new ImageLoader();
		}
		return sInstance;
	}

	public void bind(ImageView view, String url, Callback callback) {
		mBindings.put(view, url);
		view.setImageDrawable(null);
		// Fetches anew on every bind; the library keeps loaded bitmaps in a cache.
		new LoadImageTask(view, url, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

		private final ImageView mView;
		private final String mUrl;
		private final Callback mCallback;
		private Throwable mError;

		LoadImageTask(ImageView view, String url, Callback callback) {
			mView = view;
			mUrl = url;
			mCallback = callback;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
				try {
					InputStream in = connection.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap == null) {
						mError = new RuntimeException("Not an image: " + mUrl);
					}
					return bitmap;
				} finally {
					connection.disconnect();
				}
			} catch (Exception e) {
				mError = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The same string object, so that a null URL compares too.
			if (mBindings.get(mView) != mUrl) {
				return;
			}
			if (bitmap != null) {
				mView.setImageBitmap(bitmap);
				if (mCallback != null) {
					mCallback.onImageLoaded(mView, mUrl);
				}
			} else if (mCallback != null) {
				mCallback.onImageError(mView, mUrl, mError);
			}
		}
	}
}
