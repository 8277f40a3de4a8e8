/*
 * Checks where the exported login screen sends other apps, by the CALLER extra. The entry finishes
 * at once and starts another screen. From the navigation app that screen is the traffic map, whose
 * back button returns to the navigation app. From the car unit it is the phone screen.
 */
package tw.com.ralvivan.imove.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.component.phone.PhoneCallActivity;

/** The entry for other apps (exported LoginActivity, opened by intent with a CALLER). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LoginActivityTest {

	@Rule
	public final TestState mRun = new TestState();

	/**
	 * Starts the entry with the given caller and checks that it finished itself. It returns the
	 * intent it started, which each test compares or builds into the next screen.
	 */
	private static Intent openedBy(String caller) {
		LoginActivity entry = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("CALLER", caller)).setup().get();
		assertTrue(entry.isFinishing());
		return shadowOf(entry).getNextStartedActivity();
	}

	@Test
	public void navigationAppOpensTheTrafficMapAndGoesBack() {
		Intent map = openedBy("openMap");
		assertEquals(DisplayTrafficActivity2.class.getName(), map.getComponent().getClassName());
		DisplayTrafficActivity2 screen = Robolectric.buildActivity(DisplayTrafficActivity2.class, map).setup().get();
		assertTrue(screen.mMapView.isTrafficEnabled());
		// Opened from another app, the map hides its home button. Its back button is labelled as a
		// return to navigation.
		assertEquals(View.GONE, screen.findViewById(R.id.btn_home).getVisibility());
		Button back = screen.findViewById(R.id.btn_back);
		assertEquals(screen.getString(R.string.return_navi), back.getText().toString());

		back.performClick();
		// Back starts the navigation app's main activity, with the extra naming the screen it
		// should show, and closes the map.
		Intent navi = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.caltazo.navi/com.caltazo.navi.MainActivity", navi.getComponent().flattenToString());
		assertEquals("FREEWAY_CAMERA", navi.getStringExtra("NAVI_ACTIVITY"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void carUnitOpensThePhoneScreen() {
		// The car unit's caller string leads to the phone screen and not to the map.
		assertEquals(PhoneCallActivity.class.getName(), openedBy("com.htc.android.ralvivan").getComponent().getClassName());
	}
}
