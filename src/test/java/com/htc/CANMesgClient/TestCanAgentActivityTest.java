/*
 * Drives TestCanAgentActivity through the CanDaemon from stubserver: each test sets the daemon's
 * state before building the screen, then polls the text views with UiWait. One test sets eleven
 * signal values, checks each formatted text and then that a later change reaches the screen. The
 * other stops the daemon and checks that the views keep their empty values, restarting it
 * afterwards for later tests.
 */
package com.htc.CANMesgClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.CanDaemon;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.UiWait;

/** The CAN test screen, fed by the CAN daemon's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TestCanAgentActivityTest {

	@Before
	public void setUp() {
		CanDaemon.start();
		CanDaemon.reset();
	}

	@Test
	public void screenShowsElevenSignalsLive() {
		// Pairs of signal id and raw value; the views and expected texts below pair with them by
		// index.
		long[][] signals = { { 0x821000, 65 }, { 0x821001, 75 }, { 0x821100, 62 }, { 0x823200, 1 }, { 0x823201, 2 },
				{ 0x823202, 3 }, { 0x823203, 1 }, { 0x823204, 2 }, { 0x823205, 3 }, { 0x823206, 123456 }, { 0x823207, 6400 } };
		for (long[] s : signals) {
			CanDaemon.set((int) s[0], s[1]);
		}
		TestCanAgentActivity screen = Robolectric.buildActivity(TestCanAgentActivity.class).setup().get();
		int[] views = { R.id.tvSta_Out_Temp, R.id.tvFuelInstant, R.id.tvFuelAverage, R.id.tvABS_Failed, R.id.tvOilPressureLED,
				R.id.tvCharge, R.id.tvSRSLED, R.id.tvLowBrakeFluid, R.id.tvCAN_ETCU_SVL, R.id.tvODOMETER, R.id.tvCAN_N };
		// Pairs with the raw values by index: 65 shows as "25 Deg C", 75 and 62 as 7.5 and 6.2
		// L/100km, and 6400 as "800.0 RPM".
		String[] shown = { "25 Deg C", "7.5 L/100km", "6.2 L/100km", "1", "2", "3", "1", "2", "3", "123456 km", "800.0 RPM" };
		// Polls until all eleven views show their texts at once, since the values reach the screen
		// after it is built.
		UiWait.until(() -> IntStream.range(0, views.length).allMatch(i -> shown[i].equals(text(screen, views[i]))));
		// The clock view shows a date and a time followed by a trailing space.
		assertTrue(text(screen, R.id.tvNow).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d "));

		// The engine speeds up: the screen follows.
		CanDaemon.set(0x823207, 7200);
		// Raising the raw value from 6400 to 7200 takes the shown speed from 800.0 to 900.0 RPM.
		UiWait.until(() -> text(screen, R.id.tvCAN_N).equals("900.0 RPM"));
		// The odometer keeps its value after only the speed changed.
		assertEquals("123456 km", text(screen, R.id.tvODOMETER));
	}

	@Test
	public void screenStaysEmptyWithoutTheDaemon() {
		// Stopped before the screen is built, so the screen never receives any data.
		CanDaemon.stop();
		try {
			TestCanAgentActivity screen = Robolectric.buildActivity(TestCanAgentActivity.class).setup().get();
			UiWait.settle();
			// Without data the speed view stays empty and the USB view shows 0.
			assertEquals("", text(screen, R.id.tvCAN_N));
			assertEquals("0", text(screen, R.id.tvUSB_CONNECT));
		} finally {
			// Restarted in finally so later tests find the daemon running even if an assertion
			// failed.
			CanDaemon.start();
		}
	}

	private static String text(TestCanAgentActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
