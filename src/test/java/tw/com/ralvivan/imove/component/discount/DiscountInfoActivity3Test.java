/*
 * Checks the discounts screen: the nearby list loads five places at a time through a load-more
 * row, a place row opens its dialog, and a category search filters by county and category. It also
 * covers an empty result, a search refused when nothing is picked, and a retry after a failed
 * first load. The shared TestState helpers near, labels, pick and withText read and drive the
 * screen's lists and pickers. State.log checks the parameters that the search sent.
 */
package tw.com.ralvivan.imove.component.discount;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static tw.com.ralvivan.imove.TestState.dialogWith;
import static tw.com.ralvivan.imove.TestState.labels;
import static tw.com.ralvivan.imove.TestState.near;
import static tw.com.ralvivan.imove.TestState.pick;
import static tw.com.ralvivan.imove.TestState.toast;
import static tw.com.ralvivan.imove.TestState.withText;

import android.app.Dialog;
import android.view.View;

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

/** The discounts screen as the home's discount tile opens it, at Taipei 101. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class DiscountInfoActivity3Test {

	private DiscountInfoActivity3 mScreen;

	@Rule
	public final TestState mRun = TestState.userAtTaipei101();

	@Test
	public void nearbyDiscountsPageAndTheSearchFiltersByCountyAndCategory() {
		open();
		// The first load gives five places; load more appends the next five.
		UiWait.until(() -> near(mScreen).size() == 5);
		assertEquals(asList("鼎泰豐 101店", "台北君悅酒店", "金色三麥 信義店", "春水堂 信義店", "信義區公有充電站"), near(mScreen));
		withText(mScreen.findViewById(R.id.left_panel_linear_single_list), "載入更多").performClick();
		UiWait.until(() -> near(mScreen).size() == 10);
		assertEquals(asList("台北寒舍艾美酒店", "誠品信義店", "微風信義", "台灣中油 基隆路站", "信義展示中心"), near(mScreen).subList(5, 10));
		// After the second page the load-more row is gone, so the list ends at ten places.
		assertNull(withText(mScreen.findViewById(R.id.left_panel_linear_single_list), "載入更多"));
		((View) withText(mScreen.findViewById(R.id.left_panel_linear_single_list), "金色三麥 信義店").getParent()).performClick();
		Dialog place = dialogWith(R.id.scenery_dialog_title_txt);
		assertEquals("金色三麥 信義店", TestState.text(place.getWindow().getDecorView(), R.id.scenery_dialog_title_txt));
		place.findViewById(R.id.scenery_dialog_close_btn).performClick();

		mScreen.findViewById(R.id.map_category_search_btn).performClick();
		Dialog search = dialogWith(R.id.basic_category_search_btn);
		// Only the category is picked here; the search shows the three matching places and titles
		// the list as search results.
		pick(search.findViewById(R.id.basic_category_search_bottom_btn), "餐飲美食");
		search.findViewById(R.id.basic_category_search_btn).performClick();
		UiWait.until(() -> labels(mScreen).equals(asList("鼎泰豐 101店", "金色三麥 信義店", "春水堂 信義店")));
		assertEquals("搜尋結果", TestState.title(mScreen));

		mScreen.findViewById(R.id.btn_back).performClick();
		mScreen.findViewById(R.id.map_category_search_btn).performClick();
		// The same dialog object is used again, so its earlier category pick stays and only the
		// county is added.
		pick(search.findViewById(R.id.basic_category_search_top_btn), "新北市");
		search.findViewById(R.id.basic_category_search_btn).performClick();
		UiWait.until(() -> labels(mScreen).isEmpty() && withText(mScreen.getWindow().getDecorView(), "查無資料") != null);
		// Index 1 is the second search, which sends both the county picked now and the category
		// kept from the first search.
		assertEquals("65000 1", State.log("GetPoisByDiscountClassification").get(1).get("countyId").getAsString() + " "
				+ State.log("GetPoisByDiscountClassification").get(1).get("categoryId").getAsString());
	}

	@Test
	public void anEmptySearchIsRefusedAndAFailedLoadOffersRetry() {
		// With the nearby request failing, opening the screen shows a retry dialog; the server is
		// reset before the retry, so the retry loads the five places.
		StubServer.down("GetPoiByLookDiscount");
		open();
		View retry = dialogWith(R.id.exit_warning_dialog_left_btn).findViewById(R.id.exit_warning_dialog_left_btn);
		StubServer.reset();
		retry.performClick();
		UiWait.until(() -> near(mScreen).size() == 5);

		mScreen.findViewById(R.id.map_category_search_btn).performClick();
		Dialog search = dialogWith(R.id.basic_category_search_btn);
		// A search with neither county nor category picked is refused with a toast.
		search.findViewById(R.id.basic_category_search_btn).performClick();
		assertEquals("藝文活動搜尋", toast());
		pick(search.findViewById(R.id.basic_category_search_top_btn), "新北市");
		// A county alone is enough, and it returns the single place 淡水老街.
		search.findViewById(R.id.basic_category_search_btn).performClick();
		UiWait.until(() -> labels(mScreen).equals(asList("淡水老街")));
	}

	private void open() {
		// The screen is opened through its home tile, so it starts the way a user reaches it.
		mScreen = TestState.openFromHome(R.drawable.ic_module_menu_sale, DiscountInfoActivity3.class);
	}
}
