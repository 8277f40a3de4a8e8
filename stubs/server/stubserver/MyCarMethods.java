// Stand-in for the app's backend server (/Mobile/<Method>): the owner's car screen and the eco-driving upload.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

/**
 * MyCarActivity's methods and EcoDrivingRecordActivity's upload, for the user (userId) and the car
 * (carId, a licence number of the user's "carIds") that the app sends. The data file's
 * "carInfos" hold each car's data (model CarInfo's JSON names) with its "nanny" (an id of
 * "carNannies": the four contacts, model MyNanny's JSON names) and its "carStyle";
 * "carAccessories" hold the accessories (id, typeId 1..4, title, carType, intro, image) with the
 * "carStyles" they fit. Purchases are kept in the user's "carAccPurchases", uploaded footprints in
 * the user's "ecoFootprints", both logged under their method's name.
 */
public class MyCarMethods {

	public static final String UNKNOWN_CAR = "001";
	public static final String WRONG_ACCOUNT_TYPE = "002";
	public static final String UNKNOWN_ACCESSORY = "401";
	public static final String ALREADY_BOUGHT = "402";
	public static final String NO_RECORDS = "501";

	/** The user type that LoginActivity2 gives a dealer's member account (role "2"). */
	public static final String MEMBER_TYPE = "4";

	static void register(Map<String, StubServer.Handler> handlers) {
		handlers.put("GetMyNanny", MyCarMethods::getMyNanny);
		handlers.put("GetCarInfo", MyCarMethods::getCarInfo);
		handlers.put("GetMyCars", MyCarMethods::getMyCars);
		handlers.put("GetCarAccsByType", MyCarMethods::getCarAccsByType);
		handlers.put("GetCarAccDetail", MyCarMethods::getCarAccDetail);
		handlers.put("BuyCarAcc", MyCarMethods::buyCarAcc);
		handlers.put("UploadEcoFootPrint", MyCarMethods::uploadEcoFootPrint);
	}

	/** The data of the request's car when it is one of the user's cars, else null. */
	static JsonObject car(Request request) {
		JsonObject user = UserMethods.findUser("accountId", request.userId());
		if (user == null) {
			return null;
		}
		for (String id : UserMethods.carIds(user)) {
			if (id.equalsIgnoreCase(request.param("carId"))) {
				return Lists.find(StubServer.list("carInfos"), "licenseNo", id);
			}
		}
		return null;
	}

	private static JsonObject unknownCar() {
		return Reply.error(UNKNOWN_CAR, "查無此會員或車輛");
	}

	/** The reply with the item's fields, less the keys that only the stand-in reads. */
	private static JsonObject withFields(JsonObject reply, JsonObject item, String... internal) {
		for (Map.Entry<String, JsonElement> e : item.entrySet()) {
			reply.add(e.getKey(), e.getValue().deepCopy());
		}
		for (String key : internal) {
			reply.remove(key);
		}
		return reply;
	}

	/** The four contacts (sales, sales manager, service-plant manager, service plant) of the car's dealer. */
	static JsonObject getMyNanny(Request request) {
		JsonObject car = car(request);
		JsonObject nanny = car == null ? null : Lists.find(StubServer.list("carNannies"), "id", Lists.text(car, "nanny"));
		if (nanny == null) {
			return unknownCar();
		}
		return withFields(Reply.success(), nanny, "id");
	}

	static JsonObject getCarInfo(Request request) {
		JsonObject car = car(request);
		if (car == null) {
			return unknownCar();
		}
		return withFields(Reply.success(), car, "nanny");
	}

