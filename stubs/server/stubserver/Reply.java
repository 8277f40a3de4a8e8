// Stand-in for the app's backend server (/Mobile/<Method>): the reply envelope.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;

/**
 * Every reply carries the fields of model.Basic: status ("success" or "error", which the app
 * checks), statusCode ("000" on success) and message (shown by the app on errors). Handlers add
 * the fields of their model class to the object returned here.
 */
public class Reply {

	public static final String OK = "000";

	public static JsonObject success() {
		return success("");
	}

	public static JsonObject success(String message) {
		return envelope("success", OK, message);
	}

	/** A success with another code (RegisterUser answers "006" for an account already registered). */
	public static JsonObject success(String statusCode, String message) {
		return envelope("success", statusCode, message);
	}

	public static JsonObject error(String statusCode, String message) {
		return envelope("error", statusCode, message);
	}

	/** A success that holds value under key (a model's one field, most often its list). */
	public static JsonObject with(String key, JsonElement value) {
		JsonObject reply = success();
		reply.add(key, value);
		return reply;
	}

	private static JsonObject envelope(String status, String statusCode, String message) {
		JsonObject reply = new JsonObject();
		reply.addProperty("status", status);
		reply.addProperty("statusCode", statusCode);
		reply.addProperty("message", message);
		reply.addProperty("isExpired", false);
		return reply;
	}

	/** A JSON array of strings. */
	public static JsonArray strings(Collection<String> values) {
		JsonArray array = new JsonArray();
		for (String v : values) {
			array.add(v);
		}
		return array;
	}

	/** The items as model Name reads them: id and name only. */
	public static JsonArray names(Collection<JsonObject> items) {
		JsonArray names = new JsonArray();
		for (JsonObject item : items) {
			JsonObject name = new JsonObject();
			name.addProperty("id", Lists.text(item, "id"));
			name.addProperty("name", Lists.text(item, "name"));
			names.add(name);
		}
		return names;
	}

	/** A JSON array of the given objects (deep copies, so a reply never shares the data file's objects). */
	public static JsonArray array(Collection<JsonObject> items) {
		JsonArray array = new JsonArray();
		for (JsonObject item : items) {
			array.add(item.deepCopy());
		}
		return array;
	}
}
