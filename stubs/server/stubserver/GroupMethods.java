// Stand-in for the app's backend server (/Mobile/<Method>): groups that share their locations.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * IsInGroupNow, CreateMobileGroup, GetGroupLocations, GetAllLocations, GroupOperation,
 * UpdateMyLocation and ShareMyPoiToGroup, as GroupActivity, its timer tasks, GroupOperationConnector,
 * RequestHelper, MessageListAdapter and ReportLocationService call them. Friendships are the
 * data file's "friends" (of, userId, name: read by PlaceMethods' GetFriends too); "lastPlaces"
 * gives each user's last known place ({"userId": {"lat", "lng"}} in microdegrees) until the run
 * stores a newer one (UpdateMyLocation, UploadLngLat); "mobileGroups" holds the groups: groupId,
 * leader, members (joined), invited, expired (the share time ran out) and targets (shared places:
 * userId, poiId, name, lat, lng). The run changes its own copy of the groups.
 */
public class GroupMethods {

	public static final String NOT_MEMBER_OF_APP = "401";
	public static final String UNKNOWN_GROUP = "402";
	public static final String NOT_IN_GROUP = "403";
	public static final String NO_FRIEND_CHOSEN = "404";
	public static final String NOT_A_FRIEND = "405";
	public static final String ALREADY_IN_GROUP = "406";
	public static final String NOT_LEADER = "407";
	public static final String UNKNOWN_PLACE = "408";
	public static final String NO_LOCATION = "004";

	/** Location types of model.Location: the leader, a member, the leader's and a member's target. */
	static final String LEADER = "1", MEMBER = "2", LEADER_TARGET = "3", MEMBER_TARGET = "4";

	static void register(Map<String, StubServer.Handler> handlers) {
		handlers.put("IsInGroupNow", GroupMethods::isInGroupNow);
		handlers.put("CreateMobileGroup", GroupMethods::createMobileGroup);
		handlers.put("GetGroupLocations", GroupMethods::getGroupLocations);
		handlers.put("GetAllLocations", GroupMethods::getAllLocations);
		handlers.put("GroupOperation", GroupMethods::groupOperation);
		handlers.put("UpdateMyLocation", GroupMethods::updateMyLocation);
		handlers.put("ShareMyPoiToGroup", GroupMethods::shareMyPoiToGroup);
	}

	/** The run's groups: a copy of the data file's, made again after StubServer.reset(). */
	static List<JsonObject> groups() {
		return StubServer.copy("mobileGroups");
	}

	/** The name of an account: from "users", else from a "friends" entry; "" when unknown. */
	static String nameOf(String userId) {
		JsonObject user = UserMethods.findUser("accountId", userId);
		if (user != null) {
			return Lists.text(user, "name");
		}
		JsonObject friend = Lists.find(StubServer.list("friends"), "userId", userId);
		return friend == null ? "" : Lists.text(friend, "name");
	}

	static List<String> friendIds(String userId) {
		List<String> ids = new ArrayList<String>();
		for (JsonObject friend : Lists.where(StubServer.list("friends"), "of", userId)) {
			ids.add(Lists.text(friend, "userId"));
		}
		return ids;
	}

	/** The group that the user has joined, or null. */
	static JsonObject groupOf(String userId) {
		for (JsonObject group : groups()) {
			if (has(group, "members", userId)) {
				return group;
			}
		}
		return null;
	}

	/** The user's last place {lat, lng} in microdegrees: the run's, else the data file's; or null. */
	static JsonObject lastPlace(String userId) {
		JsonObject stored = State.user(userId);
		if (stored.has("lat") && stored.has("lng")) {
			return stored;
		}
		JsonObject places = StubServer.data().getAsJsonObject("lastPlaces");
		return places == null || !places.has(userId) ? null : places.getAsJsonObject(userId);
	}

	/** Reply IsInGroupNow (model GroupChecker): isJoin "true" and the groupId, or "false" and "". */
	static JsonObject isInGroupNow(Request request) {
		if (UserMethods.findUser("accountId", request.userId()) == null) {
			return notMember();
		}
		JsonObject group = groupOf(request.userId());
		JsonObject reply = Reply.success();
		reply.addProperty("isJoin", Boolean.toString(group != null));
		reply.addProperty("groupId", group == null ? "" : Lists.text(group, "groupId"));
		return reply;
	}

