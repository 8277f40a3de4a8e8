// Stand-in for the app's backend server (/Mobile/<Method>): freeway speeds, cameras,
// the user's bookmarked cameras and traffic events; and for the camera servers (JPEG images and
// MJPEG streams, made in code at run time).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Data keys: "trafficFreeways" (id, name, type: "1" plum-blossom road, else freeway shield),
 * "trafficFreewayRoutes" (freewayId, name: the update text, speedUnit, routes: id, name, upRouteId,
 * downRouteId, upSpeed, downSpeed, lat, lng, upCameraIds, downCameraIds), "trafficCameras" (id,
 * location, url, format "JPG"/"MJPG", lat, lng, offline: its server answers 404),
 * "trafficCounties" (id, name, updating: its events are being updated) and "trafficEvents"
 * (countyId, type, location, desc, updateTime, lat, lng). Positions are microdegrees.
 * The user's bookmarked cameras are kept in State under "trafficMyCameras" (cameraId, name).
 * A method whose data key is missing answers "error".
 */
public class TrafficMethods {

	public static final String NO_DATA = "301";
	public static final String UNKNOWN_FREEWAY = "302";
	public static final String UNKNOWN_CAMERA = "303";
	public static final String UNKNOWN_COUNTY = "304";
	public static final String NOT_BOOKMARKED = "305";

	/** Where the camera images and streams of the data's urls are served. */
	public static final String CAMERA_PATH = "/traffic/cctv/";
	private static final String BOUNDARY = "cctvframe";
	private static final int STREAM_FRAMES = 5;

	static void register(Map<String, StubServer.Handler> handlers) {
		handlers.put("GetAllFreeways", TrafficMethods::getAllFreeways);
		handlers.put("GetFreewayRoutes", TrafficMethods::getFreewayRoutes);
		handlers.put("GetNearCamera", TrafficMethods::getNearCamera);
		handlers.put("GetMyCamera", TrafficMethods::getMyCamera);
		handlers.put("AddMyCamera", TrafficMethods::addMyCamera);
		handlers.put("EditMyCameraName", TrafficMethods::editMyCameraName);
		handlers.put("DeleteMyCamera", TrafficMethods::deleteMyCamera);
		handlers.put("GetAllCounties", TrafficMethods::getAllCounties);
		handlers.put("GetTrafficEventsByCounty", TrafficMethods::getTrafficEventsByCounty);
		handlers.put("GetNearTrafficEvents", TrafficMethods::getNearTrafficEvents);
	}

	/** The freeways in the data's order (model AllFreeways: freeways). */
	static JsonObject getAllFreeways(Request request) {
		State.log(request);
		if (!StubServer.data().has("trafficFreeways")) {
			return Reply.error(NO_DATA, "目前無法取得國道資料");
		}
		return Reply.with("freeways", Reply.array(StubServer.list("trafficFreeways")));
	}

	/**
	 * The routes of freeway "id" with their speeds and cameras, and nearRouteId, the route nearest
	 * to the sender (model FreewayRoutes).
	 */
	static JsonObject getFreewayRoutes(Request request) {
		State.log(request);
		JsonObject freeway = Lists.find(StubServer.list("trafficFreewayRoutes"), "freewayId", request.param("id"));
		if (freeway == null) {
			return Reply.error(UNKNOWN_FREEWAY, "查無此國道路段資料");
		}
		List<JsonObject> routes = Lists.objects(freeway.getAsJsonArray("routes"));
		JsonObject reply = Reply.success();
		reply.addProperty("name", Lists.text(freeway, "name"));
		reply.addProperty("speedUnit", Lists.text(freeway, "speedUnit"));
		reply.addProperty("nearRouteId", request.hasLocation()
				? Lists.text(Lists.byDistance(routes, request.latE6(), request.lngE6()).get(0), "id") : "");
		JsonArray replyRoutes = new JsonArray();
		for (JsonObject route : routes) {
			JsonObject r = route.deepCopy();
			r.remove("upCameraIds");
			r.remove("downCameraIds");
			r.add("upCameras", cameras(route.getAsJsonArray("upCameraIds"), request));
			r.add("downCameras", cameras(route.getAsJsonArray("downCameraIds"), request));
			replyRoutes.add(r);
		}
		reply.add("routes", replyRoutes);
		return reply;
	}

