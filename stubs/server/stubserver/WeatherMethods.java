// Stand-in for the app's backend server (/Mobile/<Method>): weather by place.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GetSpots (model AllSpots: id and name), GetWeatherByCounty (countyId, of the counties that
 * GetAllCounties lists), GetWeatherBySpot (spotId) and GetWeatherHere (lat, lng: the nearest county
 * or spot), answered as model AllWeathers from the data file's "weatherCounties" (by name) and
 * "weatherSpots" (by id). A place has name, lat/lng in microdegrees and "days", its forecast from
 * today on (desc, icon, tempL, tempH, and curTemp for today); the reply dates the days from today
 * ("yyyy-MM-dd", day "1" Monday to "7" Sunday) and names the icon as the image
 * /weather/&lt;icon&gt;.png that "pages" serves. Also registers the news, horoscope and lunar
 * calendar stand-ins.
 */
public class WeatherMethods {

	public static final String NO_PLACE = "301";
	public static final String NO_LOCATION = "302";
	public static final String ICON_PATH = "/weather/";

	private static Map<String, StubServer.Handler> sHandlers;

	static void register(Map<String, StubServer.Handler> handlers) {
		sHandlers = handlers;
		handlers.put("GetSpots", WeatherMethods::spots);
		handlers.put("GetWeatherByCounty", WeatherMethods::weatherByCounty);
		handlers.put("GetWeatherBySpot", request -> weather(Lists.find(StubServer.list("weatherSpots"), "id", request.param("spotId").trim())));
		handlers.put("GetWeatherHere", WeatherMethods::weatherHere);
		NewsMethods.register(handlers);
		AlmanacMethods.register(handlers);
	}

	static JsonObject spots(Request request) {
		return Reply.with("spots", Reply.names(StubServer.list("weatherSpots")));
	}

	/**
	 * The forecast of the county that GetAllCounties lists with countyId (the app sends the id as
	 * a number, so "09007" comes as "9007"), found by its name ("台" written "臺").
	 */
	static JsonObject weatherByCounty(Request request) {
		String name = null;
		StubServer.Handler counties = sHandlers.get("GetAllCounties");
		JsonObject list = counties == null ? null : counties.handle(new Request("GetAllCounties"));
		if (list != null && list.has("counties")) {
			for (JsonElement e : list.getAsJsonArray("counties")) {
				if (sameId(Lists.text(e.getAsJsonObject(), "id"), request.param("countyId").trim())) {
					name = Lists.text(e.getAsJsonObject(), "name").replace('台', '臺');
				}
			}
		}
		return weather(name == null ? null : Lists.find(StubServer.list("weatherCounties"), "name", name));
	}

	static boolean sameId(String a, String b) {
		try {
			return Long.parseLong(a) == Long.parseLong(b);
		} catch (NumberFormatException e) {
			return a.equals(b);
		}
	}

	/** The forecast of the county or spot nearest to the location sent. */
	static JsonObject weatherHere(Request request) {
		if (!request.hasLocation()) {
			return Reply.error(NO_LOCATION, "無法取得您目前的位置");
		}
		List<JsonObject> places = new ArrayList<JsonObject>(StubServer.list("weatherCounties"));
		places.addAll(StubServer.list("weatherSpots"));
		if (places.isEmpty()) {
			return weather(null);
		}
		return weather(Lists.byDistance(places, request.latE6(), request.lngE6()).get(0));
	}

	/** The place's forecast, one entry a day from today; an error when there is no such place. */
	static JsonObject weather(JsonObject place) {
		if (place == null || !place.has("days")) {
			return Reply.error(NO_PLACE, "查無此地點的天氣資料");
		}
		JsonArray weathers = new JsonArray();
		LocalDate date = LocalDate.now();
		for (JsonElement e : place.getAsJsonArray("days")) {
			JsonObject day = e.getAsJsonObject();
			JsonObject weather = new JsonObject();
			weather.addProperty("name", Lists.text(place, "name"));
			weather.addProperty("date", date.toString());
			weather.addProperty("day", Integer.toString(date.getDayOfWeek().getValue()));
			weather.addProperty("desc", Lists.text(day, "desc"));
			weather.addProperty("imageUrl", StubServer.BASE_URL + ICON_PATH + Lists.text(day, "icon") + ".png");
			if (day.has("curTemp")) {
				weather.addProperty("curTemp", Lists.text(day, "curTemp"));
			}
			weather.addProperty("tempL", Lists.text(day, "tempL"));
			weather.addProperty("tempH", Lists.text(day, "tempH"));
			weathers.add(weather);
			date = date.plusDays(1);
		}
		return Reply.with("weathers", weathers);
	}
}
