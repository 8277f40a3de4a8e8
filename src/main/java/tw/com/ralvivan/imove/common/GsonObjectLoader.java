/*
 * Calls a named server API method and parses its JSON reply into the requested class with a shared
 * Gson. The overloads that take a list URL-encode it as UTF-8 and pass it to the String version.
 * That version picks the regular or dummy base URL from SystemObj. A separate overload uploads
 * files, and loadOpenFindObject reads from the OpenFind server. Any exception yields null.
 */
package tw.com.ralvivan.imove.common;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class GsonObjectLoader {
	private static Gson gson = new Gson();
	
	/**
	 * Sends an empty parameter string to the regular API.
	 */
	public static <T> T loadObject(Class<T> clazz, String api_method) {
		return loadObject(clazz, api_method, "");
	}
	
	public static <T> T loadObject(Class<T> clazz, String api_method, List<BasicNameValuePair> params) {
		return loadObject(clazz, api_method, URLEncodedUtils.format(params, "UTF-8"), false);
	}
	public static <T> T loadObject(Class<T> clazz, String api_method, List<BasicNameValuePair> params, boolean isDummy) {
		return loadObject(clazz, api_method, URLEncodedUtils.format(params, "UTF-8"), isDummy);
	}

	public static <T> T loadObject(Class<T> clazz, String api_method, String params) {
		return loadObject(clazz, api_method, params, false);
	
	}
	@SuppressWarnings("unchecked")
	public static <T> T loadObject(Class<T> clazz, String api_method, String params, boolean isDummy) {
		T obj = null;
		try {
			clazz.cast(obj);
			String json;
			if (!isDummy) {
				json = JsonStringLoader.stringOfUrl(SystemObj.getApiBaseUrl() + api_method, params);
			}
			else {
				json = JsonStringLoader.stringOfUrl(SystemObj.getDummyApiServerUrl() + api_method, params);
			}
			obj = (T) gson.fromJson(json, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T loadObject(Class<T> clazz, String api_method, List<BasicNameValuePair> params, ArrayList<String> file_key, ArrayList<File> file) {
		T obj = null;
		try {
			clazz.cast(obj);
			String json = JsonStringLoader.stringOfUrl(SystemObj.getApiBaseUrl() + api_method, params, file_key, file);
			obj = (T) gson.fromJson(json, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	
	}
	
	public static <T> T loadOpenFindObject(Class<T> clazz, String url) {
		T obj = null;
		try {
			clazz.cast(obj);
			// Server URL, port and path are joined as plain strings, so any separator must already
			// be part of them; failures return null with nothing logged.
			String json = JsonStringLoader.stringOfUrl(SystemObj.getOpenFindServerUrl()+SystemObj.getOpenFindServerPort()+url);
			obj = (T) gson.fromJson(json, clazz);
		} catch (Exception e) {
		}
		return obj;
	}
}
