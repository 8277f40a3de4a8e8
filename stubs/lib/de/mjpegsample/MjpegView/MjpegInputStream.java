// Stand-in for the MjpegView sample's stream (de.mjpegsample.MjpegView): reads the JPEG frames
// of a multipart (multipart/x-mixed-replace) camera stream, each from its start marker (FF D8)
// to its end marker (FF D9). read(url) opens the stream and notes whether the connection timed
// out.
package de.mjpegsample.MjpegView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class MjpegInputStream extends DataInputStream {

	private static final int TIMEOUT_MS = 10000;

	private static volatile boolean sTimeOut;

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in));
	}

	/**
	 * Opens the stream at url, or gives null when it cannot be opened; isTimeOut then tells
	 * whether that was because the connection timed out.
	 */
	public static MjpegInputStream read(String url) {
		sTimeOut = false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			return new MjpegInputStream(connection.getInputStream());
		} catch (SocketTimeoutException e) {
			sTimeOut = true;
		} catch (IOException e) {
		}
		return null;
	}

	public static boolean isTimeOut() {
		return sTimeOut;
	}

	/**
	 * The next frame of the stream, or null at its end or when the frame is not an image.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		int previous = -1;
		int b;
		// Skips the part's headers up to the frame's start marker.
		while ((b = read()) != -1) {
			if (previous == 0xFF && b == 0xD8) {
				break;
			}
			previous = b;
		}
		if (b == -1) {
			return null;
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0xFF);
		frame.write(0xD8);
		previous = -1;
		while ((b = read()) != -1) {
			frame.write(b);
			if (previous == 0xFF && b == 0xD9) {
				byte[] data = frame.toByteArray();
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			previous = b;
		}
		return null;
	}
}
