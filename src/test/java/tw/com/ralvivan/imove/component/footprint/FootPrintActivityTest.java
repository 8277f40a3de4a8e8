/*
 * Robolectric tests of the new-place form, which opens at the signed-in user's location. They
 * cover its required fields, the CreateMyPoi request it sends, and that place showing up on the
 * favourites screen, where it is edited and deleted. Waits rely on noDialogShowing because loading
 * dialogs stay up while the form's address lookup or a place's load is still running.
 */
package tw.com.ralvivan.imove.component.footprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.ralvivan.imove.TestState.dialogWith;
import static tw.com.ralvivan.imove.TestState.texts;
import static tw.com.ralvivan.imove.TestState.toast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;
import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.component.favorite.SceneryCollectionActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class FootPrintActivityTest {

	@Rule
	public final TestState mRun = TestState.userAtTaipei101();

	@Test
	public void newPlaceIsSavedFoundAmongMyPlacesEditedAndTakenBack() {
		FootPrintActivity form = openForm();
		// The form starts at the user's latitude.
		assertEquals("緯度：25.033611", text(form, R.id.scenery_edit_location_lat_txt));
		// Cancel on the location picker goes straight back to the form.
		form.findViewById(R.id.scenery_edit_change_location_btn).performClick();
		form.findViewById(R.id.map_top_right_btn).performClick();
		assertTrue(noDialogShowing());
		type(form, R.id.scenery_edit_name_txt, "信義區的秘密觀景台");
		type(form, R.id.scenery_edit_address_txt, "台北市信義區市府路1號");
		type(form, R.id.scenery_edit_phone_txt, "02-2720-8889");
		// Choosing no parking is sent as "0".
		form.findViewById(R.id.scenery_edit_parking_false_btn).performClick();
		form.findViewById(R.id.scenery_edit_finish_btn).performClick();
		assertEquals("新增完成", toast());
		JsonObject created = State.log("CreateMyPoi").get(0);
		assertEquals("台北市信義區市府路1號", created.get("addr").getAsString());
		// The latitude is sent as an integer string in millionths: 25.033611 becomes 25033611.
		assertEquals("25033611", created.get("lat").getAsString());
		assertEquals("0", created.get("parking").getAsString());
		// A successful save finishes the form.
		assertTrue(form.isFinishing());

		// Builds the favourites screen directly; its list shows the place just created.
		SceneryCollectionActivity mine = Robolectric.buildActivity(SceneryCollectionActivity.class, new Intent()).setup().get();
		UiWait.until(() -> texts(mine.getWindow().getDecorView(), R.id.scenery_collection_list_item_title_txt).contains("信義區的秘密觀景台"));
		mine.findViewById(R.id.scenery_collection_edit_btn).performClick();
		// The first matching edit button belongs to the only saved place.
		mine.findViewById(R.id.scenery_collection_list_item_edit_btn).performClick();
		// Waits until the saved phone number has loaded and every loading dialog is gone.
		UiWait.until(() -> "02-2720-8889".equals(text(mine, R.id.scenery_edit_phone_txt)) && noDialogShowing());
		assertEquals("信義區的秘密觀景台", text(mine, R.id.scenery_edit_name_txt));
		// The address lookup at the place's location (none here) refills the address field.
		type(mine, R.id.scenery_edit_address_txt, "台北市信義區市府路1號");
		type(mine, R.id.scenery_edit_phone_txt, "02-2720-0000");
		mine.findViewById(R.id.scenery_edit_finish_btn).performClick();
		assertEquals("編輯完成", toast());
		// An edit sends CreateMyPoi again, carrying the new phone number.
		assertEquals("02-2720-0000", State.log("CreateMyPoi").get(1).get("phone").getAsString());
		// The edit reuses the created place's id.
		assertEquals(created.get("id"), State.log("CreateMyPoi").get(1).get("id"));

		// Waits for the list to be rebuilt after the edit before deleting.
		UiWait.until(() -> mine.findViewById(R.id.scenery_collection_list_item_delete_btn) != null && noDialogShowing());
		mine.findViewById(R.id.scenery_collection_list_item_delete_btn).performClick();
		dialogWith(R.id.exit_warning_dialog_left_btn).findViewById(R.id.exit_warning_dialog_left_btn).performClick();
		assertEquals("刪除完成", toast());
		// Deleting also empties the user's saved list on the server.
		assertEquals(0, State.user(TestState.USER).getAsJsonArray("myPois").size());
	}

	@Test
	public void missingNameOrAddressIsRefusedAndAFailedSaveOffersARetry() {
		FootPrintActivity form = openForm();
		// The name is checked before the address; each check shows a toast and sends nothing.
		form.findViewById(R.id.scenery_edit_finish_btn).performClick();
		assertEquals("請輸入名稱", toast());
		type(form, R.id.scenery_edit_name_txt, "路邊咖啡車");
		form.findViewById(R.id.scenery_edit_finish_btn).performClick();
		assertEquals("請輸入地址", toast());

		type(form, R.id.scenery_edit_address_txt, "台北市信義區松壽路9號");
		// The request fails, so the save shows a network-error dialog and nothing is logged.
		StubServer.down("CreateMyPoi");
		form.findViewById(R.id.scenery_edit_finish_btn).performClick();
		Dialog retry = dialogWith(R.id.exit_warning_dialog_body_txt);
		assertEquals("網路連線異常，請稍後再試", ((TextView) retry.findViewById(R.id.exit_warning_dialog_body_txt)).getText().toString());
		assertEquals(0, State.log("CreateMyPoi").size());
	}

	/** The footprint page, a new place's form at the location, once the address lookup is over. */
	private static FootPrintActivity openForm() {
		FootPrintActivity form = Robolectric.buildActivity(FootPrintActivity.class, new Intent()).setup().get();
		UiWait.until(FootPrintActivityTest::noDialogShowing);
		return form;
	}

	/** The loading dialogs are gone: the address lookup and the place's load are over. */
	private static boolean noDialogShowing() {
		// getShownDialogs also keeps dismissed dialogs, so only those still showing count.
		return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
