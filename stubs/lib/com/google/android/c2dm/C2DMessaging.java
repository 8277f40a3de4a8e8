// Stand-in for the C2DM client library (com.google.android.c2dm): push sign-up. The push service
// is gone, so register sends nothing out; it keeps the sender id it was given.
package com.google.android.c2dm;

import android.content.Context;

public class C2DMessaging {

	private static String sSenderId;

	public static void register(Context context, String senderId) {
		sSenderId = senderId;
	}

	/**
	 * The sender id of the last register call, or null.
	 */
	public static String getSenderId() {
		return sSenderId;
	}
}
