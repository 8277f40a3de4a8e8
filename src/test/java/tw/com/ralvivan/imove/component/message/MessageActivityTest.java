/*
 * Robolectric tests of the message center for a signed-in user. They cover list paging, opening a
 * message from the list or from a notification, action buttons that lead to other screens
 * according to the message, deletion, rejecting an invitation, and empty or failed loads. A
 * notification is passed in by launching the home screen with CALLER set to Notification and a
 * msgId, then building MessageActivity from the intent that home starts. list() waits for the
 * first load, and row() scrolls a position into view before returning its child.
 */
package tw.com.ralvivan.imove.component.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import stubserver.MessageMethods;
import stubserver.State;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.component.favorite.SceneryCollectionActivity;
import tw.com.ralvivan.imove.component.mycar.MyCarActivity;
import tw.com.ralvivan.imove.component.place.SearchPlaceActivity2;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MessageActivityTest {

	@Rule
	public final TestState mRun = new TestState();

	@Before
	public void setUp() {
		// Tests start as A123456789; the empty-list test switches user.
		TestState.signIn("A123456789");
	}

	@Test
	public void listsMessagesNewestFirstAndLoadsTheNextPageAtItsEnd() {
		ModuleMenuTest3 home = TestState.startHome().get();
		ModuleMenuTest3.action(home, R.drawable.ic_module_menu_service);
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		ListView list = list(messages);
		assertEquals("行車群組邀請", title(row(list, 0)));
		assertEquals("陳美玲邀請您加入分享位置群組，一起前往臺中國家歌劇院。",
				((TextView) row(list, 0).findViewById(R.id.message_center_list_item_description_txt)).getText().toString().trim());
		// Eleven rows before the second page; tapping the last one fetches page 2.
		assertEquals(11, list.getAdapter().getCount());

		row(list, 10).performClick();
		UiWait.until(() -> list.getAdapter().getCount() == 12);
		assertEquals("歡迎使用行車助理", title(row(list, 11)));
		// The second GetMsgs call asks for page 2.
		assertEquals("2", State.log("GetMsgs").get(1).get("pageNo").getAsString());
	}

	@Test
	public void notificationOpensItsMessagePageWithImagesAndTheCarCareAction() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.putExtra("CALLER", "Notification").putExtra("msgId", "5011");
		ModuleMenuTest3 home = Robolectric.buildActivity(ModuleMenuTest3.class, launch).setup().get();
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		Button action = actionButton(messages);
		assertEquals("5011", State.log("GetMsgsByMsgId").get(0).get("msgId").getAsString());
		assertEquals("行車助理 愛車保母", text(messages, R.id.message_center_detail_view_sender_cotent_txt));
		assertEquals("定期保養提醒", text(messages, R.id.message_center_detail_view_title_cotent_txt));
		WebView content = messages.findViewById(R.id.message_center_detail_view_content_web);
		// The message body is loaded into the WebView as HTML.
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("已行駛 <b>10,000</b> 公里"));
		LinearLayout body = messages.findViewById(R.id.message_center_detail_view_content_layout);
		// The image is the third child of the content layout and gets its drawable asynchronously.
		ImageView photo = (ImageView) body.getChildAt(2);
		UiWait.until(() -> photo.getDrawable() != null);

		assertEquals("聯絡愛車保母", action.getText().toString());
		action.performClick();
		Intent next = shadowOf(messages).getNextStartedActivity();
		assertEquals(MyCarActivity.class.getName(), next.getComponent().getClassName());
		// The action opens the car screen with the 24H_ShortCut action.
		assertEquals("24H_ShortCut", next.getStringExtra("ACTION"));
	}

	@Test
	public void aNotificationWhileAMessageIsShownOpensItsOwnMessage() {
		ActivityController<MessageActivity> screen = Robolectric.buildActivity(MessageActivity.class).setup();
		row(list(screen.get()), 8).findViewById(R.id.message_center_list_item_edit_btn).performClick();
		UiWait.until(() -> screen.get().findViewById(R.id.message_center_detail_view_title_cotent_txt) != null);
		// A new intent reaching the running screen replaces the shown message with message 5006.
		screen.newIntent(notification("5006"));
		UiWait.until(() -> "胎壓異常通知".equals(text(screen.get(), R.id.message_center_detail_view_title_cotent_txt)));
	}

	/** The message screen's intent as the home passes on a notification for the message. */
	private static Intent notification(String msgId) {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.putExtra("CALLER", "Notification").putExtra("msgId", msgId);
		return shadowOf(Robolectric.buildActivity(ModuleMenuTest3.class, launch).setup().get()).getNextStartedActivity();
	}

	@Test
	public void placeAndNavigationMessagesLeadWhereTheirCategorySays() {
		// The message at position 2 opens the place search for P018; the one at 3 opens favourites
		// at P001.
		Intent place = clickAction(2);
		assertEquals(SearchPlaceActivity2.class.getName(), place.getComponent().getClassName());
		assertEquals("P018", place.getStringExtra("pid"));
		Intent saved = clickAction(3);
		assertEquals(SceneryCollectionActivity.class.getName(), saved.getComponent().getClassName());
		assertEquals("P001", saved.getStringExtra("pid"));

		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName navigation = new ComponentName("com.caltazo.navi", "com.caltazo.navi.MainActivity");
		// Registers a launcher activity for the navigation package so the message at position 4
		// can start it.
		packages.addActivityIfNotPresent(navigation);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(navigation, launcher);
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		row(list(messages), 4).findViewById(R.id.message_center_list_item_edit_btn).performClick();
		UiWait.until(() -> messages.findViewById(R.id.message_center_detail_view_content_web) != null);
		// The navigation start is delayed, so the looper is run five seconds ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent navigate = shadowOf(messages).getNextStartedActivity();
		assertEquals(navigation, navigate.getComponent());
		// The command sent to the navigation app joins its fields with $_$.
		assertEquals("$_$臺中國家歌劇院$_$120.6403$_$24.1630", navigate.getStringExtra("NAVI_CMD"));
	}

	@Test
	public void deletingTwoMessagesRemovesTheirRows() {
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView list = list(messages);
		row(list, 1).findViewById(R.id.message_center_list_item_delete_btn).performClick();
		// row() may have scrolled the list, so position 2 is offset by the first visible position.
		list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.message_center_list_item_delete_btn).performClick();
		// The tap's handler only starts the request, off the UI thread; the row goes with the reply.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Both rows are still listed until the replies arrive.
		assertEquals(11, list.getAdapter().getCount());
		// Eleven rows minus the two deleted leaves nine.
		UiWait.until(() -> list.getAdapter().getCount() == 9);
		assertEquals("收藏地點更新", title(row(list, 1)));
		// Deletes are sent in tap order: 5011, then 5010.
		assertEquals("5011", State.log("DeleteMsg").get(0).get("msgId").getAsString());
		assertEquals("5010", State.log("DeleteMsg").get(1).get("msgId").getAsString());
		assertEquals(10, MessageMethods.messagesTo("A123456789").size());
	}

	@Test
	public void rejectingAnInvitationHidesItsRejectButton() {
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		row(list(messages), 0).findViewById(R.id.message_center_list_item_edit_btn).performClick();
		actionButton(messages);
		Button reject = messages.findViewById(R.id.message_center_detail_view_action_btn_2);
		assertEquals("拒絕邀請", reject.getText().toString());
		reject.performClick();
		// Rejecting hides the reject button and shows a toast.
		UiWait.until(() -> reject.getVisibility() == View.GONE);
		assertEquals("已拒絕邀請", TestState.toastContent());
		assertEquals("2", State.log("GroupOperation").get(0).get("operationType").getAsString());
		// The rejected invitation is marked notDisplay "1" on the server.
		assertEquals("1", MessageMethods.messagesTo("A123456789").get(0).get("notDisplay").getAsString());
	}

	@Test
	public void emptyListShowsNoMessagesAndAFailedLoadShowsTheServerError() {
		// This user has no messages, so the empty text shows and the adapter count is 0.
		TestState.signIn("B223456782");
		MessageActivity empty = Robolectric.buildActivity(MessageActivity.class).setup().get();
		TextView none = empty.findViewById(R.id.message_center_time_no_data_txt);
		UiWait.until(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(0, list(empty).getAdapter().getCount());

		TestState.signIn("");
		// This screen's load fails and shows the busy toast.
		Robolectric.buildActivity(MessageActivity.class).setup();
		UiWait.until(() -> "伺服器忙碌中，請稍後再試".equals(TestState.toastContent()));
	}

	/** Opens the message list, then the message at position, and taps its action button. */
	private static Intent clickAction(int position) {
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		row(list(messages), position).findViewById(R.id.message_center_list_item_edit_btn).performClick();
		actionButton(messages).performClick();
		return shadowOf(messages).getNextStartedActivity();
	}

	private static ListView list(MessageActivity messages) {
		ListView list = messages.findViewById(R.id.message_center_time_list_view);
		// Waits until the count is anything but exactly one; an empty list's 0 passes, which the
		// empty test needs.
		UiWait.until(() -> list.getAdapter().getCount() != 1);
		return list;
	}

	/** The row on screen at position, scrolled to as the user would. */
	private static View row(ListView list, int position) {
		// setSelection scrolls the list; the child index is then the position minus the first
		// visible position.
		list.setSelection(position);
		UiWait.until(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.message_center_list_item_content_txt)).getText().toString();
	}

	private static Button actionButton(MessageActivity messages) {
		UiWait.until(() -> messages.findViewById(R.id.message_center_detail_view_action_btn) != null);
		Button action = messages.findViewById(R.id.message_center_detail_view_action_btn);
		// The button may be visible or invisible; only GONE fails the check.
		assertFalse(action.getVisibility() == View.GONE);
		return action;
	}

	private static String text(MessageActivity messages, int id) {
		return ((TextView) messages.findViewById(id)).getText().toString();
	}
}
