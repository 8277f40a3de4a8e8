/*
 * Drives the instant news screen against the test server: the category grid, a category's feed
 * list, the browser intent that a row starts, and the back button bringing back the news title. A
 * second test covers a failed category request, which shows the retry dialog and succeeds on retry
 * after the server is reset. It also covers an empty feed, and server data without newsCategories,
 * which gives the server-error toast and an empty grid. Both tests share open() to tap a category
 * and wait for its list.
 */
package tw.com.ralvivan.imove.component.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvivan.imove.TestState.rowTexts;
import static tw.com.ralvivan.imove.TestState.text;
import static tw.com.ralvivan.imove.TestState.title;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class InstantNewsActivityTest {

	@Rule
	public final TestState mRun = TestState.at(25.0336, 121.5644);

	@Test
	public void categoryFeedIsListedNewestFirstAndARowOpensItsLink() throws Exception {
		InstantNewsActivity news = TestState.openFromHome(R.drawable.ic_module_menu_news, InstantNewsActivity.class);
		GridView grid = news.findViewById(R.id.app_grid);
		UiWait.until(() -> grid.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("焦點", "財經", "科技", "體育", "娛樂"), rowTexts(grid, R.id.label));

		ListView list = open(news, grid, 0);
		assertEquals("焦點", title(news));
		assertEquals(Arrays.asList("行政院會通過明年度中央政府總預算案", "梅雨鋒面北移 北部嚴防豪雨", "端午連假首日 國道車流量估增兩成"),
				rowTexts(list, R.id.item_line1));
		// The row's second line shows the item's RFC 822 date through Date.toLocaleString, so the
		// expected text is built the same way and matches whatever default locale and time zone
		// the run uses.
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		assertEquals(rfc822.parse("Thu, 05 Jun 2014 10:20:00 +0800").toLocaleString(), rowTexts(list, R.id.item_line2).get(0));

		// Row 1 is the second item, and its link must be the data of the ACTION_VIEW intent.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent view = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(StubServer.BASE_URL + "/news/article?id=h3", view.getDataString());

		news.findViewById(R.id.btn_back).performClick();
		UiWait.until(() -> title(news).equals(news.getString(R.string.homeNews)));
	}

	@Test
	public void failedOrEmptyLoadsShowTheRetryDialogTheServerToastOrNoRows() {
		StubServer.down("GetNewsCategory");
		InstantNewsActivity news = TestState.openFromHome(R.drawable.ic_module_menu_news, InstantNewsActivity.class);
		Dialog retry = TestState.dialogWith(R.id.exit_warning_dialog_body_txt);
		assertEquals(news.getString(R.string.network_error), text(retry.getWindow().getDecorView(), R.id.exit_warning_dialog_body_txt));
		// The reset comes before the left button is tapped, so the retried request gets the normal
		// answer.
		StubServer.reset();
		retry.findViewById(R.id.exit_warning_dialog_left_btn).performClick();
		GridView grid = news.findViewById(R.id.app_grid);
		UiWait.until(() -> grid.getAdapter().getCount() == 5);
		// Category 4 has an empty feed: its list appears but holds no rows.
		assertEquals(0, open(news, grid, 4).getAdapter().getCount());
		assertEquals("娛樂", title(news));

		// With newsCategories gone from the server data, a freshly opened screen must show the
		// server-error toast instead of the retry dialog and list no categories.
		StubServer.data().remove("newsCategories");
		InstantNewsActivity failed = TestState.openFromHome(R.drawable.ic_module_menu_news, InstantNewsActivity.class);
		assertEquals(failed.getString(R.string.server_error), TestState.toast());
		assertEquals(0, ((GridView) failed.findViewById(R.id.app_grid)).getAdapter().getCount());
	}

	/** Taps a category and waits for its feed's list. */
	private static ListView open(InstantNewsActivity news, GridView grid, int position) {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		// The list view can exist before its adapter is set, so the wait checks for both.
		UiWait.until(() -> news.findViewById(R.id.box_list_listview) != null
				&& ((ListView) news.findViewById(R.id.box_list_listview)).getAdapter() != null);
		return news.findViewById(R.id.box_list_listview);
	}
}
