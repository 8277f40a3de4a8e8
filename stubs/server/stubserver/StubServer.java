// Stand-in for the app's backend server (the API at defaultApiServerDomain, /Mobile/<Method>),
// and for the plain files that other servers serve (pages named in the data file). Test code only.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * One HTTP server on 127.0.0.1:18765. POST or GET /Mobile/&lt;Method&gt; runs that method's handler on
 * the form fields and answers JSON shaped as the app's model class reads it; any other GET path is
 * looked up in the data file's "pages". Data comes from stubs/server/data.json (or the file that the
 * system property stubs.data names); what the app stores lives in {@link State} for the run.
 */
public class StubServer {

	public static final int PORT = 18765;
	public static final String BASE_URL = "http://localhost:" + PORT;
	public static final String DEFAULT_DATA = "stubs/server/data.json";
	/** A reply holding only this key is sent as the HTML page it names (methods that answer a page). */
	public static final String PAGE = "#page";

	/** One backend method: reads the request, returns the reply object. */
	public interface Handler {
		JsonObject handle(Request request);
	}

	private static final Map<String, Handler> sHandlers = new HashMap<String, Handler>();
	private static HttpServer sServer;
	private static JsonObject sData;
	private static File sDataFile;
	/** The run's own copies of data arrays (see copy), until reset. */
	private static final Map<String, List<JsonObject>> sCopies = new HashMap<String, List<JsonObject>>();
	/** Methods that fail for the run (see down), until reset. */
	private static final java.util.Set<String> sDown = java.util.concurrent.ConcurrentHashMap.newKeySet();

	static {
		HomeMethods.register(sHandlers);
		UserMethods.register(sHandlers);
		GroupMethods.register(sHandlers);
		MessageMethods.register(sHandlers);
		WeatherMethods.register(sHandlers);
		CarMethods.register(sHandlers);
		MyCarMethods.register(sHandlers);
		PlaceMethods.register(sHandlers);
		FavoriteMethods.register(sHandlers);
		ArtMethods.register(sHandlers);
		SearchMethods.register(sHandlers);
		TransportMethods.register(sHandlers);
		AppMethods.register(sHandlers);
		TrafficMethods.register(sHandlers);
	}

	/** Starts the server once per JVM (later calls do nothing); its threads are daemons. */
	public static synchronized void start() {
		if (sServer != null) {
			return;
		}
		load();
		final IOException[] failure = new IOException[1];
		// The HTTP dispatcher thread inherits daemon status from the thread that starts it.
		Thread starter = new Thread(() -> {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stub-server");
					t.setDaemon(true);
					return t;
				}));
				server.createContext("/", StubServer::serve);
				server.start();
				sServer = server;
			} catch (IOException e) {
				failure[0] = e;
			}
		}, "stub-server-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null) {
			throw new IllegalStateException("stub server cannot listen on port " + PORT, failure[0]);
		}
	}

	/** Makes the method fail until the next reset: it answers HTTP 503 with no reply, as a server that is down. */
	public static void down(String method) {
		sDown.add(method);
	}

	/** Reloads the data file and forgets what the app stored (for a test that needs a fresh run). */
	public static synchronized void reset() {
		load();
	}

	/** The data file's contents. */
	public static synchronized JsonObject data() {
		if (sData == null) {
			load();
		}
		return sData;
	}

	/** The objects of the data file's array under key (empty when absent). */
	public static List<JsonObject> list(String key) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		JsonElement array = data().get(key);
		if (array != null && array.isJsonArray()) {
			for (JsonElement e : array.getAsJsonArray()) {
				items.add(e.getAsJsonObject());
			}
		}
		return items;
	}

	/** The run's own copy of the data file's array under key: what the run changes in it stays until reset. */
	public static synchronized List<JsonObject> copy(String key) {
		List<JsonObject> copy = sCopies.get(key);
		if (copy == null) {
			copy = new ArrayList<JsonObject>();
			for (JsonObject item : list(key)) {
				copy.add(item.deepCopy());
			}
			sCopies.put(key, copy);
		}
		return copy;
	}

	/** The data file's integer under key, or def. */
	public static int number(String key, int def) {
		JsonElement e = data().get(key);
		return e == null ? def : e.getAsInt();
	}

	private static void load() {
		sDataFile = new File(System.getProperty("stubs.data", DEFAULT_DATA));
		try {
			String text = new String(Files.readAllBytes(sDataFile.toPath()), StandardCharsets.UTF_8);
			sData = JsonParser.parseString(text).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException("stub server cannot read " + sDataFile.getAbsolutePath(), e);
		}
		State.clear();
		sDown.clear();
		sCopies.clear();
	}

	private static void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/Mobile/")) {
				serveMethod(exchange, path.substring("/Mobile/".length()));
			} else if (sHandlers.containsKey(path)) {
				// Other servers' paths (the search server's "/openfind/poi" ...) are handlers too.
				serveMethod(exchange, path);
			} else if (path.startsWith(TrafficMethods.CAMERA_PATH)) {
				TrafficMethods.serveCamera(exchange);
			} else {
				servePage(exchange);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void serveMethod(HttpExchange exchange, String method) throws IOException {
		Handler handler = sHandlers.get(method);
		if (sDown.contains(method)) {
			send(exchange, 503, "text/plain; charset=UTF-8", ("down " + method).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (handler == null) {
			send(exchange, 404, "text/plain; charset=UTF-8", ("no method " + method).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Request request = Request.read(method, exchange);
		JsonObject reply;
		// Handlers run one at a time, so the run's state needs no further locking.
		synchronized (StubServer.class) {
			reply = handler.handle(request);
		}
		if (reply.has(PAGE)) {
			send(exchange, 200, "text/html; charset=UTF-8", reply.get(PAGE).getAsString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** "pages": {"/path": {"type": "text/html", "body": "..."} or {"type": ..., "file": "relative/to/data.json"}}. */
	private static void servePage(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		JsonObject pages = data().getAsJsonObject("pages");
		JsonElement page = null;
		if (pages != null) {
			page = query == null ? null : pages.get(path + "?" + query);
			if (page == null) {
				page = pages.get(path);
			}
		}
		if (page == null) {
			send(exchange, 404, "text/plain; charset=UTF-8", ("no page " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonObject p = page.getAsJsonObject();
		String type = p.has("type") ? p.get("type").getAsString() : "text/plain; charset=UTF-8";
		byte[] body;
		if (p.has("file")) {
			body = Files.readAllBytes(new File(sDataFile.getAbsoluteFile().getParentFile(), p.get("file").getAsString()).toPath());
		} else {
			body = p.get("body").getAsString().getBytes(StandardCharsets.UTF_8);
		}
		send(exchange, 200, type, body);
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		// -1: no body (a length of 0 would mean chunked).
		exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
