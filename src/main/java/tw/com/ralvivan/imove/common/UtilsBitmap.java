/*
 * Loads bitmaps from URLs and local files and makes square thumbnails. Web loads buffer the whole
 * response in memory through copy before decoding it. loadAndSaveWebBitmap also writes the raw
 * bytes to a file, which loadLocalBitmapAndAutoDownload reads on later calls instead of
 * downloading again. getResizedPhoto crops to a square and then scales to the requested width.
 * Failures are logged and return null rather than throwing.
 */
package tw.com.ralvivan.imove.common;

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
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	
	public static Bitmap loadWebBitmap(String url){
		Bitmap bitmap = null;
		InputStream in = null;
		BufferedOutputStream buff_out = null;
	
		// A null or empty URL returns null before any network access.
		if(url==null || url.equals("")){
			return bitmap;
		}
		
		try {
			in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);
			
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			buff_out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			copy(in, buff_out);
			buff_out.flush();
			
			byte[] data = dataStream.toByteArray();
			// decodeByteArray returns null when the bytes are not a readable image, so callers
			// must handle null on success as well as on IOException.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			
		} catch (IOException e) {
			Log.e(TAG, "Could not load Bitmap from: " + url);
			e.printStackTrace();
		} finally {
			closeStream(in);
			closeStream(buff_out);
		}
		
		return bitmap;
	}

	

	public static Bitmap loadLocalBitmap(String src){
		Bitmap retBimtap = null;
		String file_name = src;
		
		// 判斷圖檔是否存在
		File imageFile = new File(file_name);
		if (imageFile.exists()) {
			// 如果存在，直接讀取原本的檔案
			
			retBimtap = BitmapFactory.decodeFile(file_name);
		}

		return retBimtap;
	}	
	
	
	
	public static Bitmap loadLocalBitmapAndAutoDownload(String localFilePath, String webFilePath){
		Bitmap retBimtap = null;
		// 判斷圖檔是否存在
		File imageFile = new File(localFilePath);
		// Only the file's existence is checked, so a file that exists but cannot be decoded yields
		// null without a new download.
		if (imageFile.exists()) {
			// 如果存在，直接讀取原本的檔案
			retBimtap = BitmapFactory.decodeFile(localFilePath);
		} else {
			//下載並儲存圖像
			retBimtap = loadAndSaveWebBitmap(webFilePath, localFilePath);
		}
		return retBimtap;
	}
	
	/* 下載並儲存圖像 */
	public static Bitmap loadAndSaveWebBitmap(String url, String file_name){
		Bitmap bitmap = null;
		InputStream in = null;
		BufferedOutputStream buff_out = null;
		
		try {
			Log.i(TAG, "download photo from: " + url);
			Log.i(TAG, "save to: " + file_name);
			in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			
			buff_out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			copy(in, buff_out);
			buff_out.flush();
			
			byte[] data = dataStream.toByteArray();
			
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			
			// The bytes are written even when decoding gave null, so a bad download is still saved
			// under the local path.
			FileOutputStream file_out = new FileOutputStream(file_name);
			// Reassigning buff_out means the finally block closes this file stream.
			buff_out = new BufferedOutputStream(file_out, IO_BUFFER_SIZE);
			buff_out.write(data);
			buff_out.flush();
		} catch (IOException e) {
			Log.e(TAG, "Could not load/save Bitmap from: " + url);
			e.printStackTrace();
		} finally {
			closeStream(in);
			closeStream(buff_out);
		}
		
		return bitmap;
	}
	
	public static Bitmap getResizedPhoto(Bitmap bm, int newWidth){
		Bitmap resizedBitmap = null;
		
		if (bm != null) {
			// 裁切圖片
			if (bm.getWidth() > bm.getHeight()) {
				bm = Bitmap.createBitmap(bm, bm.getWidth() / 2
						- bm.getHeight() / 2, 0, bm.getHeight(),
						bm.getHeight());
			} else if (bm.getWidth() < bm.getHeight()) {
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
						bm.getWidth());
			}

			int width = bm.getWidth();
			int height = bm.getHeight();
			
			// One factor scales both axes because the image is square now, e.g. a newWidth of 100
			// on a 300 square gives about 0.333 and a 100x100 result.
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = scaleWidth;
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);
			// recreate the new Bitmap
			resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
					matrix, false);
		}
		
		return resizedBitmap;
	}
	
	/**
	 * Close errors are logged and swallowed, so cleanup in finally blocks never throws.
	 */
	private static void closeStream(Closeable stream){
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
		// Reads in 4 KB chunks until read returns -1 at end of stream, writing only the bytes
		// actually read each time.
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}
}
