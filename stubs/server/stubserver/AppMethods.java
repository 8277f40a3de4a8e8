// Stand-in for the app's backend server (/Mobile/<Method>): the recommended apps.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SearchApp (AppListActivity, AppListActivity2 read it as AppBriefInfo; MonitorApps as JsonAppBean)
 * and GetAppDetail (read as AppDetailInfo), answered from the data file's "apps" and "appTypes".
 * An app: id, name, packageName, appTypeIds (the types it is listed under), type (its shown
 * category), companyName, price, rating, version, fileSize, fullDesc, profileImg, imgList.
 * "appsPageSize" sets the page length.
 */
public class AppMethods {

	public static final String UNKNOWN_TYPE = "301";
	public static final String UNKNOWN_APP = "302";

	/** The fields of a list row (NameWithAppInfo, AppBean). */
	private static final String[] BRIEF = { "id", "name", "packageName", "type", "companyName", "price",
			"profileImg", "rating" };

	static void register(Map<String, StubServer.Handler> handlers) {
		handlers.put("SearchApp", AppMethods::searchApp);
		handlers.put("GetAppDetail", AppMethods::getAppDetail);
	}

	/**
	 * Fields appTypeId, title (part of the name, letters in any case; empty lists all) and pageNo.
	 * The reply's nextPageNo is -1 on the last page.
	 */
	static JsonObject searchApp(Request request) {
		String typeId = request.param("appTypeId").trim();
		if (Lists.find(StubServer.list("appTypes"), "id", typeId) == null) {
			return Reply.error(UNKNOWN_TYPE, "查無此應用程式類別");
		}
		String title = request.param("title").trim().toLowerCase();
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject app : StubServer.list("apps")) {
			if (typeIds(app).contains(typeId) && Lists.text(app, "name").toLowerCase().contains(title)) {
				found.add(app);
			}
		}
		State.log(request);
		int pageSize = StubServer.number("appsPageSize", StubServer.number("pageSize", 10));
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject app : Lists.page(found, request.pageNo(), pageSize)) {
			JsonObject row = new JsonObject();
			for (String key : BRIEF) {
				row.add(key, app.get(key));
			}
			rows.add(row);
		}
		JsonObject reply = Reply.success();
		reply.add("apps", Reply.array(rows));
		reply.addProperty("nextPageNo", Lists.nextPageNo(found, request.pageNo(), pageSize));
		return reply;
	}

	/** Field id: the app's details with its screenshots. */
	static JsonObject getAppDetail(Request request) {
		State.log(request);
		JsonObject app = Lists.find(StubServer.list("apps"), "id", request.param("id").trim());
		if (app == null) {
			return Reply.error(UNKNOWN_APP, "查無此應用程式");
		}
		JsonObject reply = Reply.success();
		for (Map.Entry<String, JsonElement> field : app.entrySet()) {
			if (!field.getKey().equals("appTypeIds")) {
				reply.add(field.getKey(), field.getValue().deepCopy());
			}
		}
		return reply;
	}

	private static List<String> typeIds(JsonObject app) {
		List<String> ids = new ArrayList<String>();
		JsonArray array = app.getAsJsonArray("appTypeIds");
		if (array != null) {
			for (JsonElement e : array) {
				ids.add(e.getAsString());
			}
		}
		return ids;
	}
}