	/** One page of the cameras nearest to the sender, nearest first (model NearCamera; nextPageNo -1 on the last page). */
	static JsonObject getNearCamera(Request request) {
		State.log(request);
		if (!request.hasLocation()) {
			return Reply.error(HomeMethods.NO_LOCATION, "無法取得您目前的位置");
		}
		if (!StubServer.data().has("trafficCameras")) {
			return Reply.error(NO_DATA, "目前無法取得攝影機資料");
		}
		int pageSize = StubServer.number("pageSize", 10);
		List<JsonObject> sorted = Lists.byDistance(StubServer.list("trafficCameras"), request.latE6(), request.lngE6());
		JsonArray cameras = new JsonArray();
		for (JsonObject camera : Lists.page(sorted, request.pageNo(), pageSize)) {
			cameras.add(camera(camera, request));
		}
		JsonObject reply = Reply.with("cameras", cameras);
		reply.addProperty("nextPageNo", Lists.nextPageNo(sorted, request.pageNo(), pageSize));
		return reply;
	}

	/**
	 * The user's bookmarked cameras under the names the user gave, nearest first (model NearCamera);
	 * the app's "distance" field ("10") does not filter them.
	 */
	static JsonObject getMyCamera(Request request) {
		State.log(request);
		List<JsonObject> mine = new ArrayList<JsonObject>();
		for (JsonElement e : State.userArray(request.userId(), "trafficMyCameras")) {
			JsonObject camera = Lists.find(StubServer.list("trafficCameras"), "id", Lists.text(e.getAsJsonObject(), "cameraId"));
			if (camera != null) {
				mine.add(camera);
			}
		}
		if (request.hasLocation()) {
			mine = Lists.byDistance(mine, request.latE6(), request.lngE6());
		}
		JsonArray cameras = new JsonArray();
		for (JsonObject camera : mine) {
			cameras.add(camera(camera, request));
		}
		return Reply.with("cameras", cameras);
	}

	/** Bookmarks camera cameraId under cameraName (a second time only renames it). */
	static JsonObject addMyCamera(Request request) {
		State.log(request);
		String cameraId = request.param("cameraId");
		if (Lists.find(StubServer.list("trafficCameras"), "id", cameraId) == null) {
			return Reply.error(UNKNOWN_CAMERA, "查無此攝影機");
		}
		JsonObject bookmark = myCamera(request.userId(), cameraId);
		if (bookmark == null) {
			bookmark = new JsonObject();
			bookmark.addProperty("cameraId", cameraId);
			State.userArray(request.userId(), "trafficMyCameras").add(bookmark);
		}
		bookmark.addProperty("name", request.param("cameraName"));
		return Reply.success("收藏成功");
	}

	static JsonObject editMyCameraName(Request request) {
		State.log(request);
		JsonObject bookmark = myCamera(request.userId(), request.param("cameraId"));
		if (bookmark == null) {
			return Reply.error(NOT_BOOKMARKED, "此攝影機不在您的收藏中");
		}
		bookmark.addProperty("name", request.param("cameraName"));
		return Reply.success("修改成功");
	}

	static JsonObject deleteMyCamera(Request request) {
		State.log(request);
		JsonObject bookmark = myCamera(request.userId(), request.param("cameraId"));
		if (bookmark == null) {
			return Reply.error(NOT_BOOKMARKED, "此攝影機不在您的收藏中");
		}
		State.userArray(request.userId(), "trafficMyCameras").remove(bookmark);
		return Reply.success("已取消收藏");
	}

	/** The counties (model AllCounties: counties of id and name). */
	static JsonObject getAllCounties(Request request) {
		State.log(request);
		if (!StubServer.data().has("trafficCounties")) {
			return Reply.error(NO_DATA, "目前無法取得縣市資料");
		}
		return Reply.with("counties", Reply.names(StubServer.list("trafficCounties")));
	}

	/**
	 * The events of county countyId, nearest first (model NearTrafficEvents); a county whose data
	 * is being updated answers one event of type "update".
	 */
	static JsonObject getTrafficEventsByCounty(Request request) {
		State.log(request);
		JsonObject county = Lists.find(StubServer.list("trafficCounties"), "id", request.param("countyId"));
		if (county == null) {
			return Reply.error(UNKNOWN_COUNTY, "查無此縣市");
		}
		JsonObject reply = Reply.success();
		if (county.has("updating") && county.get("updating").getAsBoolean()) {
			JsonObject update = new JsonObject();
			update.addProperty("type", "update");
			update.addProperty("location", "");
			update.addProperty("desc", "");
			update.addProperty("updateTime", "");
			JsonArray events = new JsonArray();
			events.add(update);
			reply.add("events", events);
			return reply;
		}
		reply.add("events", events(Lists.where(StubServer.list("trafficEvents"), "countyId", request.param("countyId")), request));
		return reply;
	}

