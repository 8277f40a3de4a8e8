/*
 * Checks the settings screen. It shows the first API server's address, and its switch button
 * stores the second server in the shared preferences. The shown address stays the first server's.
 */
package tw.com.ralvivan.imove.login;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.common.SystemObj;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SettingActivityTest {

	@Rule
	public final TestState mRun = new TestState();

	@Test
	public void switchStoresTheOtherServerAndShowsTheUrlInUse() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TextView url = settings.findViewById(R.id.tvServer);
		String[] servers = settings.getResources().getStringArray(R.array.apiServerDomainList);
		assertEquals("http://" + servers[0] + "/Mobile/", url.getText().toString());

		// The button has no id of its own. It is the first child of the second child of the
		// address view's parent, so a layout change there breaks this lookup.
		Button change = (Button) ((ViewGroup) ((ViewGroup) url.getParent()).getChildAt(1)).getChildAt(0);
		assertEquals("切換伺服器", change.getText().toString());
		change.performClick();
		// The tap writes the other server's domain under the API server key, whatever the address
		// shows.
		assertEquals(servers[1], SystemObj.getSharedPreferencesString(SystemObj.API_SERVER_DOMAIN));
		// A release build (BuildValues.DEBUG false) keeps using the default server.
		assertEquals("http://" + servers[0] + "/Mobile/", url.getText().toString());
	}
}
