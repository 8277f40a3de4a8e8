/*
 * Robolectric tests of the login screen reached from the home screen's car tile, covering owner
 * and dealer logins, the disclaimer and about screens, and local and server refusals. openLogin
 * starts the home screen, checks that tile btn05 starts LoginActivity2, stops home and builds the
 * login screen from that intent. Both controllers stay in fields so a test can later resume home
 * or pass a new intent to login. tapLogin fills the account and licence fields, sets the agree box
 * and presses login. assertOpenedMyCarOnce waits for the screen to finish and checks that
 * MyCarActivity was started exactly once.
 */
package tw.com.ralvivan.imove.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.component.mycar.MyCarActivity;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LoginActivity2Test {

	/**
	 * Lets a test restart and resume the home screen after logging in.
	 */
	private ActivityController<ModuleMenuTest3> mHome;
	/**
	 * Lets a test deliver a later intent to the open login screen through newIntent.
	 */
	private ActivityController<LoginActivity2> mLogin;

	@Rule
	public final TestState mRun = new TestState();

	/** Home tile 05 (car_off) opens the login screen; the screen checks the network 0.5 s after it shows. */
	private LoginActivity2 openLogin() {
		mHome = TestState.startHome();
		mHome.get().findViewById(R.id.btn05).performClick();
		// getNextStartedActivity removes the recorded start, so the intent is read once and reused
		// to build the login screen.
		Intent next = shadowOf(mHome.get()).getNextStartedActivity();
		assertEquals(LoginActivity2.class.getName(), next.getComponent().getClassName());
		// Home is paused and stopped as when another screen covers it, which lets
		// restart().resume() bring it back later.
		mHome.pause().stop();
		mLogin = Robolectric.buildActivity(LoginActivity2.class, next).setup();
		// Lets the delayed network check run before any input is typed.
		UiWait.settle();
		return mLogin.get();
	}

	private static void tapLogin(LoginActivity2 login, String id, String licence, boolean agree) {
		((EditText) login.findViewById(R.id.account_edit_txt)).setText(id);
		((EditText) login.findViewById(R.id.license_no_txt)).setText(licence);
		CheckBox box = login.findViewById(R.id.argee_check_box);
		// A click toggles the box, so it is clicked only when its state differs from the wanted
		// one.
		if (box.isChecked() != agree) {
			box.performClick();
		}
		login.findViewById(R.id.login_btn).performClick();
	}

	/** The login screen finished after opening the car screen exactly once. */
	private static void assertOpenedMyCarOnce(LoginActivity2 login) {
		UiWait.until(login::isFinishing);
		// Pending work runs first so that any second start is recorded before the check below.
		UiWait.settle();
		// Each getNextStartedActivity call removes one start: the first must be MyCarActivity and
		// the next must be null, so a second start fails the test.
		assertEquals(MyCarActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void ownerLogsInWithNationalIdAndLicence() {
		LoginActivity2 login = openLogin();
		tapLogin(login, "A123456789", "ABC-1234", true);
		assertOpenedMyCarOnce(login);

		UserInfo user = UserInfo.getUser(login);
		assertEquals("A123456789", user.getAccount());
		assertEquals("ABC-1234", user.getCarId());
		// The stub server's state for this account is marked registered.
		assertTrue(State.user("A123456789").get("registered").getAsBoolean());

		// Back on home, the car tile must show the logged-in icon and the logout button must be
		// visible.
		mHome.restart().resume();
		assertEquals(R.drawable.ic_module_menu_car, TestState.tileImage(mHome.get(), R.id.btn05));
		assertEquals(View.VISIBLE, mHome.get().findViewById(R.id.logout_img_btn).getVisibility());
	}

	@Test
	public void aLaterIntentsCallerAndActionGoOnToTheCarScreen() {
		LoginActivity2 login = openLogin();
		// The caller and action come in after the screen opened, and the started car screen must
		// carry them on.
		mLogin.newIntent(new Intent().putExtra("CALLER", "Notification").putExtra("ACTION", "OpenMessage"));
		tapLogin(login, "A123456789", "ABC-1234", true);
		UiWait.until(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals("Notification", next.getStringExtra("CALLER"));
		assertEquals("OpenMessage", next.getStringExtra("ACTION"));
	}

	@Test
	public void dealerLogsInWithPasswordAndPicksOneOfHisCars() {
		LoginActivity2 login = openLogin();
		// This prefixed account logs in as a dealer with a password in the licence field; the
		// stored account is the part after the prefix, B223456782.
		tapLogin(login, "yulonlifegoplus_B223456782", "dealer888", true);
		// The car picker appears only after the server replies, so the test waits for a dialog
		// that holds generic_list.
		UiWait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.generic_list) != null);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string.login_choice_carId), ((TextView) picker.findViewById(R.id.generic_list_title_txt)).getText().toString());
		ListView cars = picker.findViewById(R.id.generic_list);
		// Three cars are offered; clicking position 1 picks the second, DLR-0002, which becomes
		// the stored car id.
		assertEquals(3, cars.getAdapter().getCount());
		View second = cars.getAdapter().getView(1, null, cars);
		assertEquals("DLR-0002", ((TextView) second.findViewById(R.id.generic_list_item_txt)).getText().toString());
		cars.performItemClick(second, 1, 1);
		assertOpenedMyCarOnce(login);

		UserInfo user = UserInfo.getUser(login);
		assertEquals("B223456782", user.getAccount());
		assertEquals("DLR-0002", user.getCarId());
		// Type "4" and the sales phone come from the dealer's server record, not from what was
		// typed.
		assertEquals("4", user.getType());
		assertEquals("0912-345-678", user.getSalesPhone());
	}

	@Test
	public void disclaimerAgreeAndDisagreeSetTheBoxAndAboutOpens() {
		LoginActivity2 login = openLogin();
		CheckBox box = login.findViewById(R.id.argee_check_box);
		login.findViewById(R.id.member_readme).performClick();
		Dialog eula = ShadowDialog.getLatestDialog();
		// The disclaimer text is loaded from the bundled asset eula.html.
		assertEquals("file:///android_asset/eula.html", shadowOf((WebView) eula.findViewById(R.id.disclaimer_dialog_webview)).getLastLoadedUrl());
		// Agree checks the box and closes the dialog; disagree, below, unchecks it.
		eula.findViewById(R.id.im_argee_btn).performClick();
		assertTrue(box.isChecked());
		assertFalse(eula.isShowing());
		login.findViewById(R.id.member_readme).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.im_disargee_btn).performClick();
		assertFalse(box.isChecked());

		login.findViewById(R.id.about_link).performClick();
		AboutActivity screen = TestState.follow(login, AboutActivity.class);
		// The about screen shows the app name followed by " 1.0".
		assertEquals(login.getString(R.string.app_name) + " 1.0", ((TextView) screen.findViewById(R.id.app_info)).getText().toString());
	}

	@Test
	public void inputMistakesAndRefusalsKeepTheUserOut() {
		LoginActivity2 login = openLogin();
		// An empty licence or account, or an unchecked box, is refused with a toast; none of these
		// cases reaches the server.
		tapLogin(login, "A123456789", "", true);
		assertEquals(login.getString(R.string.login_input_error), TestState.toastContent());
		tapLogin(login, "", "ABC-1234", true);
		assertEquals(login.getString(R.string.login_input_error), TestState.toastContent());
		tapLogin(login, "A123456789", "ABC-1234", false);
		assertEquals(login.getString(R.string.no_select_check_box), TestState.toastContent());

		tapLogin(login, "A123456789", "XYZ-9999", true);
		// ProgressDialog is itself an AlertDialog, so the wait skips the progress dialog until the
		// refusal dialog replaces it.
		UiWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		// The refusal puts the server's error code, its description and the support number on
		// three lines.
		assertEquals("錯誤代碼: 002\n錯誤說明: 身分證字號與車牌號碼不符\n請聯絡客服: 0800-000-000",
				shadowOf(refused).getMessage().toString());
		refused.dismiss();

		// A wrong dealer password shows the server's message as a toast, keeps the screen open,
		// leaves the user unregistered and starts nothing.
		tapLogin(login, "yulonlifegoplus_B223456782", "wrong", true);
		UiWait.until(() -> "帳號或密碼錯誤，請重新輸入".equals(TestState.toastContent()));
		assertFalse(login.isFinishing());
		assertFalse(UserInfo.getUser(login).isRegisterStatus());
		assertNull(shadowOf(login).getNextStartedActivity());

		// "006" (registered before) is a success as well.
		tapLogin(login, "E221234567", "RBA-5566", true);
		// The same screen still completes a login after all the refusals above.
		assertOpenedMyCarOnce(login);
	}
}
