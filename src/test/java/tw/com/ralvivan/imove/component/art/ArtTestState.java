package tw.com.ralvivan.imove.component.art;

import static tw.com.ralvivan.imove.component.place.PlaceTestState.dialogWith;
import static tw.com.ralvivan.imove.component.place.PlaceTestState.texts;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.UiWait;

/** For the art event and discount tests: the lists those screens show, and their pick lists. */
public class ArtTestState {

	/** The titles in the map's left panel, in order. */
	public static List<String> near(Activity screen) {
		return texts(screen.findViewById(R.id.left_panel_linear_single_list), R.id.map_left_panel_poi_list_item_title_txt);
	}

	/** The labels of the result and week lists on screen, in order. */
	public static List<String> labels(Activity screen) {
		return texts(screen.getWindow().getDecorView(), R.id.item_label);
	}

	/** The first tab of the week strip, from index from on, that falls on the day of the week. */
	public static View day(Activity screen, DayOfWeek weekday, int from) {
		ViewGroup tabs = screen.findViewById(R.id.art_week_list_calendar_list_layout);
		for (int i = from; i < tabs.getChildCount(); i++) {
			if (LocalDate.parse((String) tabs.getChildAt(i).getTag(), DateTimeFormatter.ofPattern("yyyy-M-d")).getDayOfWeek() == weekday) {
				return tabs.getChildAt(i);
			}
		}
		throw new AssertionError("no " + weekday);
	}

	/** Opens the button's pick list (counties or categories) and picks the named row. */
	public static void pick(View button, String name) {
		button.performClick();
		Dialog list = dialogWith(R.id.generic_list);
		ListView rows = list.findViewById(R.id.generic_list);
		UiWait.until(() -> rows.getAdapter() != null);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (name.equals(((TextView) row.findViewById(R.id.generic_list_item_txt)).getText().toString())) {
				rows.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}
}
