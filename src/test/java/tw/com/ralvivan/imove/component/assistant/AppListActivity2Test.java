/*
 * Drives the recommended-apps screen under Robolectric after reaching it from the home menu, and
 * checks its rows, paging footer, detail page, store and launch intents, keyword dialog and
 * server-error toasts against the StubServer's data. openFromHome must run first in each test: it
 * fills the two fields that later steps and the text helper read. The tests read State.log(name)
 * as the calls made to one server method, in the order they came, to check the parameters sent.
 * The static helpers recommended, install, names, footer and starsOn are also used by
 * AppListActivityTest, which reaches the same list from another screen.
 */
package tw.com.ralvivan.imove.component.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;
import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;
import tw.com.ralvivan.imove.widget.CustomAutoCompleteView;

/**
 * Each test runs with 800 by 480 dp landscape resources, so the layouts picked for those
 * qualifiers are the ones inflated and measured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppListActivity2Test {

	/**
	 * Kept so that a test can pause and resume the same activity instance, which is how returning
	 * from the store or from a launched app is simulated.
	 */
	private ActivityController<AppListActivity2> mController;
	/**
	 * Null until openFromHome runs; text and every mScreen lookup depend on it.
	 */
	private AppListActivity2 mScreen;

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own rule and
	 * its own fields.
	 */
	@Rule
	public final TestState mRun = new TestState();

	@Test
	public void homeTile06ListsRecommendedAppsPageByPage() {
		ListView list = openFromHome();
		// The first page holds five apps; their order is the order the server's answer gives.
		assertEquals(Arrays.asList("停車大聲公", "國道路況即時通", "台灣加油站地圖", "有聲書城", "寶島台語廣播"), names(list));
		assertEquals("導航交通", rowText(list, 0, R.id.type_name));
		assertEquals("停車通科技股份有限公司", rowText(list, 0, R.id.company_name));
		// starsOn counts the lit stars and also asserts that the layout holds exactly five.
		assertEquals(4, starsOn((LinearLayout) row(list, 0).findViewById(R.id.star_rate_layout)));
		// The previous-page button is hidden on the first page.
		assertEquals(View.GONE, footer(list).findViewById(R.id.pre_page_btn).getVisibility());
		// The paging footer is a row of the list too: tapping it opens no app.
		list.performItemClick(footer(list), list.getAdapter().getCount() - 1, 0);
		// No detail request was sent, which shows that the footer tap was ignored rather than
		// opening a detail page.
		assertEquals(0, State.log("GetAppDetail").size());

		footer(list).findViewById(R.id.next_page_btn).performClick();
		// The page loads asynchronously, so the test waits for the first row to change before
		// reading the list.
		UiWait.until(() -> names(list).get(0).equals("路邊美食家"));
		assertEquals(Arrays.asList("路邊美食家", "行車記錄助手"), names(list));
		assertEquals("NT$30", rowText(list, 1, R.id.price_type));
		// Page two holds only two apps, so it is the last page and the next-page button is hidden.
		assertEquals(View.GONE, footer(list).findViewById(R.id.next_page_btn).getVisibility());

		footer(list).findViewById(R.id.pre_page_btn).performClick();
		UiWait.until(() -> names(list).get(0).equals("停車大聲公"));
		assertEquals(View.GONE, footer(list).findViewById(R.id.pre_page_btn).getVisibility());
		List<String> pages = new ArrayList<String>();
		for (JsonObject call : State.log("SearchApp")) {
			assertEquals("1", call.get("appTypeId").getAsString());
			pages.add(call.get("pageNo").getAsString());
		}
		// Worked trace: the first load sends an empty pageNo, next-page sends "2" and
		// previous-page sends "1", and each of the three calls keeps appTypeId "1".
		assertEquals(Arrays.asList("", "2", "1"), pages);
	}

	@Test
	public void rowShowsDetailsOrLaunchesTheInstalledApp() {
		ListView list = openFromHome();
		// The package is installed before the tap, so row 1 starts the app's launcher activity
		// instead of showing details.
		install("tw.com.freewaylive", "tw.com.freewaylive.MainActivity", "國道路況即時通");
		list.performItemClick(row(list, 1), 1, 0);
		// peekNextStartedActivity is used in the wait because it leaves the intent in place;
		// getNextStartedActivity on the next line takes it.
		UiWait.until(() -> shadowOf(mScreen).peekNextStartedActivity() != null);
		assertEquals("tw.com.freewaylive", shadowOf(mScreen).getNextStartedActivity().getComponent().getPackageName());

		list.performItemClick(row(list, 0), 0, 0);
		// The detail views exist only after the detail has loaded, so the wait checks that the
		// view can be found.
		UiWait.until(() -> mScreen.findViewById(R.id.assistant_app_recommend_detail_appName) != null);
		assertEquals("停車大聲公", text(R.id.assistant_app_recommend_detail_appName));
		assertEquals("導航交通", text(R.id.assistant_app_recommend_detail_appType));
		assertEquals("停車通科技股份有限公司", text(R.id.assistant_app_recommend_detail_companyName));
		assertEquals("2.3.1", text(R.id.assistant_app_recommend_detail_version));
		assertEquals("8.2MB", text(R.id.assistant_app_recommend_detail_appSize));
		assertEquals(true, text(R.id.assistant_app_recommend_detail_description).startsWith("即時查詢附近停車場"));
		assertEquals(4, starsOn((LinearLayout) mScreen.findViewById(R.id.assistant_app_recommend_detail_starRate_layout)));
		LinearLayout shots = mScreen.findViewById(R.id.assistant_app_recommend_detail_imageList_layout);
		assertEquals(2, shots.getChildCount());
		// The screenshots load after the text, so the test waits until both image views have a
		// drawable.
		UiWait.until(() -> ((ImageView) shots.getChildAt(0)).getDrawable() != null
				&& ((ImageView) shots.getChildAt(1)).getDrawable() != null);

		View download = mScreen.findViewById(R.id.assistant_app_recommend_download_btn);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		// The download button opens the store's details page for the app's package, not the app
		// itself.
		assertEquals("market://details?id=tw.com.parkingvoice", shadowOf(mScreen).getNextStartedActivity().getDataString());

		// Back from the store with the app installed: the details reload and the app opens.
		install("tw.com.parkingvoice", "tw.com.parkingvoice.MainActivity", "停車大聲公");
		mController.pause().resume();
		UiWait.until(() -> shadowOf(mScreen).peekNextStartedActivity() != null);
		assertEquals("tw.com.parkingvoice", shadowOf(mScreen).getNextStartedActivity().getComponent().getPackageName());
		// Back from the app: the details stay and the app does not open again.
		mController.pause().resume();
		// settle lets pending work finish, so that a null next activity means no launch happened
		// at all.
		UiWait.settle();
		assertEquals(null, shadowOf(mScreen).getNextStartedActivity());
	}

	@Test
	public void keywordDialogSuggestsWhileTypingThenSearchesByTitle() {
		ListView list = openFromHome();
		// The id is spelled as the layout declares it. getLatestDialog then returns the keyword
		// dialog that this click showed.
		mScreen.findViewById(R.id.assistant_app_recommemd_keyword_search_btn).performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		CustomAutoCompleteView keyword = dialog.findViewById(R.id.keyword_search_dialog_content_txt);
		keyword.setText("路");
		// Typing one character sends a suggestion request; the field has no adapter until
		// suggestions arrive.
		UiWait.until(() -> keyword.getAdapter() != null);
		List<String> suggestions = items(keyword.getAdapter());
		assertEquals(true, suggestions.containsAll(Arrays.asList("國道路況即時通", "路邊美食家")));

		// The chosen suggestion is put in the field as its exact text, so the search sends it as
		// the title.
		keyword.setText(suggestions.get(suggestions.indexOf("路邊美食家")));
		dialog.findViewById(R.id.keyword_search_dialog_search_btn).performClick();
		UiWait.until(() -> names(list).size() == 1);
		assertEquals(Arrays.asList("路邊美食家"), names(list));
		// Index 1 is the keyword search: index 0 is the first load made by openFromHome.
		assertEquals("路邊美食家", State.log("SearchApp").get(1).get("title").getAsString());
		// A successful search also closes the dialog.
		assertEquals(false, dialog.isShowing());
	}

	@Test
	public void keywordWithoutMatchShowsTheEmptyPage() {
		openFromHome();
		mScreen.findViewById(R.id.assistant_app_recommemd_keyword_search_btn).performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		CustomAutoCompleteView keyword = dialog.findViewById(R.id.keyword_search_dialog_content_txt);
		keyword.setText("咖啡");
		dialog.findViewById(R.id.keyword_search_dialog_search_btn).performClick();
		UiWait.until(() -> mScreen.findViewById(R.id.assistant_app_recommend_null_layout).getVisibility() == View.VISIBLE);
		// The suggestion request ran before the search (one task queue): no suggestions came.
		assertNull(keyword.getAdapter());
		// With no match, the list layout is hidden and the empty layout's first child shows the
		// no-data text.
		assertEquals(View.GONE, mScreen.findViewById(R.id.assistant_app_recommend_list_layout).getVisibility());
		RelativeLayout empty = mScreen.findViewById(R.id.assistant_app_recommend_null_layout);
		assertEquals("查無資料", ((TextView) empty.getChildAt(0)).getText().toString());
		// The typed text is sent as the title even though no suggestion matched it.
		assertEquals("咖啡", State.log("SearchApp").get(1).get("title").getAsString());
	}

	@Test
	public void serverErrorsOnDetailsAndSearchShowTheServerErrorToast() {
		ListView list = openFromHome();
		// The stand-in answers "error" for an app, or a type, that its data no longer holds.
		StubServer.data().getAsJsonArray("apps").remove(0);
		// Clearing earlier toasts makes sure the toast checked next comes from this tap.
		ShadowToast.reset();
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals(mScreen.getString(R.string.server_error), TestState.toast());
		// A failed detail load never inflates the detail page.
		assertNull(mScreen.findViewById(R.id.assistant_app_recommend_detail_appName));

		// Removing the first app type makes the keyword search fail as well.
		StubServer.data().getAsJsonArray("appTypes").remove(0);
		mScreen.findViewById(R.id.assistant_app_recommemd_keyword_search_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.keyword_search_dialog_search_btn).performClick();
		assertEquals(mScreen.getString(R.string.server_error), TestState.toast());
		// After the failed search the list still holds its five first-page rows.
		assertEquals(5, names(list).size());
	}

	/** Home, tile 06, then the recommended list once it has loaded. */
	private ListView openFromHome() {
		// startHome returns a controller whose activity is the home menu; tapping btn06 makes it
		// start the next screen.
		ModuleMenuTest3 home = TestState.startHome().get();
		home.findViewById(R.id.btn06).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		// The intent that the home built is checked, then used to build the screen, so any extras
		// it carries reach AppListActivity2.
		assertEquals(AppListActivity2.class.getName(), next.getComponent().getClassName());
		// setup runs the activity through create, start and resume before the test looks at it.
		mController = Robolectric.buildActivity(AppListActivity2.class, next).setup();
		mScreen = mController.get();
		return recommended(mScreen);
	}

	/** The recommended apps' list, once it has loaded. */
	static ListView recommended(Activity screen) {
		// The list may not exist, or may have no adapter, until the first page has loaded, so both
		// are checked.
		UiWait.until(() -> {
			ListView list = screen.findViewById(R.id.box_list_listview);
			return list != null && list.getAdapter() != null;
		});
		// The list is looked up again because the variable inside the lambda is not visible here.
		return screen.findViewById(R.id.box_list_listview);
	}

	/** Makes a package installed with one launcher activity of the given label. */
	static void install(String packageName, String activityName, String label) {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		packages.installPackage(info);
		ComponentName main = new ComponentName(packageName, activityName);
		// The label is set on the added activity so that package-manager queries return this text
		// as the app's name.
		packages.addActivityIfNotPresent(main).nonLocalizedLabel = label;
		// A MAIN and LAUNCHER filter lets a launch-intent lookup for the package find this
		// activity.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// addIntentFilterForActivity declares a checked exception; it is wrapped in AssertionError
		// so that helpers and tests need no throws clause.
		try {
			packages.addIntentFilterForActivity(main, filter);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static View row(ListView list, int position) {
		// Builds a fresh view from the adapter with no recycled view, so rows that are off screen
		// can be read too, always from the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** The app names of the list's rows, without the paging footer. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// When a footer is added, the ListView wraps its adapter in a HeaderViewListAdapter whose
		// count includes the footer. Example: five apps plus the paging footer give a count of 6,
		// and 6 minus 1 footer leaves 5 rows.
		int rows = adapter instanceof HeaderViewListAdapter
				? adapter.getCount() - ((HeaderViewListAdapter) adapter).getFootersCount() : adapter.getCount();
		for (int i = 0; i < rows; i++) {
			names.add(rowText(list, i, R.id.app_name));
		}
		return names;
	}

	static View footer(ListView list) {
		// Only valid while the list has its paging footer, which is the last adapter position.
		return row(list, list.getAdapter().getCount() - 1);
	}

	static int starsOn(LinearLayout stars) {
		int on = 0;
		for (int i = 0; i < stars.getChildCount(); i++) {
			ImageView star = (ImageView) stars.getChildAt(i);
			// A star counts as lit only if its drawable was created from ic_collect_on. Example:
			// four lit stars and one other star return 4.
			if (shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_collect_on) {
				on++;
			}
		}
		assertEquals(5, stars.getChildCount());
		return on;
	}

	private static List<String> items(ListAdapter adapter) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each suggestion is read through toString, which yields the text the dropdown shows
			// for plain string items.
			items.add(adapter.getItem(i).toString());
		}
		return items;
	}

	private String text(int id) {
		// Works only after openFromHome has set mScreen.
		return ((TextView) mScreen.findViewById(id)).getText().toString();
	}
}
