/*
 * Exercises the public transportation screen through its menu rows: bus categories, lines and
 * search, train and high speed rail timetables, the MRT map with two cities' lines, airport
 * flights, hints for incomplete searches, and failed requests. The screen stacks its pages in a
 * ViewFlipper, so top() reads the last child and most lookups go through it. List dialogs are read
 * with dialogList() and tapped with pick() or choose(). Result pages are WebViews; page() fetches
 * the loaded URL from the test server and cells() splits the page into cell texts. outage() queues
 * failure replies that StubServer.reset() clears.
 */
package tw.com.ralvivan.imove.component.public_transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvivan.imove.TestState.title;
import static tw.com.ralvivan.imove.TestState.toastContent;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;
import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.model.Name;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PublicTransportationActivity2Test {

	/**
	 * Set by open(); every helper that reads the screen goes through this field, so each test must
	 * call open first.
	 */
	private PublicTransportationActivity2 mActivity;

	/** By Taipei Main Station. */
	@Rule
	public final TestState mRun = TestState.at(25.0478, 121.517);

	@Test
	public void busCategoryLinesLinePageAndSearchByName() throws Exception {
		open("公車");
		// Rows are added as the categories arrive, so the test waits for the count before it
		// compares the labels.
		UiWait.until(() -> rows(top().findViewById(R.id.public_transportation_bus_line_body_layout)).size() == 3);
		assertEquals(List.of("臺北市公車", "新北市公車", "國道客運"), rows(top().findViewById(R.id.public_transportation_bus_line_body_layout)));
		assertEquals("公車查詢", title(mActivity));

		clickRow(top().findViewById(R.id.public_transportation_bus_line_body_layout), "新北市公車");
		UiWait.until(() -> top().findViewById(R.id.box_list_listview) != null);
		assertEquals(List.of("920", "857"), items(top().findViewById(R.id.box_list_listview)));
		assertEquals("新北市公車 搜尋結果", title(mActivity));

		pick(top().findViewById(R.id.box_list_listview), "920");
		String page = page(top().findViewById(R.id.public_transportation_bus_line_detail_webview), "GetBusByLine");
		// The page is passed as the assertion message, so a failure prints it.
		assertTrue(page, page.contains("<h1>920</h1><p>板橋 － 捷運南港展覽館站</p>"));
		assertEquals(List.of("板橋", "新埔", "臺北車站", "忠孝敦化", "捷運南港展覽館站"), cells(page, "li"));

		// The two back taps leave the line page and then the result list, which brings back the
		// bus page with its search box.
		mActivity.findViewById(R.id.btn_back).performClick();
		mActivity.findViewById(R.id.btn_back).performClick();
		((EditText) top().findViewById(R.id.public_transportation_bus_line_search_txt)).setText("30");
		top().findViewById(R.id.public_transportation_bus_line_search_btn).performClick();
		UiWait.until(() -> top().findViewById(R.id.box_list_listview) != null);
		assertEquals(List.of("307", "紅30", "1307 臺北－中壢"), items(top().findViewById(R.id.box_list_listview)));
		assertEquals("30 搜尋結果", title(mActivity));
	}

	@Test
	public void trainTimetableBetweenTwoStationsInATimeWindow() throws Exception {
		open("台鐵");
		View station = top().findViewById(R.id.public_transportation_train_start_station_btn);
		// Each county change loads its stations again, more than three times over.
		for (String county : List.of("新竹市", "基隆市", "新竹市", "臺北市")) {
			choose(R.id.public_transportation_train_start_city_btn, county);
			station.performClick();
			UiWait.until(() -> dialogList() != null);
			if (!county.equals("臺北市")) {
				pick(dialogList(), items(dialogList()).get(0));
			}
		}
		// There is one request per county choice, in the order chosen; the county chosen twice is
		// requested twice, so stations are not reused between choices.
		assertEquals(List.of("6", "1", "6", "3"), field("GetTRStationByCounty", "countyId"));
		assertEquals(List.of("南港", "松山", "臺北", "萬華"), items(dialogList()));
		pick(dialogList(), "臺北");
		choose(R.id.public_transportation_train_end_city_btn, "新竹市");
		choose(R.id.public_transportation_train_end_station_btn, "新竹");
		choose(R.id.public_transportation_train_start_time_btn, "07:00");
		choose(R.id.public_transportation_train_end_time_btn, "10:00");
		top().findViewById(R.id.public_transportation_train_search_btn).performClick();

		assertEquals("07:00 出發", text(R.id.public_transportation_rail_search_result_time_txt));
		assertEquals("臺北", text(R.id.public_transportation_rail_search_result_start_btn));
		assertEquals("新竹", text(R.id.public_transportation_rail_search_result_end_btn));
		String page = page(top().findViewById(R.id.public_transportation_rail_search_result_webview_layout), "GetTRRoutes");
		assertTrue(page, page.contains("<h1>臺北 → 新竹</h1><p>07:00 ～ 10:00 出發</p>"));
		assertEquals(List.of("111", "自強", "07:00", "07:58", "511", "莒光", "07:12", "08:35", "1131", "區間", "08:10", "09:40",
				"113", "自強", "09:30", "10:28"), cells(page, "td"));
	}

	@Test
	public void highSpeedRailTimetableForThePickedDateTimeAndArrival() throws Exception {
		open("高鐵");
		LocalDate today = LocalDate.now();
		// The default date is today as yyyy/MM/dd, followed by the full Taiwan weekday name in
		// parentheses.
		assertEquals(String.format("%d/%02d/%02d (%s)", today.getYear(), today.getMonthValue(), today.getDayOfMonth(),
				DayOfWeek.from(today).getDisplayName(TextStyle.FULL, Locale.TAIWAN)), text(R.id.public_transportation_thsr_date_txt));
		choose(R.id.public_transportation_thsr_start_city_btn, "台北");
		choose(R.id.public_transportation_thsr_end_city_btn, "台中");
		choose(R.id.public_transportation_thsr_start_time_btn, "10:00");
		choose(R.id.public_transportation_thsr_arr_or_dep_btn, "抵達");

		top().findViewById(R.id.public_transportation_thsr_pick_date).performClick();
		Dialog calendar = ShadowDialog.getLatestDialog();
		calendar.findViewById(R.id.calendar_dialog_next_btn).performClick();
		AdapterView<?> grid = calendar.findViewById(R.id.calendar);
		// Cell 13 is the Saturday of the second week of next month.
		View cell = grid.getAdapter().getView(13, null, grid);
		grid.performItemClick(cell, 13, 13);
		// The cell's tag holds the picked day as year-month-day; it is re-padded to match the
		// label, so month 2 and day 7 become /02/07.
		String[] ymd = ((String) cell.getTag()).split("-");
		String day = String.format("%s/%02d/%02d", ymd[0], Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
		assertEquals(day + " (星期六)", text(R.id.public_transportation_thsr_date_txt));
		top().findViewById(R.id.public_transportation_thsr_search_btn).performClick();

		assertEquals(day + " (星期六)", text(R.id.public_transportation_rail_search_result_date_txt));
		assertEquals("10:00 抵達", text(R.id.public_transportation_rail_search_result_time_txt));
		String page = page(top().findViewById(R.id.public_transportation_rail_search_result_webview_layout), "GetHSRRoutes");
		// The page shows the short weekday （六） where the labels show 星期六, and the 抵達 choice
		// appears as 前抵達.
		assertTrue(page, page.contains("<h1>台北 → 台中</h1><p>" + day + "（六） 10:00 前抵達</p>"));
		assertEquals(List.of("0105", "06:30", "07:29", "0609", "07:26", "08:34", "1507", "08:20", "09:15"), cells(page, "td"));
	}

	@Test
	public void mrtLinesOfBothCitiesAndALinesStationsOnTheMap() {
		open("捷運");
		UiWait.until(() -> rows(mActivity.findViewById(R.id.category_list)).size() == 3);
		assertEquals(List.of("文湖線", "淡水信義線", "板南線"), rows(mActivity.findViewById(R.id.category_list)));
		// One GetMRTLines request is sent per city, in this order.
		assertEquals(List.of("3", "18"), field("GetMRTLines", "countyId"));

		clickRow(mActivity.findViewById(R.id.category_list), "淡水信義線");
		UiWait.until(() -> mActivity.findViewById(R.id.poi_list).getVisibility() == View.VISIBLE);
		assertEquals("淡水信義線", text(R.id.backto_category_btn));
		assertEquals(List.of("台北車站", "台大醫院站", "大安站", "信義安和站", "台北101/世貿站", "象山站"),
				rows(mActivity.findViewById(R.id.poi_list)));
		// rowParent reaches the group that holds the station rows, so child 0 is the first row,
		// which carries the distance text.
		TextView nearest = rowParent(mActivity.findViewById(R.id.poi_list)).getChildAt(0)
				.findViewById(R.id.map_left_panel_poi_list_item_distance_txt);
		assertEquals("174公尺", nearest.getText().toString());
		// Six stations and the user's own marker.
		assertEquals(7, ((com.google.android.gms.maps.SupportMapFragment) mActivity.getSupportFragmentManager()
				.findFragmentById(R.id.mapView)).getMap().getMarkers().size());

		// 高雄 shows Kaohsiung's lines and a line's stations; 台北 brings Taipei's back.
		ToggleButton kaohsiung = mActivity.findViewById(R.id.leftmenu_traffic_btn);
		// The toggle labelled 高雄 switches the left panel to Kaohsiung's lines and hides the
		// station list.
		assertEquals("高雄", kaohsiung.getText().toString());
		kaohsiung.performClick();
		assertEquals(View.GONE, mActivity.findViewById(R.id.leftmenu_poi_list_layout).getVisibility());
		assertEquals(List.of("紅線", "橘線"), rows(mActivity.findViewById(R.id.traffic_category_list)));
		clickRow(mActivity.findViewById(R.id.traffic_category_list), "橘線");
		UiWait.until(() -> mActivity.findViewById(R.id.traffic_list).getVisibility() == View.VISIBLE);
		assertEquals(List.of("美麗島站", "鹽埕埔站"), rows(mActivity.findViewById(R.id.traffic_list)));
		// The POI button unchecks the toggle and brings back the line chosen before, with its
		// stations.
		mActivity.findViewById(R.id.leftmenu_poi_btn).performClick();
		assertEquals(View.GONE, mActivity.findViewById(R.id.leftmenu_traffic_list_layout).getVisibility());
		assertEquals(false, kaohsiung.isChecked());
		assertEquals("淡水信義線", text(R.id.backto_category_btn));
		// Row 4 is 台北101/世貿站; tapping a station opens its dialog.
		rowParent(mActivity.findViewById(R.id.poi_list)).getChildAt(4).performClick();
		Dialog station = TestState.dialogWith(R.id.scenery_dialog_title_txt);
		assertEquals("台北101/世貿站", TestState.text(station.getWindow().getDecorView(), R.id.scenery_dialog_title_txt));
	}

	@Test
	public void flightsOfAnAirportFromTheSortedAirports() throws Exception {
		open("飛機");
		top().findViewById(R.id.public_transportation_airport_btn).performClick();
		UiWait.until(() -> dialogList() != null);
		// The list order is compared exactly, so any change to how the screen sorts airports shows
		// up here.
		assertEquals(List.of("花蓮航空站", "高雄國際航空站", "澎湖航空站(馬公)", "臺中航空站", "臺灣桃園國際機場", "臺北松山機場"),
				items(dialogList()));
		pick(dialogList(), "臺北松山機場");
		choose(R.id.public_transportation_airplane_arr_or_dep_btn, "入境");
		top().findViewById(R.id.public_transportation_airplane_search_btn).performClick();

		assertEquals("入境", text(R.id.public_transportation_airplane_search_result_arr_or_dep_txt));
		assertEquals("臺北松山機場", text(R.id.public_transportation_airplane_search_result_start_btn));
		String page = page(top().findViewById(R.id.public_transportation_rail_search_result_webview_layout), "GetFlights");
		assertTrue(page, page.contains("<h1>臺北松山機場 入境航班</h1>"));
		assertEquals(List.of("08:45", "華信航空", "AE 7952", "花蓮", "已抵達", "10:05", "立榮航空", "B7 8602", "金門", "已抵達",
				"12:40", "長榮航空", "BR 191", "東京羽田", "延誤"), cells(page, "td"));
	}

	@Test
	public void searchesWithoutChoicesShowAHint() {
		open("台鐵");
		// With no station and no time chosen, the search only shows the hint toast.
		top().findViewById(R.id.public_transportation_train_search_btn).performClick();
		assertEquals("請選擇車站及時間", toastContent());
		mActivity.findViewById(R.id.btn_back).performClick();
		pick(top().findViewById(R.id.box_list_listview), "高鐵");
		choose(R.id.public_transportation_thsr_start_city_btn, "台北");
		// Both cities are chosen but no time is, so the search is still incomplete.
		choose(R.id.public_transportation_thsr_end_city_btn, "左營");
		top().findViewById(R.id.public_transportation_thsr_search_btn).performClick();
		assertEquals("請選擇車站及時間", toastContent());
		mActivity.findViewById(R.id.btn_back).performClick();
		pick(top().findViewById(R.id.box_list_listview), "飛機");
		top().findViewById(R.id.public_transportation_airplane_search_btn).performClick();
		assertEquals("請選擇車站及時間", toastContent());
		// After three searches that only showed the hint, the flipper holds just the menu and the
		// current form, so no result page was pushed.
		assertEquals(2, ((ViewFlipper) ((ViewGroup) mActivity.findViewById(R.id.layout_flipper)).getChildAt(0)).getChildCount());

		mActivity.findViewById(R.id.btn_back).performClick();
		pick(top().findViewById(R.id.box_list_listview), "公車");
		UiWait.until(() -> top().findViewById(R.id.public_transportation_bus_line_search_btn) != null);
		top().findViewById(R.id.public_transportation_bus_line_search_btn).performClick();
		// An empty keyword shows its own hint and sends no SearchBusByName request.
		assertEquals("請輸入關鍵字", toastContent());
		assertTrue(State.log("SearchBusByName").isEmpty());
	}

	@Test
	public void failedListRequestsShowErrorsAndRetry() {
		// An error reply to GetBusLineCats gives the busy toast, and the screen stays on the menu
		// list.
		outage("GetBusLineCats", null, null, "error");
		open("公車");
		UiWait.until(() -> "伺服器忙碌中，請稍後再試".equals(toastContent()));
		assertTrue(top().findViewById(R.id.box_list_listview) != null);

		StubServer.reset();
		outage("GetBusLineCats", null, null, "down");
		pick(top().findViewById(R.id.box_list_listview), "公車");
		UiWait.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.exit_warning_dialog_body_txt) != null);
		Dialog noData = ShadowDialog.getLatestDialog();
		assertEquals("網路連線異常，請稍後再試", ((TextView) noData.findViewById(R.id.exit_warning_dialog_body_txt)).getText().toString());
		assertEquals(3, State.log("GetBusLineCats").size());
		StubServer.reset();
		// The reset comes before the dialog's left button, so the retry loads the three
		// categories.
		noData.findViewById(R.id.exit_warning_dialog_left_btn).performClick();
		UiWait.until(() -> top().findViewById(R.id.public_transportation_bus_line_body_layout) != null);
		assertEquals(3, rows(top().findViewById(R.id.public_transportation_bus_line_body_layout)).size());

		mActivity.findViewById(R.id.btn_back).performClick();
		outage("GetTRStationCounties", null, null, "down");
		pick(top().findViewById(R.id.box_list_listview), "台鐵");
		// While the county list fails to load, the button keeps its 選擇縣市 placeholder.
		top().findViewById(R.id.public_transportation_train_start_city_btn).performClick();
		UiWait.until(() -> "網路連線異常，請稍後再試".equals(toastContent()));
		assertEquals("選擇縣市", text(R.id.public_transportation_train_start_city_btn));
		// A later tap asks the server again.
		StubServer.reset();
		choose(R.id.public_transportation_train_start_city_btn, "臺北市");
		choose(R.id.public_transportation_train_start_station_btn, "臺北");
		// The arrival stations fail to load: the departure stations still open.
		outage("GetTRStationByCounty", "countyId", "6", "down");
		choose(R.id.public_transportation_train_end_city_btn, "新竹市");
		// Clears earlier toasts so that the wait below only sees the toast from this tap.
		ShadowToast.reset();
		top().findViewById(R.id.public_transportation_train_end_station_btn).performClick();
		UiWait.until(() -> "網路連線異常，請稍後再試".equals(toastContent()));
		choose(R.id.public_transportation_train_start_station_btn, "萬華");
	}

	@Test
	public void mrtLinesWhenOneCityFailsToLoad() {
		// Each city fails in its own way, one with an error reply and one with a failed
		// connection; the busy toast shows and no line is listed in category_list.
		outage("GetMRTLines", "countyId", "3", "error");
		outage("GetMRTLines", "countyId", "18", "down");
		open("捷運");
		UiWait.until(() -> "伺服器忙碌中，請稍後再試".equals(toastContent()));
		assertEquals(0, rows(mActivity.findViewById(R.id.category_list)).size());

		StubServer.reset();
		outage("GetMRTLines", "countyId", "18", "down");
		open("捷運");
		UiWait.until(() -> rows(mActivity.findViewById(R.id.category_list)).size() == 3);
		// Two requests for county id 18 are logged while the other city's lines still show.
		assertEquals(List.of("3", "18", "18"), field("GetMRTLines", "countyId"));

		// Taipei's lines fail and Kaohsiung's load: only Kaohsiung's lines are listed.
		StubServer.reset();
		outage("GetMRTLines", "countyId", "3", "error");
		open("捷運");
		// Kaohsiung's two lines are awaited in their own list while category_list stays empty.
		UiWait.until(() -> rows(mActivity.findViewById(R.id.traffic_category_list)).size() == 2);
		assertEquals(0, rows(mActivity.findViewById(R.id.category_list)).size());
	}

	/** Opens the screen from the home's public transportation case and taps the menu row. */
	private void open(String menu) {
		// Each call opens a fresh activity and replaces mActivity; the title must be the menu's
		// title before the row is tapped.
		mActivity = TestState.openFromHome(R.drawable.ic_module_menu_public_transportation, PublicTransportationActivity2.class);
		assertEquals("大眾運輸", title(mActivity));
		pick(top().findViewById(R.id.box_list_listview), menu);
	}

	/** The page shown: the top of the screen's page stack (its last page). */
	private View top() {
		// The flipper is the first child of layout_flipper, and its last child is the page on top.
		ViewFlipper pages = (ViewFlipper) ((ViewGroup) mActivity.findViewById(R.id.layout_flipper)).getChildAt(0);
		return pages.getChildAt(pages.getChildCount() - 1);
	}

	private String text(int id) {
		View shown = top().findViewById(id);
		// Falls back to the whole activity for ids that are not on the top page.
		return ((TextView) (shown != null ? shown : mActivity.findViewById(id))).getText().toString();
	}

	/** Taps the button, waits for its list dialog and taps the row. */
	private void choose(int button, String row) {
		top().findViewById(button).performClick();
		UiWait.until(() -> dialogList() != null);
		pick(dialogList(), row);
		// After the pick, the button must show the chosen row's text.
		assertEquals(row, text(button));
	}

	private AdapterView<?> dialogList() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null while no dialog is showing, so waits on it end only once a dialog is open.
		return dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.generic_list) : null;
	}

	private static List<String> items(AdapterView<?> list) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Name items are compared by their name, all others by String.valueOf.
			items.add(item instanceof Name ? ((Name) item).getName() : String.valueOf(item));
		}
		return items;
	}

	private static void pick(AdapterView<?> list, String item) {
		int i = items(list).indexOf(item);
		assertTrue(item, i >= 0);
		// Fails with the item as the message when it is absent; otherwise it passes the adapter's
		// item id as the click's id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	/** The labels of the rows that the code adds to a panel (directly or in a scroll view). */
	private static List<String> rows(View panel) {
		List<String> rows = new ArrayList<String>();
		ViewGroup body = rowParent(panel);
		// A null panel gives no rows.
		for (int i = 0; body != null && i < body.getChildCount(); i++) {
			rows.add(label(body.getChildAt(i)));
		}
		return rows;
	}

	private static ViewGroup rowParent(View panel) {
		ViewGroup body = (ViewGroup) panel;
		// Steps down through single-child wrappers such as a scroll view, stopping at a group with
		// several children or one whose only child is a RelativeLayout row, so a panel with a
		// single row still counts it.
		while (body != null && body.getChildCount() == 1 && !(body.getChildAt(0) instanceof RelativeLayout)) {
			body = (ViewGroup) body.getChildAt(0);
		}
		return body;
	}

	private static void clickRow(View panel, String label) {
		int i = rows(panel).indexOf(label);
		assertTrue(label, i >= 0);
		rowParent(panel).getChildAt(i).performClick();
	}

	/** The row's title text: item_label, the list item text or the place's title. */
	private static String label(View row) {
		// Tries the three label ids in order and gives null if the row has none of them.
		for (int id : new int[] { R.id.item_label, R.id.map_left_panel_list_item_txt, R.id.map_left_panel_poi_list_item_title_txt }) {
			TextView t = row.findViewById(id);
			if (t != null) {
				return t.getText().toString();
			}
		}
		return null;
	}

	/** The page that the WebView was told to load, fetched as the WebView would. */
	private static String page(WebView view, String method) throws Exception {
		String url = shadowOf(view).getLastLoadedUrl();
		// The URL must call the given method on the local test server.
		assertTrue(url, url.startsWith("http://localhost:18765/Mobile/" + method + "?"));
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static List<String> cells(String page, String tag) {
		List<String> cells = new ArrayList<String>();
		// Only cells that hold plain text with no nested tags match.
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(page);
		while (m.find()) {
			cells.add(m.group(1));
		}
		return cells;
	}

	private static List<String> field(String method, String name) {
		List<String> values = new ArrayList<String>();
		for (JsonObject call : State.log(method)) {
			// Every logged call of the method must carry the field.
			values.add(call.get(name).getAsString());
		}
		return values;
	}

	/** The stand-in answers the method's requests (those with field = value) as reply says, until reset. */
	private static void outage(String method, String field, String value, String reply) {
		JsonObject outage = new JsonObject();
		outage.addProperty("method", method);
		if (field != null) {
			outage.addProperty("field", field);
			outage.addProperty("value", value);
		}
		outage.addProperty("reply", reply);
		// Appends the rule to the server data's transportOutages array; with a null field, the
		// rule applies to every request of the method.
		StubServer.data().getAsJsonArray("transportOutages").add(outage);
	}
}
