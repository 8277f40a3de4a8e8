/*
 * Runs MMService under Robolectric as the home screen starts it, with a shadow Bluetooth adapter
 * that keeps the RFCOMM server socket so a phone end can connect to it. Phone writes
 * newline-framed APIMM messages into that socket and collects what the service sends back; App
 * records each listener callback as a text token. Both wait through waitFor, which advances the
 * main looper's clock in 10 ms steps while the real threads run. Each test starts the home, hands
 * the service its start intents through deliverStarts, binds as a chosen uid and package, and
 * checks messages, callbacks and result codes; stopService joins the service thread so nothing
 * reaches the next test.
 */
package com.prilaren.MobileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import com.prilaren.apiserver.PrivateConsts;

import stubserver.StubServer;

import tw.com.ralvivan.imove.IMoveApplication;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;

/** The phone link: MMService as the home starts it, a phone on Robolectric's Bluetooth shadows, local apps on IMMService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = MMServiceTest.ListeningAdapter.class)
public class MMServiceTest {

	/**
	 * Uids for bindAs; the package name set for each decides which calls the service allows, as
	 * binderRefusesCallsOutsideItsRules shows.
	 */
	private static final int NAVI_UID = 10051;
	private static final int LIFEGO_UID = 10052;
	/**
	 * CAN ids as plain ints: the phone reports CHARGE and a local app may register it, while a
	 * local app may send SPEED_WARNING.
	 */
	private static final int CHARGE = 8532482;
	private static final int SPEED_WARNING = 4344598;

	/** Robolectric's adapter, keeping the RFCOMM server socket that a phone reaches. */
	@Implements(BluetoothAdapter.class)
	public static class ListeningAdapter extends ShadowBluetoothAdapter {
		/**
		 * Volatile because they are written on whatever thread opens the socket and polled from
		 * the test thread.
		 */
		static volatile BluetoothServerSocket sServer;
		static volatile UUID sUuid;

		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			sUuid = uuid;
			// The superclass still builds the socket, so its behaviour stays Robolectric's; only
			// the reference and the UUID are kept.
			sServer = super.listenUsingRfcommWithServiceRecord(name, uuid);
			return sServer;
		}
	}

	/** The phone's end of the link. */
	static class Phone {
		/**
		 * StringBuffer because the reader thread appends while the test thread reads.
		 */
		final StringBuffer got = new StringBuffer();
		final OutputStream out;

		Phone(BluetoothSocket link) {
			// The directions are crossed: what the phone writes is fed into the service's input
			// stream, and the service's output is read back from the sink.
			out = shadowOf(link).getInputStreamFeeder();
			InputStream in = shadowOf(link).getOutputStreamSink();
			Thread reader = new Thread(() -> {
				byte[] b = new byte[256];
				try {
					// Reads until end of stream or an IOException, appending each chunk decoded as
					// UTF-8.
					for (int n; (n = in.read(b)) > 0;) {
						got.append(new String(b, 0, n, StandardCharsets.UTF_8));
					}
				} catch (IOException e) {
					// the link closed
				}
			});
			// A daemon thread, so a reader blocked on a link that never closes does not keep the
			// JVM alive.
			reader.setDaemon(true);
			reader.start();
		}

		void send(String... lines) throws IOException {
			// Frames the lines with a newline before and after, e.g. send("APIMM_201", "0") writes
			// "\nAPIMM_201\n0\n", the same framing the expectations look for in the service's
			// output.
			out.write(("\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		void expect(String message) {
			// Matches a substring anywhere in everything received so far, so an earlier or
			// repeated message also satisfies it.
			waitFor(() -> got.toString().contains(message));
		}
	}

	/** A local app's listener. */
	static class App extends OnMobileManagerListener.Stub {
		/**
		 * Each callback appends a token ending in a semicolon, so expect can find one call by
		 * substring, such as "can 8532482=1;".
		 */
		final StringBuffer calls = new StringBuffer();

		public void onRemoteConnect() { calls.append("up;"); }
		public void onRemoteDisconnect() { calls.append("down;"); }
		public void onCanMessage(int id, long data) { calls.append("can " + id + "=" + data + ";"); }
		public void onNmea(String nmea) { calls.append("nmea " + nmea + ";"); }
		public void onRequestAppCloseSelf() { calls.append("close;"); }
		public void onDataMessage(int id, byte[] data) { calls.append("data " + id + ";"); }

		void expect(String call) {
			waitFor(() -> calls.toString().contains(call));
		}
	}

	private Application mApp;
	private ActivityController<ModuleMenuTest3> mHome;
	private ServiceController<MMService> mService;
	/**
	 * Start ids for startCommand, increasing by one with each delivered intent.
	 */
	private int mStartId = 1;

	@Before
	public void startHomeAndService() {
		// Robolectric keeps static fields from test to test.
		ReflectionHelpers.setStaticField(IMoveApplication.class, "mStartedActivities", 0);
		StubServer.start();
		// Cleared so connectPhone waits for this test's server socket rather than one left from an
		// earlier test.
		ListeningAdapter.sServer = null;
		mApp = RuntimeEnvironment.getApplication();
		// Bluetooth is switched on in the shadow before the home starts the service.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		mHome = TestState.startHome();
		// The home must have started the service with a Create intent; the service is then built
		// from that same intent.
		Intent create = shadowOf(mApp).getNextStartedService();
		assertEquals("Create", create.getAction());
		mService = Robolectric.buildService(MMService.class, create).create().startCommand(0, mStartId);
		// Delivers any start intents queued while the service was being created.
		deliverStarts();
	}

	@After
	public void stopService() throws InterruptedException {
		mService.destroy();
		// Its thread may still be in a message (a reconnect sleeps 1 s), which would reach the next test.
		((Thread) ReflectionHelpers.getField(mService.get(), "m_oServiceThread")).join(5000);
	}

	/** Android hands each later startService (the receiver's forwards) to the running service. */
	private void deliverStarts() {
		// Idling the main looper first lets pending broadcasts run and queue their startService
		// calls.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent next; (next = shadowOf(mApp).getNextStartedService()) != null;) {
			// Robolectric only records started services, so each queued intent is handed over here
			// as a new startCommand with the next start id.
			mService.withIntent(next).startCommand(0, ++mStartId);
		}
	}

	private IMMService bindAs(int uid, String packageName) {
		// Names the uid's package and makes it the calling uid, so the service sees the following
		// binder calls as coming from that package.
		shadowOf(mApp.getPackageManager()).setNameForUid(uid, packageName);
		ShadowBinder.setCallingUid(uid);
		// Wraps the service's own binder in the IMMService proxy, so calls run on the test thread
		// with the calling uid set above.
		return IMMService.Stub.asInterface(mService.get().onBind(new Intent(mApp, MMService.class)));
	}

	private static Phone connectPhone() {
		// The server socket is opened asynchronously, so this polls until the shadow adapter holds
		// it.
		waitFor(() -> ListeningAdapter.sServer != null);
		// The socket must listen under the UUID in PrivateConsts.
		assertEquals(PrivateConsts.API_MM_UUID_SECURE, ListeningAdapter.sUuid);
		// Makes the shadow server socket accept a device with a fixed address; Phone works on the
		// returned socket's shadow streams.
		BluetoothSocket link = shadowOf(ListeningAdapter.sServer)
				.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		return new Phone(link);
	}

	/**
	 * Waits, letting the service's clock run 10 ms at a time (acks go out after 100 ms). A restart
	 * of the link takes seconds: the service waits 3 s for each socket thread to end.
	 */
	static void waitFor(BooleanSupplier condition) {
		// Gives up after 30 s of real time with a failed assertion rather than hanging the run.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("the link did not reach the expected state", System.currentTimeMillis() < end);
			// Advancing the looper clock runs delayed messages such as the acks; the real sleep
			// lets the service and reader threads progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps polling until the deadline.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Test
	public void phoneLinkServesThePhoneAndALocalApp() throws Exception {
		IMMService navi = bindAs(NAVI_UID, "com.caltazo.navi");
		App app = new App();
		// init succeeds for this package, and registering CHARGE leads to the APIMM_160 request
		// expected once the phone connects.
		assertEquals(MMService.SUCCESS, navi.init(app));
		assertEquals(MMService.SUCCESS, navi.registerCanMessages(new int[] { CHARGE }));

		Phone phone = connectPhone();
		// On connecting, the service first reports the default time zone id.
		phone.expect("\nAPIMM_140\n" + TimeZone.getDefault().getID() + "\n");
		phone.expect("\nAPIMM_101\n1\n");		// LifeGo+ (this app) is installed
		phone.expect("\nAPIMM_111\n1\n");		// and open: the home's resume broadcast reached the service
		phone.expect("\nAPIMM_160\n" + CHARGE + "\n");	// the CAN signal that the local app wants
		phone.expect("\nAPIMM_190\n1.0.151228\n");
		phone.expect("\nAPIMM_300\n");			// keep-alive
		// The listener hears of the connection once the link is up.
		app.expect("up;");

		assertEquals(MMService.SUCCESS, navi.registerNmea());
		// Registering for NMEA is passed on to the phone as APIMM_120.
		phone.expect("\nAPIMM_120\n");
		assertEquals(MMService.SUCCESS, navi.sendCanMessage(SPEED_WARNING, 80));
		// The id and the value follow APIMM_130 on separate lines.
		phone.expect("\nAPIMM_130\n" + SPEED_WARNING + "\n80\n");

		// The phone reports CHARGE as 1; the service acknowledges with the CAN id after APIMM_ and
		// passes the value to the registered app.
		phone.send("APIMM_220", Integer.toString(CHARGE), "1");
		phone.expect("\nAPIMM_" + CHARGE + "\n");
		app.expect("can " + CHARGE + "=1;");
		String nmea = "$GPRMC,083559.00,A,2502.0712,N,12133.9210,E,0.0,0.0,010124,,,A*6C";
		// The sentence's length goes on the line before the sentence itself.
		phone.send("APIMM_230", Integer.toString(nmea.length()), nmea);
		app.expect("nmea " + nmea + ";");

		phone.send("APIMM_201", "0");
		// Acks shown here add 1000 to the request code: 201 gives 1201, as 999 gives 1999 later.
		phone.expect("\nAPIMM_1201\n");
		Intent opened = null;
		// Keeps the last activity started, which must be the home.
		for (Intent i; (i = shadowOf(mApp).getNextStartedActivity()) != null;) {
			opened = i;
		}
		assertEquals(ModuleMenuTest3.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void homePauseAndTheAlarmReachTheService() {
		Phone phone = connectPhone();
		phone.expect("\nAPIMM_111\n1\n");
		// Pausing and stopping the home reaches the service once deliverStarts forwards the
		// resulting start, and the phone is told the app is no longer open.
		mHome.pause().stop();
		deliverStarts();
		phone.expect("\nAPIMM_111\n0\n");

		// The repeating alarm comes every 3 s while a phone is connected, and restarts the service.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		// Polls because the repeating alarm is set by the service after the phone is linked.
		waitFor(() -> alarms.peekNextScheduledAlarm().interval == 3000);
		// Fires the alarm by hand; the test only checks that a start with the expected action was
		// recorded.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
		assertEquals("com.caltazo.action.Mobile_Manager", shadowOf(mApp).getNextStartedService().getAction());
	}

	@Test
	public void binderRefusesCallsOutsideItsRules() throws Exception {
		// A package outside the allowed ones is refused already at init.
		assertEquals(MMService.ERR_NO_PERMISSION, bindAs(10099, "com.example.game").init(new App()));
		IMMService navi = bindAs(NAVI_UID, "com.caltazo.navi");
		// A call before init fails with ERR_NOT_INIT, and init with a null listener fails with
		// ERR_ILLEGAL_PARAM.
		assertEquals(MMService.ERR_NOT_INIT, navi.registerNmea());
		assertEquals(MMService.ERR_ILLEGAL_PARAM, navi.init(null));
		App app = new App();
		assertEquals(MMService.SUCCESS, navi.init(app));
		// With no phone linked, the new listener is told the link is down, and sending or
		// projecting fails with ERR_NO_CONNECTION.
		app.expect("down;");
		assertEquals(MMService.ERR_NO_CONNECTION, navi.sendCanMessage(SPEED_WARNING, 80));
		assertEquals(MMService.ERR_NO_CONNECTION, navi.requestProjection());

		// The app's own package may init but may neither register NMEA nor send CAN messages.
		IMMService lifeGo = bindAs(LIFEGO_UID, "tw.com.ralvivan.imove");
		assertEquals(MMService.SUCCESS, lifeGo.init(new App()));
		assertEquals(MMService.ERR_NO_PERMISSION, lifeGo.registerNmea());
		assertEquals(MMService.ERR_NO_PERMISSION, lifeGo.sendCanMessage(SPEED_WARNING, 80));

		// With a phone linked, sending CHARGE fails with ERR_NOT_SUPPORT, so the refusal now comes
		// from the id rather than the missing link.
		connectPhone().expect("\nAPIMM_190\n");
		// Binds again because bindAs for lifeGo changed the calling uid.
		navi = bindAs(NAVI_UID, "com.caltazo.navi");
		assertEquals(MMService.ERR_NOT_SUPPORT, navi.sendCanMessage(CHARGE, 1));
	}

	@Test
	public void badOrMissingMessagesFromThePhone() throws Exception {
		IMMService navi = bindAs(NAVI_UID, "com.caltazo.navi");
		App app = new App();
		navi.init(app);
		navi.registerCanMessages(new int[] { CHARGE });
		Phone phone = connectPhone();
		app.expect("up;");

		phone.send("APIMM_999");						// unknown request: still acknowledged
		phone.expect("\nAPIMM_1999\n");
		phone.send("APIMM_220", "charge", "1");			// undecodable CAN id: dropped
		phone.send("APIMM_220", Integer.toString(CHARGE), "2");
		app.expect("can " + CHARGE + "=2;");
		// An index of -1 shows that no "=1;" token was ever appended.
		assertEquals(-1, app.calls.indexOf("=1;"));

		// The phone falls silent: after 13 s without its keep-alive the link is dropped and the
		// service listens again.
		ListeningAdapter.sServer = null;
		// Advances the looper clock in one step, so the timeout fires without 13 real seconds
		// passing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
		// Passes once a "down;" comes after the first "up;" and a new server socket has been
		// opened.
		waitFor(() -> app.calls.lastIndexOf("down;") > app.calls.indexOf("up;") && ListeningAdapter.sServer != null);
	}
}
