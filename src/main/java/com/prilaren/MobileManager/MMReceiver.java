package com.prilaren.MobileManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the broadcasts that MMService takes as start commands (the apps' resume and pause, its
 * repeating alarm, package changes, user present) to the service, starting it when it is not
 * running.
 */
public class MMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent in = new Intent(intent);
		in.setClass(context, MMService.class);
		context.startService(in);
	}
}
