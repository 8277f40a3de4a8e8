// Stand-in for the app's backend server (/Mobile/<Method>): the users' messages.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * GetMsgs, GetMsgsByMsgId, GetMsgsByMsgCat and DeleteMsg as MessageListAdapter and MessageActivity
 * call them (model MessagesByCategory: messages and next, "-1" on the last page), answered from
 * the data file's "userMessages": each message has "to" (the account it was sent to) and the
 * fields of model.Message (numeric id; catId 1 car care, 2 groups with subCatId 7 an invitation,
 * 3 notices, 4 and 5 car alerts, 6 places, 7 with subCatId 22 navigation). Newest first, paged by
 * "pageSize". The run keeps its own copy: deletions, and the invitations that CreateMobileGroup
 * sends.
 */
public class MessageMethods {

	public static final String NOT_MEMBER_OF_APP = "401";
	public static final String UNKNOWN_MESSAGE = "501";

	private static final String[] FIELDS = { "id", "catId", "subCatId", "groupId", "poiId", "poiName", "tripId",
			"senderId", "senderImg", "sendDate", "sendTime", "title", "content", "lat", "lng", "notDisplay" };

	static void register(Map<String, StubServer.Handler> handlers) {
		handlers.put("GetMsgs", r -> page(r, messagesTo(r.userId())));
		handlers.put("GetMsgsByMsgCat", r -> page(r, Lists.where(messagesTo(r.userId()), "catId", r.param("msgCatId"))));
		handlers.put("GetMsgsByMsgId", MessageMethods::getMsgsByMsgId);
		handlers.put("DeleteMsg", MessageMethods::deleteMsg);
	}

	/** The run's messages: a copy of the data file's, made again after StubServer.reset(). */
	static List<JsonObject> messages() {
		return StubServer.copy("userMessages");
	}

	/** The user's messages, newest first. */
	public static List<JsonObject> messagesTo(String userId) {
		List<JsonObject> found = Lists.where(messages(), "to", userId);
		found.sort(Comparator.comparing((JsonObject m) -> Lists.text(m, "sendDate") + " " + Lists.text(m, "sendTime"))
				.reversed());
		return found;
	}

	/** Sends the group's invitation (catId 2, subCatId 7) from the leader to a friend. */
	static void invite(String friendId, String leaderId, String groupId) {
		String name = GroupMethods.nameOf(leaderId);
		Date now = new Date();
		JsonObject message = new JsonObject();
		message.addProperty("id", State.newId());
		message.addProperty("to", friendId);
		message.addProperty("catId", "2");
		message.addProperty("subCatId", "7");
		message.addProperty("groupId", groupId);
		message.addProperty("senderId", name);
		message.addProperty("sendDate", new SimpleDateFormat("yyyy/MM/dd").format(now));
		message.addProperty("sendTime", new SimpleDateFormat("HH:mm").format(now));
		message.addProperty("title", "行車群組邀請");
		message.addProperty("content", "<p>" + name + "邀請您加入分享位置群組。</p>");
		message.addProperty("notDisplay", "0");
		messages().add(message);
	}

	/** Marks the user's invitations to the group answered, so that their reject button stays hidden. */
	static void answerInvitation(String userId, String groupId) {
		for (JsonObject message : Lists.where(messagesTo(userId), "groupId", groupId)) {
			if (Lists.text(message, "subCatId").equals("7")) {
				message.addProperty("notDisplay", "1");
			}
		}
	}

	/** Field msgId: that message of the user's alone. */
	static JsonObject getMsgsByMsgId(Request request) {
		if (UserMethods.findUser("accountId", request.userId()) == null) {
			return notMember();
		}
		JsonObject message = Lists.find(messagesTo(request.userId()), "id", request.param("msgId"));
		if (message == null) {
			return Reply.error(UNKNOWN_MESSAGE, "查無此訊息");
		}
		return page(request, List.of(message));
	}

	/** Field msgId: deletes one of the user's messages. */
	static JsonObject deleteMsg(Request request) {
		State.log(request);
		JsonObject message = Lists.find(messagesTo(request.userId()), "id", request.param("msgId"));
		if (message == null) {
			return Reply.error(UNKNOWN_MESSAGE, "查無此訊息");
		}
		messages().remove(message);
		return Reply.success("已刪除訊息");
	}

	/** Field pageNo: one page of the messages, every field of model.Message filled. */
	private static JsonObject page(Request request, List<JsonObject> found) {
		if (UserMethods.findUser("accountId", request.userId()) == null) {
			return notMember();
		}
		State.log(request);
		int pageSize = StubServer.number("pageSize", 10);
		JsonArray rows = new JsonArray();
		for (JsonObject message : Lists.page(found, request.pageNo(), pageSize)) {
			JsonObject row = new JsonObject();
			for (String key : FIELDS) {
				row.addProperty(key, Lists.text(message, key));
			}
			JsonElement images = message.get("imgList");
			row.add("imgList", images == null ? new JsonArray() : images.deepCopy());
			rows.add(row);
		}
		JsonObject reply = Reply.success();
		reply.add("messages", rows);
		reply.addProperty("next", Integer.toString(Lists.nextPageNo(found, request.pageNo(), pageSize)));
		return reply;
	}

	private static JsonObject notMember() {
		return Reply.error(NOT_MEMBER_OF_APP, "請先登入會員");
	}
}
