package tw.com.ralvivan.imove.component.traffic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.component.CustomDialog;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;

/**
 * For the traffic tests, as a rule: a fresh run with the user near Xizhi (汐止) and the traffic
 * screens' own static loading flags cleared too; the screens opened from the home (destroyed after
 * the test, stopping the nearest-route polling), and the camera dialogs and lists they show.
 */
class TrafficTestState extends TestState {

	/**
	 * This runs before each test. The loading flags are static, so a previous test's values would
	 * otherwise still be set.
	 */
	TrafficTestState() {
		super(() -> {
			startAt(25.065, 121.645);
			RealTimeTrafficActivityUiHelper.setFinishLoading();
			RealTimeTrafficActivity.setFinishLoading();
		});
	}

	/** Starts the home with the launch intent, taps the tile and opens the screen it starts. */
	<T extends Activity> ActivityController<T> fromHome(Intent launch, int tile, Class<T> screen) {
		ModuleMenuTest3 home = Robolectric.buildActivity(ModuleMenuTest3.class, launch).setup().get();
		// A tile of 0 skips the tap, leaving the launch intent alone to decide which screen home
		// starts.
		if (tile != 0) {
			home.findViewById(tile).performClick();
		}
		Intent next = shadowOf(home).getNextStartedActivity();
		if (!screen.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("opened " + next);
		}
		// Handing the controller to keep lets the rule destroy the screen after the test.
		return keep(Robolectric.buildActivity(screen, next).setup());
	}

	/** The camera dialog on screen, once one shows. */
	static CustomDialog cameraDialog() {
		UiWait.until(() -> shown(CustomDialog.class) != null);
		return (CustomDialog) shown(CustomDialog.class);
	}

	/** The rows the map's left panel lists once its camera row has been tapped and its load has ended. */
	static LinearLayout nearbyCameras(Activity screen) {
		LinearLayout list = screen.findViewById(R.id.left_panel_detail_list);
		// Remember the current child so the wait below cannot pass on a list left from an earlier
		// load.
		View before = list.getChildAt(0);
		((LinearLayout) screen.findViewById(R.id.left_panel_single_list)).getChildAt(1).performClick();
		// Once loaded, the detail list holds exactly one child: a scroll view wrapping the rows.
		UiWait.until(() -> list.getChildCount() == 1 && list.getChildAt(0) != before);
		return (LinearLayout) ((ScrollView) list.getChildAt(0)).getChildAt(0);
	}

	/** The last marker on the map with this snippet. */
	static Marker marker(GoogleMap map, String snippet) {
		// When several markers match, the last one wins. The result is null when none match.
		Marker found = null;
		for (Marker m : map.getMarkers()) {
			if (snippet.equals(m.getSnippet())) {
				found = m;
			}
		}
		return found;
	}

	static Dialog shown(Class<?> type) {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The list can hold dialogs that have since closed, so only showing ones count. The
			// last match is the most recently shown.
			if (d.isShowing() && type.isInstance(d)) {
				found = d;
			}
		}
		return found;
	}

	/** The texts of the views with this id in each row of the list. */
	static List<String> column(ViewGroup list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(text(list.getChildAt(i), id));
		}
		return texts;
	}
}
