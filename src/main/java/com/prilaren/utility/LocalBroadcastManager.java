package com.prilaren.utility;

import android.content.Context;
import android.content.Intent;

/**
 * Sends broadcasts that stay inside this application: the intent is
 * limited to the application's own package.
 */
public class LocalBroadcastManager {
	private static LocalBroadcastManager mInstance;
	private final Context mAppContext;

	private LocalBroadcastManager(Context context) {
		mAppContext = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LocalBroadcastManager(context.getApplicationContext());
		}
		return mInstance;
	}

	public void sendBroadcast(Intent intent) {
		intent.setPackage(mAppContext.getPackageName());
		mAppContext.sendBroadcast(intent);
	}
}
