// Stand-in for the app's backend server (/Mobile/<Method>): the home screen's methods.
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * UploadLngLat (ModuleMenuTest3, ModuleFunction: the user's location, read as BasicInstance) and
 * Analyze (APIUtils.doAnalyze: a usage record, read as AnalyzeInfo).
 */
public class HomeMethods {

	public static final String NO_LOCATION = "004";

	static void register(Map<String, StubServer.Handler> handlers) {
		handlers.put("UploadLngLat", HomeMethods::uploadLngLat);
		handlers.put("Analyze", HomeMethods::analyze);
	}

	/** Stores the user's last location (microdegrees) as "lat"/"lng" of State.user(userId). */
	static JsonObject uploadLngLat(Request request) {
		if (!request.hasLocation()) {
			return Reply.error(NO_LOCATION, "無法取得您目前的位置");
		}
		JsonObject entry = new JsonObject();
		entry.addProperty("userId", request.userId());
		entry.addProperty("carId", request.param("carId"));
		entry.addProperty("lat", request.latE6());
		entry.addProperty("lng", request.lngE6());
		State.log("UploadLngLat", entry);
		JsonObject user = State.user(request.userId());
		user.addProperty("lat", request.latE6());
		user.addProperty("lng", request.lngE6());
		return Reply.success();
	}

	/** Records the action id and param (e.g. "main.dial.csc"), with the user and location if sent. */
	static JsonObject analyze(Request request) {
		JsonObject entry = new JsonObject();
		entry.addProperty("userId", request.userId());
		entry.addProperty("carId", request.param("carId"));
		entry.addProperty("id", request.param("id"));
		entry.addProperty("param", request.param("param"));
		if (request.hasLocation()) {
			entry.addProperty("lat", request.latE6());
			entry.addProperty("lng", request.lngE6());
		}
		State.log("Analyze", entry);
		return Reply.success();
	}
}
