/*
 * Robolectric tests that drive the favourites screen through its two tabs: tab 0 lists saved
 * places and tab 1 lists trips. Each test clicks views, waits with UiWait until the lists change,
 * and then checks the shown texts and the requests that State.log recorded or the user's server
 * state. setUp adds a user-created place U1 and six saved place ids before each test. Pages open
 * on top of a tab's list, so click() acts on the newest page while places() and trips() always
 * read the list underneath. Row lookups find a row by the index of its title text, so the title
 * must already be listed.
 */
package tw.com.ralvivan.imove.component.favorite;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvivan.imove.TestState.USER;
import static tw.com.ralvivan.imove.TestState.dialogWith;
import static tw.com.ralvivan.imove.TestState.tab;
import static tw.com.ralvivan.imove.TestState.texts;
import static tw.com.ralvivan.imove.TestState.toast;
import static tw.com.ralvivan.imove.TestState.withText;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.commonsware.cwac.tlv.TouchListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.FavoriteMethods;
import stubserver.PlaceMethods;
import stubserver.State;
import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.component.place.SearchPlaceActivity2;
import tw.com.ralvivan.imove.model.NearPoi;

/**
 * The favourites screen as the home's favourites tile opens it, for a user who saved six places
 * earlier (U1 is one the user created) and has trips on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SceneryCollectionActivityTest {

	/**
	 * The screen under test; each open() replaces it, and every helper reads it.
	 */
	private SceneryCollectionActivity mScreen;

	@Rule
	public final TestState mRun = TestState.userAtTaipei101();

	@Before
	public void setUp() {
		// Registers U1 as a place this user created. The edit in the first test renames it, while
		// P001, which is not in this array, is refused in the last test.
		State.userArray(USER, "ownPlaces").add(JsonParser.parseString("{\"id\":\"U1\",\"name\":\"巷口咖啡\",\"categoryId\":\"0\","
				+ "\"addr\":\"台北市信義區松仁路100號\",\"lat\":\"25036000\",\"lng\":\"121568000\"}"));
		// The saved order is the shown order: the first page holds P001, P003, P007 and U1, and
		// loading more adds P013 and P009.
		for (String id : new String[] { "P001", "P003", "P007", "U1", "P013", "P009" }) {
			PlaceMethods.myPois(USER).add(id);
		}
	}

	@Test
	public void savedPlacesPageOpenEditDeleteAndKeepTheOrderDraggedInto() {
		open();
		// Only four of the six saved places arrive on the first page.
		UiWait.until(() -> places().size() == 4);
		assertEquals(asList("鼎泰豐 101店", "台北101觀景台", "饒河街觀光夜市", "巷口咖啡"), places());
		// The load-more row at the bottom of tab 0 fetches the remaining two.
		withText(tab(mScreen, 0), "載入更多").performClick();
		UiWait.until(() -> places().size() == 6);
		placeRow("台北101觀景台").performClick();
		shown(R.id.scenery_detail_view_title_txt);
		assertEquals("台北101觀景台", TestState.text(tab(mScreen, 0), R.id.scenery_detail_view_title_txt));
		// Back pops the detail page and returns to the list.
		mScreen.findViewById(R.id.btn_back).performClick();

		// Edit mode reveals the edit and delete buttons on each row.
		click(0, R.id.scenery_collection_edit_btn);
		placeRow("巷口咖啡").findViewById(R.id.scenery_collection_list_item_edit_btn).performClick();
		EditText name = mScreen.findViewById(R.id.scenery_edit_name_txt);
		// The form loads the place's fields after it opens, so the test waits for U1's name before
		// typing.
		UiWait.until(() -> "巷口咖啡".equals(name.getText().toString()));
		// Lets pending work finish so that the typed values come after the form's own loads.
		UiWait.settle();
		name.setText("巷口咖啡（松仁店）");
		((EditText) mScreen.findViewById(R.id.scenery_edit_address_txt)).setText("台北市信義區松仁路100號");
		mScreen.findViewById(R.id.scenery_edit_finish_btn).performClick();
		assertEquals("編輯完成", toast());
		UiWait.until(() -> places().contains("巷口咖啡（松仁店）"));
		// Deletes P007; the confirm dialog must be accepted before any request is sent.
		placeRow("饒河街觀光夜市").findViewById(R.id.scenery_collection_list_item_delete_btn).performClick();
		confirm();
		// The tap returns at once, and the row goes when the delete's reply arrives.
		assertTrue(places().contains("饒河街觀光夜市"));
		// The other rows keep their order after the delete.
		UiWait.until(() -> places().equals(asList("鼎泰豐 101店", "台北101觀景台", "巷口咖啡（松仁店）")));
		assertEquals("刪除完成", toast());

		click(0, R.id.scenery_collection_edit_btn);
		click(0, R.id.scenery_collection_change_position_btn);
		((TouchListView) mScreen.findViewById(R.id.scenery_drag_list)).performDrop(2, 0);
		click(0, R.id.scenery_drag_list_view_finish_btn);
		// After the save the list holds four rows again, with one of the places not yet shown at
		// the end.
		List<String> saved = asList("巷口咖啡（松仁店）", "鼎泰豐 101店", "台北101觀景台", "金色三麥 信義店");
		UiWait.until(() -> places().equals(saved));
		// Only the three rows on the reorder page are sent, each followed by a comma:
		// U1,P001,P003, with the trailing comma included.
		assertEquals("U1,P001,P003,", State.log("SetMyPoiOrder").get(0).get("poiIds").getAsString());
		// Reopening shows the same order, so the order came back from the server and was not only
		// kept on screen.
		open();
		UiWait.until(() -> places().equals(saved));

		// Back on the reorder page, then abandon, leaves the order as saved.
		click(0, R.id.scenery_collection_edit_btn);
		click(0, R.id.scenery_collection_change_position_btn);
		((TouchListView) mScreen.findViewById(R.id.scenery_drag_list)).performDrop(2, 0);
		// Back on the reorder page asks through a dialog; its middle button abandons the edit
		// without saving.
		mScreen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialogWith(R.id.exit_warning_dialog_middle_btn).findViewById(R.id.exit_warning_dialog_middle_btn).performClick();
		assertEquals(saved, places());
		// Abandoning sends no second SetMyPoiOrder.
		assertEquals(1, State.log("SetMyPoiOrder").size());
	}

	@Test
	public void tripsShowTheirDaysTurnFavouriteAndBackAndShowAPlacesSurroundings() {
		openTrips();
		// Trips keep the server's order; the unscheduled trip shows 未排定 as its duration.
		assertEquals(asList("信義區美食散步", "北台灣文化二日遊", "車廠推薦：台北夜景巡禮", "花東慢遊（規劃中）"), trips());
		assertEquals(asList("一日遊", "二日遊", "一日遊", "未排定"), texts(tab(mScreen, 1), R.id.luxgen_travel_recommend_list_duration_txt));
		// A trip without days opens nothing and shows only a toast.
		tripRow("花東慢遊（規劃中）").performClick();
		assertEquals("查無行程資料", toast());

		tripRow("北台灣文化二日遊").performClick();
		// The detail page lists day headers, each followed by that day's places.
		View detail = shown(R.id.travel_detail_list_layout);
		assertEquals("行程名稱：北台灣文化二日遊", TestState.text(tab(mScreen, 1), R.id.travel_detail_list_title_txt));
		assertEquals(asList("第一天", "第二天"), texts(detail, R.id.travel_detail_list_day_txt));
		assertEquals(asList("松山文創園區", "國父紀念館", "國立故宮博物院", "淡水老街"), texts(detail, R.id.scenery_collection_list_item_title_txt));
		ImageView star = mScreen.findViewById(R.id.travel_detail_list_collect_img);
		// Unstarring asks for confirmation, then removes 3002 from the saved trips and swaps the
		// star drawable.
		mScreen.findViewById(R.id.travel_detail_list_collect_btn).performClick();
		confirm();
		UiWait.until(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_collect_off);
		assertEquals("[\"3001\",\"3003\",\"3004\"]", FavoriteMethods.myTrips(USER).toString());
		// Starring again needs no confirmation and appends 3002 at the end, after 3004.
		mScreen.findViewById(R.id.travel_detail_list_collect_btn).performClick();
		UiWait.until(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_collect_on);
		assertEquals("[\"3001\",\"3003\",\"3004\",\"3002\"]", FavoriteMethods.myTrips(USER).toString());

		((View) withText(detail, "國父紀念館").getParent().getParent().getParent()).performClick();
		// Around-me on the place's detail page finishes this screen and opens the place search at
		// that place.
		shown(R.id.scenery_detail_view_around_me_btn).performClick();
		assertTrue(mScreen.isFinishing());
		SearchPlaceActivity2 search = TestState.follow(mScreen, SearchPlaceActivity2.class);
		UiWait.until(() -> !texts(search.getWindow().getDecorView(), R.id.map_left_panel_poi_list_item_title_txt).isEmpty());
		assertEquals("國父紀念館", texts(search.getWindow().getDecorView(), R.id.map_left_panel_poi_list_item_title_txt).get(0));
		// The nearby search is centred on the place's own latitude.
		assertEquals("25040100", State.log("GetNearPOIs").get(0).get("lat").getAsString());
	}

	@Test
	public void unstarringTheOnlySavedTripEmptiesTheListOnBack() {
		JsonArray mine = FavoriteMethods.myTrips(USER);
		while (mine.size() > 0) {
			mine.remove(0);
		}
		mine.add("3002");
		open();
		UiWait.until(() -> places().size() == 4);
		mScreen.findViewById(R.id.menu_second_btn).performClick();
		UiWait.until(() -> trips().size() == 1);
		tripRow("北台灣文化二日遊").performClick();
		shown(R.id.travel_detail_list_layout);
		mScreen.findViewById(R.id.travel_detail_list_collect_btn).performClick();
		confirm();
		// The confirm dialog closing marks the end of the remove request.
		UiWait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, FavoriteMethods.myTrips(USER).size());
		mScreen.findViewById(R.id.btn_back).performClick();
		// Going back to the list reloads it and shows the empty-list text.
		UiWait.until(() -> tab(mScreen, 1).findViewById(R.id.trip_collection_no_result_txt).getVisibility() == View.VISIBLE);
		assertEquals(asList(), trips());
	}

	@Test
	public void aTripThatCannotBeEditedLeavesNoEditToAbandon() {
		// Trip 花東慢遊（規劃中） has no days, so its edit button only shows a toast.
		openTrips();
		click(1, R.id.scenery_collection_edit_btn);
		tripRow("花東慢遊（規劃中）").findViewById(R.id.luxgen_travel_recommend_list_edit_btn).performClick();
		assertEquals("查無行程資料", toast());
		// Leaves edit mode; Back then finishes the screen with no abandon dialog, because no
		// editor was opened.
		click(1, R.id.scenery_collection_edit_btn);
		mScreen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(mScreen.isFinishing());
	}

	@Test
	public void tripsAreBuiltFromSavedPlacesEditedAndReordered() {
		openTrips();
		click(1, R.id.scenery_collection_edit_btn);
		// Opens the trip editor: saved places on the left list and the trip being built on the
		// right.
		click(1, R.id.scenery_collection_change_position_btn);
		ListView saved = mScreen.findViewById(R.id.travel_edit_all_scenery_list);
		ListView trip = mScreen.findViewById(R.id.travel_edit_receive_list);
		UiWait.until(() -> saved.getChildCount() == 4);
		// Rows dropped near the bottom of the trip list are appended: 饒河街觀光夜市 first, then 鼎泰豐
		// 101店, after the 第一天 header.
		drag(saved.getChildAt(2), trip);
		drag(saved.getChildAt(0), trip);
		assertEquals(asList("第一天", "饒河街觀光夜市", "鼎泰豐 101店"), names(trip));
		// Moves 鼎泰豐 101店 from position 2 to 1, so the records read P001 with poiSeq 1 and then
		// P007 with poiSeq 2.
		reorder(2, 1);
		((EditText) mScreen.findViewById(R.id.travel_edit_name_txt)).setText("夜市美食之旅");
		click(1, R.id.travel_edit_finish_btn);
		assertEquals("上傳完成", toast());
		// The new trip is appended fifth.
		UiWait.until(() -> trips().size() == 5 && trips().get(4).equals("夜市美食之旅"));
		// The records are sent as a JSON string inside the request.
		assertEquals("{\"records\":[{\"poiId\":\"P001\",\"daySeq\":\"1\",\"poiSeq\":\"1\"},{\"poiId\":\"P007\",\"daySeq\":\"1\",\"poiSeq\":\"2\"}]}",
				State.log("UpdateMyTrip").get(0).get("records").getAsString());

		tripRow("北台灣文化二日遊").findViewById(R.id.luxgen_travel_recommend_list_edit_btn).performClick();
		shown(R.id.travel_edit_scenery_drag_list);
		assertEquals(asList("第一天", "松山文創園區", "國父紀念館", "第二天", "國立故宮博物院", "淡水老街"),
				names(mScreen.findViewById(R.id.travel_edit_receive_list)));
		reorder(5, 2);
		click(1, R.id.travel_edit_finish_btn);
		assertEquals("上傳完成", toast());

		// Waits for the upload dialog to close before changing the trip order.
		UiWait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		click(1, R.id.scenery_collection_edit_btn);
		click(1, R.id.scenery_collection_change_position_btn);
		((TouchListView) mScreen.findViewById(R.id.scenery_drag_list)).performDrop(4, 0);
		click(1, R.id.scenery_drag_list_view_finish_btn);
		UiWait.until(() -> trips().size() == 5 && trips().get(0).equals("夜市美食之旅"));
		tripRow("北台灣文化二日遊").performClick();
		assertEquals(asList("松山文創園區", "淡水老街", "國父紀念館", "國立故宮博物院"),
				texts(shown(R.id.travel_detail_list_layout), R.id.scenery_collection_list_item_title_txt));
	}

	@Test
	public void emptyListsShowTheirTextAndTheTripEditorWantsANameAndPlaces() {
		// This user has no saved places or trips.
		TestState.signIn("E221234567");
		open();
		UiWait.until(() -> mScreen.findViewById(R.id.scenery_collection_no_result_txt).getVisibility() == View.VISIBLE);
		assertEquals("目前沒有收藏的景點", TestState.text(tab(mScreen, 0), R.id.scenery_collection_no_result_txt));
		mScreen.findViewById(R.id.menu_second_btn).performClick();
		View add = tab(mScreen, 1).findViewById(R.id.trip_collection_add_new_trip_btn);
		UiWait.until(() -> add.getVisibility() == View.VISIBLE);
		assertEquals("目前沒有收藏的行程", TestState.text(tab(mScreen, 1), R.id.trip_collection_no_result_txt));
		add.performClick();
		// The editor checks the name first and the places second, and sends nothing while either
		// is missing.
		click(1, R.id.travel_edit_finish_btn);
		assertEquals("請輸入行程名稱", toast());
		((EditText) mScreen.findViewById(R.id.travel_edit_name_txt)).setText("週末出遊");
		click(1, R.id.travel_edit_finish_btn);
		assertEquals("請先將景點拖曳至行程中", toast());
		assertTrue(State.log("UpdateMyTrip").isEmpty());
	}

	@Test
	public void aFailedLoadOffersRetryAndTheServerRefusesToEditAPlaceTheUserDidNotCreate() {
		// GetMyPois fails, so opening the screen shows a dialog whose left button retries.
		StubServer.down("GetMyPois");
		open();
		View retry = dialogWith(R.id.exit_warning_dialog_left_btn).findViewById(R.id.exit_warning_dialog_left_btn);
		// After reset only P001 is saved, as the retried load shows.
		StubServer.reset();
		PlaceMethods.myPois(USER).add("P001");
		retry.performClick();
		UiWait.until(() -> places().equals(asList("鼎泰豐 101店")));

		click(0, R.id.scenery_collection_edit_btn);
		placeRow("鼎泰豐 101店").findViewById(R.id.scenery_collection_list_item_edit_btn).performClick();
		UiWait.settle();
		((EditText) mScreen.findViewById(R.id.scenery_edit_address_txt)).setText("台北市信義區市府路45號B1");
		mScreen.findViewById(R.id.scenery_edit_finish_btn).performClick();
		// Editing a place the user did not create shows the busy toast, and no CreateMyPoi request
		// is logged.
		assertEquals("伺服器忙碌中，請稍後再試", toast());
		assertTrue(State.log("CreateMyPoi").isEmpty());
	}

	private void open() {
		// Opens the screen the way a tap on the favourites tile of the home screen does.
		mScreen = TestState.openFromHome(R.drawable.ic_module_menu_favor, SceneryCollectionActivity.class);
	}

	private void openTrips() {
		open();
		// Waits for the first page of places before switching tabs, then for all four trips.
		UiWait.until(() -> places().size() == 4);
		mScreen.findViewById(R.id.menu_second_btn).performClick();
		UiWait.until(() -> trips().size() == 4);
	}

	private View shown(int id) {
		// Pages are added after replies arrive, so the view is polled until it exists.
		UiWait.until(() -> mScreen.findViewById(id) != null);
		return mScreen.findViewById(id);
	}

	private void confirm() {
		// The left button of the warning dialog confirms.
		dialogWith(R.id.exit_warning_dialog_left_btn).findViewById(R.id.exit_warning_dialog_left_btn).performClick();
	}

	/** Clicks the view on the page that the tab shows. */
	private void click(int tab, int id) {
		ViewGroup pages = tab(mScreen, tab);
		// A tab's pages are stacked in order, so the last child is the page opened most recently.
		pages.getChildAt(pages.getChildCount() - 1).findViewById(id).performClick();
	}

	/** In the trip editor: switches to ordering and drags a row to another place. */
	private void reorder(int from, int to) {
		click(1, R.id.travel_edit_chose_scenery_btn);
		((TouchListView) mScreen.findViewById(R.id.travel_edit_scenery_drag_list)).performDrop(from, to);
	}

	private List<String> places() {
		// Child 0 is the tab's list page, so this still reads the list while a detail or editor
		// page sits above it.
		return texts(tab(mScreen, 0).getChildAt(0), R.id.scenery_collection_list_item_title_txt);
	}

	private List<String> trips() {
		return texts(tab(mScreen, 1).getChildAt(0), R.id.luxgen_travel_recommend_list_content_txt);
	}

	private View placeRow(String name) {
		// Row i of the body layout has the i-th title. An unknown name gives index -1, for which
		// getChildAt returns null.
		return ((ViewGroup) tab(mScreen, 0).getChildAt(0).findViewById(R.id.scenery_collection_body_layout)).getChildAt(places().indexOf(name));
	}

	private View tripRow(String name) {
		return ((ViewGroup) tab(mScreen, 1).getChildAt(0).findViewById(R.id.scenery_collection_body_layout)).getChildAt(trips().indexOf(name));
	}

	/**
	 * Reads the adapter rather than the child views, so off-screen rows are counted. Day headers
	 * are NearPoi items too, which is why 第一天 appears among the names.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((NearPoi) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** Drags the row sideways out of its list and lets it go near the bottom of the other list. */
	private void drag(View row, ListView to) {
		int[] a = new int[2];
		int[] b = new int[2];
		row.getLocationOnScreen(a);
		to.getLocationOnScreen(b);
		// With row at (a0, a1): press at (a0+20, a1+20), move 80 px right to lift the row
		// sideways, then move to 40 px in from the target's left and 4 px above its bottom.
		float[][] path = { { a[0] + 20, a[1] + 20 }, { a[0] + 100, a[1] + 20 }, { b[0] + 40, b[1] + to.getHeight() - 4 } };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++) {
			// The fourth action, the release, reuses the last point; the four events are stamped
			// 0, 50, 100 and 150 ms after the press.
			float[] at = path[Math.min(i, 2)];
			mScreen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * i, actions[i], at[0], at[1], 0));
		}
		UiWait.settle();
	}
}
