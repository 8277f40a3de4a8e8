// Stand-in for the app's backend server (/Mobile/<Method>): registration, login and the update check.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * RegisterUser, Login and CheckUpdate as LoginActivity2 calls them, answered from the data file's
 * "users" and "update". A user: nationalId, accountId (defaults to nationalId), carIds, password,
 * role ("1" owner, "2" dealer), salesPhone, registered (already registered before the run).
 */
public class UserMethods {

	public static final String ALREADY_REGISTERED = "006";
	public static final String UNKNOWN_NATIONAL_ID = "001";
	public static final String CAR_NOT_OWNED = "002";
	public static final String WRONG_PASSWORD = "101";
	public static final String UNKNOWN_PACKAGE = "201";

	static void register(Map<String, StubServer.Handler> handlers) {
		handlers.put("RegisterUser", UserMethods::registerUser);
		handlers.put("Login", UserMethods::login);
		handlers.put("CheckUpdate", UserMethods::checkUpdate);
	}

	/** The data file's user whose field key (nationalId, accountId) is id, letters in any case; or null. */
	public static JsonObject findUser(String key, String id) {
		for (JsonObject user : StubServer.list("users")) {
			String value = key.equals("accountId") ? accountId(user) : Lists.text(user, key);
			if (!id.isEmpty() && id.equalsIgnoreCase(value)) {
				return user;
			}
		}
		return null;
	}

	public static String accountId(JsonObject user) {
		return user.has("accountId") ? Lists.text(user, "accountId") : Lists.text(user, "nationalId");
	}

	public static List<String> carIds(JsonObject user) {
		List<String> ids = new ArrayList<String>();
		if (user.has("carIds")) {
			for (JsonElement e : user.getAsJsonArray("carIds")) {
				ids.add(e.getAsString());
			}
		}
		return ids;
	}

	/**
	 * Fields nationalId and carId (the licence number). "000" registers the pair, "006" when the
	 * account was already registered; the reply (model Login) carries accountId.
	 */
	static JsonObject registerUser(Request request) {
		String nationalId = request.param("nationalId").trim();
		String carId = request.param("carId").trim();
		JsonObject user = findUser("nationalId", nationalId);
		if (user == null) {
			return Reply.error(UNKNOWN_NATIONAL_ID, "查無此身分證字號的車主資料");
		}
		String ownedCar = null;
		for (String id : carIds(user)) {
			if (id.equalsIgnoreCase(carId)) {
				ownedCar = id;
			}
		}
		if (ownedCar == null) {
			return Reply.error(CAR_NOT_OWNED, "身分證字號與車牌號碼不符");
		}
		String accountId = accountId(user);
		JsonObject stored = State.user(accountId);
		boolean already = stored.has("registered") || (user.has("registered") && user.get("registered").getAsBoolean());
		stored.addProperty("registered", true);
		stored.addProperty("carId", ownedCar);
		JsonObject reply = already
				? Reply.success(ALREADY_REGISTERED, "此帳號已完成註冊")
				: Reply.success("註冊成功");
		reply.addProperty("accountId", accountId);
		return reply;
	}

	/**
	 * Fields userId and password (the dealer form: "yulonlifegoplus_" + id, the password in the
	 * licence field). The reply (model Login) carries accountId, role, carIds and salesPhone.
	 */
	static JsonObject login(Request request) {
		JsonObject user = findUser("accountId", request.userId().trim());
		if (user == null || !user.has("password") || !Lists.text(user, "password").equals(request.param("password"))) {
			return Reply.error(WRONG_PASSWORD, "帳號或密碼錯誤，請重新輸入");
		}
		String accountId = accountId(user);
		State.user(accountId).addProperty("loggedIn", true);
		JsonObject reply = Reply.success("登入成功");
		reply.addProperty("accountId", accountId);
		reply.addProperty("role", Lists.text(user, "role"));
		reply.add("carIds", Reply.strings(carIds(user)));
		reply.addProperty("salesPhone", Lists.text(user, "salesPhone"));
		return reply;
	}

	/**
	 * Fields packageName and v (the app's versionName). When the data's "update" names a newer
	 * versionName the reply (model UpdateInfo) gives its url and isMajor, else url "".
	 */
	static JsonObject checkUpdate(Request request) {
		JsonObject update = StubServer.data().getAsJsonObject("update");
		if (update == null || !Lists.text(update, "packageName").equals(request.param("packageName"))) {
			return Reply.error(UNKNOWN_PACKAGE, "查無此應用程式");
		}
		boolean newer = compareVersions(Lists.text(update, "versionName"), request.param("v")) > 0;
		JsonObject reply = Reply.success();
		reply.addProperty("isMajor", newer ? Lists.text(update, "isMajor") : "false");
		reply.addProperty("url", newer ? Lists.text(update, "url") : "");
		return reply;
	}

	/** Compares dotted version names part by part as numbers ("1.10" after "1.9"). */
	static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int na = i < pa.length ? number(pa[i]) : 0;
			int nb = i < pb.length ? number(pb[i]) : 0;
			if (na != nb) {
				return Integer.compare(na, nb);
			}
		}
		return 0;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
