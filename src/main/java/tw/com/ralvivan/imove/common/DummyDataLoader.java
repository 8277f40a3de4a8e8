/*
 * Fetches JSON from fixed endpoints under API_BASE_URL and maps each reply onto a model class with
 * one shared Gson. Every loader follows the same pattern: build the URL, read it through
 * JsonStringLoader, parse it, and return the object. If any step throws, the loader prints the
 * stack trace and returns null. loadAllCounties parses an inline JSON literal instead of using the
 * network, and loadParamSample only exercises parameter encoding against an outside URL.
 */
package tw.com.ralvivan.imove.common;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.model.AllCategories;
import tw.com.ralvivan.imove.model.AllCounties;
import tw.com.ralvivan.imove.model.AllFreeways;
import tw.com.ralvivan.imove.model.EcoTips;
import tw.com.ralvivan.imove.model.FreewayRoutes;
import tw.com.ralvivan.imove.model.NearTrafficEvents;
import tw.com.ralvivan.imove.model.Poi;
import tw.com.ralvivan.imove.model.Pois;
import tw.com.ralvivan.imove.model.SubCategories;

public class DummyDataLoader {
	private final static String API_BASE_URL = "http://203.0.113.11:9080/Mobile/";
	/**
	 * One Gson instance is reused by all loaders.
	 */
	private static Gson gson = new Gson();
	
	/**
	 * Encodes three sample pairs as a query string, which URLEncodedUtils renders as
	 * foo=bar&name=tom%3Dcat%23&email=hello%40world.com, then fetches with it; the response is
	 * discarded and errors are only printed.
	 */
	public static void loadParamSample() {
		try {
			List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
	        params.add(new BasicNameValuePair("foo", "bar"));
	        params.add(new BasicNameValuePair("name", "tom=cat#"));
	        params.add(new BasicNameValuePair("email", "hello@world.com"));
	        String paramString = URLEncodedUtils.format(params, "UTF-8");
	        String json = JsonStringLoader.stringOfUrl("http://www.google.com/", paramString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns null when the fetch or the parse fails, so callers must check for null.
	 */
	public static Poi loadPoi() {
		Poi obj = null;
		try {
			String json = JsonStringLoader.stringOfUrl(API_BASE_URL + "GetPOI");
			obj = gson.fromJson(json, Poi.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public static Pois loadNearPois() {
		Pois obj = null;
		try {
			String json = JsonStringLoader.stringOfUrl(API_BASE_URL + "GetNearPOIs");
			obj = gson.fromJson(json, Pois.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public static AllCounties loadAllCounties() {
		AllCounties obj = null;
		try {
			// A fixed sample with two counties and status success; no request is made.
			String json = "{\"counties\":[{\"id\":\"0001\",\"name\":\"台北市\"},{\"id\":\"0002\",\"name\":\"新北市\"}],\"status\":\"success\",\"message\":\"\"}";
			obj = gson.fromJson(json, AllCounties.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static NearTrafficEvents loadNearTrafficEvents() {
		NearTrafficEvents obj = null;
		try {
			String json = JsonStringLoader.stringOfUrl(API_BASE_URL + "GetNearTrafficEvents");
			obj = gson.fromJson(json, NearTrafficEvents.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	
	}
	
	/**
	 * params must already be an encoded query string.
	 */
	public static NearTrafficEvents loadNearTrafficEvents(String params) {
		NearTrafficEvents obj = null;
		try {
			String json = JsonStringLoader.stringOfUrl(API_BASE_URL + "GetNearTrafficEvents", params);
			obj = gson.fromJson(json, NearTrafficEvents.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	
	}
	
	public static NearTrafficEvents loadNearTrafficEvents(List<BasicNameValuePair> params_list) {
		NearTrafficEvents obj = null;
		try {
			// Encodes the list as UTF-8 form data, so [(a,1),(b,x y)] becomes a=1&b=x+y, before
			// making the same request as the String overload.
			String params = URLEncodedUtils.format(params_list, "UTF-8");
			String json = JsonStringLoader.stringOfUrl(API_BASE_URL + "GetNearTrafficEvents", params);
			obj = gson.fromJson(json, NearTrafficEvents.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	
	}
	/**
	 * Follows the same fetch, parse and null-on-failure pattern; only the endpoint name differs
	 * among these loaders.
	 */
	public static AllFreeways loadAllFreeways() {
		AllFreeways obj = null;
		try {
			String json = JsonStringLoader.stringOfUrl(API_BASE_URL + "GetAllFreeways");
			obj = gson.fromJson(json, AllFreeways.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public static FreewayRoutes loadFreewayRoutes() {
		FreewayRoutes obj = null;
		try {
			String json = JsonStringLoader.stringOfUrl(API_BASE_URL + "GetFreewayRoutes");
			obj = gson.fromJson(json, FreewayRoutes.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public static EcoTips loadEcoTips() {
		EcoTips obj = null;
		try {
			String json = JsonStringLoader.stringOfUrl(API_BASE_URL + "GetEcoDrivingTips");
			obj = gson.fromJson(json, EcoTips.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public static AllCategories loadAllCategories() {
		AllCategories obj = null;
		try {
			String json = JsonStringLoader.stringOfUrl(API_BASE_URL + "GetAllCategories");
			obj = gson.fromJson(json, AllCategories.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public static SubCategories loadSubCategories() {
		SubCategories obj = null;
		try {
			String json = JsonStringLoader.stringOfUrl(API_BASE_URL + "GetSubCategories");
			obj = gson.fromJson(json, SubCategories.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
}
