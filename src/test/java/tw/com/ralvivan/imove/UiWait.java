package tw.com.ralvivan.imove;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Lets the app's background tasks run and their results reach the main looper, as a user waits
 * for a screen to fill.
 */
public class UiWait {

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void until(BooleanSupplier condition) {
		// Wall-clock deadline. It is checked only after the condition fails, so a condition that
		// holds on the last pass still passes.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the screen did not reach the expected state");
			}
			// The pause lets background threads finish and post to the looper.
			sleep();
		}
	}

	/** Runs the main looper for a while, for work whose end shows nothing to wait on. */
	public static void settle() {
		// Roughly 20 × 50 ms = 1 s, plus the time spent in idle.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
