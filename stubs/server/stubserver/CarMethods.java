// Stand-in for the app's backend server (/Mobile/<Method>): the car's warning-light reports.
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * SendOBUMsg (ModuleMenuTest3's CAN relay, read as BasicInstance): a warning light of the user's
 * car came on. The fields catId and subCatId name one of the data file's "obuMessageTypes";
 * sendTime is the head unit's time ("yyyy-MM-dd kk:mm:ss"). The report is kept for the run in the
 * user's "obuMessages" and logged under "SendOBUMsg".
 */
public class CarMethods {

	public static final String UNKNOWN_USER = "001";
	public static final String UNKNOWN_TYPE = "301";

	static void register(Map<String, StubServer.Handler> handlers) {
		handlers.put("SendOBUMsg", CarMethods::sendOBUMsg);
	}

	static JsonObject sendOBUMsg(Request request) {
		JsonObject user = UserMethods.findUser("accountId", request.userId());
		if (user == null || !UserMethods.carIds(user).contains(request.param("carId"))) {
			return Reply.error(UNKNOWN_USER, "查無此會員或車輛");
		}
		JsonObject type = null;
		for (JsonObject t : Lists.where(StubServer.list("obuMessageTypes"), "catId", request.param("catId"))) {
			if (Lists.text(t, "subCatId").equals(request.param("subCatId"))) {
				type = t;
			}
		}
		if (type == null || !request.param("sendTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) {
			return Reply.error(UNKNOWN_TYPE, "訊息類別錯誤");
		}
		JsonObject entry = new JsonObject();
		entry.addProperty("userId", request.userId());
		entry.addProperty("carId", request.param("carId"));
		entry.addProperty("catId", request.param("catId"));
		entry.addProperty("subCatId", request.param("subCatId"));
		entry.addProperty("name", Lists.text(type, "name"));
		entry.addProperty("sendTime", request.param("sendTime"));
		State.log("SendOBUMsg", entry);
		State.userArray(request.userId(), "obuMessages").add(entry);
		return Reply.success();
	}
}
