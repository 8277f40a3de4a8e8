// Stand-in for the app's backend server (/Mobile/<Method>): filtering, distance and paging of data items.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers over data items (JSON objects). Item positions are "lat"/"lng" in microdegrees, the way
 * the app reads them (Integer.parseInt(getLat()) into a GeoPoint).
 */
public class Lists {

	/** The items whose field key is one of ids, in the data's order. */
	public static List<JsonObject> withIds(List<JsonObject> items, String key, Collection<String> ids) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject item : items) {
			if (ids.contains(text(item, key))) {
				found.add(item);
			}
		}
		return found;
	}

	/** The items whose field key equals value. */
	public static List<JsonObject> where(List<JsonObject> items, String key, String value) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject item : items) {
			if (text(item, key).equals(value)) {
				found.add(item);
			}
		}
		return found;
	}

	/** The first item whose field key equals value, or null. */
	public static JsonObject find(List<JsonObject> items, String key, String value) {
		List<JsonObject> found = where(items, key, value);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The objects of a JSON array. */
	public static List<JsonObject> objects(JsonArray array) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonElement e : array) {
			items.add(e.getAsJsonObject());
		}
		return items;
	}

	/** True when the array of strings (ids) holds value. */
	public static boolean contains(JsonArray array, String value) {
		for (JsonElement e : array) {
			if (e.getAsString().equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** Takes value out of the array of strings (ids), wherever it stands. */
	public static void remove(JsonArray array, String value) {
		for (int i = array.size() - 1; i >= 0; i--) {
			if (array.get(i).getAsString().equals(value)) {
				array.remove(i);
			}
		}
	}

	/** The item's field as text, "" when absent. */
	public static String text(JsonObject item, String key) {
		JsonElement e = item.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** Great-circle distance in metres between two points in microdegrees. */
	public static double distanceMeters(int latE6a, int lngE6a, int latE6b, int lngE6b) {
		double lat1 = Math.toRadians(latE6a / 1E6);
		double lat2 = Math.toRadians(latE6b / 1E6);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians((lngE6b - lngE6a) / 1E6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** The item's distance in metres from the point (microdegrees). */
	public static double distanceMeters(JsonObject item, int latE6, int lngE6) {
		return distanceMeters(latE6, lngE6, Integer.parseInt(text(item, "lat")), Integer.parseInt(text(item, "lng")));
	}

	/** Metres in words, as the app writes them: "350公尺", "1公里", "2.35公里". */
	public static String distanceText(double meters) {
		int m = (int) Math.round(meters);
		if (m > 1000) {
			return String.format("%.2f公里", m / 1000.0);
		}
		return m == 1000 ? "1公里" : m + "公尺";
	}

	/** The items nearest first from the point (microdegrees). */
	public static List<JsonObject> byDistance(List<JsonObject> items, final int latE6, final int lngE6) {
		List<JsonObject> sorted = new ArrayList<JsonObject>(items);
		sorted.sort(Comparator.comparingDouble(item -> distanceMeters(item, latE6, lngE6)));
		return sorted;
	}

	/** One page of items: pageNo counts from 1. */
	public static List<JsonObject> page(List<JsonObject> items, int pageNo, int pageSize) {
		int from = Math.min(items.size(), (pageNo - 1) * pageSize);
		int to = Math.min(items.size(), from + pageSize);
		return new ArrayList<JsonObject>(items.subList(from, to));
	}

	/** The page after pageNo, or -1 when pageNo is the last (the app's nextPageNo). */
	public static int nextPageNo(List<JsonObject> items, int pageNo, int pageSize) {
		return pageNo * pageSize < items.size() ? pageNo + 1 : -1;
	}
}
