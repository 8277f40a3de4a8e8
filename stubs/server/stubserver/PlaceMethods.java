// Stand-in for the app's backend server (/Mobile/<Method>): places, their details,
// favourites, own places, likes, comments and sharing.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The place methods, answered from the data file's "placeWeather" (countyId, weather, tempL,
 * tempH: the weather shown with a county's places), "towns" (id, countyId, name; the counties are
 * those that GetAllCounties lists), "categories" (id, name), "subCategories" (id, categoryId, name),
 * "places" (id, name, categoryId, subCategoryId, countyId, townId, addr, lat, lng in
 * microdegrees, and optionally phone, url, intro, desc, parking, credit, reserve, ezfly, img,
 * imgList, goodCount), "placeEvents" (poiId, type "luxgen", "discount" or "art", id, desc,
 * startDate, endDate), "placeComments" (id, poiId, userId, name, comment, date) and "friends"
 * (of: the owner's account, and the fields of model.Friend). Lists are paged by
 * "placesPageSize"; the near searches keep places within "placesNearRadius" metres.
 *
 * Kept for the run: per user, "myPois" (the ids of favourites and own places, in order) and
 * "ownPlaces" (places the user created); per place, under State.user("poi:" + id), "likedBy",
 * "comments" (added in the run) and "deletedComments"; shares land in the friend's "sharedPois".
 */
public class PlaceMethods {

	public static final String NO_LOCATION = "004";
	public static final String MISSING_FIELD = "301";
	public static final String UNKNOWN_PLACE = "302";
	public static final String NOT_OWNER = "303";
	public static final String NOT_IN_LIST = "304";
	public static final String UNKNOWN_CATEGORY = "305";

	static void register(Map<String, StubServer.Handler> handlers) {
		handlers.put("GetAllCategories", r -> Reply.with("categories", Reply.names(StubServer.list("categories"))));
		handlers.put("GetAllTownsByCounty", PlaceMethods::getAllTownsByCounty);
		handlers.put("GetSubCategories", PlaceMethods::getSubCategories);
		handlers.put("GetNearPoiByCategory", PlaceMethods::getNearPoiByCategory);
		handlers.put("GetNearPOIs", PlaceMethods::getNearPois);
		handlers.put("GetPOIByClassification", PlaceMethods::getPoiByClassification);
		handlers.put("GetPOIDetail", PlaceMethods::getPoiDetail);
		handlers.put("GetLuxgenByPoiId", r -> eventsReply(r, "luxgen", "discounts"));
		handlers.put("GetDiscountsByPoiId", r -> eventsReply(r, "discount", "discounts"));
		handlers.put("GetArtsByPoiId", r -> eventsReply(r, "art", "arts"));
		handlers.put("AddMyPoi", PlaceMethods::addMyPoi);
		handlers.put("DeleteMyPoi", PlaceMethods::deleteMyPoi);
		handlers.put("GetMyPois", PlaceMethods::getMyPois);
		handlers.put("CreateMyPoi", PlaceMethods::createMyPoi);
		handlers.put("HasGood", PlaceMethods::hasGood);
		handlers.put("GetPoiGoodCount", r -> like(r, null));
		handlers.put("GoodPoi", r -> like(r, true));
		handlers.put("CancelGoodPoi", r -> like(r, false));
		handlers.put("GetPoiComment", PlaceMethods::getPoiComment);
		handlers.put("AddMyPoiComment", PlaceMethods::addMyPoiComment);
		handlers.put("DeleteMyPoiComment", PlaceMethods::deleteMyPoiComment);
		handlers.put("SharePoiByMsg", PlaceMethods::sharePoiByMsg);
		handlers.put("GetFriends", PlaceMethods::getFriends);
	}

	/** The place with this id: one of the data file's, or one that the user created; or null. */
	public static JsonObject findPlace(String userId, String poiId) {
		JsonObject place = Lists.find(StubServer.list("places"), "id", poiId);
		if (place == null) {
			place = Lists.find(Lists.objects(State.userArray(userId, "ownPlaces")), "id", poiId);
		}
		return place;
	}

	/** The ids of the user's favourite and own places, in the user's order (stored for the run). */
	public static JsonArray myPois(String userId) {
		return State.userArray(userId, "myPois");
	}

	/** A place as a list row (model NearPoi), with its distance in words from the point if given. */
	public static JsonObject nearPoi(JsonObject place, Request request) {
		JsonObject row = new JsonObject();
		for (String key : new String[] { "id", "name", "addr", "categoryId", "img", "intro", "lat", "lng" }) {
			row.addProperty(key, Lists.text(place, key));
		}
		row.addProperty("parking", place.has("parking") ? Lists.text(place, "parking") : "-1");
		JsonObject category = Lists.find(StubServer.list("categories"), "id", Lists.text(place, "categoryId"));
		row.addProperty("categoryName", category == null ? "" : Lists.text(category, "name"));
		if (request.hasLocation()) {
			row.addProperty("distance", Lists.distanceText(Lists.distanceMeters(place, request.latE6(), request.lngE6())));
		}
		return row;
	}

	static JsonObject getAllTownsByCounty(Request request) {
		if (!request.has("countyId")) {
			return Reply.error(MISSING_FIELD, "請選擇縣市");
		}
		return Reply.with("towns", Reply.names(Lists.where(StubServer.list("towns"), "countyId", request.param("countyId"))));
	}

	static JsonObject getSubCategories(Request request) {
		if (category(request) == null) {
			return Reply.error(UNKNOWN_CATEGORY, "查無此類別");
		}
		return Reply.with("subCategories", Reply.names(Lists.where(StubServer.list("subCategories"), "categoryId", request.param("categoryId"))));
	}

	/** Fields categoryId, lat, lng, pageNo: the category's places within the radius, nearest first. */
	static JsonObject getNearPoiByCategory(Request request) {
		State.log(request);
		if (!request.hasLocation()) {
			return Reply.error(NO_LOCATION, "無法取得您目前的位置");
		}
		if (category(request) == null) {
			return Reply.error(UNKNOWN_CATEGORY, "查無此類別");
		}
		return pageReply(near(Lists.where(StubServer.list("places"), "categoryId", request.param("categoryId")), request), request);
	}

	/** Fields lat, lng, pageNo: every place within the radius of the point, nearest first. */
	static JsonObject getNearPois(Request request) {
		State.log(request);
		if (!request.hasLocation()) {
			return Reply.error(NO_LOCATION, "無法取得您目前的位置");
		}
		return pageReply(near(StubServer.list("places"), request), request);
	}

	/**
	 * Fields categoryId and optionally countyId, townId, subCategoryId, lat, lng, pageNo: the
	 * places that match every given field, nearest first when the location is sent.
	 */
	static JsonObject getPoiByClassification(Request request) {
		State.log(request);
		if (category(request) == null) {
			return Reply.error(UNKNOWN_CATEGORY, "查無此類別");
		}
		List<JsonObject> found = StubServer.list("places");
		for (String key : new String[] { "countyId", "townId", "categoryId", "subCategoryId" }) {
			if (request.has(key)) {
				found = Lists.where(found, key, request.param(key));
			}
		}
		if (request.hasLocation()) {
			found = Lists.byDistance(found, request.latE6(), request.lngE6());
		}
		return pageReply(found, request);
	}

	/** Field poiId: the place (model Poi) with its county's weather and its event flags. */
	static JsonObject getPoiDetail(Request request) {
		JsonObject place = findPlace(request.userId(), request.param("poiId"));
		if (place == null) {
			return Reply.error(UNKNOWN_PLACE, "查無此地點資料");
		}
		JsonObject reply = Reply.success();
		for (String key : new String[] { "id", "name", "categoryId", "addr", "phone", "url", "intro", "desc", "lat", "lng", "ezfly" }) {
			reply.addProperty(key, Lists.text(place, key));
		}
		reply.addProperty("parking", place.has("parking") ? Lists.text(place, "parking") : "-1");
		reply.addProperty("credit", place.has("credit") ? Lists.text(place, "credit") : "0");
		reply.addProperty("reserve", place.has("reserve") ? Lists.text(place, "reserve") : "0");
		JsonObject county = Lists.find(StubServer.list("placeWeather"), "countyId", Lists.text(place, "countyId"));
		for (String key : new String[] { "weather", "tempL", "tempH" }) {
			reply.addProperty(key, county == null ? "" : Lists.text(county, key));
		}
		reply.addProperty("hasLuxgenDiscount", Boolean.toString(!events(place, "luxgen").isEmpty()));
		reply.addProperty("hasDiscount", Boolean.toString(!events(place, "discount").isEmpty()));
		reply.addProperty("hasArt", Boolean.toString(!events(place, "art").isEmpty()));
		reply.add("imgList", place.has("imgList") ? place.get("imgList").deepCopy() : new JsonArray());
		return reply;
	}

	/** Field poiId: the place's events of one type (model SpecialEvents, under key). */
	static JsonObject eventsReply(Request request, String type, String key) {
		JsonObject place = findPlace(request.userId(), request.param("poiId"));
		if (place == null) {
			return Reply.error(UNKNOWN_PLACE, "查無此地點資料");
		}
		JsonArray items = new JsonArray();
		for (JsonObject event : events(place, type)) {
			JsonObject item = new JsonObject();
			for (String field : new String[] { "id", "desc", "startDate", "endDate" }) {
				item.addProperty(field, Lists.text(event, field));
			}
			items.add(item);
		}
		JsonObject reply = Reply.success();
		reply.add(key, items);
		return reply;
	}

	/** Field poiId: adds the place to the user's list (once). */
	static JsonObject addMyPoi(Request request) {
		String poiId = request.param("poiId");
		if (findPlace(request.userId(), poiId) == null) {
			return Reply.error(UNKNOWN_PLACE, "查無此地點資料");
		}
		if (!Lists.contains(myPois(request.userId()), poiId)) {
			myPois(request.userId()).add(poiId);
		}
		return Reply.success("已加入收藏");
	}

	/** Field poiId: takes the place off the user's list. */
	static JsonObject deleteMyPoi(Request request) {
		JsonArray ids = myPois(request.userId());
		if (!Lists.contains(ids, request.param("poiId"))) {
			return Reply.error(NOT_IN_LIST, "此地點不在您的收藏中");
		}
		Lists.remove(ids, request.param("poiId"));
		return Reply.success("已刪除");
	}

	/** Fields pageNo and lat, lng: the user's favourite and own places, in the user's order. */
	static JsonObject getMyPois(Request request) {
		List<JsonObject> places = new ArrayList<JsonObject>();
		for (JsonElement id : myPois(request.userId())) {
			JsonObject place = findPlace(request.userId(), id.getAsString());
			if (place != null) {
				places.add(place);
			}
		}
		return pageReply(places, request);
	}

	/**
	 * The form of the footprint page, sent multipart: name, addr, phone, url, intro, lat, lng,
	 * creditCard, park, reserve ("true"/"false") and a photo part "file". Without "id" it creates
	 * an own place and adds it to the user's list; with "id" it changes that own place.
	 */
	static JsonObject createMyPoi(Request request) {
		String name = request.param("name").trim();
		if (name.isEmpty() || request.param("addr").trim().isEmpty()) {
			return Reply.error(MISSING_FIELD, "請輸入名稱與地址");
		}
		JsonObject place;
		if (request.has("id")) {
			place = Lists.find(Lists.objects(State.userArray(request.userId(), "ownPlaces")), "id", request.param("id"));
			if (place == null) {
				return Reply.error(NOT_OWNER, "只能編輯您自己新增的地點");
			}
		} else {
			place = new JsonObject();
			place.addProperty("id", "U" + State.newId());
			place.addProperty("categoryId", "0");
			State.userArray(request.userId(), "ownPlaces").add(place);
			myPois(request.userId()).add(Lists.text(place, "id"));
		}
		place.addProperty("name", name);
		for (String key : new String[] { "addr", "phone", "url", "lat", "lng" }) {
			place.addProperty(key, request.param(key).trim());
		}
		place.addProperty("desc", request.param("intro"));
		place.addProperty("credit", flag(request.param("creditCard")));
		place.addProperty("parking", flag(request.param("park")));
		place.addProperty("reserve", flag(request.param("reserve")));
		byte[] photo = request.file("file");
		place.addProperty("photoBytes", photo == null ? 0 : photo.length);
		State.log("CreateMyPoi", place.deepCopy());
		return Reply.success(request.has("id") ? "編輯完成" : "新增完成");
	}

	/** Field poiId: whether the user likes the place (model HasGood). */
	static JsonObject hasGood(Request request) {
		JsonObject place = findPlace(request.userId(), request.param("poiId"));
		if (place == null) {
			return Reply.error(UNKNOWN_PLACE, "查無此地點資料");
		}
		JsonObject reply = Reply.success();
		reply.addProperty("hasGood", Boolean.toString(Lists.contains(likedBy(place), request.userId())));
		return reply;
	}

	/** Field poiId: likes (true), takes the like back (false) or only counts (null); model GoodCount. */
	static JsonObject like(Request request, Boolean good) {
		JsonObject place = findPlace(request.userId(), request.param("poiId"));
		if (place == null) {
			return Reply.error(UNKNOWN_PLACE, "查無此地點資料");
		}
		JsonArray likedBy = likedBy(place);
		if (good != null && good == Lists.contains(likedBy, request.userId())) {
			return Reply.error(NOT_IN_LIST, good ? "您已經說過讚了" : "您尚未說讚");
		}
		if (good != null && good) {
			likedBy.add(request.userId());
		} else if (good != null) {
			Lists.remove(likedBy, request.userId());
		}
		int seed = place.has("goodCount") ? place.get("goodCount").getAsInt() : 0;
		JsonObject reply = Reply.success();
		reply.addProperty("count", Integer.toString(seed + likedBy.size()));
		return reply;
	}

	/** Field poiId: the place's comments, newest first (model PoiComment), each marked as the user's or not. */
	static JsonObject getPoiComment(Request request) {
		JsonObject place = findPlace(request.userId(), request.param("poiId"));
		if (place == null) {
			return Reply.error(UNKNOWN_PLACE, "查無此地點資料");
		}
		List<JsonObject> all = comments(place);
		JsonArray items = new JsonArray();
		for (int i = all.size() - 1; i >= 0; i--) {
			JsonObject comment = all.get(i);
			JsonObject item = new JsonObject();
			for (String key : new String[] { "id", "name", "comment", "date" }) {
				item.addProperty(key, Lists.text(comment, key));
			}
			item.addProperty("isMyComment", Boolean.toString(Lists.text(comment, "userId").equals(request.userId())));
			items.add(item);
		}
		JsonObject reply = Reply.success();
		reply.addProperty("totalCount", Integer.toString(items.size()));
		reply.add("comments", items);
		return reply;
	}

	/** Fields poiId, content: adds the user's comment, dated today. */
	static JsonObject addMyPoiComment(Request request) {
		JsonObject place = findPlace(request.userId(), request.param("poiId"));
		if (place == null) {
			return Reply.error(UNKNOWN_PLACE, "查無此地點資料");
		}
		if (request.param("content").trim().isEmpty()) {
			return Reply.error(MISSING_FIELD, "請輸入留言內容");
		}
		JsonObject comment = new JsonObject();
		comment.addProperty("id", "C" + State.newId());
		comment.addProperty("poiId", Lists.text(place, "id"));
		comment.addProperty("userId", request.userId());
		JsonObject user = UserMethods.findUser("accountId", request.userId());
		comment.addProperty("name", user == null ? request.userId() : Lists.text(user, "name"));
		comment.addProperty("comment", request.param("content").trim());
		comment.addProperty("date", new SimpleDateFormat("yyyy/MM/dd").format(new Date()));
		State.userArray(placeKey(place), "comments").add(comment);
		return Reply.success("留言成功");
	}

	/** Field commentId: deletes one of the user's own comments. */
	static JsonObject deleteMyPoiComment(Request request) {
		String id = request.param("commentId");
		for (JsonObject place : StubServer.list("places")) {
			JsonObject comment = Lists.find(comments(place), "id", id);
			if (comment != null) {
				return deleteComment(request, place, comment);
			}
		}
		for (JsonElement e : State.userArray(request.userId(), "ownPlaces")) {
			JsonObject comment = Lists.find(comments(e.getAsJsonObject()), "id", id);
			if (comment != null) {
				return deleteComment(request, e.getAsJsonObject(), comment);
			}
		}
		return Reply.error(NOT_IN_LIST, "查無此留言");
	}

	private static JsonObject deleteComment(Request request, JsonObject place, JsonObject comment) {
		if (!Lists.text(comment, "userId").equals(request.userId())) {
			return Reply.error(NOT_OWNER, "只能刪除您自己的留言");
		}
		State.userArray(placeKey(place), "deletedComments").add(Lists.text(comment, "id"));
		return Reply.success("已刪除留言");
	}

	/** Fields poiId and friends ("id,id"): sends the place to each chosen friend of the user. */
	static JsonObject sharePoiByMsg(Request request) {
		State.log(request);
		JsonObject place = findPlace(request.userId(), request.param("poiId"));
		if (place == null) {
			return Reply.error(UNKNOWN_PLACE, "查無此地點資料");
		}
		List<String> to = request.ids("friends");
		if (to.isEmpty()) {
			return Reply.error(MISSING_FIELD, "請選擇要分享的好友");
		}
		List<JsonObject> friends = Lists.where(StubServer.list("friends"), "of", request.userId());
		if (Lists.withIds(friends, "userId", to).size() != to.size()) {
			return Reply.error(NOT_OWNER, "只能分享給您的好友");
		}
		for (String friendId : to) {
			JsonObject share = new JsonObject();
			share.addProperty("poiId", Lists.text(place, "id"));
			share.addProperty("name", Lists.text(place, "name"));
			share.addProperty("from", request.userId());
			State.userArray(friendId, "sharedPois").add(share);
		}
		return Reply.success("分享成功");
	}

	/** The user's friends (model FriendList). */
	static JsonObject getFriends(Request request) {
		JsonArray friends = new JsonArray();
		for (JsonObject friend : Lists.where(StubServer.list("friends"), "of", request.userId())) {
			JsonObject item = friend.deepCopy();
			item.remove("of");
			friends.add(item);
		}
		return Reply.with("friends", friends);
	}

	/** The data file's category that the request's categoryId names, or null. */
	private static JsonObject category(Request request) {
		return Lists.find(StubServer.list("categories"), "id", request.param("categoryId"));
	}

	/** The places within placesNearRadius metres of the sender, nearest first. */
	static List<JsonObject> near(List<JsonObject> places, Request request) {
		int radius = StubServer.number("placesNearRadius", 10000);
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject place : Lists.byDistance(places, request.latE6(), request.lngE6())) {
			if (Lists.distanceMeters(place, request.latE6(), request.lngE6()) <= radius) {
				found.add(place);
			}
		}
		return found;
	}

	private static JsonObject pageReply(List<JsonObject> places, Request request) {
		return pageReply(places, request, StubServer.number("placesPageSize", 10));
	}

	/** One page of places as rows (model Pois: pois and nextPageNo, -1 on the last page). */
	static JsonObject pageReply(List<JsonObject> places, Request request, int size) {
		JsonArray rows = new JsonArray();
		for (JsonObject place : Lists.page(places, request.pageNo(), size)) {
			rows.add(nearPoi(place, request));
		}
		JsonObject reply = Reply.success();
		reply.add("pois", rows);
		reply.addProperty("nextPageNo", Lists.nextPageNo(places, request.pageNo(), size));
		return reply;
	}

	private static List<JsonObject> events(JsonObject place, String type) {
		return Lists.where(Lists.where(StubServer.list("placeEvents"), "poiId", Lists.text(place, "id")), "type", type);
	}

	/** The place's comments, oldest first: the data file's and the run's, less those deleted. */
	private static List<JsonObject> comments(JsonObject place) {
		List<JsonObject> all = Lists.where(StubServer.list("placeComments"), "poiId", Lists.text(place, "id"));
		all.addAll(Lists.objects(State.userArray(placeKey(place), "comments")));
		JsonArray deleted = State.userArray(placeKey(place), "deletedComments");
		all.removeIf(c -> Lists.contains(deleted, Lists.text(c, "id")));
		return all;
	}

	private static JsonArray likedBy(JsonObject place) {
		return State.userArray(placeKey(place), "likedBy");
	}

	/** What the run keeps about one place sits in State under this key. */
	private static String placeKey(JsonObject place) {
		return "poi:" + Lists.text(place, "id");
	}

	private static String flag(String value) {
		return "true".equals(value) ? "1" : "0";
	}
}
