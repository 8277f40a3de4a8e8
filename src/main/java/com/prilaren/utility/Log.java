package com.prilaren.utility;

/**
 * Wraps android.util.Log under one tag. A message with arguments is a
 * String.format pattern; debug lines are written only in debug mode.
 */
public class Log {
	private static final String TAG = "MobileManager";
	private static boolean mDebugMode = false;

	public static void setDebugMode(boolean debugMode) {
		mDebugMode = debugMode;
	}

	public static void d(String msg, Object... args) {
		if (mDebugMode) {
			android.util.Log.d(TAG, format(msg, args));
		}
	}

	public static void i(String msg, Object... args) {
		android.util.Log.i(TAG, format(msg, args));
	}

	public static void w(String msg, Object... args) {
		android.util.Log.w(TAG, format(msg, args));
	}

	public static void w(String msg, Throwable tr) {
		android.util.Log.w(TAG, msg, tr);
	}

	private static String format(String msg, Object... args) {
		if (args == null || args.length == 0) {
			return msg;
		}
		return String.format(msg, args);
	}
}
