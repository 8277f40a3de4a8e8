package tw.com.ralvivan.imove.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import tw.com.ralvivan.imove.R;

/**
 * Day cells of one month for the calendar dialog's seven-column grid, weeks starting on Sunday.
 * The grid is filled out to whole weeks with the last days of the month before and the first days
 * of the month after. Each cell's tag is its date as "year-month-day", month 1-based, e.g.
 * "2015-3-7".
 */
public class SimpleCalendarAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context mContext;
	/**
	 * Each entry holds year, month (1-based) and day.
	 */
	private List<int[]> mDays = new ArrayList<int[]>();
	private int mMonth;
	private int mToday, mThisMonth, mThisYear;

	/**
	 * @param month 1-based month
	 */
	public SimpleCalendarAdapter(Context c, int month, int year) {
		mContext = c;
		inflater = LayoutInflater.from(c);
		mMonth = month;

		// Today is read once here, so a grid kept past midnight still marks the day it was built
		// on.
		Calendar today = Calendar.getInstance(Locale.getDefault());
		mToday = today.get(Calendar.DAY_OF_MONTH);
		mThisMonth = today.get(Calendar.MONTH) + 1;
		mThisYear = today.get(Calendar.YEAR);

		Calendar cal = Calendar.getInstance(Locale.getDefault());
		// Clearing drops the current time of day, so only the set date counts.
		cal.clear();
		cal.set(year, month - 1, 1);
		int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Sunday is 1, so a month starting on Wednesday gets three days of the month before.
		int leading = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;

		// Steps back to the Sunday on or before the 1st. The loop below walks forward from there.
		cal.add(Calendar.DAY_OF_MONTH, -leading);
		int total = leading + daysInMonth;
		// Pads to whole weeks. March 2015 starts on Sunday with 31 days, so 31 cells become 35.
		if (total % 7 != 0)
			total += 7 - total % 7;
		for (int i = 0; i < total; i++) {
			// Adding a day at a time lets Calendar roll into the next month and year.
			mDays.add(new int[] { cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH) });
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	@Override
	public int getCount() {
		return mDays.size();
	}

	@Override
	public String getItem(int position) {
		int[] day = mDays.get(position);
		return day[0] + "-" + day[1] + "-" + day[2];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = inflater.inflate(R.layout.calendar_day_gridcell, null);
		int[] day = mDays.get(position);
		TextView cell = (TextView) view.findViewById(R.id.calendar_day_gridcell);
		cell.setText(String.valueOf(day[2]));
		// Today, the other days of the month, and days of the months around it each get a colour.
		int color;
		// Only the month is compared, which is enough since every padding day lies in another
		// month.
		if (day[1] != mMonth)
			color = R.color.calendar_day_out;
		else if (day[0] == mThisYear && day[1] == mThisMonth && day[2] == mToday)
			color = R.color.calendar_day_on;
		else
			color = R.color.calendar_day_off;
		cell.setTextColor(mContext.getResources().getColor(color));
		// The tag matches getItem, so click handlers can read the date.
		view.setTag(getItem(position));
		return view;
	}
}
