/*
 * Checks under Robolectric that the monitor service started by the home screen loads the allowed
 * apps from the server, and that it broadcasts a pause once a process outside that set is in
 * front. The foreground process is faked through the shadow ActivityManager, and a receiver counts
 * the pause broadcasts. The test picks the MonitorApps start intent out of the services the home
 * started and builds the service from that intent. The After method destroys the service so no
 * later test finds it running.
 */
package tw.com.ralvivan.imove.component.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubserver.State;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MonitorAppsTest {

	/**
	 * Set only once the test has built the service; it stays null if the test fails earlier, which
	 * stopService checks for.
	 */
	private ServiceController<MonitorApps> mService;

	@Rule
	public final TestState mRun = new TestState();

	@After
	public void stopService() {
		if (mService != null) {
			mService.destroy();
		}
	}

	@Test
	public void monitorLoadsTheAllowedAppsAndPausesWhenAnotherAppIsInFront() {
		Context app = RuntimeEnvironment.getApplication();
		showInFront("tw.com.ralvivan.imove");
		final AtomicInteger pauses = new AtomicInteger();
		// Registered before the service starts so that no pause broadcast can be missed; the
		// receiver only counts deliveries.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				pauses.incrementAndGet();
			}
		}, new IntentFilter("com.caltazo.action.lifego_pause"), Context.RECEIVER_EXPORTED);

		// Connected to the car unit, the home starts the monitor.
		UserInfo.getUser(app).setUsbConnection(1);
		ModuleMenuTest3 home = TestState.startHome().get();
		// The home can start several services, so the loop takes them in the order they were
		// started until it reaches the MonitorApps intent.
		Intent start = shadowOf(home).getNextStartedService();
		while (!MonitorApps.class.getName().equals(start.getComponent().getClassName())) {
			start = shadowOf(home).getNextStartedService();
		}
		// Built from the home's own intent so the service gets the same extras; startCommand(0, 1)
		// passes no flags and start id 1.
		mService = Robolectric.buildService(MonitorApps.class, start).create().startCommand(0, 1);

		// The set fills in asynchronously, so the test waits for one package from the server's
		// list before comparing the whole set.
		UiWait.until(() -> UserInfo.getUser(app).getAppCheckSet().contains("tw.com.parkingvoice"));
		assertEquals(new HashSet<String>(Arrays.asList("tw.com.ralvivan.imove", "tw.com.parkingvoice", "tw.com.freewaylive",
				"tw.com.fuelmap", "tw.com.audiobookcity", "tw.com.taiyuradio")), UserInfo.getUser(app).getAppCheckSet());
		// The first SearchApp request must ask for app type 1.
		assertEquals("1", State.log("SearchApp").get(0).get("appTypeId").getAsString());
		// With this app's own process in front, no pause has been broadcast yet.
		assertEquals(0, pauses.get());

		// A package outside the allowed set is now the only running process, so the monitor's next
		// check must broadcast the pause.
		showInFront("com.example.racinggame");
		UiWait.until(() -> pauses.get() > 0);
	}

	private static void showInFront(String processName) {
		// Replaces the shadow's process list with this one process, so it is both the only running
		// process and the first in the list.
		ActivityManager.RunningAppProcessInfo top = new ActivityManager.RunningAppProcessInfo();
		top.processName = processName;
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setProcesses(Collections.singletonList(top));
	}
}
