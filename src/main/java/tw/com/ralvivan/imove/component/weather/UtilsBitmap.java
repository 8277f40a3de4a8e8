/*
 * Static helpers that load bitmaps from a URL or a file path, and crop and scale a bitmap to a
 * square. Web loads copy the whole response into a byte array and decode it in memory.
 * loadAndSaveWebBitmap also writes those bytes to a file, which loadLocalBitmapAndAutoDownload
 * reads on later calls instead of downloading. I/O failures are logged and give null rather than
 * an exception, and streams are closed through closeStream.
 */
package tw.com.ralvivan.imove.component.weather;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class UtilsBitmap {
	private static final String TAG = "BitmapUtils";

	/**
	 * 4 KB, used both as the buffered streams' size and as the chunk size in copy.
	 */
	private static final int IO_BUFFER_SIZE = 4 * 1024;

	public static Bitmap loadWebBitmap(String src) {
		Bitmap bitmap = null;
		InputStream in = null;
		BufferedOutputStream out = null;

		try {
			in = new BufferedInputStream(new URL(src).openStream(), IO_BUFFER_SIZE);

			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			copy(in, out);
			// Without this flush, up to 4 KB could still sit in the buffer and be missing from
			// toByteArray.
			out.flush();

			final byte[] data = dataStream.toByteArray();
			// Gives null when the bytes are not a decodable image, so callers must check for null
			// even when no IOException occurred.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			Log.e(TAG, "Could not load Bitmap from: " + src);
			e.printStackTrace();
		} finally {
			closeStream(in);
			closeStream(out);
		}

		return bitmap;
	}

	public static Bitmap loadLocalBitmap(String path) {
		Bitmap bitmap = null;
		File file = new File(path);
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(path);
		}
		return bitmap;
	}

	public static Bitmap loadLocalBitmapAndAutoDownload(String localPath, String webPath) {
		Bitmap bitmap = null;
		File file = new File(localPath);
		// A file that exists but fails to decode yields null; no download is tried in that case.
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(localPath);
		} else {
			// 當沒有指定的照片時
			bitmap = loadAndSaveWebBitmap(webPath, localPath);
		}
		return bitmap;
	}

	public static Bitmap loadAndSaveWebBitmap(String src, String file_name) {
		Bitmap bitmap = null;
		InputStream in = null;
		BufferedOutputStream out = null;

		try {
			Log.i(TAG, "download photo from: " + src);
			Log.i(TAG, "save to: " + file_name);
			in = new BufferedInputStream(new URL(src).openStream(), IO_BUFFER_SIZE);
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			copy(in, out);
			out.flush();

			final byte[] data = dataStream.toByteArray();
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// The raw downloaded bytes are written to the file even when decoding above gave null.
			out = new BufferedOutputStream(new FileOutputStream(file_name), IO_BUFFER_SIZE);
			out.write(data);
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "Could not load/save Bitmap from: " + src);
			e.printStackTrace();
		} finally {
			closeStream(in);
			closeStream(out);
		}
		return bitmap;
	}

	public static Bitmap getResizedPhoto(Bitmap bitmap, int result_width) {
		Bitmap newbitmap = null;
		// A null input gives null. Otherwise a landscape bitmap is cropped to a centred square:
		// 400x300 gives x = 200 - 150 = 50 and a 300x300 square. A portrait one keeps its top
		// square: 300x400 gives 300x300 from y = 0. A square passes through uncropped.
		if (bitmap != null) {
			// crop into square photo
			if (bitmap.getWidth() > bitmap.getHeight()) {
				int x = bitmap.getWidth() / 2 - bitmap.getHeight() / 2;
				int y = 0;
				int width = bitmap.getHeight();
				int height = bitmap.getHeight();
				bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
			} else if (bitmap.getWidth() < bitmap.getHeight()) {
				int x = 0;
				int y = 0;
				int width = bitmap.getWidth();
				int height = bitmap.getWidth();
				bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
			}

			// Resize into specific width
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			float newWidth = (float) result_width;

			// One factor for both axes keeps the result square: a 300 side with result_width 150
			// gives 0.5 and a 150x150 bitmap.
			float scaleWidth = (float) newWidth / width;
			float scaleHeight = scaleWidth;

			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);
			// recreate the new Bitmap
			newbitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

		}
		return newbitmap;
	}

	/**
	 * Close errors are logged and swallowed so that the second stream in a finally block still
	 * gets closed.
	 */
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e(TAG, "Could not close stream", e);
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		// read returns -1 at end of stream; only the count actually read is written, since the
		// last chunk may be short.
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}
}
