package tw.com.ralvivan.imove.common;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Json String Loader 取得 json 字串
 */
public class JsonStringLoader {
	// Log tag
	private static final String TAG = "JsonStringLoader";
	private static final int SERVER_TIMEOUT_LIMIT = 90000; 
	private static final int APPROX_MAX_PAGE_SIZE = 1024;
	private static final String BOUNDARY = "----FormBoundaryW63ptMbVgDE0xoOP";
	private static final String IMAGE_PNG = "image/png";
	private static final String IMAGE_JPG = "image/jpg";
	private static final String OCTET_STREAM = "application/octet-stream";
	
	/**
	 * 生成請求字串
	 * 
	 * @param key
	 *            請求鍵
	 * @param value
	 *            請求值
	 * @return 請求字串
	 */
	public static String genParamsString(String[] key, String[] value) {
		String result = "";
		try {
			// A null array yields an empty string because the exception is swallowed here;
			// mismatched lengths do the same.
			List<BasicNameValuePair> params = genParams(key, value);
			result = URLEncodedUtils.format(params, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * 生成 pairs 物件
	 * 
	 * @param key
	 *            請求鍵
	 * @param value
	 *            請求值
	 * @return pairs 物件
	 */
	public static List<BasicNameValuePair> genParams(String[] key,
			String[] value) {
		List<BasicNameValuePair> params = null;
		try {
			params = new LinkedList<BasicNameValuePair>();
			// Pairs follow key order; value must be at least as long as key or the whole list is
			// lost to the catch.
			for (int i = 0; i < key.length; i++) {
				params.add(new BasicNameValuePair(key[i], value[i]));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return params;
	}

	/**
	 * 取得指定網址的回傳字串
	 * 
	 * @param url
	 *            資料網址
	 * @return 回傳的字串
	 * @throws IOException
	 */
	public static String stringOfUrl(String url) throws IOException {
		// An empty params string makes this a plain GET, since no body is written below.
		return stringOfUrl(url, "");
	}

	/**
	 * 取得指定網址的回傳字串
	 * 
	 * @param url
	 *            資料網址
	 * @param params
	 *            請求參數清單
	 * @return 回傳的字串
	 * @throws IOException
	 */
	public static String stringOfUrl(String url, List<BasicNameValuePair> params)
			throws IOException {
		// Pairs are UTF-8 form-encoded, e.g. a=1 and b=x y become "a=1&b=x+y".
		return stringOfUrl(url, URLEncodedUtils.format(params, "UTF-8"));

	}

	/**
	 * 取得指定網址的回傳字串
	 * 
	 * @param url
	 *            資料網址
	 * @param params
	 *            請求參數字串
	 * @return 回傳的字串
	 * 
	 * @throws IOException
	 */
	public static String stringOfUrl(String url, String params)
			throws IOException {
		// Returns null on any failure, including timeouts and HTTP errors, and the empty string
		// when the body is empty; callers must check for both.
		URL aURL = null;
		String json = null;
		HttpURLConnection urlConn = null;
		InputStream in = null;
		boolean success = true;
		try {
			/* Set the connection url. And open the connection. */
			disableConnectionReuseIfNecessary();
			aURL = new URL(url);
			Log.d(TAG, "request: " + url);
			urlConn = (HttpURLConnection) aURL.openConnection();

			urlConn.setConnectTimeout(SERVER_TIMEOUT_LIMIT);
			urlConn.setReadTimeout(SERVER_TIMEOUT_LIMIT);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("Connection", "close");
			urlConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			Log.w("test", url + "?" + params + "===========params");

			/* Create BufferedOutputStream and output the params. */
			if (params != null && !params.equals("")) {
				Log.i(TAG, params);
				urlConn.setDoOutput(true);
				// Chunk length 0 lets the platform pick a default chunk size, so no Content-Length
				// is sent with the body. Only a request with a body streams (a GET must not).
				urlConn.setChunkedStreamingMode(0);
				urlConn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				BufferedOutputStream out = new BufferedOutputStream(urlConn
						.getOutputStream());
				// getBytes uses the platform charset; the encoded string is ASCII, so this matches
				// the declared form encoding.
				out.write(params.getBytes());
				out.flush();
				out.close();
			}

			/* Get the response body message. */
			in = new BufferedInputStream(urlConn.getInputStream(), 8192);
			// Only gzip is unwrapped, although deflate is also advertised; a deflate body would be
			// returned as raw bytes.
			if ("gzip".equals(urlConn.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			ByteArrayBuffer baf = new ByteArrayBuffer(APPROX_MAX_PAGE_SIZE);
			byte[] buf = new byte[APPROX_MAX_PAGE_SIZE];
			// Reads until end of stream, so the whole body is held in memory regardless of the
			// buffer size.
			while (true) {
				int read = 0;
				read = in.read(buf);
				if (read == -1) {
					break;
				}
				baf.append(buf, 0, read);
			}
			json = new String(baf.toByteArray(), "UTF-8");
			if (json.length() == 0) {
				Log.e(TAG, "(" + url + ") len: " + json.length());
			} else {
				Log.d(TAG, "(" + url + ") len: " + json.length());
			}
		} catch (Exception ex) {
			// 連線異常
			Log.w(TAG, "Error occured, returning null");
			json = null;
			success = false;
		} finally {
			// The status is logged only on success because getResponseCode may throw again on a
			// failed connection.
			if (success) {
				logStatusCode(urlConn);
			}
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		if (success) {
			Log.d(TAG, "(" + url + ") result: " + json);
		}
		return json;

	}

	/**
	 * Sends a multipart POST: text fields first, then one part per file. filenames.get(i) names
	 * the form field for files.get(i), so filenames needs at least as many entries as files, and
	 * at least one when files is empty.
	 */
	public static String stringOfUrl(String url,
			List<BasicNameValuePair> params, ArrayList<String> filenames,
			ArrayList<File> files) throws IOException {
		URL aURL = null;
		String json = null;
		HttpURLConnection urlConn = null;
		InputStream in = null;
		boolean success = true;
		try {
			/* Set the connection url. And open the connection. */
			disableConnectionReuseIfNecessary();
			aURL = new URL(url);
			Log.d(TAG, "request: " + url);
			urlConn = (HttpURLConnection) aURL.openConnection();

			urlConn.setConnectTimeout(SERVER_TIMEOUT_LIMIT);
			// The read timeout here is 20 seconds, shorter than the 90-second limit used for plain
			// requests.
			urlConn.setReadTimeout(20000);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("Connection", "close");
			urlConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);
			/* Create BufferedOutputStream and output the params. */
			if (params != null && !params.equals("")) {
				BufferedOutputStream out = new BufferedOutputStream(urlConn
						.getOutputStream());
				// The opening boundary is written once here; each part then ends with the next
				// boundary, which chains the parts.
				out.write("--".getBytes());
				out.write(BOUNDARY.getBytes());
				out.write("\r\n".getBytes());
				String temp;
				for (BasicNameValuePair param : params) {
					byte[] test = generateMultiPartTextRequest(param);
					temp = new String(test);
					Log.w(TAG, temp);
					out.write(test);
				}
				int fileCount = files.size();
				if (fileCount != 0) {
					for (int i = 0; i < fileCount; i++) {
						out.write(generateMultiPartFileRequest(filenames
							.get(i), files.get(i)));
						if (i < fileCount - 1) {
							out.write("\r\n".getBytes());
						}
					}
				} else {
					// With no files, one empty file part is still sent under the first field name.
					out.write(generateMultiPartFileRequest(filenames
							.get(0), null));
				}
				// Appended after the last file part's boundary to form the closing "--BOUNDARY--"
				// marker.
				out.write("--".getBytes());
				out.flush();
				out.close();
			}

			/* Get the response body message. */
			in = new BufferedInputStream(urlConn.getInputStream(), 8192);
			if ("gzip".equals(urlConn.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			ByteArrayBuffer baf = new ByteArrayBuffer(1024);
			byte[] buf = new byte[1024];
			while (true) {
				int read = 0;
				read = in.read(buf);
				if (read == -1) {
					break;
				}
				baf.append(buf, 0, read);
			}
			json = new String(baf.toByteArray(), "UTF-8");
			if (json.length() == 0) {
				Log.e(TAG, "(" + url + ") len: " + json.length());
			} else {
				Log.d(TAG, "(" + url + ") len: " + json.length());
			}
		} catch (Exception ex) {
			Log.w(TAG, "Error occured, returning null");
			json = null;
			success = false;
		} finally {
			if (success) {
				logStatusCode(urlConn);
			}
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		if (success) {
			Log.d(TAG, "(" + url + ") result: " + json);
		}
		return json;

	}

	/**
	 * generate multi part text request.
	 * 
	 * @param param
	 *            parameter data.
	 * @return byte[] of the parameter.
	 */
	private static byte[] generateMultiPartTextRequest(
			BasicNameValuePair param) {
		byte[] requestData = null;
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteOut);
		try {
			// The part format is the disposition line, a blank line, the value, then CRLF plus the
			// boundary and another CRLF, so the next part can follow directly.
			out.writeBytes("Content-Disposition: form-data; name=\""
					+ param.getName() + "\"" + "\r\n");
			out.writeBytes("\r\n");
			// The value is written straight to byteOut, bypassing the DataOutputStream. This stays
			// in order only because DataOutputStream does not buffer.
			byteOut.write(param.getValue().getBytes());
			out.writeBytes("\r\n" + "--" + BOUNDARY + "\r\n");
			requestData = byteOut.toByteArray();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (byteOut != null) byteOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
		// Returns null if writing fails, and the caller's out.write would then throw.
		return requestData;
	}

	/**
	 * 產生檔案傳送請求
	 * 
	 * @param filename
	 *            檔名
	 * @param file
	 *            檔案
	 */
	private static byte[] generateMultiPartFileRequest(String filename, File file) {
		byte[] requestData = null;
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteOut);
		try {
			// A null file produces an empty filename and an empty body.
			String dumpFile = file != null ? file.getName() : "";			
			out.writeBytes(String.format(
					"Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", 
					filename, dumpFile));
			// Every file part is labelled image/jpg, whatever the file holds.
			out.writeBytes("Content-Type: " + IMAGE_JPG + "\r\n");
			out.writeBytes("\r\n");
			if (dumpFile.equals("")) {
				out.writeBytes("");
			} else {			
				out.write(getBytesFromFile(file));
			}
			// No trailing CRLF is written here, so the caller supplies either a CRLF and the next
			// part or the closing "--".
			out.writeBytes("\r\n" + "--" + BOUNDARY);
			out.flush();
			requestData = byteOut.toByteArray();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (byteOut != null) byteOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		return requestData;
	}

	/**
	 * 取出檔案的 byte
	 * 
	 * @throws IOException
	 */
	private static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// read returns -1 at end of stream, which ends the loop early so the check below can
		// detect a short read.
		while (offset < bytes.length
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "
					+ file.getName());
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}

	/**
	 * 設定 disable connection restart 的資訊
	 */
	private static void disableConnectionReuseIfNecessary() {

		// Disable HTTP keep-alive on versions before Froyo
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * 產生 status log
	 * 
	 * @param conn
	 *            HttpURLConnection
	 * @throws IOException
	 */
	private static void logStatusCode(HttpURLConnection conn)
			throws IOException {
		Log.d(TAG, String.format("status code: %s %s", conn.getResponseCode(),
				conn.getResponseMessage()));
	}

	/**
	 * 產生連結失敗的 log
	 * 
	 * @param conn
	 *            HttpURLConnection
	 * @throws IOException
	 */
	@SuppressWarnings("unused")
	private static void logErrorStream(HttpURLConnection conn)
			throws IOException {
		Log.w(TAG, "connection issue occurred");
		BufferedReader br = new BufferedReader(new InputStreamReader(conn
				.getErrorStream()));

		String line = br.readLine();
		while (line != null) {
			Log.w(TAG, line);
			line = br.readLine();
		}
	}
}
