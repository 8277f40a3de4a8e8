package tw.com.ralvivan.imove.utils.lazyloading;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from their URLs off the UI thread and sets them on the ImageViews, keeping the
 * bitmaps in memory. An ImageView reused for another URL before its image arrives is left alone.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	private static ImageLoader mInstance;

	/**
	 * Entries are never removed here, so every loaded bitmap stays in memory.
	 */
	private Map<String, Bitmap> mCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * The URL each ImageView waits for.
	 */
	private Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * At most three downloads run at once; further ones queue.
	 */
	private ExecutorService mExecutor = Executors.newFixedThreadPool(3);

	private ImageLoader() {
	}

	/**
	 * The context is not used; one instance serves the whole process.
	 */
	public static synchronized ImageLoader getInstance(Context context) {
		if (mInstance == null)
			mInstance = new ImageLoader();
		return mInstance;
	}

	/**
	 * The activity is used to set the image on its UI thread.
	 */
	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		if (url == null || url.equals(""))
			return;
		// Recorded before the cache check, so a later URL for the same view overrides an earlier
		// pending one.
		mImageViews.put(imageView, url);
		Bitmap bitmap = mCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// The same URL requested twice before it arrives downloads twice.
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url);
				// A failed load caches nothing and leaves the view as it was, so the next call
				// retries.
				if (bitmap == null)
					return;
				mCache.put(url, bitmap);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (url.equals(mImageViews.get(imageView)))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private Bitmap loadBitmap(String url) {
		InputStream in = null;
		try {
			in = new URL(url).openConnection().getInputStream();
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Log.e(TAG, "load " + url, e);
			return null;
		} finally {
			// Runs on failure too; an error on close is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