	/**
	 * Field friends ("id,id"): a new group led by the user, with the chosen friends invited; each
	 * gets the invitation as a message (MessageMethods.invite). Reply model Group with groupId.
	 */
	static JsonObject createMobileGroup(Request request) {
		String userId = request.userId();
		if (UserMethods.findUser("accountId", userId) == null) {
			return notMember();
		}
		List<String> chosen = request.ids("friends");
		if (chosen.isEmpty()) {
			return Reply.error(NO_FRIEND_CHOSEN, "請至少選擇一位好友");
		}
		if (!friendIds(userId).containsAll(chosen)) {
			return Reply.error(NOT_A_FRIEND, "只能邀請您的好友");
		}
		if (groupOf(userId) != null) {
			return Reply.error(ALREADY_IN_GROUP, "您已在分享位置群組中");
		}
		JsonObject group = new JsonObject();
		group.addProperty("groupId", State.newId());
		group.addProperty("leader", userId);
		group.add("members", Reply.strings(List.of(userId)));
		group.add("invited", Reply.strings(chosen));
		group.addProperty("expired", false);
		group.add("targets", new JsonArray());
		groups().add(group);
		for (String friendId : chosen) {
			MessageMethods.invite(friendId, userId, Lists.text(group, "groupId"));
		}
		State.log("CreateMobileGroup", group.deepCopy());
		JsonObject reply = Reply.success("群組建立成功");
		reply.addProperty("groupId", Lists.text(group, "groupId"));
		return reply;
	}

	/**
	 * Field groupId: the members' last places (type 1 the leader, 2 the others, with their names)
	 * and the places they shared (3 the leader's, 4 a member's, with the sharer's name and the
	 * poiId); model AllLocations. An expired group answers isExpired true and no locations.
	 */
	static JsonObject getGroupLocations(Request request) {
		JsonObject group = Lists.find(groups(), "groupId", request.param("groupId"));
		State.log(request);
		if (group == null) {
			return Reply.error(UNKNOWN_GROUP, "查無此群組");
		}
		if (!has(group, "members", request.userId())) {
			return Reply.error(NOT_IN_GROUP, "您不在此群組中");
		}
		JsonObject reply = Reply.success();
		JsonArray locations = new JsonArray();
		if (group.get("expired").getAsBoolean()) {
			reply.addProperty("isExpired", true);
		} else {
			String leader = Lists.text(group, "leader");
			for (JsonElement e : group.getAsJsonArray("members")) {
				String member = e.getAsString();
				JsonObject place = lastPlace(member);
				if (place != null) {
					locations.add(location("", nameOf(member), member.equals(leader) ? LEADER : MEMBER, place));
				}
			}
			for (JsonElement e : group.getAsJsonArray("targets")) {
				JsonObject target = e.getAsJsonObject();
				String sharer = Lists.text(target, "userId");
				locations.add(location(Lists.text(target, "poiId"), nameOf(sharer),
						sharer.equals(leader) ? LEADER_TARGET : MEMBER_TARGET, target));
			}
		}
		reply.add("locations", locations);
		return reply;
	}

	/** The last places of the user's friends, without names (model AllLocations). */
	static JsonObject getAllLocations(Request request) {
		if (UserMethods.findUser("accountId", request.userId()) == null) {
			return notMember();
		}
		JsonArray locations = new JsonArray();
		for (String friendId : friendIds(request.userId())) {
			JsonObject place = lastPlace(friendId);
			if (place != null) {
				locations.add(location("", "", MEMBER, place));
			}
		}
		return Reply.with("locations", locations);
	}

