/*
 * Checks the home as the car's service opens it with a caller and an action. The action makes the
 * home register a CAN command with the stub daemon. When that command reports a value, the home
 * sends a SendOBUMsg report built from the stored user's car id. It also stores each value in the
 * user info, so a light is reported once when it comes on, and again only after it has gone off.
 */
package tw.com.ralvivan.imove.modulemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.CanDaemon;
import stubserver.State;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.login.UserInfo;

/** The home as the car's 24-hour service opens it: a warning light's CAN signal is reported to the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ModuleMenuTest3CanRelayTest {

	/**
	 * The CAN command that the charge action registers. The tests set its value on the stub
	 * daemon.
	 */
	private static final int CMD_CHARGE = 0x823202;

	@Rule
	public final TestState mRun = new TestState();

	@Before
	public void setUp() {
		CanDaemon.start();
		// Reset follows start, so each test begins from the daemon's reset values even if the
		// daemon was already running.
		CanDaemon.reset();
		// The owner signed in before, as the app stores it.
		RuntimeEnvironment.getApplication().getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).edit()
				.putString("ACCOUNT", "A123456789").putString("CAR_ID", "ABC-1234").commit();
	}

	private static Intent fromCar(String action) {
		return new Intent().putExtra("CALLER", "com.htc.android.ralvivan").putExtra("ACTION", action);
	}

	@Test
	public void chargeLightIsReportedWithItsCategoryAndTime() {
		// Taken before opening, so a report sent just after midnight would not match. The check
		// below also accepts the date at that moment.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		Robolectric.buildActivity(ModuleMenuTest3.class, fromCar("24H_CHARGE")).setup();
		UiWait.until(() -> CanDaemon.isRegistered(CMD_CHARGE));
		// The charge action registers its own command and not this other one.
		assertFalse(CanDaemon.isRegistered(0x823200));
		CanDaemon.set(CMD_CHARGE, 1);
		UiWait.until(() -> State.log("SendOBUMsg").size() == 1);
		JsonObject sent = State.log("SendOBUMsg").get(0);
		assertEquals("ABC-1234", sent.get("carId").getAsString());
		// The charge light's category and subcategory. Value 1 means on.
		assertEquals("1", sent.get("catId").getAsString());
		assertEquals("3", sent.get("subCatId").getAsString());
		assertEquals("電池無法充電", sent.get("name").getAsString());
		String sendTime = sent.get("sendTime").getAsString();
		assertTrue(sendTime, sendTime.startsWith(day) || sendTime.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
	}

	@Test
	public void lightIsReportedOnceUntilItGoesOff() {
		// Set before the home opens, so the light is already on when the command is registered and
		// one report follows.
		CanDaemon.set(CMD_CHARGE, 1);
		ActivityController<ModuleMenuTest3> home = Robolectric.buildActivity(ModuleMenuTest3.class, fromCar("24H_CHARGE")).setup();
		UiWait.until(() -> State.log("SendOBUMsg").size() == 1);
		// Still on (another value): stored, not reported again.
		relay(home, 3, "3");
		// Off: stored only.
		relay(home, 0, "0");
		// On again: reported again.
		relay(home, 2, "2");
		// Waiting for at least two and then settling lets any further report arrive, so the exact
		// count below catches a duplicate.
		UiWait.until(() -> State.log("SendOBUMsg").size() >= 2);
		UiWait.settle();
		List<JsonObject> sent = State.log("SendOBUMsg");
		assertEquals(2, sent.size());
		// The subcategory belongs to the light and does not change with the value: the on value 2
		// still reports 3.
		assertEquals("3", sent.get(1).get("subCatId").getAsString());
	}

	/**
	 * Sets the command's value and sends the charge action again as a new intent. It then waits
	 * until the user info stores the value as text, so the steps run in order.
	 */
	private static void relay(ActivityController<ModuleMenuTest3> home, long value, String stored) {
		CanDaemon.set(CMD_CHARGE, value);
		home.newIntent(fromCar("24H_CHARGE"));
		UiWait.until(() -> stored.equals(UserInfo.getUser(RuntimeEnvironment.getApplication()).getObuCharge()));
	}
}
