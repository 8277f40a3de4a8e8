// Stand-in for the app's backend server (/Mobile/<Method>): public transportation.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The methods of PublicTransportationActivity2, answered from the data file's "transport*" keys.
 * List methods answer JSON (models BusLines, Buses, TrainCountyInfo, StationInfo, MRTLines, Pois,
 * AirportInfo); page methods (GetBusByLine, GetTRRoutes, GetHSRRoutes, GetFlights) answer the small
 * HTML page that the app's WebView shows. Train and HSR stations and airports give lat/lng in
 * degrees (the app's navigation button reads them so); MRT stations, places on the map, in
 * microdegrees. Times are "HH:mm"; the app sends them as "HHmm".
 * "transportOutages" lists {method, field, value, reply}: a request of that method whose field has
 * that value (any request when field is absent) is answered as reply says, "error" with status
 * error and "down" with no JSON at all (HTTP 500), as a failing server would.
 */
public class TransportMethods {

	public static final String NOT_FOUND = "404";
	public static final String OUTAGE = "500";

	private static final String[] WEEKDAYS = { "一", "二", "三", "四", "五", "六", "日" };

	static void register(Map<String, StubServer.Handler> handlers) {
		put(handlers, "GetBusLineCats", TransportMethods::getBusLineCats);
		put(handlers, "GetBusLines", TransportMethods::getBusLines);
		put(handlers, "SearchBusByName", TransportMethods::searchBusByName);
		put(handlers, "GetBusByLine", TransportMethods::getBusByLine);
		put(handlers, "GetTRStationCounties", TransportMethods::getTRStationCounties);
		put(handlers, "GetTRStationByCounty", TransportMethods::getTRStationByCounty);
		put(handlers, "GetTRRoutes", TransportMethods::getTRRoutes);
		put(handlers, "GetHSRStations", TransportMethods::getHSRStations);
		put(handlers, "GetHSRRoutes", TransportMethods::getHSRRoutes);
		put(handlers, "GetMRTLines", TransportMethods::getMRTLines);
		put(handlers, "GetMRTPois", TransportMethods::getMRTPois);
		put(handlers, "GetAirports", TransportMethods::getAirports);
		put(handlers, "GetFlights", TransportMethods::getFlights);
	}

	/** Logs each call under its method name (tests read State.log) and applies the outages. */
	private static void put(Map<String, StubServer.Handler> handlers, final String method, final StubServer.Handler handler) {
		handlers.put(method, request -> {
			State.log(request);
			for (JsonObject outage : StubServer.list("transportOutages")) {
				if (Lists.text(outage, "method").equals(method) && (!outage.has("field")
						|| request.param(Lists.text(outage, "field")).equals(Lists.text(outage, "value")))) {
					if (Lists.text(outage, "reply").equals("down")) {
						throw new IllegalStateException("transport outage: " + method);
					}
					return Reply.error(OUTAGE, "系統維護中");
				}
			}
			return handler.handle(request);
		});
	}

	/** Each item as {id, name, lat, lng} (a station or an airport). */
	private static JsonArray stations(List<JsonObject> items) {
		JsonArray array = Reply.names(items);
		for (int i = 0; i < items.size(); i++) {
			array.get(i).getAsJsonObject().addProperty("lat", Lists.text(items.get(i), "lat"));
			array.get(i).getAsJsonObject().addProperty("lng", Lists.text(items.get(i), "lng"));
		}
		return array;
	}

	/** BusLines: "lineCats". */
	static JsonObject getBusLineCats(Request request) {
		return Reply.with("lineCats", Reply.names(StubServer.list("transportBusLineCats")));
	}

	/** Buses: "lines" of the category lineCatId. */
	static JsonObject getBusLines(Request request) {
		if (Lists.find(StubServer.list("transportBusLineCats"), "id", request.param("lineCatId")) == null) {
			return Reply.error(NOT_FOUND, "查無此公車類別");
		}
		return Reply.with("lines", Reply.names(Lists.where(StubServer.list("transportBusLines"), "lineCatId", request.param("lineCatId"))));
	}

	/** Buses: the "lines" whose name holds the name sent (letters in any case); none is an empty list. */
	static JsonObject searchBusByName(Request request) {
		String keyword = request.param("name").trim().toLowerCase();
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject line : StubServer.list("transportBusLines")) {
			if (!keyword.isEmpty() && Lists.text(line, "name").toLowerCase().contains(keyword)) {
				found.add(line);
			}
		}
		return Reply.with("lines", Reply.names(found));
	}

	/** The page of the line lineId: its ends, first and last bus, headway and stops in order. */
	static JsonObject getBusByLine(Request request) {
		JsonObject line = Lists.find(StubServer.list("transportBusLines"), "id", request.param("lineId"));
		if (line == null) {
			return page("公車路線", "<p>查無此路線</p>");
		}
		StringBuilder body = new StringBuilder();
		body.append("<h1>").append(Lists.text(line, "name")).append("</h1>");
		body.append("<p>").append(Lists.text(line, "from")).append(" － ").append(Lists.text(line, "to")).append("</p>");
		body.append("<p>首班 ").append(Lists.text(line, "firstBus")).append("　末班 ").append(Lists.text(line, "lastBus"))
				.append("　班距 ").append(Lists.text(line, "headway")).append("</p><ol>");
		for (JsonElement stop : line.getAsJsonArray("stops")) {
			body.append("<li>").append(stop.getAsString()).append("</li>");
		}
		body.append("</ol>");
		return page(Lists.text(line, "name"), body.toString());
	}

	/** TrainCountyInfo: the "counties" that have stations. */
	static JsonObject getTRStationCounties(Request request) {
		return Reply.with("counties", Reply.names(StubServer.list("transportTrainCounties")));
	}

	/** StationInfo: the "stations" of the county countyId. */
	static JsonObject getTRStationByCounty(Request request) {
		if (Lists.find(StubServer.list("transportTrainCounties"), "id", request.param("countyId")) == null) {
			return Reply.error(NOT_FOUND, "查無此縣市的車站");
		}
		return Reply.with("stations", stations(Lists.where(StubServer.list("transportTrainStations"), "countyId", request.param("countyId"))));
	}

	/**
	 * Today's trains from depStationId to arrStationId (stopping at both, in that order) that leave
	 * between hhmm1 and hhmm2, by departure time.
	 */
	static JsonObject getTRRoutes(Request request) {
		List<JsonObject> stations = StubServer.list("transportTrainStations");
		JsonObject dep = Lists.find(stations, "id", request.param("depStationId"));
		JsonObject arr = Lists.find(stations, "id", request.param("arrStationId"));
		String from = time(request.param("hhmm1"));
		String to = time(request.param("hhmm2"));
		if (dep == null || arr == null || from == null || to == null) {
			return page("臺鐵時刻表", "<p>查詢條件錯誤</p>");
		}
		List<String[]> rows = new ArrayList<String[]>();
		for (JsonObject train : StubServer.list("transportTrainTrips")) {
			String[] times = leg(train, Lists.text(dep, "id"), Lists.text(arr, "id"));
			if (times != null && times[0].compareTo(from) >= 0 && times[0].compareTo(to) <= 0) {
				rows.add(new String[] { Lists.text(train, "no"), Lists.text(train, "type"), times[0], times[1] });
			}
		}
		rows.sort(Comparator.comparing(row -> row[2]));
		String title = Lists.text(dep, "name") + " → " + Lists.text(arr, "name");
		return page(title, "<h1>" + title + "</h1><p>" + from + " ～ " + to + " 出發</p>"
				+ table(new String[] { "車次", "車種", "出發", "抵達" }, rows));
	}

	/** StationInfo: the "stations" of the high speed rail, north to south. */
	static JsonObject getHSRStations(Request request) {
		return Reply.with("stations", stations(StubServer.list("transportHsrStations")));
	}

	/**
	 * The trains from depStationId to arrStationId that run on yyyymmdd (their "days", 1 Monday to
	 * 7 Sunday): arrOrDep "1" those leaving at hhmm or later, "2" those arriving by hhmm.
	 */
	static JsonObject getHSRRoutes(Request request) {
		List<JsonObject> stations = StubServer.list("transportHsrStations");
		JsonObject dep = Lists.find(stations, "id", request.param("depStationId"));
		JsonObject arr = Lists.find(stations, "id", request.param("arrStationId"));
		String at = time(request.param("hhmm"));
		LocalDate date = date(request.param("yyyymmdd"));
		boolean arrive = request.param("arrOrDep").equals("2");
		if (dep == null || arr == null || at == null || date == null) {
			return page("高鐵時刻表", "<p>查詢條件錯誤</p>");
		}
		int weekday = date.getDayOfWeek().getValue();
		List<String[]> rows = new ArrayList<String[]>();
		for (JsonObject train : StubServer.list("transportHsrTrains")) {
			String[] times = leg(train, Lists.text(dep, "id"), Lists.text(arr, "id"));
			if (times != null && Lists.text(train, "days").contains(Integer.toString(weekday))
					&& (arrive ? times[1].compareTo(at) <= 0 : times[0].compareTo(at) >= 0)) {
				rows.add(new String[] { Lists.text(train, "no"), times[0], times[1] });
			}
		}
		rows.sort(Comparator.comparing(row -> row[1]));
		String title = Lists.text(dep, "name") + " → " + Lists.text(arr, "name");
		String day = String.format("%d/%02d/%02d（%s）", date.getYear(), date.getMonthValue(), date.getDayOfMonth(), WEEKDAYS[weekday - 1]);
		return page(title, "<h1>" + title + "</h1><p>" + day + " " + at + (arrive ? " 前抵達" : " 後出發") + "</p>"
				+ table(new String[] { "車次", "出發", "抵達" }, rows));
	}

	/** MRTLines: the "mrtLines" of the county countyId. */
	static JsonObject getMRTLines(Request request) {
		List<JsonObject> lines = Lists.where(StubServer.list("transportMrtLines"), "countyId", request.param("countyId"));
		if (lines.isEmpty()) {
			return Reply.error(NOT_FOUND, "此縣市沒有捷運路線");
		}
		return Reply.with("mrtLines", Reply.names(lines));
	}

	/** Pois: the stations of the line mrtLineId, nearest first from lat/lng, each with its distance as text. */
	static JsonObject getMRTPois(Request request) {
		List<JsonObject> stations = Lists.where(StubServer.list("transportMrtStations"), "mrtLineId", request.param("mrtLineId"));
		if (stations.isEmpty()) {
			return Reply.error(NOT_FOUND, "查無此捷運路線");
		}
		if (request.hasLocation()) {
			stations = Lists.byDistance(stations, request.latE6(), request.lngE6());
		}
		JsonArray pois = new JsonArray();
		for (JsonObject station : stations) {
			JsonObject poi = station.deepCopy();
			poi.remove("mrtLineId");
			if (request.hasLocation()) {
				poi.addProperty("distance", Lists.distanceText(Lists.distanceMeters(station, request.latE6(), request.lngE6())));
			}
			pois.add(poi);
		}
		JsonObject reply = Reply.success();
		reply.add("pois", pois);
		reply.addProperty("nextPageNo", -1);
		return reply;
	}

	/** AirportInfo: the "airports" in the data's order (the app sorts them by id). */
	static JsonObject getAirports(Request request) {
		return Reply.with("airports", stations(StubServer.list("transportAirports")));
	}

	/** The page of the airport airportId's departures (arrOrDep "1") or arrivals ("2"), by time. */
	static JsonObject getFlights(Request request) {
		JsonObject airport = Lists.find(StubServer.list("transportAirports"), "id", request.param("airportId"));
		String arrOrDep = request.param("arrOrDep");
		if (airport == null || !(arrOrDep.equals("1") || arrOrDep.equals("2"))) {
			return page("航班資訊", "<p>查詢條件錯誤</p>");
		}
		List<String[]> rows = new ArrayList<String[]>();
		for (JsonObject flight : Lists.where(StubServer.list("transportFlights"), "airportId", Lists.text(airport, "id"))) {
			if (Lists.text(flight, "arrOrDep").equals(arrOrDep)) {
				rows.add(new String[] { Lists.text(flight, "time"), Lists.text(flight, "airline"), Lists.text(flight, "flightNo"),
						Lists.text(flight, "city"), Lists.text(flight, "status") });
			}
		}
		rows.sort(Comparator.comparing(row -> row[0]));
		boolean departures = arrOrDep.equals("1");
		String title = Lists.text(airport, "name") + (departures ? " 出境航班" : " 入境航班");
		return page(title, "<h1>" + title + "</h1>"
				+ table(new String[] { "時間", "航空公司", "班次", departures ? "目的地" : "出發地", "狀態" }, rows));
	}

	/** The departure and arrival times of the train between the two stations, or null when it does not run so. */
	private static String[] leg(JsonObject train, String depId, String arrId) {
		String depTime = null;
		for (JsonElement e : train.getAsJsonArray("stops")) {
			JsonObject stop = e.getAsJsonObject();
			if (Lists.text(stop, "stationId").equals(depId)) {
				depTime = Lists.text(stop, "time");
			} else if (depTime != null && Lists.text(stop, "stationId").equals(arrId)) {
				return new String[] { depTime, Lists.text(stop, "time") };
			}
		}
		return null;
	}

	/** "0700" as "07:00", or null when not a time. */
	private static String time(String hhmm) {
		if (!hhmm.matches("\\d{4}") || Integer.parseInt(hhmm.substring(0, 2)) > 23 || Integer.parseInt(hhmm.substring(2)) > 59) {
			return null;
		}
		return hhmm.substring(0, 2) + ":" + hhmm.substring(2);
	}

	/** "20150314" as a date, or null when not one. */
	private static LocalDate date(String yyyymmdd) {
		if (!yyyymmdd.matches("\\d{8}")) {
			return null;
		}
		try {
			return LocalDate.of(Integer.parseInt(yyyymmdd.substring(0, 4)), Integer.parseInt(yyyymmdd.substring(4, 6)),
					Integer.parseInt(yyyymmdd.substring(6)));
		} catch (DateTimeException e) {
			return null;
		}
	}

	private static String table(String[] head, List<String[]> rows) {
		if (rows.isEmpty()) {
			return "<p>查無班次</p>";
		}
		StringBuilder html = new StringBuilder("<table><tr>");
		for (String h : head) {
			html.append("<th>").append(h).append("</th>");
		}
		html.append("</tr>");
		for (String[] row : rows) {
			html.append("<tr>");
			for (String cell : row) {
				html.append("<td>").append(cell).append("</td>");
			}
			html.append("</tr>");
		}
		return html.append("</table>").toString();
	}

	private static JsonObject page(String title, String body) {
		JsonObject reply = new JsonObject();
		reply.addProperty(StubServer.PAGE, "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title
				+ "</title></head><body>" + body + "</body></html>");
		return reply;
	}
}
