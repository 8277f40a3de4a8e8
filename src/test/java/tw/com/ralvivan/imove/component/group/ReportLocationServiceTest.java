/*
 * Starts ReportLocationService with its start action after signing in and opening the home, then
 * polls the server's UpdateMyLocation log for up to 30 seconds. It waits until a report without a
 * groupId appears and checks that report's user and coordinates. The service is destroyed in a
 * finally block so that its timer stops reporting once the test ends.
 */
package tw.com.ralvivan.imove.component.group;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubserver.State;
import tw.com.ralvivan.imove.TestState;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ReportLocationServiceTest {

	@Rule
	public final TestState mRun = new TestState();

	@Test
	public void startedServiceReportsTheLocationOnItsTimer() throws Exception {
		TestState.signIn("A123456789");
		// The app is running: its home screen has set up the location source.
		TestState.startHome();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ReportLocationService.class)
				.setAction(ReportLocationService.ACTION_START);
		ServiceController<ReportLocationService> service = Robolectric.buildService(ReportLocationService.class, start)
				.create().startCommand(0, 1);
		try {
			// The service sleeps its 8 s period before each report.
			long end = System.currentTimeMillis() + 30000;
			// Polls every 200 ms; if the deadline passes with no report, report() returns null and
			// the checks below fail.
			while (report() == null && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			JsonObject report = report();
			assertEquals("A123456789", report.get("userId").getAsString());
			assertEquals("25033611", report.get("lat").getAsString());
			assertEquals("121564444", report.get("lng").getAsString());
		} finally {
			service.destroy();
		}
	}

	/** The service's report: it names no group, unlike a group screen's timer. */
	private static JsonObject report() {
		for (JsonObject report : State.log("UpdateMyLocation")) {
			if (!report.has("groupId")) {
				return report;
			}
		}
		return null;
	}
}
