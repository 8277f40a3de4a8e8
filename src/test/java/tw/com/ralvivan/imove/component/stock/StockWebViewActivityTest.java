/*
 * Checks the stock screen opened from the home. Its single WebView starts on the stock page, and a
 * loading dialog shows until the first page finishes. Links are loaded inside the same WebView,
 * and back walks that history one page at a time before it closes the screen.
 */
package tw.com.ralvivan.imove.component.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvivan.imove.TestState.title;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubserver.State;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class StockWebViewActivityTest {

	@Rule
	public final TestState mRun = TestState.at(25.0336, 121.5644);

	@Test
	public void stockPageKeepsLinksInsideAndBackWalksItsHistory() {
		StockWebViewActivity stock = TestState.openFromHome(R.drawable.ic_module_menu_stock, StockWebViewActivity.class);
		assertEquals(stock.getString(R.string.homeStock), title(stock));
		// Waits for the stub server to log the stock module's Analyze request, which is sent apart
		// from the screen's setup.
		UiWait.until(() -> State.log("Analyze").stream().anyMatch(a -> "main.run.stocks".equals(a.get("id").getAsString())));
		WebView page = stock.findViewById(R.id.social_webview);
		ShadowWebView web = shadowOf(page);
		assertEquals("http://tw.stock.yahoo.com/", web.getLastLoadedUrl());
		// The shown-dialog list can hold dialogs from earlier screens, so the filter keeps the
		// progress dialog whose wrapped context is this activity. The get fails the test if none
		// was shown.
		Dialog loading = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog
				&& ((ContextWrapper) d.getContext()).getBaseContext() == stock).findFirst().get();
		assertTrue(loading.isShowing());
		// Nothing loads here: the shadow WebView is told to run the client's callbacks from the next
		// load on, and is given the pages that a load puts in the history.
		web.pushEntryToHistory("http://tw.stock.yahoo.com/");
		web.performSuccessfulPageLoadClientCallbacks();

		String link = "http://tw.stock.yahoo.com/q/q?s=2330";
		// A true result means the client took the link and loaded it into the same WebView, as the
		// next check shows.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(page, link));
		assertEquals(link, web.getLastLoadedUrl());
		web.pushEntryToHistory(link);
		// The page-finished callback queued above closes the loading dialog.
		UiWait.until(() -> !loading.isShowing());

		stock.findViewById(R.id.btn_back).performClick();
		// Two history entries allow exactly one step back, and the screen stays open.
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(stock.isFinishing());
		stock.findViewById(R.id.btn_back).performClick();
		// The count stays 1: with one entry left the screen does not call goBack and finishes
		// instead.
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(stock.isFinishing());
	}
}
