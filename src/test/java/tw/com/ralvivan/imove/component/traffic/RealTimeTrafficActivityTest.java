/*
 * Robolectric tests for the real-time traffic screen, reached through the TrafficTestState rule
 * either from the home's tile or from a notification, against a stub server. Helpers wait for the
 * four cells of the freeway speed grid, and tap a freeway to get its route list. They also read a
 * tab's current page, find the resource a drawable was created from, and find the latest showing
 * dialog holding a given view. Tests cover route speeds and their arrow images, the nearest-route
 * mark set by polling, and camera streams, pictures and the chooser. They also cover collecting,
 * renaming and removing a camera bookmark, county events, notification links, map camera markers
 * and failures caused by edited stub data.
 */
package tw.com.ralvivan.imove.component.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvivan.imove.TestState.tab;
import static tw.com.ralvivan.imove.TestState.text;
import static tw.com.ralvivan.imove.TestState.title;
import static tw.com.ralvivan.imove.TestState.toast;
import static tw.com.ralvivan.imove.component.traffic.TrafficTestState.cameraDialog;
import static tw.com.ralvivan.imove.component.traffic.TrafficTestState.column;
import static tw.com.ralvivan.imove.component.traffic.TrafficTestState.marker;
import static tw.com.ralvivan.imove.component.traffic.TrafficTestState.nearbyCameras;
import static tw.com.ralvivan.imove.component.traffic.TrafficTestState.shown;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.mjpegsample.MjpegView.MjpegView;
import stubserver.State;
import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.component.CustomDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class RealTimeTrafficActivityTest {

	@Rule
	public final TrafficTestState mRun = new TrafficTestState();

	private RealTimeTrafficActivity open() {
		// fromHome taps tile btn02 on the home and gives back the controller of the traffic
		// activity that it starts.
		return mRun.fromHome(new Intent(Intent.ACTION_MAIN), R.id.btn02, RealTimeTrafficActivity.class).get();
	}

	private static GridView grid(Activity screen) {
		GridView grid = screen.findViewById(R.id.freeway_speed_gridview);
		// Waits until the grid has laid out four cells, so callers can index cells 0 to 3.
		UiWait.until(() -> grid.getChildCount() == 4);
		return grid;
	}

	/** Taps the freeway at position in the grid and waits for its route list. */
	private static LinearLayout routesOf(Activity screen, int position, int routes) {
		GridView grid = grid(screen);
		grid.performItemClick(grid.getChildAt(position), position, 0);
		// The route list view exists only after the tap, so the wait checks for null before
		// counting its rows.
		UiWait.until(() -> screen.findViewById(R.id.traffic_freeway_item_list) != null
				&& ((LinearLayout) screen.findViewById(R.id.traffic_freeway_item_list)).getChildCount() == routes);
		return screen.findViewById(R.id.traffic_freeway_item_list);
	}

	/** The page the tab shows now. */
	private static View page(Activity screen, int tab) {
		return ((ViewFlipper) tab(screen, tab)).getCurrentView();
	}

	private static int image(View row, int id) {
		// Robolectric's shadow records the resource id a drawable was created from, so an image
		// can be compared with R.drawable constants.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** The latest dialog on screen holding a view with this id. */
	private static Dialog dialogWith(int id) {
		// until only signals that a dialog exists, so shownWith is called again to return it.
		UiWait.until(() -> shownWith(id) != null);
		return shownWith(id);
	}

	private static Dialog shownWith(int id) {
		// Dismissed dialogs stay in getShownDialogs, hence the isShowing check. Keeping the last
		// match means the most recently shown dialog wins over older ones that are still open.
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(id) != null) {
				found = d;
			}
		}
		return found;
	}

	/** The row of the list at position, once the list shows it. */
	private static View row(ListView list, int position) {
		// A ListView has children only for laid-out rows, so this waits until the row at position
		// is drawn.
		UiWait.until(() -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	@Test
	public void freewayTileShowsRouteSpeedsColouredByRange() {
		RealTimeTrafficActivity screen = open();
		// Cell 3 shows its freeway's speed as plain text.
		assertEquals("61", ((TextView) grid(screen).getChildAt(3)).getText().toString());
		LinearLayout routes = routesOf(screen, 0, 7);

		assertEquals("國道即時路況", title(screen));
		// The update line joins the freeway name and time with a full-width space.
		assertEquals("國道1號　更新時間 08:30", text(screen.getWindow().getDecorView(), R.id.text_freeway_update_time));
		View keelung = routes.getChildAt(1);
		assertEquals("基隆－八堵", text(keelung, R.id.freeway_name_bar));
		// Each row shows the left and right speeds, and the unit goes on the left side only.
		assertEquals(Arrays.asList("92", "85", "km/h"), Arrays.asList(text(keelung, R.id.leftside_text),
				text(keelung, R.id.rightside_text), text(keelung, R.id.left_unit_textview)));
		assertEquals(R.drawable.ic_traffic_downside_green, image(keelung, R.id.leftside_image));
		View badu = routes.getChildAt(2);
		assertEquals(R.drawable.ic_traffic_downside_red, image(badu, R.id.leftside_image));
		assertEquals(R.drawable.ic_traffic_upside_yellow, image(badu, R.id.rightside_image));
		// The nearest-route polling (every 8 s) marks the route nearest to the user.
		View nearest = routes.getChildAt(3);
		UiWait.until(() -> State.log("GetFreewayRoutes").size() >= 2);
		UiWait.until(() -> nearest.findViewById(R.id.traffic_left_arrow).isShown() || State.log("GetFreewayRoutes").size() >= 3);
		UiWait.until(() -> nearest.findViewById(R.id.traffic_left_arrow).isShown());
		// Routes that are not nearest keep their arrow INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, keelung.findViewById(R.id.traffic_left_arrow).getVisibility());

		screen.findViewById(R.id.btn_back).performClick();
		// settle lets pending UI work finish before the title is read after going back to the
		// grid.
		UiWait.settle();
		assertEquals("國道路況", title(screen));
		assertEquals(true, grid(screen).isShown());
	}

	@Test
	public void routeCameraButtonsPlayStreamShowImageOrOfferChooser() {
		LinearLayout routes = routesOf(open(), 0, 7);
		routes.getChildAt(1).findViewById(R.id.camera_up_dialog_btn).performClick();
		// The up button of route 1 opens a camera that streams, so the MJPEG view is visible and
		// receives a frame.
		CustomDialog stream = cameraDialog();
		assertEquals("國1 3.2K 八堵 北向", text(stream.getWindow().getDecorView(), R.id.real_time_traffic_camera_title_txt));
		MjpegView player = stream.findViewById(R.id.real_time_traffic_camera_view);
		assertEquals(View.VISIBLE, player.getVisibility());
		UiWait.until(() -> player.getFrame() != null);
		stream.findViewById(R.id.real_time_traffic_dialog_close_btn).performClick();
		assertFalse(stream.isShowing());

		// The down button of the same route opens a still-image camera, so the JPEG view loads and
		// the stream view is GONE.
		routes.getChildAt(1).findViewById(R.id.camera_down_dialog_btn).performClick();
		CustomDialog picture = cameraDialog();
		ImageView jpg = picture.findViewById(R.id.real_time_traffic_camera_view_jpg);
		UiWait.until(() -> jpg.getDrawable() != null);
		assertEquals(View.GONE, picture.findViewById(R.id.real_time_traffic_camera_view).getVisibility());
		picture.findViewById(R.id.real_time_traffic_dialog_close_btn).performClick();

		routes.getChildAt(3).findViewById(R.id.camera_down_dialog_btn).performClick();
		// Route 3's down side has several cameras, so a chooser titled with the route's name opens
		// instead of a camera.
		Dialog chooser = dialogWith(R.id.generic_list);
		assertEquals("汐止系統－東湖", text(chooser.getWindow().getDecorView(), R.id.generic_list_title_txt));
		ListView cameras = chooser.findViewById(R.id.generic_list);
		assertEquals("國1 12.0K 汐止 南向", text(row(cameras, 1), R.id.generic_list_item_txt));
		cameras.performItemClick(row(cameras, 1), 1, 1);
		assertEquals("國1 12.0K 汐止 南向", text(cameraDialog().getWindow().getDecorView(), R.id.real_time_traffic_camera_title_txt));
		// Opening a camera from the chooser logs an Analyze call whose param is that camera's id.
		UiWait.until(() -> State.log("Analyze").stream().anyMatch(a -> "CCTV-N1-S-12.0".equals(a.get("param").getAsString())));
	}

	@Test
	public void cameraCollectedRenamedOpenedAndUncollectedFromBookmarks() {
		RealTimeTrafficActivity screen = open();
		routesOf(screen, 0, 7).getChildAt(1).findViewById(R.id.camera_down_dialog_btn).performClick();
		CustomDialog camera = cameraDialog();
		ImageView star = camera.findViewById(R.id.real_time_traffic_camera_collect_img);
		assertEquals(R.drawable.ic_collect_off, background(star));
		star.performClick();
		Dialog naming = dialogWith(R.id.edit_name_dialog_content_txt);
		EditText name = naming.findViewById(R.id.edit_name_dialog_content_txt);
		// The naming dialog is prefilled with the camera's title, and the confirmed name is what
		// AddMyCamera sends.
		assertEquals("國1 3.4K 八堵 南向", name.getText().toString());
		name.setText("八堵南下");
		naming.findViewById(R.id.edit_name_dialog_comfirm_btn).performClick();
		UiWait.until(() -> background(star) == R.drawable.ic_collect_on);
		assertEquals("八堵南下", State.log("AddMyCamera").get(0).get("cameraName").getAsString());
		camera.findViewById(R.id.real_time_traffic_dialog_close_btn).performClick();

		// The fourth right tab shows the camera bookmarks list on page 3 of its flipper.
		screen.findViewById(R.id.menu_fourth_btn).performClick();
		ListView bookmarks = page(screen, 3).findViewById(R.id.box_list_listview);
		UiWait.until(() -> bookmarks.getChildCount() == 1 && "八堵南下".equals(text(bookmarks.getChildAt(0), R.id.item_label)));
		// The row's right button renames the bookmark; the label updates after EditMyCameraName is
		// sent.
		bookmarks.getChildAt(0).findViewById(R.id.box_btn_right_button).performClick();
		naming = dialogWith(R.id.edit_name_dialog_content_txt);
		((EditText) naming.findViewById(R.id.edit_name_dialog_content_txt)).setText("上班看八堵");
		naming.findViewById(R.id.edit_name_dialog_comfirm_btn).performClick();
		UiWait.until(() -> "上班看八堵".equals(text(bookmarks.getChildAt(0), R.id.item_label)));
		assertEquals("上班看八堵", State.log("EditMyCameraName").get(0).get("cameraName").getAsString());

		// The row's left button opens the bookmarked camera, so its star starts as collected.
		bookmarks.getChildAt(0).findViewById(R.id.box_btn_left_button).performClick();
		camera = cameraDialog();
		ImageView collected = camera.findViewById(R.id.real_time_traffic_camera_collect_img);
		assertEquals(R.drawable.ic_collect_on, background(collected));
		collected.performClick();
		// Removing a bookmark asks for confirmation, and the dialog's left button confirms it.
		Dialog remind = dialogWith(R.id.exit_warning_dialog_body_txt);
		assertEquals(screen.getString(R.string.checkFavorite), text(remind.getWindow().getDecorView(), R.id.exit_warning_dialog_body_txt));
		remind.findViewById(R.id.exit_warning_dialog_left_btn).performClick();
		UiWait.until(() -> background(collected) == R.drawable.ic_collect_off);
		assertEquals("CCTV-N1-S-3.4", State.log("DeleteMyCamera").get(0).get("cameraId").getAsString());
		camera.findViewById(R.id.real_time_traffic_dialog_close_btn).performClick();
		// Closing the camera refreshes the bookmarks, which end empty.
		UiWait.until(() -> bookmarks.getAdapter().getCount() == 0);

		screen.findViewById(R.id.menu_fourth_btn).performClick();
		// The tab's handler starts the reload later, so wait for its request and its loading dialog.
		UiWait.until(() -> State.log("GetMyCamera").size() == 3 && !ShadowDialog.getLatestDialog().isShowing());
		// The reloaded list is still empty, so the removal also held on the stub server.
		assertEquals(0, bookmarks.getAdapter().getCount());
	}

	@Test
	public void countyListOpensEventsAndEventDialog() {
		RealTimeTrafficActivity screen = open();
		screen.findViewById(R.id.menu_third_btn).performClick();
		UiWait.until(() -> "縣市路況".equals(title(screen)));
		ListView counties = page(screen, 2).findViewById(R.id.box_list_listview);
		// The third tab's county list has five rows, in the stub server's order.
		UiWait.until(() -> counties.getChildCount() == 5);
		assertEquals(Arrays.asList("臺北市", "新北市", "基隆市", "桃園市", "連江縣"), column(counties, R.id.item_label));

		counties.performItemClick(counties.getChildAt(0), 0, 0);
		UiWait.until(() -> "臺北市 路況".equals(title(screen)));
		ListView events = page(screen, 2).findViewById(R.id.box_list_listview);
		UiWait.until(() -> events.getChildCount() == 2);
		assertEquals(Arrays.asList("市民大道高架 建國北路口", "國1 北向 23.5K 圓山"), column(events, R.id.info_item_name));
		// Tapping a county sends its id in the event request and lists that county's events.
		assertEquals("63000", State.log("GetTrafficEventsByCounty").get(0).get("countyId").getAsString());

		events.performItemClick(events.getChildAt(1), 1, 0);
		Dialog event = dialogWith(R.id.traffic_dialog_place_content_txt);
		View shown = event.getWindow().getDecorView();
		// The event dialog shows the place, type, description and update time of the tapped event.
		assertEquals(Arrays.asList("國1 北向 23.5K 圓山", "事故", "內側車道小客車追撞，車流回堵約1公里", "2024/05/20 08:12"),
				Arrays.asList(text(shown, R.id.traffic_dialog_place_content_txt), text(shown, R.id.traffic_dialog_type_content_txt),
						text(shown, R.id.traffic_dialog_desc_content_txt), text(shown, R.id.traffic_dialog_update_content_txt)));
		event.findViewById(R.id.traffic_dialog_close_btn).performClick();
		assertFalse(event.isShowing());
	}

	@Test
	public void notificationOpensRequestedRouteAndItsFirstCamera() {
		// subAction 9 with freeway, route and direction extras opens the route's first camera
		// right away.
		Intent notification = new Intent(Intent.ACTION_MAIN).putExtra("CALLER", "Notification").putExtra("subAction", "9")
				.putExtra("freewayId", "1").putExtra("freewayRouteId", "N1-0105S").putExtra("direction", "1");
		// Tile id 0 is passed, since the notification's extras lead the home to this screen.
		ActivityController<RealTimeTrafficActivity> controller = mRun.fromHome(notification, 0, RealTimeTrafficActivity.class);
		CustomDialog camera = cameraDialog();
		assertEquals("國1 10.5K 汐止系統 南向", text(camera.getWindow().getDecorView(), R.id.real_time_traffic_camera_title_txt));
		RealTimeTrafficActivity screen = controller.get();
		assertEquals("1", text(screen.getWindow().getDecorView(), R.id.freeway_icon_btn));

		camera.findViewById(R.id.real_time_traffic_dialog_close_btn).performClick();
		// The window gets the focus back from the dialog.
		controller.windowFocusChanged(true);
		LinearLayout routes = screen.findViewById(R.id.traffic_freeway_item_list);
		// Once focus returns, polling marks route 3 and route 1's arrow stays INVISIBLE.
		UiWait.until(() -> routes.getChildAt(3).findViewById(R.id.traffic_left_arrow).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, routes.getChildAt(1).findViewById(R.id.traffic_left_arrow).getVisibility());
	}

	@Test
	public void failedFreewayLoadsShowServerErrorAndOpenNothing() {
		// Without freeway data the screen shows the server-error toast and leaves the grid empty.
		StubServer.data().remove("trafficFreeways");
		RealTimeTrafficActivity screen = open();
		assertEquals(screen.getString(R.string.server_error), toast());
		assertEquals(0, ((GridView) screen.findViewById(R.id.freeway_speed_gridview)).getAdapter().getCount());

		// Opened from a notification, a failed freeway load goes no further.
		Intent notification = new Intent(Intent.ACTION_MAIN).putExtra("CALLER", "Notification").putExtra("subAction", "8")
				.putExtra("freewayId", "1").putExtra("freewayRouteId", "N1-0105").putExtra("direction", "0");
		mRun.fromHome(notification, 0, RealTimeTrafficActivity.class);
		assertEquals(screen.getString(R.string.server_error), toast());
		UiWait.settle();
		assertEquals(0, State.log("GetFreewayRoutes").size());

		// The reset restores the full data, and removing the fourth route entry then makes only
		// cell 3's route list fail.
		StubServer.reset();
		StubServer.data().getAsJsonArray("trafficFreewayRoutes").remove(3);
		screen = open();
		GridView grid = grid(screen);
		grid.performItemClick(grid.getChildAt(3), 3, 0);
		assertEquals(screen.getString(R.string.server_error), toast());
		// On that failure no route list is created and the title stays on the grid's.
		assertNull(screen.findViewById(R.id.traffic_freeway_item_list));
		assertEquals("國道路況", title(screen));
	}

	@Test
	public void mapCameraMarkerOpensItsCamera() {
		RealTimeTrafficActivity screen = open();
		screen.findViewById(R.id.menu_second_btn).performClick();
		nearbyCameras(screen);
		// The second tab's map shows eleven camera markers, and tapping the marker with id "1"
		// opens its camera.
		assertEquals(11, screen.mMapView.getMarkers().size());
		screen.mMapView.performMarkerClick(marker(screen.mMapView, "1"));
		assertEquals("國1 10.5K 汐止系統 南向", text(cameraDialog().getWindow().getDecorView(), R.id.real_time_traffic_camera_title_txt));
	}

	@Test
	public void cameraImageThatFailsToLoadClosesWithNetworkError() {
		RealTimeTrafficActivity screen = open();
		// Route 4's up camera has an image that fails to load; the screen shows the network-error
		// toast and no camera dialog stays open.
		routesOf(screen, 0, 7).getChildAt(4).findViewById(R.id.camera_up_dialog_btn).performClick();
		assertEquals(screen.getString(R.string.network_error), toast());
		assertNull(shown(CustomDialog.class));
	}

	@Test
	public void countyWithoutEventsUpdatingOrGoneShowsNoticeOrError() {
		RealTimeTrafficActivity screen = open();
		screen.findViewById(R.id.menu_third_btn).performClick();
		ListView counties = page(screen, 2).findViewById(R.id.box_list_listview);
		UiWait.until(() -> counties.getChildCount() == 5);

		// A county with no events shows the no-traffic notice, and another county shows the
		// data-updating notice.
		counties.performItemClick(counties.getChildAt(2), 2, 0);
		UiWait.until(() -> "基隆市 路況".equals(title(screen)));
		assertEquals(screen.getString(R.string.noTrafficCondition), text(page(screen, 2), R.id.assistant_app_recommend_no_result_txt));
		screen.findViewById(R.id.btn_back).performClick();
		// row() waits here because after going back the list may not have redrawn its children
		// yet.
		counties.performItemClick(row(counties, 4), 4, 0);
		UiWait.until(() -> "連江縣 路況".equals(title(screen)));
		assertEquals(screen.getString(R.string.data_updating), text(page(screen, 2), R.id.assistant_app_recommend_no_result_txt));
		screen.findViewById(R.id.btn_back).performClick();

		// Removing county index 3 from the stub data makes its tap fail with the server error, and
		// the title stays on the county list's.
		StubServer.data().getAsJsonArray("trafficCounties").remove(3);
		counties.performItemClick(row(counties, 3), 3, 0);
		assertEquals(screen.getString(R.string.server_error), toast());
		assertEquals(screen.getString(R.string.speedInfoForAll), title(screen));
	}
}
