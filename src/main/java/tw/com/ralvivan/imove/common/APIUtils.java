/*
 * Builds the name/value parameter lists sent with each server request. Every list starts with the
 * app key, locale string and app version name. Most variants then add the logged-in account and
 * car id, and the location variants add the current position. The private getters read the static
 * mContext, which each public method taking a Context overwrites first, so the no-argument
 * setupAPIParams needs an earlier call to have set it. doAnalyze reuses the location list to post
 * an analysis record from a background task.
 */
package tw.com.ralvivan.imove.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.model.AnalyzeInfo;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class APIUtils {
	/**
	 * Set by each public method that takes a Context and read by every private getter; it holds
	 * the most recent caller's context.
	 */
	private static Context mContext;
	
	/**
	 * Reads the stored user on each call, so the value is whoever is logged in when the list is
	 * built; the account is also written to the warning log.
	 */
	private static BasicNameValuePair getUserId() {
		UserInfo aUserInfo;
		String strUserId;
		aUserInfo = UserInfo.getUser(mContext);
		strUserId = aUserInfo.getAccount();
		Log.w("mmm", strUserId+"==========strUserId");
		return new BasicNameValuePair("userId", strUserId);
	}
	
	//CarId
	private static BasicNameValuePair getCarId() {
		UserInfo aUserInfo;
		String strCarId;
		aUserInfo = UserInfo.getUser(mContext);
		strCarId = aUserInfo.getCarId();
		return new BasicNameValuePair("carId", strCarId);
	}
	
	private static BasicNameValuePair getAPIKey() {
		return new BasicNameValuePair("appKey", mContext.getResources().getString(R.string.appKey));
	}
	
	private static BasicNameValuePair getLoc() {
		return new BasicNameValuePair("loc", mContext.getResources().getString(R.string.locale));
	}
	
	/**
	 * Falls back to "0" when the package lookup fails, so the v parameter is always present.
	 */
	private static BasicNameValuePair getVersion() {
		String version = "0";
		try {
			version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return new BasicNameValuePair("v", version);
	}

	/**
	 * The order is fixed as appKey, loc, v, userId, carId, giving five entries; mContext must
	 * already have been set by a method that takes a Context.
	 */
	public static List<BasicNameValuePair> setupAPIParams() {
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(getAPIKey());
		params.add(getLoc());
		params.add(getVersion());
		params.add(getUserId());
		params.add(getCarId());
		return params;
	}

	public static List<BasicNameValuePair> setupAPIParams(Context context) {
		mContext = context;
		return setupAPIParams();
	}
	
	/**
	 * GeoPoint stores microdegrees, so a latitude of 25.5 degrees is sent as "25500000".
	 */
	private static BasicNameValuePair getLatitude(GeoPoint point) {
		return new BasicNameValuePair("lat", Integer.toString(point.getLatitudeE6()));
	}
	
	private static BasicNameValuePair getLongitude(GeoPoint point) {
		return new BasicNameValuePair("lng", Integer.toString(point.getLongitudeE6()));
	}
	
	public static List<BasicNameValuePair> setupAPIParamsWithLocationForLogin(Context context) {
		return setupAPIParamsWithLocationForLoing(context, false);
	}
	
	/**
	 * Leaves out userId and carId, so the list has three entries without a location and five with
	 * one. With no location and showDialog true, an error toast is shown and the list is returned
	 * without coordinates.
	 */
	public static List<BasicNameValuePair> setupAPIParamsWithLocationForLoing(Context context, boolean showDialog) {
		mContext = context;
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(getAPIKey());
		params.add(getLoc());
		params.add(getVersion());
		
		GeoPoint location = SystemLocation.getInstance(context).getLocation();
		if (location != null) {
			params.add(getLatitude(location));
			params.add(getLongitude(location));
		} else if (showDialog) {
			PopupDialog.createCustomToast(context, context.getResources().getString(R.string.error), context.getResources().getString(R.string.location_error));
		}
		
		return params;
	}
	
	public static List<BasicNameValuePair> setupAPIParamsWithLocation(Context context) {
		return setupAPIParamsWithLocation(context, false);
	}
	
	/**
	 * Starts with the same five entries as setupAPIParams, then adds lat and lng when
	 * SystemLocation has a position, for seven in all.
	 */
	public static List<BasicNameValuePair> setupAPIParamsWithLocation(Context context, boolean showDialog) {
		mContext = context;
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(getAPIKey());
		params.add(getLoc());
		params.add(getVersion());
		params.add(getUserId());
		params.add(getCarId());
		
		GeoPoint location = SystemLocation.getInstance(context).getLocation();
		if (location != null) {
			params.add(getLatitude(location));
			params.add(getLongitude(location));
		} else if (showDialog) {
			PopupDialog.createCustomToast(context, context.getResources().getString(R.string.error), context.getResources().getString(R.string.location_error));
		}
		
		return params;
	}
	
	/**
	 * Only counts entries: a list from setupAPIParamsWithLocation has five without a position and
	 * seven with one, so true there means coordinates were added.
	 */
	public static boolean checkLocation(List<BasicNameValuePair> params) {
		return params.size() != 5;
	}
	
	/**
	 * Runs the request off the calling thread and returns at once; the caller gets no result back.
	 */
	public static void doAnalyze(Context mAnalyzeContext, String id, String param) {
		new doAnalyzeTask(mAnalyzeContext, id, param).execute();
	}
	
	private static class doAnalyzeTask extends AsyncTask<Void, Void, Void> {
		Context mAnalyzeContext;
		String id;
		String param;
		
		public doAnalyzeTask(Context mAnalyzeContext, String id, String param) {
			this.mAnalyzeContext = mAnalyzeContext;
			this.id = id;
			this.param = param;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			AnalyzeInfo info;
			List<BasicNameValuePair> params_list;

			// Builds the location list on the background thread, then appends id and param, so
			// these follow lat and lng when present.
			params_list = setupAPIParamsWithLocation(mAnalyzeContext);
			params_list.add(new BasicNameValuePair("id", id));
			params_list.add(new BasicNameValuePair("param", param));
			// Goes through GsonObjectLoader, which returns null on any failure instead of
			// throwing.
			info = GsonObjectLoader.loadObject(AnalyzeInfo.class, "Analyze", params_list);

			return null;
		}
	}
}
