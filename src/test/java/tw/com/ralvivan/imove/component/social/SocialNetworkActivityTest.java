/*
 * Checks the social screen opened from the home tile. It waits for the screen's Analyze entry,
 * then checks two tabs, each with its own WebView and start page. Nothing loads under the shadow
 * WebView, so the test fills each history by hand. Back then steps only the shown tab's history,
 * and closes the screen once that tab has nothing left to go back to.
 */
package tw.com.ralvivan.imove.component.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvivan.imove.TestState.tab;
import static tw.com.ralvivan.imove.TestState.title;

import android.view.View;
import android.webkit.WebView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import stubserver.State;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SocialNetworkActivityTest {

	@Rule
	public final TestState mRun = TestState.at(25.0336, 121.5644);

	@Test
	public void facebookAndPlurkTabsEachKeepTheirOwnPageHistory() {
		SocialNetworkActivity social = TestState.openFromHome(R.drawable.ic_module_menu_social_network_new, SocialNetworkActivity.class);
		// The stub server logs each Analyze request, and this waits for the one with the social
		// module's id. Checking right after opening could run before that request is sent.
		UiWait.until(() -> State.log("Analyze").stream().anyMatch(a -> "main.run.social".equals(a.get("id").getAsString())));
		assertEquals("Facebook", title(social));
		ToggleButton plurkTab = social.findViewById(R.id.menu_second_btn);
		assertEquals("噗浪", plurkTab.getText().toString());
		// Only two networks are offered, so the third tab button stays hidden.
		assertEquals(View.GONE, social.findViewById(R.id.menu_third_btn).getVisibility());
		// Each tab holds its own WebView under the same id, so each is found inside its tab rather
		// than in the activity.
		ShadowWebView facebook = shadowOf((WebView) tab(social, 0).findViewById(R.id.social_webview));
		ShadowWebView plurk = shadowOf((WebView) tab(social, 1).findViewById(R.id.social_webview));
		assertEquals("http://m.facebook.com/", facebook.getLastLoadedUrl());
		assertEquals("http://www.plurk.com/m/", plurk.getLastLoadedUrl());

		plurkTab.performClick();
		UiWait.settle();
		assertEquals("噗浪", title(social));
		// Child 1 of the flipper is the second tab's page, so the tap switched both the title and
		// the shown page.
		assertEquals(1, ((ViewFlipper) social.findViewById(R.id.layout_flipper)).getDisplayedChild());
		// Two entries give the second tab a page to go back to. The first tab gets one entry, so
		// it could not go back even if back were sent to it.
		plurk.pushEntryToHistory("http://www.plurk.com/m/");
		plurk.pushEntryToHistory("http://www.plurk.com/m/hot");
		facebook.pushEntryToHistory("http://m.facebook.com/");

		social.findViewById(R.id.btn_back).performClick();
		// Back reached only the shown tab's WebView: one goBack there and none on the hidden tab.
		assertEquals(1, plurk.getGoBackInvocations());
		assertEquals(0, facebook.getGoBackInvocations());
		assertFalse(social.isFinishing());
		// After one step back the shown tab has no earlier page, so this back closes the screen
		// instead.
		social.findViewById(R.id.btn_back).performClick();
		assertTrue(social.isFinishing());
	}
}
