/*
 * Central store for app settings and server addresses, backed by Android SharedPreferences. The
 * typed setters and getters all use the private SYSTEM_SETUP file reached through the application
 * instance. Their read defaults are an empty string, 0 and false. getValueMap and put instead take
 * a caller-named file and store a whole map under one key as comma-separated key=value pairs. The
 * API domain and port getters fall back to string resources and write that default back, so later
 * reads find a stored value. The int and boolean accessors are instance methods and need
 * getInstance, while the string ones are static.
 */
package tw.com.ralvivan.imove.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import tw.com.ralvivan.imove.BuildValues;
import tw.com.ralvivan.imove.IMoveApplication;
import tw.com.ralvivan.imove.R;

public class SystemObj {

	public static SystemObj singleSystemObj = null;
	public final static String PREFERENCE_NAME_SYSTEM_SETUP = "SYSTEM_SETUP";
    
	
	//Server setting						
	public final static String API_SERVER_DOMAIN = "API_SERVER_DOMAIN";
	public final static String API_SERVER_PORT = "API_SERVER_PORT";

	/**
	 * Lazily creates the single instance without synchronization; SystemObj holds no fields of its
	 * own, so the instance only gives access to the non-static accessors.
	 */
	public static SystemObj getInstance(){
		if (singleSystemObj == null) {
			singleSystemObj = new SystemObj();
		}
		
        return singleSystemObj;
	}
	
	public final static String SYSTEM_PREFERENCES = "system";

    public static SharedPreferences getSharedPreferences(String preferences, Context context) {
		SharedPreferences settings = null;

		// Either branch opens the named file with MODE_PRIVATE, so the result depends only on the
		// name passed in.
		if (preferences.equals(SYSTEM_PREFERENCES)) {
			settings = context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
		} else {
			settings = context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
		}

		return settings;
	}
    
	
	/**
	 * load preferences to map<String, String> by key.
	 */
	public static Map<String, String> getValueMap(String preferences, Context context, String key) {
		SharedPreferences settings = getSharedPreferences(preferences, context);
		Map<String, String> values = new HashMap<String, String>();
		// An absent key reads as an empty string, which skips parsing and returns an empty map.
		String value = settings.getString(key, "");
		
		if (value.length() != 0) {
			String[] items = value.split(",");
			
			for (int i = 0; i < items.length; i++) {
				// Example: the stored text a=1,b=,c gives a to 1, and b and c to empty strings,
				// because split drops trailing empty parts; an item such as x=1=2 splits into
				// three parts and is dropped.
				String[] field = items[i].split("=");
				
				if (field.length == 1) {
					values.put(field[0], "");
				} else if (field.length == 2) {
					values.put(field[0], field[1]);
				}
			}
		}
		
		return values;
	}

	/**
	 * save content as a string to preferences
	 */
	public static void put(String preferences, Context context, String key, Map<String, String> value) {
		SharedPreferences settings = getSharedPreferences(preferences, context);
		
		Iterator<Entry<String, String>> it = value.entrySet().iterator();
		StringBuffer str = new StringBuffer();
		
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			if (str.length() != 0) str.append(",");
			// Keys and values must not contain commas or equals signs, or getValueMap will split
			// them differently; HashMap order is not kept, so the pair order in the stored text
			// can vary.
			str.append(entry.getKey()).append("=").append(entry.getValue());
		}

