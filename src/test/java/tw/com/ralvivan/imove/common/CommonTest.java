/*
 * Checks two helpers against the StubServer: SystemObj's storing of string maps in shared
 * preferences, and JsonStringLoader's form encoding and posting to the API base URL. The server's
 * call log shows what actually arrived.
 */
package tw.com.ralvivan.imove.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import stubserver.State;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	@Test
	public void storedMapsRoundTripAndDropWhatTheFormatCannotHold() {
		Context context = RuntimeEnvironment.getApplication();
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("01", "ic_module_menu_weather");
		// An empty value must survive the round trip too, so the stored format has to keep a key
		// that has nothing after it.
		values.put("02", "");
		SystemObj.put(SystemObj.SYSTEM_PREFERENCES, context, "shortcut", values);
		assertEquals(values, SystemObj.getValueMap(SystemObj.SYSTEM_PREFERENCES, context, "shortcut"));

		// The raw string goes straight into the "system" file, bypassing put, so the parser meets
		// a format that put never writes.
		context.getSharedPreferences("system", Context.MODE_PRIVATE).edit().putString("odd", "a,b=1,c=d=e").commit();
		Map<String, String> odd = SystemObj.getValueMap(SystemObj.SYSTEM_PREFERENCES, context, "odd");
		// As traced by the asserts: "a" with no "=" reads as an empty value, "b=1" splits
		// normally, and "c=d=e", with two "=", is dropped instead of being split.
		assertEquals("", odd.get("a"));
		assertEquals("1", odd.get("b"));
		assertFalse(odd.containsKey("c"));
		// An absent key gives an empty map, not null.
		assertTrue(SystemObj.getValueMap(SystemObj.SYSTEM_PREFERENCES, context, "missing").isEmpty());
	}

	@Test
	public void formPostReachesTheBackendAndFailuresGiveNull() throws Exception {
		StubServer.start();
		StubServer.reset();
		// Spaces become "+" and the Chinese text is percent-encoded as UTF-8 bytes, as the
		// expected string shows.
		String params = JsonStringLoader.genParamsString(new String[] { "id", "param" },
				new String[] { "main dial", "客服" });
		assertEquals("id=main+dial&param=%E5%AE%A2%E6%9C%8D", params);

		assertEquals("http://localhost:18765/Mobile/", SystemObj.getApiBaseUrl());
		String json = JsonStringLoader.stringOfUrl(SystemObj.getApiBaseUrl() + "Analyze", params);
		assertTrue(json, json.contains("success"));
		// The log keeps each method's requests in arrival order, so the last entry is this post;
		// reading back "客服" shows the text arrived decoded.
		List<JsonObject> calls = State.log("Analyze");
		assertEquals("客服", calls.get(calls.size() - 1).get("param").getAsString());

		// An unknown method gives null rather than an exception.
		assertNull(JsonStringLoader.stringOfUrl(SystemObj.getApiBaseUrl() + "NoSuchMethod", params));
	}
}
