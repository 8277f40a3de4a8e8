// Stand-in for the app's backend server (/Mobile/<Method>): art events and discounts,
// listed as the places that hold them.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data keys: "artCategories" and "discountCategories" (id, name), "artEvents" (id, poiId,
 * categoryId, title, startDate, endDate as yyyy/MM/dd, and optionally weekdays: the days of the
 * week it is on, 1 Monday to 7 Sunday) and "discounts" (id, poiId, categoryId, desc, startDate,
 * endDate). The places are PlaceMethods' (findPlace, nearPoi; the counties are GetAllCounties').
 * An event or discount counts until its end date; the places that hold one are listed nearest
 * first, once each. Near lists keep places within "placesNearRadius" metres; pages hold
 * "pageSize" art places and "discountPageSize" discount places.
 */
public class ArtMethods {

	public static final String NO_LOCATION = "004";
	public static final String MISSING_FIELD = "321";
	public static final String UNKNOWN_CATEGORY = "322";
	public static final String BAD_DATE = "323";

	private static final DateTimeFormatter DATA_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");
	private static final DateTimeFormatter APP_DATE = DateTimeFormatter.ofPattern("yyyy-M-d");

	static void register(Map<String, StubServer.Handler> handlers) {
		handlers.put("GetArtCategories", r -> categories("artCategories"));
		handlers.put("GetPoisByArtClassification", ArtMethods::getPoisByArtClassification);
		handlers.put("GetArtsByDate", ArtMethods::getArtsByDate);
		handlers.put("GetDiscountCategories", r -> categories("discountCategories"));
		handlers.put("GetPoiByLookDiscount", ArtMethods::getPoiByLookDiscount);
		handlers.put("GetPoisByDiscountClassification", ArtMethods::getPoisByDiscountClassification);
	}

	/** Model Categories: id and name. */
	static JsonObject categories(String key) {
		return Reply.with("categories", Reply.names(StubServer.list(key)));
	}

	/**
	 * Fields lat, lng, pageNo and optionally countyId, categoryId: without either, the places near
	 * the sender that hold an art event; with them, the places anywhere whose events match.
	 */
	static JsonObject getPoisByArtClassification(Request request) {
		State.log(request);
		return classified(request, "artEvents", "artCategories", StubServer.number("pageSize", 10), false);
	}

	/** Fields countyId and/or categoryId, lat, lng, pageNo: the places anywhere whose discounts match. */
	static JsonObject getPoisByDiscountClassification(Request request) {
		State.log(request);
		if (!request.has("countyId") && !request.has("categoryId")) {
			return Reply.error(MISSING_FIELD, "請選擇縣市或類別");
		}
		return classified(request, "discounts", "discountCategories", StubServer.number("discountPageSize", 10), false);
	}

	/** Fields lat, lng, pageNo: the places near the sender that offer a discount. */
	static JsonObject getPoiByLookDiscount(Request request) {
		State.log(request);
		return classified(request, "discounts", "discountCategories", StubServer.number("discountPageSize", 10), true);
	}

	/** Fields date (yyyy-M-d), lat, lng, pageNo: the places that hold an art event on that day. */
	static JsonObject getArtsByDate(Request request) {
		State.log(request);
		LocalDate day;
		try {
			day = LocalDate.parse(request.param("date"), APP_DATE);
		} catch (DateTimeParseException e) {
			return Reply.error(BAD_DATE, "日期格式錯誤");
		}
		List<JsonObject> events = new ArrayList<JsonObject>();
		for (JsonObject event : StubServer.list("artEvents")) {
			if (!day.isBefore(date(event, "startDate")) && !day.isAfter(date(event, "endDate"))
					&& (!event.has("weekdays") || onWeekday(event, day.getDayOfWeek().getValue()))) {
				events.add(event);
			}
		}
		return PlaceMethods.pageReply(places(events, request), request, StubServer.number("pageSize", 10));
	}

	private static JsonObject classified(Request request, String key, String categoryKey, int pageSize, boolean nearOnly) {
		if (!request.hasLocation()) {
			return Reply.error(NO_LOCATION, "無法取得您目前的位置");
		}
		if (request.has("categoryId") && Lists.find(StubServer.list(categoryKey), "id", request.param("categoryId")) == null) {
			return Reply.error(UNKNOWN_CATEGORY, "查無此類別");
		}
		List<JsonObject> events = new ArrayList<JsonObject>();
		for (JsonObject event : StubServer.list(key)) {
			if (!LocalDate.now().isAfter(date(event, "endDate"))
					&& (!request.has("categoryId") || Lists.text(event, "categoryId").equals(request.param("categoryId")))) {
				events.add(event);
			}
		}
		List<JsonObject> places = places(events, request);
		if (request.has("countyId")) {
			places = Lists.where(places, "countyId", request.param("countyId"));
		}
		if (nearOnly || (!request.has("countyId") && !request.has("categoryId"))) {
			places = PlaceMethods.near(places, request);
		}
		return PlaceMethods.pageReply(places, request, pageSize);
	}

	/** The places that hold the events, once each, nearest first when the sender's location is known. */
	private static List<JsonObject> places(List<JsonObject> events, Request request) {
		List<JsonObject> places = new ArrayList<JsonObject>();
		for (JsonObject event : events) {
			JsonObject place = PlaceMethods.findPlace(request.userId(), Lists.text(event, "poiId"));
			if (place != null && !places.contains(place)) {
				places.add(place);
			}
		}
		return request.hasLocation() ? Lists.byDistance(places, request.latE6(), request.lngE6()) : places;
	}

	private static boolean onWeekday(JsonObject event, int weekday) {
		for (JsonElement e : event.getAsJsonArray("weekdays")) {
			if (e.getAsInt() == weekday) {
				return true;
			}
		}
		return false;
	}

	private static LocalDate date(JsonObject item, String key) {
		return LocalDate.parse(Lists.text(item, key), DATA_DATE);
	}
}
