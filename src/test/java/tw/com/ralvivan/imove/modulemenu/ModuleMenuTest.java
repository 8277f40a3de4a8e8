/*
 * Checks the paged module menu that the head unit opens by class name. The menu reads the saved
 * shortcut list from the system preferences when it opens. It shows the modules eight to a page,
 * and opens a module's screen on a tap. A long press lifts an icon onto the drag view. A long
 * press on a shortcut adds a removal control, and confirming the removal saves the bar. The last
 * test covers taps that open no screen and leave the saved list unset.
 */
package tw.com.ralvivan.imove.modulemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.component.constellation.ConstellationActivity;
import tw.com.ralvivan.imove.component.weather.WeatherListActivity;

/** The legacy paged menu, opened by the head unit by its class name. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ModuleMenuTest {

	/**
	 * Modules are known by their drawable ids: getModule().getId() returns these values, and the
	 * saved shortcut list is these ids joined by commas.
	 */
	private static final int WEATHER = R.drawable.ic_module_menu_weather;
	private static final int STARS = R.drawable.ic_module_menu_constellation;
	private static final int EMPTY = R.drawable.ic_module_menu_empty;

	/**
	 * Set by open, which each test calls before using it.
	 */
	private ModuleMenu mMenu;

	@Rule
	public final TestState mRun = new TestState();

	private void open() {
		Intent open = new Intent().setClassName("tw.com.ralvivan.imove", ModuleMenu.class.getName());
		mMenu = Robolectric.buildActivity(ModuleMenu.class, open).setup().get();
	}

	private String nextScreen() {
		// Takes the next activity the menu started. It throws if none was started, so call it only
		// after a tap that opens a screen.
		return shadowOf(mMenu).getNextStartedActivity().getComponent().getClassName();
	}

	private static String shortcuts() {
		// An empty string means the bar was never saved.
		return RuntimeEnvironment.getApplication().getSharedPreferences("system", Context.MODE_PRIVATE)
				.getString("MAIN_FUNCTION_MENU", "");
	}

	@Test
	public void pagesShortcutsAndTaps() {
		// Shortcuts that the user kept before.
		RuntimeEnvironment.getApplication().getSharedPreferences("system", Context.MODE_PRIVATE).edit()
				.putString("MAIN_FUNCTION_MENU", WEATHER + "," + STARS + "," + EMPTY + "," + EMPTY).commit();
		open();
		// 24 modules for a user without a car, 8 a page.
		assertEquals("1/3", ((TextView) mMenu.findViewById(R.id.module_menu_page_numerator)).getText() + "/"
				+ ((TextView) mMenu.findViewById(R.id.module_menu_page_denominator)).getText());
		mMenu.findViewById(R.id.module_menu_next_img_btn).performClick();
		assertEquals("2", ((TextView) mMenu.findViewById(R.id.module_menu_page_numerator)).getText().toString());
		// ModuleMenu.mMenus holds one view per page, and index 1 is the second page, now shown.
		// Its seventh child is the constellation module.
		ModuleImageView stars = (ModuleImageView) ModuleMenu.mMenus.get(1).getChildAt(6);
		assertEquals(STARS, stars.getModule().getId());
		stars.performClick();
		assertEquals(ConstellationActivity.class.getName(), nextScreen());

		// A long press lifts the icon onto the drag view; released, it goes back.
		ModuleImageView weather = (ModuleImageView) ModuleMenu.mMenus.get(0).getChildAt(2);
		weather.performLongClick();
		ModuleImageView drag = mMenu.findViewById(R.id.dragBtn);
		assertEquals(View.GONE, weather.getVisibility());
		assertEquals(View.VISIBLE, drag.getVisibility());
		assertEquals(WEATHER, drag.getModule().getId());
		long t = SystemClock.uptimeMillis();
		// Down, move and up all land away from the shortcut bar, so the drop is refused and the
		// icon returns to its page.
		drag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		drag.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, 300, 0));
		drag.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 300, 300, 0));
		assertEquals(View.GONE, drag.getVisibility());
		assertEquals(View.VISIBLE, weather.getVisibility());

		// The shortcut bar shows the kept shortcuts; a tap opens one.
		ShortcutBar bar = mMenu.findViewById(R.id.shortcutBar);
		// The bar's first slot was built from the saved list, so it holds weather.
		assertEquals(WEATHER, ((ModuleImageView) bar.getChildAt(0)).getModule().getId());
		bar.getChildAt(0).performClick();
		assertEquals(WeatherListActivity.class.getName(), nextScreen());

		// A long press on a shortcut offers its removal; removed, the bar is saved.
		bar.getChildAt(1).performLongClick();
		// The long press added a fifth child, the removal control for slot 1. Tapping it asks
		// before removing.
		bar.getChildAt(4).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("移除" + mMenu.getString(R.string.homeConstellation), shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted on the main looper, so the bar is rebuilt and saved before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		// The removal control is gone again and four slots remain.
		assertEquals(4, bar.getChildCount());
		// The removed slot turns empty where it stood. The other shortcuts keep their places.
		assertEquals(WEATHER + "," + EMPTY + "," + EMPTY + "," + EMPTY, shortcuts());
	}

	@Test
	public void tapsThatOpenNothing() {
		open();
		// Page 0 children by index: travel opens nothing yet and shows the developing toast.
		ModuleMenu.mMenus.get(0).getChildAt(3).performClick();		// travel
		assertEquals(mMenu.getString(R.string.functionDeveloping), TestState.toastContent());
		ModuleMenu.mMenus.get(0).getChildAt(4).performClick();		// aquarium, not installed
		assertEquals(mMenu.getString(R.string.appNotInstalled), TestState.toastContent());
		ShortcutBar bar = mMenu.findViewById(R.id.shortcutBar);
		// An empty slot adds no removal control, so the bar keeps its four children.
		bar.getChildAt(3).performLongClick();						// an empty shortcut cannot be removed
		assertEquals(4, bar.getChildCount());

		// With no active network, the menu checks before opening weather and shows a network-error
		// toast.
		shadowOf((ConnectivityManager) mMenu.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ModuleMenu.mMenus.get(0).getChildAt(2).performClick();		// weather, without a network
		assertEquals(mMenu.getString(R.string.network_error), TestState.toastContent());
		// None of these taps started a screen, and the bar was never saved.
		assertNull(shadowOf(mMenu).getNextStartedActivity());
		assertEquals("", shortcuts());
	}
}
