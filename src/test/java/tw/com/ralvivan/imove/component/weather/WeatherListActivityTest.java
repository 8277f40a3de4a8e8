/*
 * Robolectric tests drive the weather list screen through the home screen, its tabs and
 * notification-style launch intents, and check the forecast views against the stub server's data.
 * The TestState rule places the device near Kaohsiung City Hall, so the nearest-place page on tab
 * 0 is expected to show 高雄市. The helpers shows and clickRow wait for asynchronous loads before
 * reading or clicking. Tab 1 holds counties and tab 2 holds spots, reached through menu_second_btn
 * and menu_third_btn. routed starts the home screen with a launch intent and follows it to the
 * weather screen.
 */
package tw.com.ralvivan.imove.component.weather;

import static org.junit.Assert.assertEquals;
import static tw.com.ralvivan.imove.TestState.tab;
import static tw.com.ralvivan.imove.TestState.text;
import static tw.com.ralvivan.imove.TestState.texts;
import static tw.com.ralvivan.imove.TestState.title;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.model.AllCounties;
import tw.com.ralvivan.imove.model.Name;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class WeatherListActivityTest {

	/**
	 * Indexed by DayOfWeek.getValue() - 1 because java.time numbers Monday 1 through Sunday 7; a
	 * Wednesday (3) picks index 2, R.string.wednesday.
	 */
	private static final int[] WEEKDAYS = { R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday,
			R.string.friday, R.string.saturday, R.string.sunday };

	/** Near Kaohsiung City Hall. */
	@Rule
	public final TestState mRun = TestState.at(22.6203, 120.3120);

	@Test
	public void weatherTileShowsTheNearestPlacesForecastFromToday() {
		ModuleMenuTest3 home = TestState.startHome().get();
		// Home tile btn03 is the weather tile; the test expects the click to start
		// WeatherListActivity.
		home.findViewById(R.id.btn03).performClick();
		WeatherListActivity weather = TestState.follow(home, WeatherListActivity.class);
		View today = shows(weather, 0, "高雄市");

		// Dates come from the device clock, so the header and the two following rows are computed
		// from today rather than fixed.
		LocalDate date = LocalDate.now();
		assertEquals(weather.getString(R.string.nowLocationWeather), title(weather));
		assertEquals(mmdd(date), text(today, R.id.weather_list_view_top_today_day_txt));
		assertEquals(weather.getString(WEEKDAYS[date.getDayOfWeek().getValue() - 1]), text(today, R.id.weather_list_view_top_today_date_txt));
		assertEquals("晴時多雲", text(today, R.id.weather_list_view_top_weather_description_txt));
		assertEquals("31°C", text(today, R.id.weather_list_view_top_current_temperature_txt));
		// The low and high share one line over two views: the low view holds the bare number, and
		// the high view carries the " / " separator and the unit.
		assertEquals("27", text(today, R.id.weather_list_view_top_low_temperature_txt));
		assertEquals(" / 33°C", text(today, R.id.weather_list_view_top_high_temperature_txt));
		// The child rows are the next two days in order, tomorrow first.
		assertEquals(Arrays.asList(mmdd(date.plusDays(1)), mmdd(date.plusDays(2))), texts(today, R.id.weather_list_view_child_today_day_txt));
		assertEquals(Arrays.asList("多雲短暫雨", "晴"), texts(today, R.id.weather_list_view_child_weather_description));
		ImageView icon = today.findViewById(R.id.weather_list_view_top_today_weather_img);
		// The weather icon arrives after the text, so the test waits for a drawable instead of
		// checking it at once.
		UiWait.until(() -> icon.getDrawable() != null);
	}

	@Test
	public void countyAndSpotTabsListPlacesAndShowTheChosenForecast() {
		WeatherListActivity weather = TestState.openFromHome(R.drawable.ic_module_menu_weather, WeatherListActivity.class);
		// The nearest-place page must finish loading before the test switches tabs.
		shows(weather, 0, "高雄市");
		weather.findViewById(R.id.menu_second_btn).performClick();
		// After the list fills, the chosen county's forecast replaces it in the same tab and the
		// title becomes the county search title.
		clickRow(tab(weather, 1), "新北市");
		assertEquals("多雲時晴", text(shows(weather, 1, "新北市"), R.id.weather_list_view_top_weather_description_txt));
		assertEquals(weather.getString(R.string.searchByLocationResult), title(weather));

		weather.findViewById(R.id.menu_third_btn).performClick();
		clickRow(tab(weather, 2), "阿里山");
		assertEquals("陰短暫雨", text(shows(weather, 2, "阿里山"), R.id.weather_list_view_top_weather_description_txt));
		assertEquals(weather.getString(R.string.travelSearchResult), title(weather));
	}

	@Test
	public void launchRoutingOpensTheCountyOrSpotForecast() {
		// The county id is looked up by name in the GetAllCounties response, so the test does not
		// depend on a fixed id.
		AllCounties counties = GsonObjectLoader.loadObject(AllCounties.class, "GetAllCounties", APIUtils.setupAPIParams(RuntimeEnvironment.getApplication()));
		String countyId = counties.getCounties().stream().filter(c -> c.getName().equals("新北市")).findFirst().get().getId();

		// subAction 12 with countyId is expected to open tab 1; subAction 13 with spotId opens tab
		// 2, and spot 104 is expected to be 墾丁.
		WeatherListActivity county = routed(new Intent().putExtra("subAction", "12").putExtra("countyId", countyId));
		shows(county, 1, "新北市");
		assertEquals(county.getString(R.string.searchByLocationResult), title(county));

		WeatherListActivity spot = routed(new Intent().putExtra("subAction", "13").putExtra("spotId", "104"));
		shows(spot, 2, "墾丁");
		assertEquals(spot.getString(R.string.travelSearchResult), title(spot));
	}

	@Test
	public void failuresShowTheServerToastOrTheRetryDialog() {
		// Without both data sets the first load fails: a server_error toast appears and tab 0
		// shows its no-data layout.
		StubServer.data().remove("weatherCounties");
		StubServer.data().remove("weatherSpots");
		WeatherListActivity weather = TestState.openFromHome(R.drawable.ic_module_menu_weather, WeatherListActivity.class);
		assertEquals(weather.getString(R.string.server_error), TestState.toast());
		assertEquals(View.VISIBLE, tab(weather, 0).findViewById(R.id.no_data_layout_txt).getVisibility());

		// reset restores the data, then only GetSpots goes down, so opening the spot tab ends in
		// the network-error retry dialog.
		StubServer.reset();
		StubServer.down("GetSpots");
		weather.findViewById(R.id.menu_third_btn).performClick();
		Dialog retry = TestState.dialogWith(R.id.exit_warning_dialog_body_txt);
		assertEquals(weather.getString(R.string.network_error), text(retry.getWindow().getDecorView(), R.id.exit_warning_dialog_body_txt));
		// The server is restored before the left (retry) button is pressed, so the retried request
		// succeeds and the spot list fills.
		StubServer.reset();
		retry.findViewById(R.id.exit_warning_dialog_left_btn).performClick();
		clickRow(tab(weather, 2), "墾丁");
		shows(weather, 2, "墾丁");
	}

	/** The tab's page stack, once its forecast is the place's. */
	private static ViewGroup shows(WeatherListActivity weather, int tab, String place) {
		// texts collects every location view in the tab's page stack, so contains matches as soon
		// as any page shows the place; the check repeats until the async load lands.
		UiWait.until(() -> texts(tab(weather, tab), R.id.weather_list_view_top_location_txt).contains(place));
		return tab(weather, tab);
	}

	private static WeatherListActivity routed(Intent notification) {
		// ACTION_MAIN with CALLER Notification mimics a notification launch of the home screen,
		// whose extras pick the next screen.
		ModuleMenuTest3 home = TestState.start(ModuleMenuTest3.class, notification.setAction(Intent.ACTION_MAIN).putExtra("CALLER", "Notification"));
		return TestState.follow(home, WeatherListActivity.class);
	}

	private static void clickRow(ViewGroup tab, String name) {
		// The list is built only after the tab's data loads, so the wait needs both the view and
		// at least one row.
		UiWait.until(() -> tab.findViewById(R.id.box_list_listview) != null
				&& ((ListView) tab.findViewById(R.id.box_list_listview)).getAdapter().getCount() > 0);
		ListView list = tab.findViewById(R.id.box_list_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are Name items, and the first exact name match is clicked, with a freshly built
			// row view passed as the clicked view.
			if (((Name) list.getAdapter().getItem(i)).getName().equals(name)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				return;
			}
		}
		// A missing row fails the test instead of leaving the tab unchanged.
		throw new AssertionError("no row " + name);
	}

	private static String mmdd(LocalDate date) {
		// Zero-padded month-day, for example 5 March gives "03-05".
		return String.format("%02d-%02d", date.getMonthValue(), date.getDayOfMonth());
	}
}
