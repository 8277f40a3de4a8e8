/*
 * Robolectric tests for the place search screen, run with a user placed by
 * TestState.userAtTaipei101. Each test opens the screen in one of two ways. It either builds it
 * directly from an intent, where open waits until the category list has rows, or starts the home
 * screen with notification extras and follows the search screen. Tests then tap categories, search
 * dialogs, list rows and map markers, and wait with UiWait for the stub server's replies.
 * Assertions read row titles, distances, the title bar and marker counts, and check the requests
 * State.log recorded. Failure paths edit StubServer data or take an endpoint down.
 */
package tw.com.ralvivan.imove.component.place;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvivan.imove.TestState.dialogWith;
import static tw.com.ralvivan.imove.TestState.labels;
import static tw.com.ralvivan.imove.TestState.texts;
import static tw.com.ralvivan.imove.TestState.title;
import static tw.com.ralvivan.imove.TestState.toast;
import static tw.com.ralvivan.imove.TestState.withText;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.google.gson.JsonObject;

import stubserver.State;
import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;
import tw.com.ralvivan.imove.widget.CustomAutoCompleteView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SearchPlaceActivity2Test {

	/**
	 * Set by open or openFromNotification; rows() and the assertions read it, so each test must
	 * call one of them first.
	 */
	private SearchPlaceActivity2 mScreen;

	@Rule
	public final TestState mRun = TestState.userAtTaipei101();

	@Test
	public void categoryPanelListsNearbyPlacesNearestFirstPageByPageWithMarkers() {
		open(new Intent());
		click(withText(mScreen.findViewById(R.id.category_list), "美食"));
		// Rows come nearest first; the first one, 51 metres away, is the closest.
		UiWait.until(() -> rows().size() == 4);
		assertEquals(Arrays.asList("鼎泰豐 101店", "金色三麥 信義店", "春水堂 信義店", "饒河街觀光夜市"), rows());
		assertEquals("51公尺", texts(mScreen.findViewById(R.id.poi_list), R.id.map_left_panel_poi_list_item_distance_txt).get(0));
		assertEquals("美食 搜尋", title(mScreen));
		assertEquals(5, mScreen.mMapView.getMarkers().size());

		// The load-more row is found by its text within the place list. Tapping it appends three
		// rows at positions 4 to 6 after the first four.
		withText(mScreen.findViewById(R.id.poi_list), mScreen.getString(R.string.loadMore)).performClick();
		UiWait.until(() -> rows().size() == 7);
		assertEquals(Arrays.asList("鼎泰豐 信義店", "永康牛肉麵", "添好運 台北車站店"), rows().subList(4, 7));

		// Marker 2 opens the place in row 1, so marker order is one ahead of row order.
		mScreen.mMapView.performMarkerClick(mScreen.mMapView.getMarkers().get(2));
		Dialog place = dialogWith(R.id.scenery_dialog_title_txt);
		assertEquals("金色三麥 信義店", text(place, R.id.scenery_dialog_title_txt));
	}

	@Test
	public void categoryDialogSearchesByCountyTownCategoryAndSubCategory() {
		open(new Intent());
		mScreen.findViewById(R.id.map_category_search_btn).performClick();
		Dialog search = dialogWith(R.id.place_category_search_btn);
		// The picks go county, town, category, sub-category, in that order; pick asserts each
		// button's label after choosing.
		pick(search, R.id.place_category_state_btn, "臺北市");
		pick(search, R.id.place_category_county_btn, "大安區");
		pick(search, R.id.place_category_view_btn, "美食");
		pick(search, R.id.place_category_sub_btn, "中式料理");
		search.findViewById(R.id.place_category_search_btn).performClick();
		UiWait.until(() -> labels(mScreen).size() == 2);
		assertEquals(Arrays.asList("鼎泰豐 信義店", "永康牛肉麵"), labels(mScreen));
		// The title joins the picked town and sub-category with a comma.
		assertEquals("大安區,中式料理 搜尋結果", title(mScreen));
		JsonObject sent = State.log("GetPOIByClassification").get(0);
		// The logged request carries ids, not the names that were picked.
		assertEquals("6302", sent.get("townId").getAsString());
		assertEquals("101", sent.get("subCategoryId").getAsString());
	}

	@Test
	public void keywordSearchSuggestsCorrectsAndPagesByRecord() {
		open(new Intent());
		mScreen.findViewById(R.id.map_keyword_search_btn).performClick();
		Dialog keyword = dialogWith(R.id.keyword_search_dialog_content_txt);
		CustomAutoCompleteView box = keyword.findViewById(R.id.keyword_search_dialog_content_txt);
		box.setText("鼎泰");
		// Typing two characters fetches suggestions asynchronously, and the box's adapter is only
		// set once they arrive.
		UiWait.until(() -> box.getAdapter() != null);
		assertEquals(Arrays.asList("鼎泰豐 101店", "鼎泰豐 信義店"), Arrays.asList(box.getAdapter().getItem(0), box.getAdapter().getItem(1)));

		box.setText("台被");
		keyword.findViewById(R.id.keyword_search_dialog_search_btn).performClick();
		// A misspelt keyword with no results opens the correction dialog, and its top button
		// searches the suggested word.
		Dialog correction = dialogWith(R.id.keyword_correction_dialog_top_btn);
		assertEquals("找不到「台被」的相關資料\n您要找的是不是：", text(correction, R.id.keyword_correction_dialog_title_txt));
		correction.findViewById(R.id.keyword_correction_dialog_top_btn).performClick();
		// A page holds 20 results, so the load-more tap further down adds four to reach 24.
		UiWait.until(() -> labels(mScreen).size() == 20);
		assertEquals("台北101觀景台", labels(mScreen).get(0));
		assertEquals("41公尺", texts(mScreen.getWindow().getDecorView(), R.id.item_distance).get(0));
		assertEquals("台北 搜尋結果", title(mScreen));

		click(withText(mScreen.getWindow().getDecorView(), mScreen.getString(R.string.loadMore)));
		UiWait.until(() -> labels(mScreen).size() == 24);
		List<String> starts = new ArrayList<String>();
		for (JsonObject call : State.log("/openfind/poi")) {
			starts.add(call.get("q").getAsString() + "@" + call.get("start").getAsString());
		}
		// The start offset counts from 1 and advances by the page size: 1 for the first page, 21
		// for the next. The failed misspelling is logged too.
		assertEquals(Arrays.asList("台被@1", "台北@1", "台北@21"), starts);
	}

	@Test
	public void detailNearbyButtonListsPlacesAroundThePlace() {
		// The pid extra opens place P016's detail page directly; its nearby button appears once
		// the detail loads.
		open(new Intent().putExtra("pid", "P016"));
		UiWait.until(() -> mScreen.findViewById(R.id.scenery_detail_view_around_me_btn) != null);
		mScreen.findViewById(R.id.scenery_detail_view_around_me_btn).performClick();
		UiWait.until(() -> rows().size() == 4);
		assertEquals(Arrays.asList("鼎泰豐 信義店", "永康牛肉麵", "中正紀念堂", "華山1914文化創意產業園區"), rows());
		assertEquals("25033430", State.log("GetNearPOIs").get(0).get("lat").getAsString());

		// Going to a nearby place's page and back twice, the first page's phone still calls its own place.
		click(withText(mScreen.getWindow().getDecorView(), "永康牛肉麵"));
		dialogWith(R.id.scenery_dialog_btn).findViewById(R.id.scenery_dialog_btn).performClick();
		// Two detail titles in the window mean the nearby place's page was stacked over the first
		// one.
		UiWait.until(() -> texts(mScreen.getWindow().getDecorView(), R.id.scenery_detail_view_title_txt).size() == 2);
		mScreen.findViewById(R.id.btn_back).performClick();
		mScreen.findViewById(R.id.btn_back).performClick();
		mScreen.findViewById(R.id.scenery_detail_view_phone_btn).performClick();
		assertEquals("tel:02-2321-8928", shadowOf(mScreen).getNextStartedActivity().getDataString());
	}

	@Test
	public void notificationSearchesByCategoryAndByKeywordFromTheHome() {
		// subAction 5 with mainCatId runs a category search, and its load-more paging works as
		// from the panel.
		openFromNotification("5", "mainCatId", "1");
		UiWait.until(() -> rows().size() == 4);
		assertEquals("美食 搜尋", title(mScreen));
		withText(mScreen.findViewById(R.id.poi_list), mScreen.getString(R.string.loadMore)).performClick();
		UiWait.until(() -> rows().size() == 7);
		assertEquals("添好運 台北車站店", rows().get(6));

		// subAction 6 with a keyword runs a keyword search.
		openFromNotification("6", "keyword", "鼎泰豐");
		UiWait.until(() -> rows().size() == 2);
		assertEquals(Arrays.asList("鼎泰豐 101店", "鼎泰豐 信義店"), rows());
		// Distances of 1000 metres or more show in kilometres with two decimals, as 3.48公里 for the
		// second row.
		assertEquals("3.48公里", texts(mScreen.findViewById(R.id.poi_list), R.id.map_left_panel_poi_list_item_distance_txt).get(1));
	}

	@Test
	public void emptyKeywordNoResultAndNoChoiceAreRefused() {
		open(new Intent());
		mScreen.findViewById(R.id.map_keyword_search_btn).performClick();
		Dialog keyword = dialogWith(R.id.keyword_search_dialog_content_txt);
		((TextView) keyword.findViewById(R.id.keyword_search_dialog_content_txt)).setText("");
		keyword.findViewById(R.id.keyword_search_dialog_search_btn).performClick();
		// An empty keyword is refused with a toast.
		assertEquals("請輸入關鍵字", toast());

		((TextView) keyword.findViewById(R.id.keyword_search_dialog_content_txt)).setText("火星基地");
		keyword.findViewById(R.id.keyword_search_dialog_search_btn).performClick();
		Dialog none = dialogWith(R.id.keyword_correction_dialog_top_btn);
		// With no result and no suggestion, the title has no suggestion line and the top button
		// offers a new search.
		assertEquals("找不到「火星基地」的相關資料", text(none, R.id.keyword_correction_dialog_title_txt));
		assertEquals("重新搜尋", text(none, R.id.keyword_correction_dialog_top_btn));

		mScreen.findViewById(R.id.map_category_search_btn).performClick();
		Dialog search = dialogWith(R.id.place_category_search_btn);
		search.findViewById(R.id.place_category_search_btn).performClick();
		// A search with nothing picked is refused first. A county and category with no town then
		// searches but finds nothing.
		assertEquals("請先選擇搜尋條件", toast());
		pick(search, R.id.place_category_state_btn, "基隆市");
		pick(search, R.id.place_category_view_btn, "美食");
		search.findViewById(R.id.place_category_search_btn).performClick();
		assertEquals("查無資料", toast());
	}

	@Test
	public void failedRequestsShowTheServerErrorOrOfferARetry() {
		open(new Intent());
		// Dropping the first entry of the stub's categories makes the 美食 tap end in the
		// server-error toast instead of rows.
		StubServer.data().getAsJsonArray("categories").remove(0);
		click(withText(mScreen.findViewById(R.id.category_list), "美食"));
		assertEquals("伺服器忙碌中，請稍後再試", toast());

		// With the endpoint down, the failure shows the network dialog rather than a toast.
		StubServer.down("GetNearPoiByCategory");
		click(withText(mScreen.findViewById(R.id.category_list), "購物"));
		Dialog retry = dialogWith(R.id.exit_warning_dialog_body_txt);
		assertEquals("網路連線異常，請稍後再試", text(retry, R.id.exit_warning_dialog_body_txt));
	}

	private void open(Intent intent) {
		// setup() runs the activity's create, start and resume. The wait covers the asynchronous
		// category load that later taps depend on.
		mScreen = Robolectric.buildActivity(SearchPlaceActivity2.class, intent).setup().get();
		UiWait.until(() -> !texts(mScreen.findViewById(R.id.category_list), R.id.map_left_panel_list_item_txt).isEmpty());
	}

	/** Home started by a notification (CALLER, subAction and the search's own extra). */
	private void openFromNotification(String subAction, String key, String value) {
		// The home screen, not the search screen, receives these extras and starts the search
		// itself.
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("CALLER", "Notification")
				.putExtra("subAction", subAction).putExtra(key, value);
		ModuleMenuTest3 home = TestState.start(ModuleMenuTest3.class, launch);
		mScreen = TestState.follow(home, SearchPlaceActivity2.class);
	}

	/** Opens a list button of the category dialog and picks the row with this name. */
	private static void pick(Dialog search, int button, String name) {
		// The assertion confirms that the dialog's button now shows the chosen name.
		TestState.pick(search.findViewById(button), name);
		assertEquals(name, ((TextView) search.findViewById(button)).getText().toString());
	}

	/**
	 * The row's parent view handles the tap, so the click goes to the parent of the given text
	 * view.
	 */
	private static void click(View text) {
		((View) text.getParent()).performClick();
	}

	private List<String> rows() {
		// Titles are read from the whole window, so place rows in any panel count.
		return texts(mScreen.getWindow().getDecorView(), R.id.map_left_panel_poi_list_item_title_txt);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
