// Stand-in for the app's backend server (/Mobile/<Method>): what the app stores, for the run.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-run store. Each user (keyed by the userId the app sends, or the national ID at
 * registration) has one JSON object that the handlers read and change; each method can also keep
 * a log of its calls, which tests read. StubServer.reset() clears it.
 */
public class State {

	private static final Map<String, JsonObject> sUsers = new HashMap<String, JsonObject>();
	private static final Map<String, List<JsonObject>> sLogs = new HashMap<String, List<JsonObject>>();
	private static int sLastId = 100000;

	static synchronized void clear() {
		sUsers.clear();
		sLogs.clear();
	}

	/** The stored object of the user with this id, made empty on first use. */
	public static synchronized JsonObject user(String userId) {
		JsonObject user = sUsers.get(userId);
		if (user == null) {
			user = new JsonObject();
			sUsers.put(userId, user);
		}
		return user;
	}

	/** The user's stored array under key, made empty on first use (favourites, trips, ...). */
	public static synchronized JsonArray userArray(String userId, String key) {
		JsonObject user = user(userId);
		if (!user.has(key)) {
			user.add(key, new JsonArray());
		}
		return user.getAsJsonArray(key);
	}

	/** Records one call of a method (name) with its fields. */
	public static synchronized void log(String name, JsonObject entry) {
		List<JsonObject> log = sLogs.get(name);
		if (log == null) {
			log = new ArrayList<JsonObject>();
			sLogs.put(name, log);
		}
		log.add(entry);
	}

	/** Records one call with the fields that the app sent, under its method's name. */
	public static synchronized void log(Request request) {
		JsonObject entry = new JsonObject();
		for (Map.Entry<String, String> field : request.params().entrySet()) {
			entry.addProperty(field.getKey(), field.getValue());
		}
		log(request.method, entry);
	}

	/** The calls recorded under name, oldest first (a copy). */
	public static synchronized List<JsonObject> log(String name) {
		List<JsonObject> log = sLogs.get(name);
		return log == null ? new ArrayList<JsonObject>() : new ArrayList<JsonObject>(log);
	}

	/** A fresh id for something the app creates (a favourite, a trip, a comment ...). */
	public static synchronized String newId() {
		return Integer.toString(++sLastId);
	}
}