	/**
	 * Fields groupId and operationType (GroupOperationConnector's TYPE_*): 1 accept the invitation,
	 * 2 reject it, 3 leave (the leader leaving ends the group), 4 extend the share time, 5 the
	 * leader ends the group. Answering or ending an invitation marks its message answered
	 * (notDisplay "1"). Reply model Expire: isExpire, whether the group's time has run out.
	 */
	static JsonObject groupOperation(Request request) {
		String userId = request.userId();
		String type = request.param("operationType");
		JsonObject group = Lists.find(groups(), "groupId", request.param("groupId"));
		State.log(request);
		if (group == null) {
			return Reply.error(UNKNOWN_GROUP, "查無此群組");
		}
		boolean invited = has(group, "invited", userId);
		boolean member = has(group, "members", userId);
		boolean leader = Lists.text(group, "leader").equals(userId);
		if ((type.equals("1") || type.equals("2")) ? !invited : !member) {
			return Reply.error(NOT_IN_GROUP, "您不在此群組中");
		}
		if (type.equals("1")) {
			if (groupOf(userId) != null) {
				return Reply.error(ALREADY_IN_GROUP, "您已在分享位置群組中");
			}
			remove(group, "invited", userId);
			group.getAsJsonArray("members").add(userId);
			MessageMethods.answerInvitation(userId, Lists.text(group, "groupId"));
		} else if (type.equals("2")) {
			remove(group, "invited", userId);
			MessageMethods.answerInvitation(userId, Lists.text(group, "groupId"));
		} else if (type.equals("3") && !leader) {
			remove(group, "members", userId);
		} else if (type.equals("3") || type.equals("5")) {
			if (!leader) {
				return Reply.error(NOT_LEADER, "只有群組建立者可以結束群組");
			}
			groups().remove(group);
		} else if (type.equals("4")) {
			group.addProperty("expired", false);
		} else {
			return Reply.error(NOT_IN_GROUP, "不支援的群組操作");
		}
		JsonObject reply = Reply.success();
		reply.addProperty("isExpire", group.get("expired").getAsBoolean());
		return reply;
	}

	/**
	 * Fields lat, lng (microdegrees) and groupId (optional): stores the user's place for the run.
	 * Reply model Expire: isExpire true when the named group has ended or its time has run out.
	 */
	static JsonObject updateMyLocation(Request request) {
		State.log(request);
		if (UserMethods.findUser("accountId", request.userId()) == null) {
			return notMember();
		}
		if (!request.hasLocation()) {
			return Reply.error(NO_LOCATION, "無法取得您目前的位置");
		}
		JsonObject user = State.user(request.userId());
		user.addProperty("lat", request.latE6());
		user.addProperty("lng", request.lngE6());
		boolean expired = false;
		if (request.has("groupId")) {
			JsonObject group = Lists.find(groups(), "groupId", request.param("groupId"));
			expired = group == null || group.get("expired").getAsBoolean();
		}
		JsonObject reply = Reply.success();
		reply.addProperty("isExpire", expired);
		return reply;
	}

	/**
	 * Fields groupId and poiId, one of the user's places (PlaceMethods' favourites and own places):
	 * it becomes the user's target in the group, in place of an earlier one. Reply model Expire.
	 */
	static JsonObject shareMyPoiToGroup(Request request) {
		String userId = request.userId();
		JsonObject group = Lists.find(groups(), "groupId", request.param("groupId"));
		State.log(request);
		if (group == null) {
			return Reply.error(UNKNOWN_GROUP, "查無此群組");
		}
		if (!has(group, "members", userId)) {
			return Reply.error(NOT_IN_GROUP, "您不在此群組中");
		}
		JsonObject place = PlaceMethods.findPlace(userId, request.param("poiId"));
		if (place == null || !Lists.contains(PlaceMethods.myPois(userId), Lists.text(place, "id"))) {
			return Reply.error(UNKNOWN_PLACE, "查無此地點資料");
		}
		JsonArray targets = group.getAsJsonArray("targets");
		for (int i = targets.size() - 1; i >= 0; i--) {
			if (Lists.text(targets.get(i).getAsJsonObject(), "userId").equals(userId)) {
				targets.remove(i);
			}
		}
		JsonObject target = new JsonObject();
		target.addProperty("userId", userId);
		target.addProperty("poiId", Lists.text(place, "id"));
		target.addProperty("name", Lists.text(place, "name"));
		target.addProperty("lat", Lists.text(place, "lat"));
		target.addProperty("lng", Lists.text(place, "lng"));
		targets.add(target);
		JsonObject reply = Reply.success("分享成功");
		reply.addProperty("isExpire", group.get("expired").getAsBoolean());
		return reply;
	}

	private static JsonObject location(String poiId, String name, String type, JsonObject place) {
		JsonObject location = new JsonObject();
		location.addProperty("poiId", poiId);
		location.addProperty("name", name);
		location.addProperty("type", type);
		location.addProperty("lat", Lists.text(place, "lat"));
		location.addProperty("lng", Lists.text(place, "lng"));
		return location;
	}

	private static JsonObject notMember() {
		return Reply.error(NOT_MEMBER_OF_APP, "請先登入會員");
	}

	private static boolean has(JsonObject group, String key, String userId) {
		return Lists.contains(group.getAsJsonArray(key), userId);
	}

	private static void remove(JsonObject group, String key, String userId) {
		Lists.remove(group.getAsJsonArray(key), userId);
	}
}