	/** One page of the events nearest to the sender (model NearTrafficEvents; nextPageNo -1 on the last page). */
	static JsonObject getNearTrafficEvents(Request request) {
		State.log(request);
		if (!request.hasLocation()) {
			return Reply.error(HomeMethods.NO_LOCATION, "無法取得您目前的位置");
		}
		if (!StubServer.data().has("trafficEvents")) {
			return Reply.error(NO_DATA, "目前無法取得路況資料");
		}
		int pageSize = StubServer.number("pageSize", 10);
		List<JsonObject> sorted = Lists.byDistance(StubServer.list("trafficEvents"), request.latE6(), request.lngE6());
		JsonObject reply = Reply.with("events", events(Lists.page(sorted, request.pageNo(), pageSize), request));
		reply.addProperty("nextPageNo", Lists.nextPageNo(sorted, request.pageNo(), pageSize));
		return reply;
	}

	private static JsonArray events(List<JsonObject> items, Request request) {
		if (request.hasLocation()) {
			items = Lists.byDistance(items, request.latE6(), request.lngE6());
		}
		JsonArray events = new JsonArray();
		for (JsonObject item : items) {
			JsonObject event = item.deepCopy();
			event.remove("countyId");
			if (request.hasLocation()) {
				event.addProperty("distance", distanceText(Lists.distanceMeters(item, request.latE6(), request.lngE6())));
			}
			events.add(event);
		}
		return events;
	}

	/** The cameras of the ids, as the app reads model Camera for this user. */
	private static JsonArray cameras(JsonArray ids, Request request) {
		JsonArray cameras = new JsonArray();
		if (ids != null) {
			for (JsonElement id : ids) {
				JsonObject camera = Lists.find(StubServer.list("trafficCameras"), "id", id.getAsString());
				if (camera != null) {
					cameras.add(camera(camera, request));
				}
			}
		}
		return cameras;
	}

	/** isMyCamera is "true" or "false"; name is the user's name for a bookmark, else the location. */
	private static JsonObject camera(JsonObject data, Request request) {
		JsonObject camera = new JsonObject();
		for (String key : new String[] { "id", "location", "url", "format", "lat", "lng" }) {
			camera.addProperty(key, Lists.text(data, key));
		}
		JsonObject bookmark = myCamera(request.userId(), Lists.text(data, "id"));
		camera.addProperty("name", bookmark != null ? Lists.text(bookmark, "name") : Lists.text(data, "location"));
		camera.addProperty("isMyCamera", bookmark != null ? "true" : "false");
		if (request.hasLocation()) {
			camera.addProperty("distance", distanceText(Lists.distanceMeters(data, request.latE6(), request.lngE6())));
		}
		return camera;
	}

	private static JsonObject myCamera(String userId, String cameraId) {
		for (JsonElement e : State.userArray(userId, "trafficMyCameras")) {
			if (Lists.text(e.getAsJsonObject(), "cameraId").equals(cameraId)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** "850公尺" below a kilometre, else "3.2公里". */
	static String distanceText(double meters) {
		return meters < 1000 ? Math.round(meters) + "公尺" : String.format("%.1f公里", meters / 1000);
	}

	/**
	 * Serves CAMERA_PATH + file: the camera of the data whose url ends with that path, a JPEG
	 * image (format JPG) or an MJPEG stream of a few frames (multipart/x-mixed-replace); 404 for
	 * an unknown or offline camera.
	 */
	static void serveCamera(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JsonObject camera = null;
		for (JsonObject c : StubServer.list("trafficCameras")) {
			if (Lists.text(c, "url").endsWith(path)) {
				camera = c;
			}
		}
		if (camera == null || (camera.has("offline") && camera.get("offline").getAsBoolean())) {
			byte[] body = ("no camera " + path).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(404, body.length);
			exchange.getResponseBody().write(body);
			return;
		}
		Color colour = new Color(Lists.text(camera, "id").hashCode() | 0xFF000000, true);
		if (!Lists.text(camera, "format").equalsIgnoreCase("MJPG")) {
			byte[] body = jpeg(colour);
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		try {
			for (int i = 0; i < STREAM_FRAMES; i++) {
				byte[] frame = jpeg(i % 2 == 0 ? colour : colour.darker());
				out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
				out.write(frame);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(100);
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// The viewer closed the stream.
		}
	}

	/** A small JPEG of one solid colour (a stand-in camera picture). */
	private static byte[] jpeg(Color colour) throws IOException {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}
}