		if (settings.getString(key, null) != null) {
			settings.edit().remove(key);
		}
		// The key is overwritten with the joined text, and an empty map stores an empty string
		// that reads back as an empty map.
		settings.edit().putString(key, str.toString()).commit();
	}


 	
	/**
     * <pre>
     * 用來設定系統記錄的參數
     * 目前設定:
     * string:字串型態的參數
     * int:int型態的參數
     * boolean:boolean型態的參數
     * </pre>
     */
	public static void setSharedPreferencesValue(String sharedName, String sharedValue){
		//MODE_PRIVATE只有本應用程序才有權限使用SETTING檔
		SharedPreferences aSharedPreferences = IMoveApplication.getInstance().getSharedPreferences(PREFERENCE_NAME_SYSTEM_SETUP, Activity.MODE_PRIVATE);
		// commit writes synchronously before returning, so a read right after this call sees the
		// new value.
		SharedPreferences.Editor editor = aSharedPreferences.edit();
		
		editor.putString(sharedName, sharedValue);
		editor.commit();
	}
	public void setSharedPreferencesValue(String sharedName, int sharedValue){
		//MODE_PRIVATE只有本應用程序才有權限使用SETTING檔
		SharedPreferences aSharedPreferences = IMoveApplication.getInstance().getSharedPreferences(PREFERENCE_NAME_SYSTEM_SETUP, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = aSharedPreferences.edit();
		
		editor.putInt(sharedName, sharedValue);
		editor.commit();
	}
	public void setSharedPreferencesValue(String sharedName , boolean sharedValue){
		//MODE_PRIVATE只有本應用程序才有權限使用SETTING檔
		SharedPreferences aSharedPreferences = IMoveApplication.getInstance().getSharedPreferences(PREFERENCE_NAME_SYSTEM_SETUP, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = aSharedPreferences.edit();
		
		editor.putBoolean(sharedName , sharedValue);
		editor.commit();
	}
    /**
     * 取得存放在SharedPreferences參數String資料
     */
	public static String getSharedPreferencesString(String sharedPreferencesName){
		//MODE_PRIVATE只有本應用程序才有權限使用SETTING檔
		SharedPreferences aSharedPreferences = IMoveApplication.getInstance().getSharedPreferences(PREFERENCE_NAME_SYSTEM_SETUP, Activity.MODE_PRIVATE);
		String value = aSharedPreferences.getString(sharedPreferencesName , "");
		return value;
	}
	
    /**
     * 取得存放在SharedPreferences參數int資料
     */
	public int getSharedPreferencesInt(String sharedPreferencesName){
		//MODE_PRIVATE只有本應用程序才有權限使用SETTING檔
		SharedPreferences aSharedPreferences = IMoveApplication.getInstance().getSharedPreferences(PREFERENCE_NAME_SYSTEM_SETUP, Activity.MODE_PRIVATE);
		// A missing key reads as 0, so a stored 0 cannot be told apart from no value.
		int value = aSharedPreferences.getInt(sharedPreferencesName , 0);
		return value;
	}
	
    /**
     * 取得存放在SharedPreferences參數boolean資料
     */
	public boolean getSharedPreferencesBoolean(String sharedPreferencesName){
		//MODE_PRIVATE只有本應用程序才有權限使用SETTING檔
		SharedPreferences aSharedPreferences = IMoveApplication.getInstance().getSharedPreferences(PREFERENCE_NAME_SYSTEM_SETUP, Activity.MODE_PRIVATE);
		boolean value = aSharedPreferences.getBoolean(sharedPreferencesName , false);
		return value;
	}

	//取得目前API的Server Url
	public static String getApiBaseUrl(){
		// The result is the http scheme, then the domain, then /Mobile/; the port read on the next
		// lines is not added to the text.
		String localUrl="http://";
				
		String domain = getApiServerDomain();
		String port = getApiServerPort();
		
		Context mContext = IMoveApplication.getInstance();
		String defaultDomain = mContext.getResources().getString(R.string.defaultApiServerDomain);
		if(domain.equals(defaultDomain)){
			localUrl += domain+"/Mobile/";
		}else{
			localUrl += domain+"/Mobile/";
		}
		Log.d("getApiBaseUrl", "getApiBaseUrl="+localUrl);
		return localUrl;
	}
	
	//取得目前Api的Server Domain
	public static String getApiServerDomain(){

		String apiDomain = "";
		Context mContext = IMoveApplication.getInstance();
		
		// Only debug builds let a stored domain override the resource default, so
		// setApiServerDomain has an effect on reads only in those builds.
		if (BuildValues.DEBUG) {
			apiDomain = getSharedPreferencesString(API_SERVER_DOMAIN);
			if (apiDomain.equals("")) {

				Resources res = mContext.getResources();
				apiDomain = res.getString(R.string.defaultApiServerDomain);
				// Persists the default on the first read, so later reads return it from
				// preferences even if the resource value changes.
				SystemObj.setSharedPreferencesValue(API_SERVER_DOMAIN, apiDomain);
			}
		} else {
			Resources res = mContext.getResources();
			apiDomain = res.getString(R.string.defaultApiServerDomain);

		}
		
		return apiDomain;
	}
	
	//設定目前Api的Server Domain
	public static void setApiServerDomain(String apiDomain){
		
		setSharedPreferencesValue(API_SERVER_DOMAIN, apiDomain);
	}
	
	//取得目前Api的Server Port
	public static String getApiServerPort(){

		String apiPort = getSharedPreferencesString(API_SERVER_PORT);
		// An empty stored value counts as missing, so storing an empty port through
		// setApiServerPort makes the next read restore the resource default.
		if (apiPort.equals("")) {
			Context mContext = IMoveApplication.getInstance();
			Resources res = mContext.getResources();
			apiPort = res.getString(R.string.defaultApiServerPort);
			SystemObj.setSharedPreferencesValue(API_SERVER_PORT, apiPort);
		}
		return apiPort;
	}
	
	//設定目前Api的Server Port
	public static void setApiServerPort(String apiPort){
		
		setSharedPreferencesValue(API_SERVER_PORT, apiPort);
	}

	public static String getDummyApiServerUrl() {
		String apiLogProxyServerUrl = "";
		Context mContext = IMoveApplication.getInstance();
		Resources res = mContext.getResources();
		apiLogProxyServerUrl = res.getString(R.string.dummyApiServerUrl);

		return apiLogProxyServerUrl;
	}
	
	public static String getOpenFindServerUrl(){
		// Read straight from resources on every call, with no stored override.
		return IMoveApplication.getInstance().getString(R.string.defaultOpenFindServerDomain);
	}
	public static String getOpenFindServerPort(){
		return IMoveApplication.getInstance().getString(R.string.defaultOpenFindServerPort);
	}
	
	
}
