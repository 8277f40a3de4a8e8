/*
 * Checks the older art events screen, started through ModuleFunction.action instead of the home's
 * own routing. Its three tabs are covered in one test: nearby events with a place dialog, a day's
 * events for the strip's first date, and a county and category search. That search first meets a
 * county list the server failed to give.
 */
package tw.com.ralvivan.imove.component.art;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static tw.com.ralvivan.imove.TestState.dialogWith;
import static tw.com.ralvivan.imove.TestState.labels;
import static tw.com.ralvivan.imove.TestState.near;
import static tw.com.ralvivan.imove.TestState.pick;
import static tw.com.ralvivan.imove.TestState.tab;
import static tw.com.ralvivan.imove.TestState.texts;
import static tw.com.ralvivan.imove.TestState.withText;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;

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
import tw.com.ralvivan.imove.modulemenu.ModuleFunction;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;

/** The older art events screen, as the legacy menu's art item (ModuleFunction.action) opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ArtEventActivityTest {

	@Rule
	public final TestState mRun = TestState.userAtTaipei101();

	@Test
	public void threeTabsListNearbyEventsADaysEventsAndASearchByCountyAndCategory() {
		ModuleMenuTest3 home = TestState.startHome().get();
		// This routing is ModuleFunction's, not ModuleMenuTest3.action, so openFromHome cannot be
		// used; follow asserts that the started intent targets ArtEventActivity.
		ModuleFunction.action(home, R.drawable.ic_module_menu_art);
		ArtEventActivity art = TestState.follow(home, ArtEventActivity.class);
		UiWait.until(() -> near(art).size() == 10);
		assertEquals("台北101觀景台", near(art).get(0));
		((View) withText(art.findViewById(R.id.left_panel_linear_single_list), "誠品信義店").getParent()).performClick();
		Dialog place = dialogWith(R.id.scenery_dialog_title_txt);
		assertEquals("誠品信義店", TestState.text(place.getWindow().getDecorView(), R.id.scenery_dialog_title_txt));
		place.findViewById(R.id.scenery_dialog_close_btn).performClick();

		art.findViewById(R.id.menu_second_btn).performClick();
		// The week tab's single request and a label from it are both awaited before the strip is
		// read.
		UiWait.until(() -> State.log("GetArtsByDate").size() == 1 && labels(art).contains("台北101觀景台"));
		ViewGroup days = art.findViewById(R.id.art_week_list_calendar_list_layout);
		// The first day request is for the date in the strip's first tab.
		assertEquals(days.getChildAt(0).getTag(), State.log("GetArtsByDate").get(0).get("date").getAsString());

		art.findViewById(R.id.menu_third_btn).performClick();
		// A county list that the server failed to give is asked for again on the next tap.
		JsonElement counties = StubServer.data().remove("trafficCounties");
		tab(art, 2).findViewById(R.id.basic_category_search_top_btn).performClick();
		UiWait.until(() -> "網路連線異常，請稍後再試".equals(TestState.toastContent()));
		// The list is put back under the same key before the pick, so the second tap loads the
		// counties.
		StubServer.data().add("trafficCounties", counties);
		pick(tab(art, 2).findViewById(R.id.basic_category_search_top_btn), "臺北市");
		pick(tab(art, 2).findViewById(R.id.basic_category_search_bottom_btn), "市集");
		tab(art, 2).findViewById(R.id.basic_category_search_btn).performClick();
		// The search result is added as a second child of the tab's page stack; the wait covers
		// both the count and its single label.
		UiWait.until(() -> tab(art, 2).getChildCount() == 2 && texts(tab(art, 2).getChildAt(1), R.id.item_label).equals(asList("華山1914文化創意產業園區")));
		// The search is the second classification call logged here, and its categoryId comes from
		// the category picked.
		assertEquals("3", State.log("GetPoisByArtClassification").get(1).get("categoryId").getAsString());
	}
}
