/*
 * Tests the art events screen as the home's art tile opens it, at Taipei 101 unless a test moves.
 * One test covers the map's left panel of nearby events, with paging, a place dialog and the
 * county and category search. Another covers the week tab, whose date strip and calendar each send
 * a GetArtsByDate request. The last covers an empty area, an empty search and a failed day.
 * Progress is judged mostly by request counts in State.log, because one screen refresh may show
 * nothing new to wait on.
 */
package tw.com.ralvivan.imove.component.art;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.com.ralvivan.imove.TestState.dialogWith;
import static tw.com.ralvivan.imove.TestState.labels;
import static tw.com.ralvivan.imove.TestState.near;
import static tw.com.ralvivan.imove.TestState.pick;
import static tw.com.ralvivan.imove.TestState.toast;
import static tw.com.ralvivan.imove.TestState.withText;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;
import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;

/** The art events screen as the home's art tile opens it, at Taipei 101. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ArtEventActivity2Test {

	private ArtEventActivity2 mScreen;

	@Rule
	public final TestState mRun = TestState.userAtTaipei101();

	@Test
	public void nearbyEventsPageAndTheSearchFiltersByCountyAndCategory() {
		open();
		// The first page holds ten events; the "載入更多" row fetches the remaining two and is then
		// removed.
		UiWait.until(() -> near(mScreen).size() == 10);
		assertEquals(asList("台北101觀景台", "台北寒舍艾美酒店", "誠品信義店", "微風信義", "國父紀念館", "象山步道", "松山文創園區",
				"饒河街觀光夜市", "華山1914文化創意產業園區", "中正紀念堂"), near(mScreen));
		withText(mScreen.findViewById(R.id.left_panel_linear_single_list), "載入更多").performClick();
		UiWait.until(() -> near(mScreen).size() == 12);
		assertEquals(asList("大稻埕碼頭", "國立故宮博物院"), near(mScreen).subList(10, 12));
		assertNull(withText(mScreen.findViewById(R.id.left_panel_linear_single_list), "載入更多"));
		((View) withText(mScreen.findViewById(R.id.left_panel_linear_single_list), "國父紀念館").getParent()).performClick();
		Dialog place = dialogWith(R.id.scenery_dialog_title_txt);
		assertEquals("國父紀念館", TestState.text(place.getWindow().getDecorView(), R.id.scenery_dialog_title_txt));
		place.findViewById(R.id.scenery_dialog_close_btn).performClick();

		mScreen.findViewById(R.id.map_category_search_btn).performClick();
		Dialog search = dialogWith(R.id.basic_category_search_btn);
		pick(search.findViewById(R.id.basic_category_search_top_btn), "新北市");
		pick(search.findViewById(R.id.basic_category_search_bottom_btn), "講座");
		search.findViewById(R.id.basic_category_search_btn).performClick();
		UiWait.until(() -> labels(mScreen).equals(asList("板橋林家花園")));
		assertEquals("新北市,講座 搜尋結果", TestState.title(mScreen));
		// Index 2 is the third classification call, the search after the two nearby pages; its
		// three fields are checked together as one string.
		JsonObject sent = State.log("GetPoisByArtClassification").get(2);
		assertEquals("65000 4 1", sent.get("countyId").getAsString() + " " + sent.get("categoryId").getAsString() + " " + sent.get("pageNo").getAsString());
	}

	@Test
	public void weekTabListsEachDaysEventsAndTheCalendarStartsTheDaysAtThePickedDay() {
		open();
		mScreen.findViewById(R.id.menu_second_btn).performClick();
		// Opening the week tab sends the first request for the strip.
		loaded(1);
		// Starting at 1 skips tab 0, so the first Wednesday after the strip's first day is picked.
		day(DayOfWeek.WEDNESDAY, 1).performClick();
		loaded(2);
		assertTrue(labels(mScreen).contains("國父紀念館"));
		assertEquals(9, labels(mScreen).size());
		assertFalse(labels(mScreen).contains("華山1914文化創意產業園區"));
		day(DayOfWeek.SATURDAY, 1).performClick();
		loaded(3);
		assertTrue(labels(mScreen).contains("大稻埕碼頭"));

		mScreen.findViewById(R.id.art_week_list_calendar_btn).performClick();
		GridView month = dialogWith(R.id.calendar).findViewById(R.id.calendar);
		// The cell at grid position 7 is picked; afterwards tab 0 carries its tag, so the strip
		// restarts at the picked day.
		View sunday = month.getAdapter().getView(7, null, month);
		month.performItemClick(sunday, 7, 7);
		loaded(4);
		assertTrue(labels(mScreen).contains("微風信義"));
		assertEquals(sunday.getTag(), tabs().getChildAt(0).getTag());
		// The fourth request, the calendar's, begins that day's list at page 1.
		assertEquals("1", State.log("GetArtsByDate").get(3).get("pageNo").getAsString());

		day(DayOfWeek.SATURDAY, 1).performClick();
		loaded(5);
		((View) withText(mScreen.findViewById(R.id.art_week_list_bottom_layout), "載入更多").getParent()).performClick();
		loaded(6);
		assertEquals(asList("淡水老街", "駁二藝術特區"), labels(mScreen));
		// The sixth request, the load-more, must carry the date held in tab 6's tag.
		assertEquals(tabs().getChildAt(6).getTag(), State.log("GetArtsByDate").get(5).get("date").getAsString());
	}

	@Test
	public void noEventsNearbyAnEmptySearchAndAFailedDayAreReported() {
		// Runs freshRun again after the rule's start, which also forgets the signed-in user, then
		// places the phone where no event is near.
		TestState.freshRun();
		TestState.startAt(22.6605, 121.4901);
		open();
		View none = mScreen.findViewById(R.id.left_panel_linear_single_list_no_data);
		UiWait.until(() -> none.getVisibility() == View.VISIBLE);
		assertEquals("查無相關地點", ((TextView) none).getText().toString());

		mScreen.findViewById(R.id.map_category_search_btn).performClick();
		Dialog search = dialogWith(R.id.basic_category_search_btn);
		search.findViewById(R.id.basic_category_search_btn).performClick();
		// A search with nothing picked is refused with a toast and no result list.
		assertEquals("藝文活動搜尋", toast());
		pick(search.findViewById(R.id.basic_category_search_top_btn), "基隆市");
		search.findViewById(R.id.basic_category_search_btn).performClick();
		UiWait.until(() -> withText(mScreen.getWindow().getDecorView(), "查無資料") != null);

		// With GetArtsByDate down, opening the week tab raises a warning dialog with a left
		// button.
		StubServer.down("GetArtsByDate");
		mScreen.findViewById(R.id.menu_second_btn).performClick();
		Dialog retry = dialogWith(R.id.exit_warning_dialog_left_btn);
		assertEquals("網路連線異常，請稍後再試", TestState.text(retry.getWindow().getDecorView(), R.id.exit_warning_dialog_body_txt));
	}

	private void open() {
		mScreen = TestState.openFromHome(R.drawable.ic_module_menu_art, ArtEventActivity2.class);
	}

	/** Waits for the week list's requests to reach the count and the last one's loading dialog to close. */
	private void loaded(int requests) {
		// The count must match exactly, so a stray extra request makes the wait time out; it also
		// assumes a dialog has been shown at least once.
		UiWait.until(() -> State.log("GetArtsByDate").size() == requests && !ShadowDialog.getLatestDialog().isShowing());
	}

	private ViewGroup tabs() {
		return mScreen.findViewById(R.id.art_week_list_calendar_list_layout);
	}

	/** The first tab of the week strip, from index from on, that falls on the day of the week. */
	private View day(DayOfWeek weekday, int from) {
		ViewGroup tabs = tabs();
		for (int i = from; i < tabs.getChildCount(); i++) {
			// Tab tags are dates in "yyyy-M-d" form, so months and days without a leading zero
			// parse as well.
			if (LocalDate.parse((String) tabs.getChildAt(i).getTag(), DateTimeFormatter.ofPattern("yyyy-M-d")).getDayOfWeek() == weekday) {
				return tabs.getChildAt(i);
			}
		}
		throw new AssertionError("no " + weekday);
	}
}
