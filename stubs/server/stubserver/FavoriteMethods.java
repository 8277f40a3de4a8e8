// Stand-in for the app's backend server (/Mobile/<Method>): the order of the user's
// saved places, and the user's trips.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The saved places themselves (GetMyPois, AddMyPoi, DeleteMyPoi) are PlaceMethods'; SetMyPoiOrder
 * reorders their list (PlaceMethods.myPois). Trips come from the data file's "favoriteTrips" (id,
 * name, owner: the account that may edit it, savedBy: the accounts whose list holds it at the
 * start, days: daySeq, daySeqName, pois: place ids in order).
 *
 * Kept for the run: per user, "myTrips" (the ids of the trips in the user's list, in order; filled
 * from savedBy on first use) and "ownTrips" (trips the user created or changed).
 */
public class FavoriteMethods {

	public static final String MISSING_FIELD = "311";
	public static final String UNKNOWN_TRIP = "312";
	public static final String NOT_OWNER = "313";
	public static final String NOT_IN_LIST = "314";
	public static final String BAD_RECORDS = "315";

	private static final String[] NUMERALS = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };

	static void register(Map<String, StubServer.Handler> handlers) {
		handlers.put("SetMyPoiOrder", FavoriteMethods::setMyPoiOrder);
		handlers.put("GetMyTrips", FavoriteMethods::getMyTrips);
		handlers.put("GetTripDetail", FavoriteMethods::getTripDetail);
		handlers.put("UpdateMyTrip", FavoriteMethods::updateMyTrip);
		handlers.put("SetMyTripOrder", FavoriteMethods::setMyTripOrder);
		handlers.put("AddToMyTrip", FavoriteMethods::addToMyTrip);
		handlers.put("DeleteFromMyTrip", FavoriteMethods::deleteFromMyTrip);
	}

	/** The ids of the user's trips, in the user's order. */
	public static JsonArray myTrips(String userId) {
		JsonObject user = State.user(userId);
		if (!user.has("myTrips")) {
			JsonArray ids = new JsonArray();
			for (JsonObject trip : StubServer.list("favoriteTrips")) {
				if (trip.has("savedBy") && trip.getAsJsonArray("savedBy").contains(new JsonPrimitive(userId))) {
					ids.add(Lists.text(trip, "id"));
				}
			}
			user.add("myTrips", ids);
		}
		return user.getAsJsonArray("myTrips");
	}

	/** The trip with this id as the user sees it (the user's own copy first), or null. */
	static JsonObject findTrip(String userId, String tripId) {
		JsonObject trip = Lists.find(Lists.objects(State.userArray(userId, "ownTrips")), "id", tripId);
		return trip != null ? trip : Lists.find(StubServer.list("favoriteTrips"), "id", tripId);
	}

	/** Field poiIds ("id,id,"): these saved places first, in this order; the others follow as they were. */
	static JsonObject setMyPoiOrder(Request request) {
		State.log(request);
		return reorder(PlaceMethods.myPois(request.userId()), request.ids("poiIds"), "此地點不在您的收藏中");
	}

	/** Field tripIds ("id,id,"): these trips first, in this order; the others follow as they were. */
	static JsonObject setMyTripOrder(Request request) {
		State.log(request);
		return reorder(myTrips(request.userId()), request.ids("tripIds"), "此行程不在您的收藏中");
	}

	/** Puts the ids first: the app sends what it has loaded, and a paged list may be loaded in part. */
	private static JsonObject reorder(JsonArray list, List<String> ids, String notInList) {
		JsonArray rest = list.deepCopy();
		for (String id : ids) {
			if (!rest.remove(new JsonPrimitive(id))) {
				return Reply.error(NOT_IN_LIST, notInList);
			}
		}
		while (list.size() > 0) {
			list.remove(0);
		}
		for (String id : ids) {
			list.add(id);
		}
		list.addAll(rest);
		return Reply.success("順序已更新");
	}

	/** The user's trips (model Trips: tripId, tripName, duration), in the user's order. */
	static JsonObject getMyTrips(Request request) {
		JsonArray rows = new JsonArray();
		for (JsonElement id : myTrips(request.userId())) {
			JsonObject trip = findTrip(request.userId(), id.getAsString());
			if (trip != null) {
				JsonObject row = new JsonObject();
				row.addProperty("tripId", Lists.text(trip, "id"));
				row.addProperty("tripName", Lists.text(trip, "name"));
				int days = trip.getAsJsonArray("days").size();
				row.addProperty("duration", days == 0 ? "未排定" : numeral(days) + "日遊");
				rows.add(row);
			}
		}
		return Reply.with("trips", rows);
	}

	/** Field tripId: the trip's days and places (model TripDetail), and whether it is in the user's list. */
	static JsonObject getTripDetail(Request request) {
		JsonObject trip = findTrip(request.userId(), request.param("tripId"));
		if (trip == null) {
			return Reply.error(UNKNOWN_TRIP, "查無此行程");
		}
		JsonArray days = new JsonArray();
		for (JsonElement e : trip.getAsJsonArray("days")) {
			JsonObject day = e.getAsJsonObject();
			JsonArray pois = new JsonArray();
			for (JsonElement poiId : day.getAsJsonArray("pois")) {
				JsonObject place = PlaceMethods.findPlace(request.userId(), poiId.getAsString());
				if (place != null) {
					pois.add(PlaceMethods.nearPoi(place, request));
				}
			}
			JsonObject schedule = new JsonObject();
			schedule.addProperty("daySeq", Lists.text(day, "daySeq"));
			schedule.addProperty("daySeqName", Lists.text(day, "daySeqName"));
			schedule.add("pois", pois);
			days.add(schedule);
		}
		JsonObject reply = Reply.success();
		reply.addProperty("tripId", Lists.text(trip, "id"));
		reply.addProperty("tripName", Lists.text(trip, "name"));
		reply.addProperty("isMyFavorite", Boolean.toString(myTrips(request.userId()).contains(trip.get("id"))));
		reply.add("tripSchedules", days);
		return reply;
	}

	/**
	 * Fields tripId ("null" for a new trip), tripName and records (JSON of model UpdateTrip: poiId,
	 * daySeq, poiSeq). A new trip joins the end of the user's list; an existing one must be the user's.
	 */
	static JsonObject updateMyTrip(Request request) {
		State.log(request);
		String name = request.param("tripName").trim();
		if (name.isEmpty()) {
			return Reply.error(MISSING_FIELD, "請輸入行程名稱");
		}
		List<JsonObject> records = new ArrayList<JsonObject>();
		try {
			for (JsonElement e : JsonParser.parseString(request.param("records")).getAsJsonObject().getAsJsonArray("records")) {
				records.add(e.getAsJsonObject());
			}
		} catch (RuntimeException e) {
			return Reply.error(BAD_RECORDS, "行程資料格式錯誤");
		}
		if (records.isEmpty()) {
			return Reply.error(MISSING_FIELD, "請加入至少一個景點");
		}
		for (JsonObject record : records) {
			if (PlaceMethods.findPlace(request.userId(), Lists.text(record, "poiId")) == null
					|| number(record, "daySeq") < 1 || number(record, "poiSeq") < 1) {
				return Reply.error(BAD_RECORDS, "行程資料格式錯誤");
			}
		}
		JsonObject old = "null".equals(request.param("tripId")) ? null : findTrip(request.userId(), request.param("tripId"));
		if (old == null && !"null".equals(request.param("tripId"))) {
			return Reply.error(UNKNOWN_TRIP, "查無此行程");
		}
		if (old != null && !Lists.text(old, "owner").equals(request.userId())) {
			return Reply.error(NOT_OWNER, "只能編輯您自己建立的行程");
		}
		JsonObject trip = new JsonObject();
		trip.addProperty("id", old == null ? State.newId() : Lists.text(old, "id"));
		trip.addProperty("owner", request.userId());
		trip.addProperty("name", name);
		records.sort(Comparator.comparingInt((JsonObject r) -> number(r, "daySeq")).thenComparingInt(r -> number(r, "poiSeq")));
		JsonArray days = new JsonArray();
		JsonObject day = null;
		for (JsonObject record : records) {
			if (day == null || !Lists.text(day, "daySeq").equals(Lists.text(record, "daySeq"))) {
				day = new JsonObject();
				day.addProperty("daySeq", Lists.text(record, "daySeq"));
				day.addProperty("daySeqName", "第" + numeral(number(record, "daySeq")) + "天");
				day.add("pois", new JsonArray());
				days.add(day);
			}
			day.getAsJsonArray("pois").add(Lists.text(record, "poiId"));
		}
		trip.add("days", days);
		JsonArray own = State.userArray(request.userId(), "ownTrips");
		for (int i = own.size() - 1; i >= 0; i--) {
			if (Lists.text(own.get(i).getAsJsonObject(), "id").equals(Lists.text(trip, "id"))) {
				own.remove(i);
			}
		}
		own.add(trip);
		if (old == null) {
			myTrips(request.userId()).add(Lists.text(trip, "id"));
		}
		return Reply.success("行程已儲存");
	}

	/** Field tripId: puts the trip in the user's list. */
	static JsonObject addToMyTrip(Request request) {
		String tripId = request.param("tripId");
		if (findTrip(request.userId(), tripId) == null) {
			return Reply.error(UNKNOWN_TRIP, "查無此行程");
		}
		if (myTrips(request.userId()).contains(new JsonPrimitive(tripId))) {
			return Reply.error(NOT_IN_LIST, "此行程已在您的收藏中");
		}
		myTrips(request.userId()).add(tripId);
		return Reply.success("已加入收藏");
	}

	/** Field tripId: takes the trip off the user's list. */
	static JsonObject deleteFromMyTrip(Request request) {
		if (!myTrips(request.userId()).remove(new JsonPrimitive(request.param("tripId")))) {
			return Reply.error(NOT_IN_LIST, "此行程不在您的收藏中");
		}
		return Reply.success("已刪除");
	}

	private static String numeral(int n) {
		return n >= 1 && n <= NUMERALS.length ? NUMERALS[n - 1] : Integer.toString(n);
	}

	private static int number(JsonObject item, String key) {
		try {
			return Integer.parseInt(Lists.text(item, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
