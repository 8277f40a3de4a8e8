// Stand-in for the keyword search server (the openFind* settings: /openfind/poi, /openfind/correction
// and /openfind/suggest on the same host), searching the data file's "places".
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A keyword matches a place whose name or address contains it. /openfind/poi (q, lng, lat in
 * degrees, start: the first record counting from 1, num) answers model OpenFindPois, nearest first,
 * the match wrapped in &lt;Hili&gt; in the name and the distance in whole metres;
 * /openfind/correction (q) offers the data file's "openFindCorrections" (typo, text) for a typed
 * keyword, and /openfind/suggest (q) the names of places that contain it, both as model
 * KeywordCorrection with each keyword's number of matching places.
 */
public class SearchMethods {

	static void register(Map<String, StubServer.Handler> handlers) {
		handlers.put("/openfind/poi", SearchMethods::poi);
		handlers.put("/openfind/correction", SearchMethods::correction);
		handlers.put("/openfind/suggest", SearchMethods::suggest);
	}

	/** The places whose name or address contains the keyword (letters in any case). */
	public static List<JsonObject> matches(String keyword) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		String q = keyword.trim().toLowerCase();
		for (JsonObject place : StubServer.list("places")) {
			if (!q.isEmpty() && (Lists.text(place, "name").toLowerCase().contains(q) || Lists.text(place, "addr").toLowerCase().contains(q))) {
				found.add(place);
			}
		}
		return found;
	}

	static JsonObject poi(Request request) {
		String q = request.param("q").trim();
		int lat = (int) (parse(request.param("lat")) * 1E6);
		int lng = (int) (parse(request.param("lng")) * 1E6);
		int start = Math.max(1, request.intParam("start", 1));
		int num = Math.max(1, request.intParam("num", 20));
		List<JsonObject> found = Lists.byDistance(matches(q), lat, lng);
		JsonArray rec = new JsonArray();
		for (int i = start - 1; i < Math.min(found.size(), start - 1 + num); i++) {
			JsonObject place = found.get(i);
			JsonObject row = new JsonObject();
			row.addProperty("id", Lists.text(place, "id"));
			row.addProperty("name", highlight(Lists.text(place, "name"), q));
			for (String key : new String[] { "addr", "categoryId", "img", "intro" }) {
				row.addProperty(key, Lists.text(place, key));
			}
			row.addProperty("OESDistance", Long.toString(Math.round(Lists.distanceMeters(place, lat, lng))));
			row.addProperty("lat", Double.toString(Integer.parseInt(Lists.text(place, "lat")) / 1E6));
			row.addProperty("lng", Double.toString(Integer.parseInt(Lists.text(place, "lng")) / 1E6));
			rec.add(row);
		}
		JsonObject recList = new JsonObject();
		recList.add("Rec", rec);
		JsonObject result = new JsonObject();
		result.addProperty("MatchCount", String.format("%,d", found.size()));
		result.addProperty("Query", q);
		result.addProperty("BegRec", Integer.toString(start));
		result.addProperty("PageRec", Integer.toString(rec.size()));
		result.add("RecList", recList);
		JsonObject reply = new JsonObject();
		reply.addProperty("msg", q.isEmpty() ? "error" : "success");
		reply.add("searchResult", result);
		State.log(request);
		return reply;
	}

	static JsonObject correction(Request request) {
		Set<String> texts = new LinkedHashSet<String>();
		for (JsonObject entry : Lists.where(StubServer.list("openFindCorrections"), "typo", request.param("q").trim())) {
			texts.add(Lists.text(entry, "text"));
		}
		return keywords(texts);
	}

	static JsonObject suggest(Request request) {
		Set<String> texts = new LinkedHashSet<String>();
		for (JsonObject place : matches(request.param("q"))) {
			if (Lists.text(place, "name").toLowerCase().contains(request.param("q").trim().toLowerCase()) && texts.size() < 10) {
				texts.add(Lists.text(place, "name"));
			}
		}
		// The app search (AppListActivity2's keyword dialog) asks the same path: app names too.
		for (JsonObject app : StubServer.list("apps")) {
			String q = request.param("q").trim().toLowerCase();
			if (!q.isEmpty() && Lists.text(app, "name").toLowerCase().contains(q) && texts.size() < 10) {
				texts.add(Lists.text(app, "name"));
			}
		}
		return keywords(texts);
	}

	private static JsonObject keywords(Set<String> texts) {
		JsonArray keyword = new JsonArray();
		for (String text : texts) {
			JsonObject item = new JsonObject();
			item.addProperty("text", text);
			item.addProperty("num", String.format("%,d", matches(text).size()));
			keyword.add(item);
		}
		return Reply.with("keyword", keyword);
	}

	private static String highlight(String name, String q) {
		int at = name.toLowerCase().indexOf(q.toLowerCase());
		if (q.isEmpty() || at < 0) {
			return name;
		}
		return name.substring(0, at) + "<Hili>" + name.substring(at, at + q.length()) + "</Hili>" + name.substring(at + q.length());
	}

	private static double parse(String degrees) {
		try {
			return Double.parseDouble(degrees.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
