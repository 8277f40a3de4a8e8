/*
 * Tests the saved-apps screen, AppListActivity, opened from the legacy ModuleMenu. It checks that
 * grid tiles launch installed apps or offer the store, and it edits the saved apps with drag and
 * drop, reordering, removal and cancel, and checks that the saved order comes back on a later
 * visit. Packages are installed with AppListActivity2Test.install before the screen opens, because
 * the grid and the edit page read what is installed. mScreen is replaced each time
 * openFromLegacyMenu runs, so lookups after a reopen go to the newer screen.
 */
package tw.com.ralvivan.imove.component.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import exp.mtparet.dragdrop.ListViewDragDrop;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.modulemenu.IndexMenu;
import tw.com.ralvivan.imove.modulemenu.ModuleMenu;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppListActivityTest {

	private AppListActivity mScreen;

	@Rule
	public final TestState mRun = new TestState();

	@Test
	public void savedAppsGridLaunchesAndIsEditedByDragAndDrop() {
		// The calendar is installed so that tile 1 launches. The roadside-food app is installed so
		// that it appears as a candidate on the edit page.
		AppListActivity2Test.install("com.htc.calendar", "com.htc.calendar.LaunchActivity", "行事曆");
		AppListActivity2Test.install("tw.com.roadsidefood", "tw.com.roadsidefood.MainActivity", "路邊美食家");
		GridView grid = openFromLegacyMenu();
		assertEquals(Arrays.asList("AUPEO", "行事曆", "電子郵件"), labels(grid));
		grid.performItemClick(tile(grid, 1), 1, 0);
		assertEquals("com.htc.calendar.LaunchActivity",
				shadowOf(mScreen).getNextStartedActivity().getComponent().getClassName());

		ListViewDragDrop source = openEditPage();
		ListViewDragDrop stored = mScreen.findViewById(R.id.app_edit_receive_list);
		// Only the roadside-food app is offered: the calendar, which is also installed, is already
		// among the saved apps.
		assertEquals(Arrays.asList("路邊美食家"), labels(source));
		// Drops the source's row 0 below the saved list's last row, so it is added at the end.
		dragToEnd(source, 0, stored);
		UiWait.until(() -> labels(stored).size() == 4);
		assertEquals(Arrays.asList("AUPEO", "行事曆", "電子郵件", "路邊美食家"), labels(stored));
		// A moved app leaves the source list.
		assertEquals(0, source.getAdapter().getCount());

		// The first click shows the reorder list; the second click, after the drop, hides it
		// again.
		mScreen.findViewById(R.id.app_edit_chose_scenery_btn).performClick();
		TouchListView order = mScreen.findViewById(R.id.app_edit_scenery_drag_list);
		assertEquals(View.VISIBLE, order.getVisibility());
		// Moves the item at position 3 (路邊美食家) to position 1, which gives AUPEO, 路邊美食家, 行事曆, 電子郵件.
		order.performDrop(3, 1);
		mScreen.findViewById(R.id.app_edit_chose_scenery_btn).performClick();
		// Finish saves the edit and the grid shows the new order at once.
		mScreen.findViewById(R.id.app_edit_finish_btn).performClick();
		assertEquals(Arrays.asList("AUPEO", "路邊美食家", "行事曆", "電子郵件"), labels(grid));

		// Cancel leaves the grid as it was, even after a row was taken out.
		openEditPage();
		ListView storedAgain = mScreen.findViewById(R.id.app_edit_receive_list);
		// Removing row 1 leaves three saved rows on the edit page, but only until the edit is
		// saved.
		row(storedAgain, 1).findViewById(R.id.trip_edit_scenery_list_item_delete_btn).performClick();
		assertEquals(3, storedAgain.getAdapter().getCount());
		mScreen.findViewById(R.id.app_edit_cancel_btn).performClick();
		Dialog abandon = ShadowDialog.getLatestDialog();
		// The middle button confirms leaving without saving, so the removal is dropped.
		abandon.findViewById(R.id.exit_warning_dialog_middle_btn).performClick();
		assertEquals(Arrays.asList("AUPEO", "路邊美食家", "行事曆", "電子郵件"), labels(grid));

		// The saved order is what the next visit reads from the database.
		assertEquals(Arrays.asList("AUPEO", "路邊美食家", "行事曆", "電子郵件"), labels(openFromLegacyMenu()));
	}

	@Test
	public void recommendedTabShowsDetailsAndAddsAnInstalledAppToTheGrid() {
		AppListActivity2Test.install("tw.com.roadsidefood", "tw.com.roadsidefood.MainActivity", "路邊美食家");
		GridView grid = openFromLegacyMenu();
		// The second tab shows the recommended list with the same list id that AppListActivity2
		// uses, so the shared helpers work here too.
		mScreen.findViewById(R.id.menu_second_btn).performClick();
		ListView list = AppListActivity2Test.recommended(mScreen);
		assertEquals("停車大聲公", AppListActivity2Test.names(list).get(0));

		list.performItemClick(row(list, 0), 0, 0);
		UiWait.until(() -> mScreen.findViewById(R.id.assistant_app_recommend_detail_appName) != null);
		// The first recommended app is not installed, so its page offers download and not add.
		assertEquals(View.VISIBLE, mScreen.findViewById(R.id.assistant_app_recommend_download_btn).getVisibility());
		assertEquals(View.GONE, mScreen.findViewById(R.id.assistant_app_recommend_add_btn).getVisibility());
		// Back leaves the detail page for the list, so the list's footer can be used next.
		mScreen.findViewById(R.id.btn_back).performClick();

		// Page 2 holds 路邊美食家, which is installed: its page offers to add it to the saved apps.
		AppListActivity2Test.footer(list).findViewById(R.id.next_page_btn).performClick();
		UiWait.until(() -> AppListActivity2Test.names(list).get(0).equals("路邊美食家"));
		list.performItemClick(row(list, 0), 0, 0);
		// The name is checked too, so that the detail views left from the first app cannot meet
		// the wait.
		UiWait.until(() -> mScreen.findViewById(R.id.assistant_app_recommend_detail_appName) != null
				&& ((TextView) mScreen.findViewById(R.id.assistant_app_recommend_detail_appName)).getText().toString().equals("路邊美食家"));
		View add = mScreen.findViewById(R.id.assistant_app_recommend_add_btn);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		// After adding, the same page offers to delete the app instead.
		assertEquals(View.VISIBLE, mScreen.findViewById(R.id.assistant_app_recommend_delete_btn).getVisibility());
		// The added app is appended to the end of the grid.
		assertEquals(Arrays.asList("AUPEO", "行事曆", "電子郵件", "路邊美食家"), labels(grid));
	}

	@Test
	public void tilesOfDefaultAppsThatAreNotInstalledOfferTheStoreOrSayNotInstalled() {
		GridView grid = openFromLegacyMenu();
		grid.performItemClick(tile(grid, 2), 2, 0);
		// Tile 2, for the email app, only shows a not-installed toast.
		assertEquals(mScreen.getString(R.string.appNotInstalled), TestState.toastContent());

		grid.performItemClick(tile(grid, 0), 0, 0);
		// Tile 0, for AUPEO, shows a dialog that offers the store; its middle button opens the
		// store page for that package.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(mScreen.getString(R.string.goDownload),
				((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).getText().toString());
		dialog.findViewById(R.id.exit_warning_dialog_middle_btn).performClick();
		assertEquals("market://details?id=com.aupeo.AupeoNextGen", shadowOf(mScreen).getNextStartedActivity().getDataString());
	}

	/** The legacy menu, its my-apps icon, then the saved-apps grid. */
	private GridView openFromLegacyMenu() {
		// The menu pages are static in ModuleMenu.mMenus; every page whose items include the
		// my-apps icon has that tile clicked.
		ModuleMenu menu = Robolectric.buildActivity(ModuleMenu.class).setup().get();
		for (IndexMenu page : ModuleMenu.mMenus) {
			int at = page.items.indexOf(R.drawable.ic_module_menu_myapp);
			if (at >= 0) {
				page.getAdapter().getView(at, null, page).performClick();
			}
		}
		// Intents started before it are skipped until one targets AppListActivity.
		Intent next = shadowOf(menu).getNextStartedActivity();
		while (!next.getComponent().getClassName().equals(AppListActivity.class.getName())) {
			next = shadowOf(menu).getNextStartedActivity();
		}
		// The new screen is built from the menu's own intent and replaces mScreen.
		mScreen = Robolectric.buildActivity(AppListActivity.class, next).setup().get();
		return mScreen.findViewById(R.id.app_grid);
	}

	private ListViewDragDrop openEditPage() {
		// Both edit lists must exist and the saved list must have laid-out children, because
		// dragToEnd reads child views and their positions.
		mScreen.findViewById(R.id.btn_edit).performClick();
		UiWait.until(() -> {
			ListView source = mScreen.findViewById(R.id.app_edit_all_scenery_list);
			ListView stored = mScreen.findViewById(R.id.app_edit_receive_list);
			return source != null && stored != null && stored.getChildCount() > 0;
		});
		return mScreen.findViewById(R.id.app_edit_all_scenery_list);
	}

	/** Slides a row sideways out of the source list and lets go below the target's last row. */
	private static void dragToEnd(ListViewDragDrop source, int position, ListView target) {
		// Uses the laid-out child, not an adapter view, because the gesture needs the row's real
		// position in the source.
		View row = source.getChildAt(position);
		// The touch starts a quarter of the row's width in, at the row's vertical middle, in the
		// source's own coordinates.
		float x = row.getWidth() / 4f;
		float y = row.getTop() + row.getHeight() / 2f;
		int[] at = new int[2];
		target.getLocationOnScreen(at);
		long down = SystemClock.uptimeMillis();
		touch(source, down, MotionEvent.ACTION_DOWN, x, y);
		// Two sideways moves of 80 and 160 pixels carry the row out of the source list.
		touch(source, down, MotionEvent.ACTION_MOVE, x + 80, y);
		touch(source, down, MotionEvent.ACTION_MOVE, x + 160, y);
		// The release point comes from the target's location on screen: its horizontal middle and
		// 4 pixels above its bottom edge. Example: a target at (400, 60), 360 wide and 400 high,
		// is released at (580, 456).
		touch(source, down, MotionEvent.ACTION_UP, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() - 4);
	}

	private static void touch(View view, long down, int action, float x, float y) {
		// Every event of one gesture shares the same down time, and metaState is 0. recycle
		// returns the event to its pool once it has been dispatched.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static View tile(GridView grid, int position) {
		// A fresh tile built from the adapter, so it reflects the grid's current data.
		return grid.getAdapter().getView(position, null, grid);
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> labels(GridView grid) {
		// Grid tiles show their name in app_label, while edit-list rows use their title text id.
		return TestState.rowTexts(grid, R.id.app_label);
	}

	private static List<String> labels(ListView list) {
		return TestState.rowTexts(list, R.id.trip_edit_scenery_list_item_title_txt);
	}
}
