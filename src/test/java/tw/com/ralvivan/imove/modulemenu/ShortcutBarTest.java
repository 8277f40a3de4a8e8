package tw.com.ralvivan.imove.modulemenu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;

/** Dragging a module of the legacy menu's pages onto its shortcut bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ShortcutBarTest {

	/**
	 * The default bar is search, road and two empty slots, as the list saved after a drop shows.
	 */
	private static final int SEARCH = R.drawable.ic_module_menu_search;
	private static final int ROAD = R.drawable.ic_module_menu_road;
	private static final int WEATHER = R.drawable.ic_module_menu_weather;
	private static final int EMPTY = R.drawable.ic_module_menu_empty;

	@Rule
	public TestState mState = new TestState();

	/** The menu as the head unit opens it, by its class name. */
	private ModuleMenu open() {
		Intent open = new Intent().setClassName("tw.com.ralvivan.imove", ModuleMenu.class.getName());
		return mState.keep(Robolectric.buildActivity(ModuleMenu.class, open).setup()).get();
	}

	private static ModuleImageView slot(ModuleMenu menu, int i) {
		return (ModuleImageView) ((ShortcutBar) menu.findViewById(R.id.shortcutBar)).getChildAt(i);
	}

	private static int[] centre(View v) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// The centre in screen pixels: a 100x80 view at (20, 300) gives (70, 340).
		return new int[] { at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2 };
	}

	/** A finger event at a screen point, in the view's own coordinates as a window hands it on. */
	private static void touch(View v, int action, int[] point) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, point[0], point[1], 0);
		// The event is built at screen coordinates, then shifted by the view's position. So (70,
		// 340) on a view at (20, 300) arrives as (50, 40).
		e.offsetLocation(-at[0], -at[1]);
		v.dispatchTouchEvent(e);
		// Runs posted work, so each step's effect is visible before the next one.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the weather icon on the first page and puts the finger down on the lifted icon. */
	private static ModuleImageView lift(ModuleMenu menu) {
		ModuleMenu.mMenus.get(0).getChildAt(2).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		ModuleImageView drag = menu.findViewById(R.id.dragBtn);
		assertEquals(WEATHER, drag.getModule().getId());
		touch(drag, MotionEvent.ACTION_DOWN, centre(drag));
		return drag;
	}

	private static int image(ModuleImageView v) {
		// The resource the shown drawable was made from, so marks and icons are compared by id.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static String saved() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("system", Context.MODE_PRIVATE)
				.getString("MAIN_FUNCTION_MENU", "");
	}

	@Test
	public void dropOnSlotKeepsTheModuleThere() {
		ModuleMenu menu = open();
		ModuleImageView drag = lift(menu);
		// Over the third (empty) slot the slot is marked; released there, it takes the module.
		touch(drag, MotionEvent.ACTION_MOVE, centre(slot(menu, 2)));
		// bg_blue marks the slot under the finger.
		assertEquals(R.drawable.bg_blue, image(slot(menu, 2)));
		touch(drag, MotionEvent.ACTION_UP, centre(slot(menu, 2)));
		assertEquals(WEATHER, slot(menu, 2).getModule().getId());
		assertEquals(WEATHER, image(slot(menu, 2)));
		// Only the dropped slot changes; the other slots keep their defaults.
		assertEquals(SEARCH + "," + ROAD + "," + WEATHER + "," + EMPTY, saved());

		// The menu opened next time shows it on the bar.
		assertEquals(WEATHER, image(slot(open(), 2)));
	}

	@Test
	public void dropsThatChangeNothing() {
		ModuleMenu menu = open();
		// Over the last slot, then off the bar and released: the mark goes, the bar stays.
		ModuleImageView drag = lift(menu);
		touch(drag, MotionEvent.ACTION_MOVE, centre(slot(menu, 3)));
		assertEquals(R.drawable.bg_blue, image(slot(menu, 3)));
		touch(drag, MotionEvent.ACTION_MOVE, new int[] { 400, 250 });
		touch(drag, MotionEvent.ACTION_UP, new int[] { 400, 250 });
		assertEquals(EMPTY, slot(menu, 3).getModule().getId());
		assertEquals(EMPTY, image(slot(menu, 3)));
		// Still an empty string: the list was never written.
		assertEquals("", saved());

		// While a shortcut's removal is offered, the bar takes no drop.
		slot(menu, 0).performLongClick();
		drag = lift(menu);
		touch(drag, MotionEvent.ACTION_MOVE, centre(slot(menu, 3)));
		touch(drag, MotionEvent.ACTION_UP, centre(slot(menu, 3)));
		assertEquals(EMPTY, image(slot(menu, 3)));
		assertEquals("", saved());
	}
}
