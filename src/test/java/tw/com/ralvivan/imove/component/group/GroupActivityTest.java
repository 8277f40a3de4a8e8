/*
 * Robolectric tests of the group screen. The first tab lists friends and their details. The map
 * tab, opened with menu_second_btn, shows buttons whose labels and visibility change as replies
 * arrive. The tests create, join, leave and disband groups, share a destination, and check the
 * location reports a timer sends. Each test signs in a user whose server data fixes its starting
 * state, such as already being in group 1001 or 1002. Buttons are found by label through a
 * breadth-first walk of the view tree, and map items are read from private fields by reflection.
 */
package tw.com.ralvivan.imove.component.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvivan.imove.TestState.text;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.MessageMethods;
import stubserver.PlaceMethods;
import stubserver.State;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.component.message.MessageActivity;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GroupActivityTest {

	/** Destroying the screens after each test stops their location timers. */
	@Rule
	public final TestState mRun = new TestState();

	@Test
	public void friendListShowsAFriendsDetailsAndCallsThePhone() {
		TestState.signIn("A123456789");
		ModuleMenuTest3 home = TestState.startHome().get();
		ModuleMenuTest3.action(home, R.drawable.ic_module_menu_group);
		// The home tile starts GroupActivity; open builds it from that intent.
		GroupActivity group = open(shadowOf(home).getNextStartedActivity());
		ListView friends = group.findViewById(R.id.friend_share_body_list);
		UiWait.until(() -> friends.getChildCount() == 2);
		assertEquals("陳美玲", ((TextView) friends.getChildAt(0).findViewById(R.id.item_label)).getText().toString());

		// Tapping a friend pushes that friend's detail page onto the first tab.
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		View page = page(group);
		assertEquals("好友資訊", ((TextView) group.findViewById(R.id.menu_title_txt)).getText().toString());
		assertEquals("0933-123-456", text(page, R.id.friend_share_detail_view_phone_content_txt));
		assertEquals("女", text(page, R.id.friend_share_detail_view_friend_sex_content_txt));
		assertEquals("台北市", text(page, R.id.friend_share_detail_view_friend_favor_place_content_txt));
		// Tapping the phone row starts ACTION_CALL with a tel: URI built from the shown number.
		page.findViewById(R.id.friend_share_detail_view_phone_layout).performClick();
		Intent call = shadowOf(group).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0933-123-456", call.getDataString());
	}

	@Test
	public void userOutsideAGroupSeesFriendsCreatesAGroupSharesAPlaceAndDisbandsIt() throws Exception {
		TestState.signIn("A123456789");
		// Gives the user a saved place to offer as the destination.
		PlaceMethods.myPois("A123456789").add("P018");
		GroupActivity group = open(new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class));
		group.findViewById(R.id.menu_second_btn).performClick();
		Button create = button(group, "分享位置");
		UiWait.until(() -> create.getVisibility() == View.VISIBLE);
		// Before any group exists, the general overlay holds two map items.
		GeneralItemizedOverlay everyone = (GeneralItemizedOverlay) field(group, "generalItemizedOverlay");
		assertEquals(2, everyone.size());

		create.performClick();
		ListView choices = page(group).findViewById(R.id.friend_share_body_list);
		UiWait.until(() -> choices.getChildCount() == 2);
		// Both friends are picked; the invited ids are sent in pick order.
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		choices.performItemClick(choices.getChildAt(1), 1, 0);
		page(group).findViewById(R.id.friend_share_list_comfirm_btn).performClick();
		UiWait.until(() -> texts(group).contains("王小明"));
		JsonObject created = State.log("CreateMobileGroup").get(0);
		String groupId = created.get("groupId").getAsString();
		assertEquals("[\"E221234567\",\"B223456782\"]", created.get("invited").toString());
		// The invited friend receives a message that carries the new group's id.
		assertEquals(groupId, MessageMethods.messagesTo("B223456782").get(0).get("groupId").getAsString());
		// The timer's report for the group carries the user's latitude in millionths.
		UiWait.until(() -> report(groupId) != null);
		assertEquals("25033611", report(groupId).get("lat").getAsString());
		// Share-location is hidden while the user is in a group.
		assertEquals(View.GONE, create.getVisibility());

		button(group, "分享目的地").performClick();
		UiWait.until(() -> texts(group).contains("國立故宮博物院"));
		View row = find(page(group), "國立故宮博物院");
		// Climbs from the title until the parent is the body layout, which leaves the clickable
		// row itself.
		while (((View) row.getParent()).getId() != R.id.scenery_collection_body_layout) {
			row = (View) row.getParent();
		}
		row.performClick();
		// Back on the map tab, the button now names the shared destination.
		group.findViewById(R.id.menu_second_btn).performClick();
		UiWait.until(() -> texts(group).contains("王小明的目的地"));
		assertEquals("P018", State.log("ShareMyPoiToGroup").get(0).get("poiId").getAsString());

		button(group, "結束分享群組").performClick();
		UiWait.until(() -> create.getVisibility() == View.VISIBLE);
		// Disbanding sends operation type 5. In these tests, leaving sends 3, accepting an
		// invitation sends 1, and rejecting sends 2.
		assertEquals("5", State.log("GroupOperation").get(0).get("operationType").getAsString());
	}

	@Test
	public void leaderInAGroupSeesItsMembersAndLeaves() {
		TestState.signIn("E221234567");
		GroupActivity group = open(new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class));
		group.findViewById(R.id.menu_second_btn).performClick();
		UiWait.until(() -> texts(group).contains("陳美玲的目的地"));
		assertTrue(texts(group).contains("陳美玲"));
		button(group, "停止分享").performClick();
		Button create = button(group, "分享位置");
		UiWait.until(() -> create.getVisibility() == View.VISIBLE);
		JsonObject leave = State.log("GroupOperation").get(0);
		// This user's group is 1001.
		assertEquals("1001", leave.get("groupId").getAsString());
		assertEquals("3", leave.get("operationType").getAsString());
	}

	@Test
	public void invitationAcceptedFromItsMessageShowsTheGroup() {
		TestState.signIn("A123456789");
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView list = messages.findViewById(R.id.message_center_time_list_view);
		UiWait.until(() -> list.getChildCount() > 1);
		list.getChildAt(0).findViewById(R.id.message_center_list_item_edit_btn).performClick();
		UiWait.until(() -> messages.findViewById(R.id.message_center_detail_view_action_btn) != null);
		Button accept = messages.findViewById(R.id.message_center_detail_view_action_btn);
		assertEquals("接受邀請", accept.getText().toString());
		accept.performClick();
		assertTrue(messages.isFinishing());

		// Accepting starts the group screen from the message screen's intent.
		GroupActivity group = open(shadowOf(messages).getNextStartedActivity());
		UiWait.until(() -> texts(group).contains("王小明") && texts(group).contains("陳美玲的目的地"));
		assertTrue(texts(group).contains("陳美玲"));
		assertEquals("1", State.log("GroupOperation").get(0).get("operationType").getAsString());
		assertEquals(View.VISIBLE, button(group, "停止分享").getVisibility());
	}

	@Test
	public void expiredGroupLeavesTheMapEmpty() {
		TestState.signIn("B223456782");
		GroupActivity group = open(new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class));
		group.findViewById(R.id.menu_second_btn).performClick();
		// Waits for a report for group 1002 and for more than one GetGroupLocations call, so at
		// least one refresh has run after the first.
		UiWait.until(() -> report("1002") != null && State.log("GetGroupLocations").size() > 1);
		UiWait.settle();
		assertEquals(0, ((GroupMemberItemizedOverlay) field(group, "itemizedOverlay")).size());
		for (String label : new String[] { "分享位置", "停止分享", "分享目的地" }) {
			assertEquals(View.GONE, button(group, label).getVisibility());
		}
	}

	@Test
	public void failedRequestsShowErrorToasts() {
		// The first screen's requests fail and show the busy toast.
		TestState.signIn("");
		GroupActivity anonymous = open(new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class));
		anonymous.findViewById(R.id.menu_second_btn).performClick();
		UiWait.until(() -> "伺服器忙碌中，請稍後再試".equals(TestState.toastContent()));

		TestState.signIn("A123456789");
		GroupActivity group = open(new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class));
		group.findViewById(R.id.menu_second_btn).performClick();
		Button create = button(group, "分享位置");
		UiWait.until(() -> create.getVisibility() == View.VISIBLE);
		create.performClick();
		// Confirming with no friend picked fails with the share-failed toast.
		page(group).findViewById(R.id.friend_share_list_comfirm_btn).performClick();
		UiWait.until(() -> "位置分享失敗，請稍後再試".equals(TestState.toastContent()));
	}

	@Test
	public void friendLocationTaskWithNoContextSendsTheGroupWithoutALocation() {
		TestState.signIn("A123456789");
		open(new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class));
		// Runs the task directly without a screen context; it still reports group G100, only
		// without a latitude.
		GetFriendLocationTask task = new GetFriendLocationTask();
		task.setGroupId("G100");
		task.setSendLocation(true);
		task.run();
		assertTrue(report("G100") != null && !report("G100").has("lat"));
	}

	/** The timer's location report for the group. */
	private static JsonObject report(String groupId) {
		for (JsonObject report : State.log("UpdateMyLocation")) {
			if (report.has("groupId") && report.get("groupId").getAsString().equals(groupId)) {
				return report;
			}
		}
		return null;
	}

	private GroupActivity open(Intent intent) {
		// keep hands the controller to the rule, which destroys the screen after the test.
		return mRun.keep(Robolectric.buildActivity(GroupActivity.class, intent)).setup().get();
	}

	/** The page on top of the selected tab. */
	private static View page(GroupActivity group) {
		ViewFlipper tabs = group.findViewById(R.id.layout_flipper);
		// Each tab is itself a flipper of stacked pages, so the current child of the current child
		// is the top page.
		return ((ViewFlipper) tabs.getCurrentView()).getCurrentView();
	}

	/** The map's own button (not a tab) with this label, once a reply has labelled it so. */
	private static Button button(GroupActivity group, String label) {
		// A one-element array lets the polled lambda hand back the match; the first match in
		// breadth-first order wins.
		Button[] found = new Button[1];
		UiWait.until(() -> {
			for (View v : views(group.findViewById(R.id.mapView_layout))) {
				if (v instanceof Button && !(v instanceof ToggleButton) && ((Button) v).getText().toString().equals(label)) {
					found[0] = (Button) v;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private static TextView find(View root, String text) {
		for (View v : views(root)) {
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
				return (TextView) v;
			}
		}
		// Fails the test when no TextView has exactly this text.
		throw new AssertionError("no text " + text);
	}

	/** The texts of the visible views on the page on top of the selected tab. */
	private static List<String> texts(GroupActivity group) {
		List<String> texts = new ArrayList<String>();
		for (View v : views(page(group))) {
			// isShown leaves out views that are hidden themselves or sit under a hidden parent.
			if (v instanceof TextView && v.isShown()) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}

	private static List<View> views(View root) {
		List<View> all = new ArrayList<View>();
		all.add(root);
		// Walks breadth-first by appending children to the same list while indexing through it,
		// with the root first.
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) all.get(i);
				for (int j = 0; j < group.getChildCount(); j++) {
					all.add(group.getChildAt(j));
				}
			}
		}
		return all;
	}

	/** The map overlays draw nothing here, so their items are read from the screen's fields. */
	private static Object field(Object owner, String name) {
		try {
			// Looks the field up on GroupActivity itself, so owner must be a GroupActivity; a
			// failed lookup becomes an AssertionError.
			java.lang.reflect.Field field = GroupActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
