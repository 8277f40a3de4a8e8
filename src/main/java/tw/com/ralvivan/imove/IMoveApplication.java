package tw.com.ralvivan.imove;

import android.app.Application;
import android.content.Intent;

public class IMoveApplication extends Application {

	/** The service that checks the foreground app every few seconds (component.group.MonitorApps). */
	private static final String MONITOR_SERVICE = "tw.com.ralvivan.imove.component.group.MonitorApps";

	private static IMoveApplication mInstance;
	private static int mStartedActivities = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public static IMoveApplication getInstance() {
		return mInstance;
	}

	/** Called from each screen's onStart. */
	public static synchronized void activityStarted() {
		mStartedActivities++;
	}

	/** Called from each screen's onStop. */
	public static synchronized void activityStopped() {
		mStartedActivities--;
	}

	/** True when none of the app's screens is started. */
	public static synchronized boolean isApplicationOnBackground() {
		return mStartedActivities == 0;
	}

	/** Starts the periodic check of the foreground app, used while connected to the car unit. */
	public static void startTimer() {
		Intent intent = new Intent();
		intent.setClassName(mInstance, MONITOR_SERVICE);
		mInstance.startService(intent);
	}
}
