/*
 * Checks the map screen opened from the home's first tile. Its left panel's first row turns the
 * traffic layer on and off. Its second row lists nearby cameras from the stub server's
 * GetNearCamera request, ten at a time with a load-more row. TrafficTestState starts each test at
 * a fixed point and keeps the screen so it is destroyed afterwards. It also finds the camera
 * dialogs and the list shown after the panel's load.
 */
package tw.com.ralvivan.imove.component.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.ralvivan.imove.TestState.text;
import static tw.com.ralvivan.imove.TestState.toast;
import static tw.com.ralvivan.imove.component.traffic.TrafficTestState.cameraDialog;
import static tw.com.ralvivan.imove.component.traffic.TrafficTestState.column;
import static tw.com.ralvivan.imove.component.traffic.TrafficTestState.marker;
import static tw.com.ralvivan.imove.component.traffic.TrafficTestState.nearbyCameras;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.State;
import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.component.CustomDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SpeedInfoAroundActivityTest {

	/**
	 * Besides a fresh run, the rule places the user at 25.065, 121.645 and clears the traffic
	 * screens' static loading flags.
	 */
	@Rule
	public final TrafficTestState mRun = new TrafficTestState();

	private SpeedInfoAroundActivity open() {
		// fromHome taps the tile and fails unless the screen it starts is this activity. It also
		// keeps the controller so the rule destroys the screen after the test.
		return mRun.fromHome(new Intent(Intent.ACTION_MAIN), R.id.btn01, SpeedInfoAroundActivity.class).get();
	}

	/**
	 * Reads the title of the camera dialog now showing, then closes it. shown returns the last
	 * dialog still showing, so closing this one lets the next call find the new one.
	 */
	private static String cameraTitle() {
		CustomDialog camera = cameraDialog();
		String title = text(camera.getWindow().getDecorView(), R.id.real_time_traffic_camera_title_txt);
		camera.findViewById(R.id.real_time_traffic_dialog_close_btn).performClick();
		return title;
	}

	@Test
	public void trafficRowTogglesLayerAndCameraRowListsNearestCamerasWithMarkers() {
		SpeedInfoAroundActivity screen = open();
		View speed = ((LinearLayout) screen.findViewById(R.id.left_panel_single_list)).getChildAt(0);
		assertTrue(screen.mMapView.isTrafficEnabled());
		// While the layer is on, the row offers to turn it off, and the label flips with each tap.
		assertEquals(screen.getString(R.string.trafficSpeedOff), text(speed, R.id.map_left_panel_list_item_txt));
		speed.performClick();
		assertFalse(screen.mMapView.isTrafficEnabled());
		assertEquals(screen.getString(R.string.trafficSpeedOn), text(speed, R.id.map_left_panel_list_item_txt));

		LinearLayout rows = nearbyCameras(screen);
		// Ten camera rows from the first page plus the load-more row give 11 children.
		assertEquals(11, rows.getChildCount());
		assertEquals("國1 12.0K 汐止 南向", text(rows.getChildAt(0), R.id.map_left_panel_poi_list_item_title_txt));
		assertTrue(text(rows.getChildAt(0), R.id.map_left_panel_poi_list_item_distance_txt).endsWith("公里"));
		JsonObject asked = State.log("GetNearCamera").get(0);
		// The rule's start point is sent scaled by a million, for example 25.065 × 1,000,000 =
		// 25065000.
		assertEquals(Arrays.asList("25065000", "121645000"), Arrays.asList(asked.get("lat").getAsString(), asked.get("lng").getAsString()));
		// Ten camera markers and the user's own.
		assertEquals(11, screen.mMapView.getMarkers().size());

		rows.getChildAt(0).performClick();
		assertEquals("國1 12.0K 汐止 南向", cameraTitle());
		// A marker tap opens the same dialog as a row tap, here for the marker whose snippet is 1.
		screen.mMapView.performMarkerClick(marker(screen.mMapView, "1"));
		assertEquals("國1 10.5K 汐止系統 南向", cameraTitle());

		// Twelve cameras near: the first page's ten rows end in the load-more row, which lists the
		// second page after them, nearest first, and has no row on the last page.
		TextView more = (TextView) rows.getChildAt(10);
		assertEquals(screen.getString(R.string.loadMore), more.getText().toString());
		LinearLayout list = screen.findViewById(R.id.left_panel_detail_list);
		more.performClick();
		// The ScrollView holding the first page is rows' parent, so a new first child means the
		// reload has ended.
		UiWait.until(() -> list.getChildAt(0) != rows.getParent());
		LinearLayout all = (LinearLayout) ((ScrollView) list.getChildAt(0)).getChildAt(0);
		List<String> distances = column(all, R.id.map_left_panel_poi_list_item_distance_txt);
		List<String> nearestFirst = new ArrayList<String>(distances);
		// The list sort is stable and orders by the number before the unit, for example 1.2 before
		// 3.5. Equality below therefore shows that the rows were already nearest first.
		nearestFirst.sort(Comparator.comparingDouble(d -> Double.parseDouble(d.replace("公里", ""))));
		assertEquals(12, distances.size());
		assertEquals(nearestFirst, distances);
		// The first request asked for page 1 and the load-more tap for page 2.
		assertEquals(Arrays.asList("1", "2"), Arrays.asList(State.log("GetNearCamera").get(0).get("pageNo").getAsString(),
				State.log("GetNearCamera").get(1).get("pageNo").getAsString()));

		// Opened again from the category list, the camera list starts from the first page.
		screen.findViewById(R.id.left_panel_return_btn).performClick();
		assertEquals(11, nearbyCameras(screen).getChildCount());
		// The third request restarts from page 1 and does not continue from page 2.
		assertEquals("1", State.log("GetNearCamera").get(2).get("pageNo").getAsString());
	}

	@Test
	public void nearbyCamerasNoneOrFailingShowNoticeOrServerError() {
		// An empty camera list from the stub server leaves the panel with no rows, so its no-info
		// notice shows.
		StubServer.data().add("trafficCameras", new JsonArray());
		SpeedInfoAroundActivity screen = open();
		((LinearLayout) screen.findViewById(R.id.left_panel_single_list)).getChildAt(1).performClick();
		View none = screen.findViewById(R.id.left_panel_no_related_info_txt);
		UiWait.until(() -> none.getVisibility() == View.VISIBLE);

		screen.findViewById(R.id.left_panel_return_btn).performClick();
		// With the camera data removed the request fails. A server-error toast shows, and the
		// category list stays visible to choose again.
		StubServer.data().remove("trafficCameras");
		((LinearLayout) screen.findViewById(R.id.left_panel_single_list)).getChildAt(1).performClick();
		assertEquals(screen.getString(R.string.server_error), toast());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.left_panel_single_list).getVisibility());
	}
}
