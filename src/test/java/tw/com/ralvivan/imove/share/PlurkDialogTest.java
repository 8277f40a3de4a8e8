package tw.com.ralvivan.imove.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.scribe.exceptions.OAuthConnectionException;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.login.UserInfo;

/**
 * The share dialog. Its remote end, Plurk's OAuth sign-in and API at www.plurk.com, is not rebuilt:
 * the test routes the app's HTTP through a local proxy that records each request and, having no
 * route to that service, drops the connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PlurkDialogTest {

	private final List<String> mRequests = new CopyOnWriteArrayList<String>();
	private ServerSocket mProxy;

	@Rule
	public final TestState mRun = new TestState();

	@Before
	public void routeHttpThroughProxy() throws Exception {
		// Port 0 lets the system pick a free port. The backlog is 10, and the socket binds to
		// loopback only.
		mProxy = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try {
				while (true) {
					// Each connection is read once and closed with no reply, so the client's
					// request fails.
					try (Socket s = mProxy.accept()) {
						mRequests.add(readRequest(s.getInputStream()));
					}
				}
			} catch (IOException e) {
				// proxy closed
			}
		});
		// As a daemon, the accept loop cannot keep the JVM alive. Closing the socket in stopProxy
		// ends the loop through the IOException.
		t.setDaemon(true);
		t.start();
		// These properties cover the plain http URLs that the dialog calls.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(mProxy.getLocalPort()));
	}

	@After
	public void stopProxy() throws IOException {
		// Cleared so that later tests connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		mProxy.close();
	}

	private static String readRequest(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Reads byte by byte up to the blank line that ends the headers, stopping early at end of
		// stream.
		while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) {
				break;
			}
			head.write(b);
		}
		String text = head.toString("UTF-8");
		int length = 0;
		for (String line : text.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-length:")) {
				// 15 is the length of "content-length:". Without that header, no body is read.
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		return text + new String(in.readNBytes(length), StandardCharsets.UTF_8);
	}

	private static Intent share(String content) {
		return new Intent().setClassName("tw.com.ralvivan.imove", PlurkDialog.class.getName()).putExtra("Content", content);
	}

	@Test
	public void firstShareAsksPlurkForARequestToken() {
		Robolectric.buildActivity(PlurkDialog.class, share("台北101跨年煙火，真美！")).create();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.uploadingContent), ShadowToast.getTextOfLatestToast());
		// A condition that is never true lets until return only by throwing. Here it throws the
		// OAuthConnectionException caused by the dropped connection.
		assertThrows(OAuthConnectionException.class, () -> UiWait.until(() -> false));
		String request = mRequests.get(0);
		assertTrue(request, request.startsWith("POST http://www.plurk.com/OAuth/request_token HTTP/1.1\r\n"));
		assertTrue(request, request.contains("oauth_callback=\"myplurk%3A%2F%2F%2F\""));
		assertTrue(request, request.contains("oauth_signature_method=\"HMAC-SHA1\""));
	}

	@Test
	public void signedInShareAddsThePlurk() throws Exception {
		UserInfo user = UserInfo.getUser(RuntimeEnvironment.getApplication());
		// With a stored access token and secret, the dialog skips the request-token step and posts
		// the plurk directly.
		user.setSharedPreferencesValue(UserInfo.PLURK_ACCESS_TOKEN, "kT3pL9");
		user.setSharedPreferencesValue(UserInfo.PLURK_ACCESS_SECRET, "s8QwZ2");
		Robolectric.buildActivity(PlurkDialog.class, share("台北101跨年煙火，真美！")).create();
		assertThrows(OAuthConnectionException.class, () -> UiWait.until(() -> false));
		String request = mRequests.get(0);
		assertTrue(request, request.startsWith("POST http://www.plurk.com/APP/Timeline/plurkAdd HTTP/1.1\r\n"));
		assertTrue(request, request.contains("oauth_token=\"kT3pL9\""));
		// The body follows the blank line after the headers and is decoded from form encoding
		// before the comparison.
		String body = URLDecoder.decode(request.substring(request.indexOf("\r\n\r\n") + 4), "UTF-8");
		assertEquals("content=台北101跨年煙火，真美！&qualifier=says", body);
	}
}
