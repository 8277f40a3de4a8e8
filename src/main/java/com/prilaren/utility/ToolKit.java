package com.prilaren.utility;

import java.util.List;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

public class ToolKit {

	/** 1 when the screen is on, 0 when it is off. */
	public static int isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.isInteractive() ? 1 : 0;
	}

	public static boolean isKeyguardLocked(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km.isKeyguardLocked();
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The package of the top task, or "" when none is known. */
	public static String getForegroundPackageName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
			return tasks.get(0).topActivity.getPackageName();
		}
		return "";
	}

	/** True while a call rings or is in progress. */
	public static boolean isPhoneBusy(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/** The OS release as a number of three digits or more: "5.0.1" is 501, "4.4" is 440. */
	public static int getOSVer() {
		String[] parts = Build.VERSION.RELEASE.split("\\.");
		int ver = 0;
		for (int i = 0; i < 3; i++) {
			int n = 0;
			if (i < parts.length) {
				try {
					n = Integer.parseInt(parts[i].replaceAll("\\D.*", ""));
				} catch (NumberFormatException e) {
				}
			}
			ver = ver * 10 + (i == 0 ? n : Math.min(n, 9));
		}
		return ver;
	}
}
