/*
 * Robolectric tests of the home screen's own behaviour: logging out, the customer-service call and
 * routing of notification intents to other screens. Each test runs under a fresh TestState rule
 * and starts ModuleMenuTest3, through TestState.startHome or Robolectric.buildActivity with a
 * launch intent, and sends later intents with newIntent. Started screens are read back with
 * shadowOf(...).getNextStartedActivity, which removes one recorded start per call. Calls to the
 * stub server are checked through the State logs.
 */
package tw.com.ralvivan.imove.modulemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;
import tw.com.ralvivan.imove.C2DMDialog;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.component.message.MessageActivity;
import tw.com.ralvivan.imove.component.place.SearchPlaceActivity2;
import tw.com.ralvivan.imove.component.traffic.RealTimeTrafficActivity;
import tw.com.ralvivan.imove.component.traffic.SpeedInfoAroundActivity;
import tw.com.ralvivan.imove.component.weather.WeatherListActivity;
import tw.com.ralvivan.imove.login.LoginActivity2;
import tw.com.ralvivan.imove.login.UserInfo;

/** The home screen's own jobs: logout, customer service and the launch routing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ModuleMenuTest3HomeJobsTest {

	@Rule
	public final TestState mRun = new TestState();

	@Test
	public void logoutAsksThenClearsTheUser() {
		// A user saved by an earlier login, as the app stores it, with a dealer's salesperson.
		TestState.storeUser("A123456789", "ABC-1234", null);
		// SALES is written straight into USER_INFO so the test can see logout clear it.
		RuntimeEnvironment.getApplication().getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).edit().putString("SALES", "0912-345-678").commit();
		ModuleMenuTest3 home = TestState.startHome().get();
		// The stored user makes the car tile start in its logged-in look.
		assertEquals(R.drawable.ic_module_menu_car, TestState.tileImage(home, R.id.btn05));

		home.findViewById(R.id.logout_img_btn).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.logout_message), ((TextView) confirm.findViewById(R.id.exit_warning_dialog_body_txt)).getText().toString());
		// The left button confirms the logout.
		confirm.findViewById(R.id.exit_warning_dialog_left_btn).performClick();

		assertFalse(confirm.isShowing());
		assertEquals(R.drawable.ic_module_menu_car_off, TestState.tileImage(home, R.id.btn05));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.logout_img_btn).getVisibility());
		// The default passed is true, so reading false shows REGISTER_STATUS was written as false
		// rather than missing.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).getBoolean("REGISTER_STATUS", true));
		assertEquals("", UserInfo.getUser(home).getSalesPhone());
		// After logout the car tile leads to the login screen again.
		home.findViewById(R.id.btn05).performClick();
		assertEquals(LoginActivity2.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void customerServiceSendsTheLocationThenCalls() {
		// The location is set before start so that both uploads carry these coordinates.
		TestState.locate(24.1477, 120.6736);
		ModuleMenuTest3 home = TestState.startHome().get();
		// One upload happens at start; waiting for it makes the later count of two certain.
		UiWait.until(() -> State.log("UploadLngLat").size() == 1);

		home.findViewById(R.id.btn04).performClick();
		// peekNextStartedActivity does not remove the start, so the call intent can still be taken
		// on the next line.
		UiWait.until(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + home.getString(R.string.serverPhone), call.getDataString());
		List<JsonObject> uploads = State.log("UploadLngLat");
		// The second upload is the one sent by the customer-service tap, before the call starts.
		assertEquals(2, uploads.size());
		// Coordinates are sent as integers scaled by one million: 24.1477 becomes 24147700 and
		// 120.6736 becomes 120673600.
		assertEquals(24147700, uploads.get(1).get("lat").getAsInt());
		assertEquals(120673600, uploads.get(1).get("lng").getAsInt());
		// The tap is also logged as an Analyze event with id main.dial.csc.
		UiWait.until(() -> State.log("Analyze").stream().anyMatch(a -> "main.dial.csc".equals(a.get("id").getAsString())));
	}

	private static Intent notification(String subAction) {
		// Builds an intent in the form the home screen reads as a notification launch:
		// ACTION_MAIN, CALLER Notification and a subAction.
		return new Intent(Intent.ACTION_MAIN).putExtra("CALLER", "Notification").putExtra("subAction", subAction);
	}

	@Test
	public void notificationOpensItsScreenAtStartAndLater() {
		Intent start = notification("show_dialog").putExtra("packageName", "com.caltazo.navi");
		// Built directly so the notification intent is the one the home screen is created with.
		ActivityController<ModuleMenuTest3> home = Robolectric.buildActivity(ModuleMenuTest3.class, start).setup();
		Intent dialog = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(C2DMDialog.class.getName(), dialog.getComponent().getClassName());
		C2DMDialog shown = Robolectric.buildActivity(C2DMDialog.class, dialog).setup().get();
		assertEquals(shown.getString(R.string.c2dmDialogTitle), ((TextView) shown.findViewById(R.id.tvTitle)).getText().toString());
		// The description depends on the packageName sent; another package gets a different text
		// at the end of eachSubActionHasItsScreenAndFlag.
		assertEquals("您無安裝導航APP", ((TextView) shown.findViewById(R.id.tvDescription)).getText().toString());

		// subAction 9 opens the freeway screen with its flag set and freewayId and direction
		// passed on as runFreeWayId and runDirection.
		home.newIntent(notification("9").putExtra("freewayId", "1").putExtra("direction", "S"));
		Intent traffic = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(RealTimeTrafficActivity.class.getName(), traffic.getComponent().getClassName());
		assertTrue(traffic.getBooleanExtra("fromImoveCscFreeway", false));
		assertEquals("1", traffic.getStringExtra("runFreeWayId"));
		assertEquals("S", traffic.getStringExtra("runDirection"));
	}

	@Test
	public void eachSubActionHasItsScreenAndFlag() {
		ActivityController<ModuleMenuTest3> home = TestState.startHome();
		// Each row holds a subAction, the screen it must start and its single fromImoveCsc flag,
		// or null for none; subAction 11 has no flag, and a null subAction opens MessageActivity
		// as "7" does.
		Object[][] routes = {
				{ "5", SearchPlaceActivity2.class, "fromImoveCscSearchCategory" },
				{ "6", SearchPlaceActivity2.class, "fromImoveCscSearchKeyWord" },
				{ "8", RealTimeTrafficActivity.class, "fromImoveCscFreeway" },
				{ "10", SpeedInfoAroundActivity.class, "fromImoveCscTrafficSpeed" },
				{ "11", WeatherListActivity.class, null },
				{ "12", WeatherListActivity.class, "fromImoveCscCountyWeather" },
				{ "13", WeatherListActivity.class, "fromImoveCscSpotWeather" },
				{ "show_dialog", C2DMDialog.class, null },
				{ "7", MessageActivity.class, null },
				{ null, MessageActivity.class, null } };
		for (Object[] route : routes) {
			// msgId is added to each intent, and every route must pass it on along with ACTION
			// OpenMessage.
			home.newIntent(notification((String) route[0]).putExtra("msgId", "m1"));
			Intent next = shadowOf(home.get()).getNextStartedActivity();
			// The subAction is the failure message so a failing row can be identified;
			// String.valueOf turns the null subAction into "null".
			assertEquals(String.valueOf(route[0]), ((Class<?>) route[1]).getName(), next.getComponent().getClassName());
			assertEquals("OpenMessage", next.getStringExtra("ACTION"));
			assertEquals("m1", next.getStringExtra("msgId"));
			Bundle extras = next.getExtras();
			int flags = 0;
			// Counts extras whose key starts with fromImoveCsc: flagged routes must carry exactly
			// one and the others none, so no route sets a second flag.
			for (String key : extras.keySet()) {
				flags += key.startsWith("fromImoveCsc") ? 1 : 0;
			}
			assertEquals(route[2] == null ? 0 : 1, flags);
			if (route[2] != null) {
				assertTrue(extras.getBoolean((String) route[2]));
			}
		}
		// A different package name gets its own description in the dialog's Description extra.
		home.newIntent(notification("show_dialog").putExtra("packageName", "com.example.other"));
		assertEquals("您無安裝此APP", shadowOf(home.get()).getNextStartedActivity().getStringExtra("Description"));
		// Other callers route nowhere.
		home.newIntent(new Intent().putExtra("CALLER", "Other").putExtra("subAction", "5"));
		// A CALLER other than Notification records no started activity.
		assertEquals(null, shadowOf(home.get()).getNextStartedActivity());
	}
}
