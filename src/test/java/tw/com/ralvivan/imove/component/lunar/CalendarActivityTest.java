/*
 * Opens the lunar calendar from the home screen and checks that its WebView first loads the plain
 * lunar calendar page. It then checks that the date dialog steps back and forward through months,
 * and that picking the 15th of next month closes the dialog and reloads the page for that day. The
 * expected month titles and dates are computed from LocalDate.now(), so the test holds in any
 * month.
 */
package tw.com.ralvivan.imove.component.lunar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvivan.imove.TestState.text;
import static tw.com.ralvivan.imove.TestState.title;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import java.time.LocalDate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CalendarActivityTest {

	@Rule
	public final TestState mRun = TestState.at(25.0336, 121.5644);

	@Test
	public void pageLoadsForTodayThenForTheDayPickedInTheMonthGrid() {
		CalendarActivity lunar = TestState.openFromHome(R.drawable.ic_module_menu_farmer_calendar, CalendarActivity.class);
		assertEquals(lunar.getString(R.string.lunarToday), title(lunar));
		WebView page = lunar.findViewById(R.id.lunar_calendar_webview);
		assertEquals(StubServer.BASE_URL + "/Mobile/LunarCalendar", shadowOf(page).getLastLoadedUrl());

		lunar.findViewById(R.id.lunar_calendar_choose_date_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View months = dialog.getWindow().getDecorView();
		// Starting from day 1 means minusMonths and plusMonths never clamp the day; a title is the
		// year, 年, the unpadded month and 月, so month 3 shows as 3月.
		LocalDate month = LocalDate.now().withDayOfMonth(1);
		assertEquals(month.getYear() + "年" + month.getMonthValue() + "月", text(months, R.id.calendar_dialog_title_txt));
		dialog.findViewById(R.id.calendar_dialog_prev_btn).performClick();
		LocalDate before = month.minusMonths(1);
		assertEquals(before.getYear() + "年" + before.getMonthValue() + "月", text(months, R.id.calendar_dialog_title_txt));
		// Two taps forward from the previous month land on the month after the current one.
		dialog.findViewById(R.id.calendar_dialog_next_btn).performClick();
		dialog.findViewById(R.id.calendar_dialog_next_btn).performClick();
		LocalDate next = month.plusMonths(1);
		assertEquals(next.getYear() + "年" + next.getMonthValue() + "月", text(months, R.id.calendar_dialog_title_txt));

		GridView grid = dialog.findViewById(R.id.calendar);
		// The grid must fill whole weeks, so its cell count has to be a multiple of 7.
		assertEquals(0, grid.getAdapter().getCount() % 7);
		String day = next.getYear() + "-" + next.getMonthValue() + "-15";
		// Items are strings of the form year-month-day with an unpadded month, so in month 3 the
		// loop looks for the year followed by -3-15.
		int position = 0;
		while (!day.equals(grid.getAdapter().getItem(position))) {
			position++;
		}
		View cell = grid.getAdapter().getView(position, null, grid);
		assertEquals("15", text(cell, R.id.calendar_day_gridcell));
		grid.performItemClick(cell, position, position);

		assertFalse(dialog.isShowing());
		// The reload passes the date as mmddyyyy with a zero-padded month, so month 3 gives 03,
		// then 15, then the four-digit year.
		assertEquals(StubServer.BASE_URL + "/Mobile/LunarCalendar?mmddyyyy=" + String.format("%02d15%d", next.getMonthValue(), next.getYear())
				+ "&userId=imoveAnonymous&carId=AAA108&appKey=" + lunar.getString(R.string.appKey), shadowOf(page).getLastLoadedUrl());
	}
}
