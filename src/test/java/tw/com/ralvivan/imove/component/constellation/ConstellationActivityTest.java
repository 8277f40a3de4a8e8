/*
 * Opens the horoscope screen from the home menu with a fixed location, taps a sign in the
 * twelve-sign grid and checks the today and week views against the StubServer's data, then checks
 * the retry dialog and the server-error toast. The grid's tab holds one child until a sign's page
 * is added as its second child; shown waits for that. Expected dates are worked out from
 * LocalDate.now, so they follow the day the test runs.
 */
package tw.com.ralvivan.imove.component.constellation;

import static org.junit.Assert.assertEquals;
import static tw.com.ralvivan.imove.TestState.tab;
import static tw.com.ralvivan.imove.TestState.text;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.time.DayOfWeek;
import java.time.LocalDate;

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
public class ConstellationActivityTest {

	@Rule
	public final TestState mRun = TestState.at(25.0336, 121.5644);

	@Test
	public void signShowsTodaysAndThisWeeksHoroscopeByToggle() {
		ConstellationActivity horoscope = TestState.openFromHome(R.drawable.ic_module_menu_constellation, ConstellationActivity.class);
		GridView grid = horoscope.findViewById(R.id.constellation_grid);
		assertEquals(12, grid.getAdapter().getCount());
		// The grid does not start with Aries: position 3 is 牡羊座, and the second test shows that
		// position 0 is 摩羯座.
		View aries = grid.getAdapter().getView(3, null, grid);
		assertEquals("牡羊座", text(aries, R.id.constellation_name_txt));
		grid.performItemClick(aries, 3, 3);
		View page = shown(horoscope);

		LocalDate today = LocalDate.now();
		assertEquals("牡羊座 3/21-4/19", text(page, R.id.constellation_today_name_txt));
		// The date is built with no zero padding, year then month then day, followed by the day's
		// summary text.
		assertEquals(today.getYear() + "年" + today.getMonthValue() + "月" + today.getDayOfMonth() + "日 行動力強，適合外出洽公",
				text(page, R.id.constellation_today_date_txt));
		// These assertions count the child views in each rating layout, not lit stars: five for
		// job and three for social.
		assertEquals(5, ((ViewGroup) page.findViewById(R.id.constellation_job_star_rate)).getChildCount());
		assertEquals(3, ((ViewGroup) page.findViewById(R.id.constellation_social_star_rate)).getChildCount());
		assertEquals(View.GONE, page.findViewById(R.id.constellation_week_main_layout).getVisibility());

		page.findViewById(R.id.constellation_week_btn).performClick();
		assertEquals(View.GONE, page.findViewById(R.id.constellation_today_main_layout).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.constellation_week_main_layout).getVisibility());
		// with(MONDAY) stays within the Monday-to-Sunday week, so on a Sunday it moves back six
		// days, and sunday is then that same Sunday.
		LocalDate monday = today.with(DayOfWeek.MONDAY);
		LocalDate sunday = monday.plusDays(6);
		assertEquals(monday.getMonthValue() + "/" + monday.getDayOfMonth() + "～" + sunday.getMonthValue() + "/" + sunday.getDayOfMonth()
				+ " 衝勁十足的一週", text(page, R.id.constellation_week_date_txt));
		assertEquals("精力充沛，適合開車出遊放鬆身心。", text(page, R.id.constellation_week_weeklyreport));
		assertEquals("財運：業績獎金入袋，留意交通罰單。", text(page, R.id.constellation_week_social));
		assertEquals("工作：外出洽公順利，談成新客戶。", text(page, R.id.constellation_week_job));

		page.findViewById(R.id.constellation_today_btn).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.constellation_today_main_layout).getVisibility());
		// Going back to today keeps the sign's page as the tab's second child.
		assertEquals(2, tab(horoscope, 0).getChildCount());
	}

	@Test
	public void aFailedWeekShowsTheRetryDialogAndAnUnknownSignTheServerToast() {
		// With the week request failing, tapping a sign shows a retry dialog, and no page is added
		// to the tab.
		StubServer.down("GetHoroscopeByWeek");
		ConstellationActivity horoscope = TestState.openFromHome(R.drawable.ic_module_menu_constellation, ConstellationActivity.class);
		GridView grid = horoscope.findViewById(R.id.constellation_grid);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Dialog retry = TestState.dialogWith(R.id.exit_warning_dialog_left_btn);
		assertEquals(1, tab(horoscope, 0).getChildCount());

		// The server is reset before retrying, so the retry succeeds and the page for position 0
		// appears.
		StubServer.reset();
		retry.findViewById(R.id.exit_warning_dialog_left_btn).performClick();
		assertEquals("摩羯座 12/22-1/19", text(shown(horoscope), R.id.constellation_today_name_txt));

		horoscope.findViewById(R.id.btn_back).performClick();
		// Removing the second horoscope makes the request for the sign at position 1 fail, which
		// shows the server-error toast and adds no page.
		StubServer.data().getAsJsonArray("horoscopes").remove(1);
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		assertEquals(horoscope.getString(R.string.server_error), TestState.toast());
		assertEquals(1, tab(horoscope, 0).getChildCount());
	}

	/** The sign's page, once the grid's tab shows it. */
	private static View shown(ConstellationActivity horoscope) {
		UiWait.until(() -> tab(horoscope, 0).getChildCount() == 2);
		return tab(horoscope, 0).getChildAt(1);
	}
}
