/*
 * Robolectric tests drive the car screen end to end against a stub server. Each test stores a user
 * and starts the home screen, taps its car tile and follows the car activity that opens. It then
 * waits on the UI for the stub server's replies. Helpers read trimmed text by id, find the
 * right-hand menu's tabs, render list rows through the adapter and check the no-data dialog.
 * Failures are set with StubServer.down and undone with StubServer.reset, and State.log shows
 * which requests reached the server.
 */
package tw.com.ralvivan.imove.component.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.State;
import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;

/** The car screen as a registered user opens it from the home's tile 05. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MyCarActivityTest {

	/**
	 * Declared as a JUnit rule, so JUnit applies it around every test method in this class.
	 */
	@Rule
	public final TestState mRun = new TestState();

	/** The user as the login stored it (type null for an owner registered by national ID), read afresh; then tile 05. */
	private static MyCarActivity openMyCar(String account, String carId, String type) {
		// The user must be stored before forgetSingletons, so the home screen started next reads
		// these values and not a previous test's.
		TestState.storeUser(account, carId, type);
		TestState.forgetSingletons();
		ModuleMenuTest3 home = TestState.startHome().get();
		home.findViewById(R.id.btn05).performClick();
		// follow returns the activity that the tap on the home started, typed as the car screen,
		// so tests can reach its views and fields.
		return TestState.follow(home, MyCarActivity.class);
	}

	private static String text(MyCarActivity car, int id) {
		TextView view = car.findViewById(id);
		// Gives null when the screen has no view with this id. Otherwise it gives the text with
		// surrounding whitespace trimmed, so an empty field compares equal to "" and a label with
		// no value keeps only its prefix.
		return view == null ? null : view.getText().toString().trim();
	}

	/** A right-menu tab (the pages hold toggles with the same ids, ahead of the menu in the tree). */
	private static ToggleButton rightTab(MyCarActivity car, int id) {
		// Goes up from the page flipper to its parent and searches only that parent's second
		// child. Taking child index 1 depends on the menu sitting right after the flipper's
		// container in the layout.
		return ((ViewGroup) car.findViewById(R.id.layout_flipper).getParent()).getChildAt(1).findViewById(id);
	}

	private static String row(ListView list, int pos, int id) {
		// Builds the row afresh through the adapter instead of reading the ListView's laid-out
		// children, so a row can be read before layout or while it is off screen.
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	private static Dialog noDataDialog() {
		// Finding the dialog by its body view alone would also match other warnings that use the
		// same layout, so the message is asserted before the dialog is handed back.
		Dialog dialog = TestState.dialogWith(R.id.exit_warning_dialog_body_txt);
		assertEquals("網路連線異常，請稍後再試", ((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).getText().toString());
		return dialog;
	}

	@Test
	public void contactsShowWithCallAndNavigationButtons() throws Exception {
		MyCarActivity car = openMyCar("A123456789", "ABC-1234", null);
		// The contacts load asynchronously, so the other assertions wait for this name; read
		// earlier, the views would still be empty.
		UiWait.until(() -> text(car, R.id.tv_consultant).equals("張志明"));
		assertEquals("電話：02-2345-6789", text(car, R.id.btn_consultant_tel));
		assertEquals("地址：台北市內湖區新湖二路168號（內湖展示中心）", text(car, R.id.btn_consultant_address));
		assertEquals("李淑芬", text(car, R.id.tv_sale_manager));
		assertEquals("黃國華", text(car, R.id.tv_factory_director));
		assertEquals("內湖服務廠", text(car, R.id.tv_factory_title));
		assertEquals("地址：台北市內湖區舊宗路一段128號", text(car, R.id.btn_factory_address));

		car.mLeftUpMenuFourth.performClick();
		// The flipper holding the factory image sits two levels above it, and the fourth left menu
		// item shows that flipper's child index 3.
		assertEquals(3, ((ViewFlipper) car.findViewById(R.id.iv_factory).getParent().getParent()).getDisplayedChild());
		assertTrue(car.mLeftUpMenuFourth.isChecked() && !car.mLeftUpMenuFirst.isChecked());
		// The call dials the loaded number, not the button's label.
		car.findViewById(R.id.btn_factory_tel).performClick();
		// getNextStartedActivity takes the intent off Robolectric's queue, so each tap's intent is
		// read exactly once, in order.
		Intent call = shadowOf(car).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:02-2796-1111", call.getDataString());

		car.findViewById(R.id.btn_consultant_address).performClick();
		Intent navi = shadowOf(car).getNextStartedActivity();
		assertEquals("com.caltazo.navi.MainActivity", navi.getComponent().getClassName());
		// The navigation command joins the address and two numeric fields with the $_$ separator,
		// in the NAVI_CMD extra of an explicit-component intent.
		assertEquals("$_$台北市內湖區新湖二路168號（內湖展示中心）$_$12157900$_$2506600", navi.getStringExtra("NAVI_CMD"));
	}

	@Test
	public void contactsWithAnEmptyPhoneOrAFailedLoad() throws Exception {
		// The sales rep has no phone: the button shows the label alone and dials an empty number.
		MyCarActivity car = openMyCar("E221234567", "RBA-5566", null);
		UiWait.until(() -> text(car, R.id.tv_consultant).equals("許雅婷"));
		assertEquals("電話：", text(car, R.id.btn_consultant_tel));
		// Only the sales rep's own button loses its number; the manager's phone on the same page
		// still shows.
		assertEquals("電話：07-3456-7890", text(car, R.id.btn_sale_manager_tel));
		car.findViewById(R.id.btn_consultant_tel).performClick();
		assertEquals("tel:", shadowOf(car).getNextStartedActivity().getDataString());

		// Every try fails: the dialog's retry loads again once the server is back.
		StubServer.down("GetMyNanny");
		MyCarActivity again = openMyCar("A123456789", "ABC-1234", null);
		Dialog dialog = noDataDialog();
		// After the failed load the consultant field is left empty; text() trims it to "".
		assertEquals("", text(again, R.id.tv_consultant));
		// The reset has to come before the retry tap. In the other order the reload would hit the
		// dead endpoint and fail again.
		StubServer.reset();
		dialog.findViewById(R.id.exit_warning_dialog_left_btn).performClick();
		UiWait.until(() -> text(again, R.id.tv_consultant).equals("張志明"));
	}

	@Test
	public void basicDataAndTheDealersCarList() throws Exception {
		// This dealer-type account has three cars, while the ABC-1234 owner used elsewhere has
		// one; the list button's visibility depends on that count.
		MyCarActivity car = openMyCar("B223456782", "DLR-0002", "4");
		rightTab(car, R.id.menu_second_btn).performClick();
		assertEquals("愛車基本資料", text(car, R.id.menu_title_txt));
		UiWait.until(() -> text(car, R.id.mycar_car_id).equals("車牌號碼：DLR-0002"));
		assertEquals("廠牌：車廠 2013年式", text(car, R.id.mycar_car_brand));
		assertEquals("車型：M7 SUV", text(car, R.id.mycar_car_type));
		assertEquals("保險公司：國泰世紀產物保險", text(car, R.id.mycar_insurance_company));
		// The mileage shows with a thousands separator, as 5,000.
		assertEquals("下次定期保養里程：5,000 公里", text(car, R.id.mycar_next_periodic_maintenance_distance));

		car.findViewById(R.id.btn_car_list).performClick();
		ListView cars = car.findViewById(R.id.box_list_listview);
		UiWait.until(() -> cars.getAdapter().getCount() == 3);
		assertEquals("DLR-0003", row(cars, 2, R.id.item_label));
		// The list page is the displayed child of a nested flipper, and that nested flipper is the
		// outer flipper's current view. So the list button switched pages inside the basic-data
		// tab rather than switching tabs.
		ViewFlipper tab = (ViewFlipper) ((ViewFlipper) car.findViewById(R.id.layout_flipper)).getCurrentView();
		assertEquals(cars.getParent(), tab.getCurrentView());
		// Several cars: the list's button stays.
		assertEquals(View.VISIBLE, car.findViewById(R.id.btn_car_list).getVisibility());
	}

	@Test
	public void oneCarHasNoListAndAFailedListLoadOffersRetry() throws Exception {
		MyCarActivity owner = openMyCar("A123456789", "ABC-1234", null);
		// The owner has a single car, so once the car list loads its button is set to GONE.
		UiWait.until(() -> owner.findViewById(R.id.btn_car_list).getVisibility() == View.GONE);

		StubServer.down("GetMyCars");
		MyCarActivity dealer = openMyCar("B223456782", "DLR-0001", "4");
		// With GetMyCars down the car type still loads, so the basic data comes from another
		// request. The no-data dialog is only checked after the list button is tapped.
		UiWait.until(() -> text(dealer, R.id.mycar_car_type).equals("車型：S5 Sedan"));
		dealer.findViewById(R.id.btn_car_list).performClick();
		Dialog dialog = noDataDialog();
		StubServer.reset();
		// The retry tap comes after the reset, so the reload fills the list with the dealer's
		// three cars.
		dialog.findViewById(R.id.exit_warning_dialog_left_btn).performClick();
		ListView cars = dealer.findViewById(R.id.box_list_listview);
		UiWait.until(() -> cars.getAdapter().getCount() == 3);
	}

	@Test
	public void aCarNoLongerTheUsersLeavesThePagesEmpty() throws Exception {
		// RBA-5566 is the car of the E221234567 user in an earlier test; here it is paired with
		// another account.
		MyCarActivity car = openMyCar("A123456789", "RBA-5566", null);
		// The car list loads last (one car: its button goes), after the contacts and the car's data.
		UiWait.until(() -> car.findViewById(R.id.btn_car_list).getVisibility() == View.GONE);
		// The busy toast stands for the server's refusal. The contacts stay empty and the car-id
		// field keeps only its label.
		assertEquals("伺服器忙碌中，請稍後再試", TestState.toastContent());
		assertEquals("", text(car, R.id.tv_consultant));
		assertEquals("車牌號碼：", text(car, R.id.mycar_car_id));
	}

	@Test
	public void accessoriesByTypeThenDetailThenBuy() throws Exception {
		MyCarActivity car = openMyCar("A123456789", "ABC-1234", null);
		rightTab(car, R.id.menu_third_btn).performClick();
		// The third right tab shows the accessories pages; the exterior list, eq1, holds the first
		// category.
		assertEquals("精品配件", text(car, R.id.menu_title_txt));
		ListView exterior = car.findViewById(R.id.eq1_listview);
		UiWait.until(() -> exterior.getAdapter().getCount() == 2);
		assertEquals("18吋鋁合金輪圈", row(exterior, 0, R.id.item_title));
		// An accessory's content line lists the car models it fits, separated by " / ".
		assertEquals("M7 SUV / M7 MPV", row(exterior, 0, R.id.item_content));

		// The fourth left item of the accessories menu is labelled with the safety category and
		// shows the eq4 list.
		car.mLeftUpMenuFourth_2.performClick();
		assertEquals("安全防護", car.mLeftUpMenuFourth_2.getText().toString());
		ListView safety = car.findViewById(R.id.eq4_listview);
		UiWait.until(() -> safety.getAdapter().getCount() == 2);
		// The click passes no view, position 1 and id 0, which opens the second safety item's
		// detail.
		safety.performItemClick(null, 1, 0);
		UiWait.until(() -> "前後雙鏡頭行車記錄器".equals(text(car, R.id.acc_detail_title)));
		assertEquals("1080P 高畫質，停車監控。", text(car, R.id.acc_detail_content));

		car.findViewById(R.id.btn_acc_buy).performClick();
		UiWait.until(() -> "已送出購買申請".equals(TestState.toastContent()));
		// One buy request is logged; it carries the accessory's id and the user's car id.
		List<JsonObject> bought = State.log("BuyCarAcc");
		assertEquals(1, bought.size());
		assertEquals("A402", bought.get(0).get("accId").getAsString());
		assertEquals("ABC-1234", bought.get(0).get("carId").getAsString());
	}

	@Test
	public void buyingTwiceOrWithoutServerFailsWithAToast() throws Exception {
		MyCarActivity car = openMyCar("A123456789", "ABC-1234", null);
		ListView interior = car.findViewById(R.id.eq2_listview);
		// The interior list, eq2, fills without its tab being opened first, because its page is
		// already in the view tree.
		UiWait.until(() -> interior.getAdapter().getCount() == 1);
		interior.performItemClick(null, 0, 0);
		UiWait.until(() -> "真皮座椅套".equals(text(car, R.id.acc_detail_title)));
		View buy = car.findViewById(R.id.btn_acc_buy);
		buy.performClick();
		UiWait.until(() -> "已送出購買申請".equals(TestState.toastContent()));
		buy.performClick();
		// A second purchase of the same item is answered with the busy toast.
		UiWait.until(() -> "伺服器忙碌中，請稍後再試".equals(TestState.toastContent()));
		StubServer.down("BuyCarAcc");
		buy.performClick();
		UiWait.until(() -> "網路連線異常，請稍後再試".equals(TestState.toastContent()));
		// After three taps the log still holds one entry, so neither the refused second buy nor
		// the third, made while the server was down, was recorded.
		assertEquals(1, State.log("BuyCarAcc").size());
	}
}
