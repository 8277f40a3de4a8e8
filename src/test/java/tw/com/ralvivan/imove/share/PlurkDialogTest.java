/*
 * Robolectric tests of the Plurk share dialog that check the OAuth and API requests the app sends.
 * Setup starts a background proxy thread and points the JVM's http.proxyHost and http.proxyPort at
 * it. The thread adds each parsed request to mRequests, then waits on mSeen before it answers.
 * request(n) is the only code that releases mSeen, so a test must call it in order, once for each
 * request it expects. Teardown clears the properties and closes the socket, which ends the
 * thread's loop.
 */
package tw.com.ralvivan.imove.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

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
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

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

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.login.UserInfo;

/**
 * The share dialog. Its remote end, Plurk's OAuth sign-in and API at www.plurk.com, is not rebuilt:
 * the test routes the app's HTTP through a local proxy that records each request. The proxy answers
 * only once the test, which runs the UI thread, has seen the request: then it hands out a request
 * token, and drops any other connection, having no route to that service. A request made on the UI
 * thread holds the test there, so it goes unseen and is dropped after two seconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PlurkDialogTest {

	/**
	 * The proxy thread writes this list and the test thread reads it, so a copy-on-write list is
	 * used.
	 */
	private final List<String> mRequests = new CopyOnWriteArrayList<String>();
	/**
	 * Starts with no permits; the test adds one permit for each request it has seen.
	 */
	private final Semaphore mSeen = new Semaphore(0);
	private ServerSocket mProxy;

	@Rule
	public final TestState mRun = new TestState();

	@Before
	public void routeHttpThroughProxy() throws Exception {
		// Port 0 lets the system pick a free port; the socket has a backlog of 10 and is bound to
		// loopback only.
		mProxy = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try {
				while (true) {
					try (Socket s = mProxy.accept()) {
						String request = readRequest(s.getInputStream());
						mRequests.add(request);
						// Waiting for a permit even on requests that get no reply keeps each
						// permit paired with one request; try-with-resources then closes an
						// unanswered connection.
						if (mSeen.tryAcquire(2, TimeUnit.SECONDS) && request.startsWith("POST http://www.plurk.com/OAuth/request_token ")) {
							String token = "oauth_token=rQ7&oauth_token_secret=rS3";
							// Content-Length uses the string's length, which equals its UTF-8 byte
							// count only because the token is ASCII.
							s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + token.length() + "\r\n\r\n" + token).getBytes(StandardCharsets.UTF_8));
						}
					}
				}
			} catch (IOException | InterruptedException e) {
				// proxy closed
			}
		});
		// A daemon thread cannot keep the JVM alive after the tests finish.
		t.setDaemon(true);
		t.start();
		// Plain-HTTP connections read these properties, so the requests the tests assert on use
		// http URLs.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(mProxy.getLocalPort()));
	}

	@After
	public void stopProxy() throws IOException {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// Closing the socket makes accept throw, and the catch ends the thread.
		mProxy.close();
	}

	private static String readRequest(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Reads one byte at a time so no body byte is consumed past the blank line, and stops
		// early at end of stream.
		while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) {
				break;
			}
			head.write(b);
		}
		String text = head.toString("UTF-8");
		// Without a Content-Length header the body is taken as empty.
		int length = 0;
		for (String line : text.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-length:")) {
				// 15 is the length of "content-length:", so "Content-Length: 42" gives 42; the
				// header is matched in any case.
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		// readNBytes blocks until it has length bytes or the stream ends.
		return text + new String(in.readNBytes(length), StandardCharsets.UTF_8);
	}

	private static Intent share(String content) {
		return new Intent().setClassName("tw.com.ralvivan.imove", PlurkDialog.class.getName()).putExtra("Content", content);
	}

	/** Waits, running the UI thread, until the app has sent its n-th request, and lets it be answered. */
	private String request(int n) {
		// UiWait runs the UI thread while it polls, so work the dialog posts can go on.
		UiWait.until(() -> mRequests.size() >= n);
		// Releases exactly one permit, letting the proxy answer the request it is holding.
		mSeen.release();
		return mRequests.get(n - 1);
	}

	@Test
	public void firstShareSignsInThroughPlurksPages() {
		// create() alone starts the upload, and the toast is checked before any request is
		// answered.
		PlurkDialog dialog = Robolectric.buildActivity(PlurkDialog.class, share("台北101跨年煙火，真美！")).create().get();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.uploadingContent), ShadowToast.getTextOfLatestToast());
		String request = request(1);
		assertTrue(request, request.startsWith("POST http://www.plurk.com/OAuth/request_token HTTP/1.1\r\n"));
		assertTrue(request, request.contains("oauth_callback=\"myplurk%3A%2F%2F%2F\""));
		assertTrue(request, request.contains("oauth_signature_method=\"HMAC-SHA1\""));

		WebView page = dialog.findViewById(R.id.wvPlurk);
		// The page loads only after the proxy's token reply, so the test waits for a URL first.
		UiWait.until(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("http://www.plurk.com/OAuth/authorize?oauth_token=rQ7", shadowOf(page).getLastLoadedUrl());
		// True means the dialog handles the callback itself, and it then sends the access token
		// request with the verifier.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "myplurk:///?oauth_verifier=4417"));
		request = request(2);
		assertTrue(request, request.startsWith("POST http://www.plurk.com/OAuth/access_token HTTP/1.1\r\n"));
		assertTrue(request, request.contains("oauth_token=\"rQ7\""));
		assertTrue(request, request.contains("oauth_verifier=\"4417\""));
	}

	@Test
	public void signedInShareAddsThePlurk() throws Exception {
		// The stored access token and secret let the dialog skip sign-in.
		UserInfo user = UserInfo.getUser(RuntimeEnvironment.getApplication());
		user.setSharedPreferencesValue(UserInfo.PLURK_ACCESS_TOKEN, "kT3pL9");
		user.setSharedPreferencesValue(UserInfo.PLURK_ACCESS_SECRET, "s8QwZ2");
		Robolectric.buildActivity(PlurkDialog.class, share("台北101跨年煙火，真美！")).create();
		String request = request(1);
		assertTrue(request, request.startsWith("POST http://www.plurk.com/APP/Timeline/plurkAdd HTTP/1.1\r\n"));
		assertTrue(request, request.contains("oauth_token=\"kT3pL9\""));
		// The body starts after the first blank line and is URL-decoded before the comparison.
		String body = URLDecoder.decode(request.substring(request.indexOf("\r\n\r\n") + 4), "UTF-8");
		assertEquals("content=台北101跨年煙火，真美！&qualifier=says", body);
	}
}
