/*
 * Checks the home screen's six tiles and their labels, and that the home starts a service with the
 * Create action. It also checks that the third tile opens the weather list. No TestState rule runs
 * here, so the test starts the stub server itself before opening the home.
 */
package tw.com.ralvivan.imove.modulemenu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.component.weather.WeatherListActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ModuleMenuTest3Test {

	@Test
	public void homeShowsSixLabelledTilesAndWeatherTileOpensWeather() {
		StubServer.start();
		ModuleMenuTest3 home = TestState.startHome().get();

		int[] labels = { R.id.label01, R.id.label02, R.id.label03, R.id.label04, R.id.label05, R.id.label06 };
		// The fifth label has no fixed string to compare, so only that it is not empty is checked.
		String[] texts = { home.getString(R.string.speedInfoAround), home.getString(R.string.homeRoad),
				home.getString(R.string.homeWeather), home.getString(R.string.homeDirectService),
				null, home.getString(R.string.myAppLuxgenRecommend) };
		for (int i = 0; i < labels.length; i++) {
			TextView label = home.findViewById(labels[i]);
			if (texts[i] != null) {
				assertEquals(texts[i], label.getText().toString());
			} else {
				assertEquals(false, label.getText().toString().isEmpty());
			}
		}
		// Opening the home starts a service with the Create action.
		assertEquals("Create", shadowOf(home).getNextStartedService().getAction());

		// The third tile's label is weather, and its button opens the weather list.
		home.findViewById(R.id.btn03).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(WeatherListActivity.class.getName(), next.getComponent().getClassName());
	}
}