	/**
	 * The licence numbers of the account's cars. accType names the kind of account the userId is:
	 * "4" a dealer's member account (role "2"), anything else a car owner's (role "1").
	 */
	static JsonObject getMyCars(Request request) {
		JsonObject user = UserMethods.findUser("accountId", request.userId());
		if (user == null) {
			return unknownCar();
		}
		String role = MEMBER_TYPE.equals(request.param("accType")) ? "2" : "1";
		if (!role.equals(Lists.text(user, "role"))) {
			return Reply.error(WRONG_ACCOUNT_TYPE, "會員類型不符");
		}
		return Reply.with("cars", Reply.strings(UserMethods.carIds(user)));
	}

	/** The accessories of the type (accType "1".."4") that fit the car's style. */
	static JsonObject getCarAccsByType(Request request) {
		JsonObject car = car(request);
		if (car == null) {
			return unknownCar();
		}
		JsonArray found = new JsonArray();
		for (JsonObject acc : Lists.where(StubServer.list("carAccessories"), "typeId", request.param("accType"))) {
			if (fits(acc, car)) {
				found.add(accessory(acc));
			}
		}
		return Reply.with("accessories", found);
	}

	static JsonObject getCarAccDetail(Request request) {
		JsonObject acc = Lists.find(StubServer.list("carAccessories"), "id", request.param("accId"));
		if (acc == null) {
			return Reply.error(UNKNOWN_ACCESSORY, "查無此配件");
		}
		return withFields(Reply.success(), accessory(acc));
	}

	/** A purchase request for the user's car: once per accessory and car. */
	static JsonObject buyCarAcc(Request request) {
		JsonObject car = car(request);
		if (car == null) {
			return unknownCar();
		}
		JsonObject acc = Lists.find(StubServer.list("carAccessories"), "id", request.param("accId"));
		if (acc == null || !fits(acc, car)) {
			return Reply.error(UNKNOWN_ACCESSORY, "查無此配件");
		}
		JsonArray purchases = State.userArray(request.userId(), "carAccPurchases");
		for (JsonElement p : purchases) {
			JsonObject bought = p.getAsJsonObject();
			if (Lists.text(bought, "accId").equals(Lists.text(acc, "id")) && Lists.text(bought, "carId").equals(Lists.text(car, "licenseNo"))) {
				return Reply.error(ALREADY_BOUGHT, "此配件已申請購買");
			}
		}
		JsonObject entry = new JsonObject();
		entry.addProperty("userId", request.userId());
		entry.addProperty("carId", Lists.text(car, "licenseNo"));
		entry.addProperty("accId", Lists.text(acc, "id"));
		entry.addProperty("title", Lists.text(acc, "title"));
		purchases.add(entry);
		State.log("BuyCarAcc", entry);
		return Reply.success("已收到您的購買申請，專員將與您聯絡");
	}

	/**
	 * Field records: {"records": [{"lng", "lat" (microdegrees), "recordTime", "fuel"}, ...]}, one
	 * drive's samples. Kept with the car in the user's "ecoFootprints".
	 */
	static JsonObject uploadEcoFootPrint(Request request) {
		if (car(request) == null) {
			return unknownCar();
		}
		JsonArray records;
		try {
			records = JsonParser.parseString(request.param("records")).getAsJsonObject().getAsJsonArray("records");
		} catch (RuntimeException e) {
			records = null;
		}
		if (records == null || records.size() == 0) {
			return Reply.error(NO_RECORDS, "沒有可上傳的行車記錄");
		}
		JsonObject entry = new JsonObject();
		entry.addProperty("userId", request.userId());
		entry.addProperty("carId", request.param("carId"));
		entry.add("records", records);
		State.userArray(request.userId(), "ecoFootprints").add(entry);
		State.log("UploadEcoFootPrint", entry);
		return Reply.success();
	}

	private static boolean fits(JsonObject acc, JsonObject car) {
		List<JsonElement> styles = acc.getAsJsonArray("carStyles").asList();
		return styles.contains(car.get("carStyle"));
	}

	/** An accessory as model CarAccessory reads it. */
	private static JsonObject accessory(JsonObject acc) {
		return withFields(new JsonObject(), acc, "typeId", "carStyles");
	}
}
