// Stand-in for the app's backend server (/Mobile/<Method>): one request's form fields.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields that the app sent: the query string plus the body, either
 * application/x-www-form-urlencoded (UTF-8) or the multipart form of JsonStringLoader (text fields
 * and files).
 */
public class Request {

	public final String method;
	private final Map<String, String> mParams = new LinkedHashMap<String, String>();
	private final Map<String, byte[]> mFiles = new LinkedHashMap<String, byte[]>();

	public Request(String method) {
		this.method = method;
	}

	static Request read(String method, HttpExchange exchange) throws IOException {
		Request request = new Request(method);
		request.addForm(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
			// The boundary is everything after "boundary=" up to the end of the header. A quoted
			// boundary, which multipart/form-data allows, would keep its quotes here, and so would
			// any later parameter.
			request.addMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()));
		} else {
			request.addForm(new String(body, StandardCharsets.UTF_8));
		}
		return request;
	}

	/** Adds "a=1&b=x+y" fields; a later field of the same name replaces an earlier one. */
	public Request addForm(String form) {
		if (form == null || form.isEmpty()) {
			return this;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			mParams.put(decode(name), decode(value));
		}
		return this;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Parts are split on "--boundary"; JsonStringLoader ends a file part with the boundary and no
	 * line break, so each part's leading and trailing CRLF are optional.
	 */
	private void addMultipart(byte[] body, String boundary) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary), -1)) {
			if (part.startsWith("\r\n")) {
				part = part.substring(2);
			}
			if (part.endsWith("\r\n")) {
				part = part.substring(0, part.length() - 2);
			}
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			byte[] content = part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
			String name = headerValue(headers, "name");
			if (name == null) {
				continue;
			}
			if (headerValue(headers, "filename") != null) {
				mFiles.put(name, content);
			} else {
				mParams.put(name, new String(content, StandardCharsets.UTF_8));
			}
		}
	}

	private static String headerValue(String headers, String key) {
		String marker = " " + key + "=\"";
		int start = headers.indexOf(marker);
		if (start < 0) {
			marker = ";" + key + "=\"";
			start = headers.indexOf(marker);
		}
		if (start < 0) {
			return null;
		}
		start += marker.length();
		return headers.substring(start, headers.indexOf('"', start));
	}

	/** The field's value, or "" when the app did not send it. */
	public String param(String name) {
		String value = mParams.get(name);
		return value == null ? "" : value;
	}

	public boolean has(String name) {
		return mParams.containsKey(name) && !mParams.get(name).isEmpty();
	}

	/** The field as a whole number, or def when absent or not a number. */
	public int intParam(String name, int def) {
		try {
			return Integer.parseInt(param(name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The ids of a list field, "1,2,3," (the app ends the list with a comma). */
	public List<String> ids(String name) {
		List<String> ids = new ArrayList<String>();
		for (String id : param(name).split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	/** The account the app sends as userId (APIUtils.setupAPIParams); "" before login. */
	public String userId() {
		return param("userId");
	}

	/** True when the app sent its location (lat and lng in microdegrees, APIUtils.getLatitude). */
	public boolean hasLocation() {
		return has("lat") && has("lng");
	}

	public int latE6() {
		return intParam("lat", 0);
	}

	public int lngE6() {
		return intParam("lng", 0);
	}

	/** The page the app asks for: pageNo counts from 1. */
	public int pageNo() {
		return Math.max(1, intParam("pageNo", 1));
	}

	/** An uploaded file's bytes (multipart posts), or null. */
	public byte[] file(String name) {
		return mFiles.get(name);
	}

	public Map<String, String> params() {
		return mParams;
	}

	@Override
	public String toString() {
		return method + " " + mParams;
	}
}
