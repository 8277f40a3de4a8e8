/*
 * Runs the eco-driving record screen with speed and fuel values served by CanDaemon, a fixed
 * location and a fresh SQLite file built from the schema the app ships. It checks the rows written
 * to eco_record_detail, the upload when recording stops, the retry and abandon choices, and that
 * the CAN agent is released when the screen is left. setUp and tearDown reset CanDaemon and close
 * SqliteDbManager's static handle, so each test works on its own database file. start must run
 * before driveUntil, which waits for the screen's registrations.
 */
package tw.com.ralvivan.imove.component.ecodriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.CanDaemon;
import stubserver.State;
import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.common.SqliteDbManager;

/** The eco-driving record as the car's system opens it for a result, fed by the CAN daemon's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class EcoDrivingRecordActivityTest {

	private static final int FUEL = 0x821001;	// instant fuel use, 0.1 a unit
	/**
	 * Worked values: speed 480 times 0.125 gives 60 and 640 gives 80; fuel 57 times 0.1 gives 5.7
	 * and 83 gives 8.3.
	 */
	private static final int SPEED = 0x823207;	// speed, 0.125 a unit
	/**
	 * Stored as whole microdegrees; the expected value is built with the same int cast, so both
	 * sides truncate alike.
	 */
	private static final double LAT = 25.047924, LNG = 121.517081;

	private ActivityController<EcoDrivingRecordActivity> mRecord;

	@Rule
	public final TestState mRun = new TestState();

	@Before
	public void setUp() throws Exception {
		// The daemon is started, then its values and registrations are cleared, so that one test's
		// values do not carry into the next.
		CanDaemon.start();
		CanDaemon.reset();
		Application app = RuntimeEnvironment.getApplication();
		TestState.storeUser("A123456789", "ABC-1234", null);
		// The head unit's storage holds the app's database, made from the schema that the app ships.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(Environment.getExternalStorageDirectory(), "imove/" + app.getString(R.string.sqlite_file_name));
		// The old handle is closed before the file is deleted, so that the app cannot keep writing
		// to the removed file.
		forgetDb();
		file.getParentFile().mkdirs();
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// execSQL runs one statement at a time, so the script is split on semicolons; blank
		// pieces, such as the one after the last semicolon, are skipped.
		for (String sql : new String(app.getAssets().open("imove.sql").readAllBytes(), StandardCharsets.UTF_8).split(";")) {
			if (!sql.isBlank()) {
				db.execSQL(sql);
			}
		}
		db.close();
		TestState.locate(LAT, LNG);
	}

	@After
	public void tearDown() throws Exception {
		// Closing the handle again leaves the next test free to open its own file.
		forgetDb();
		CanDaemon.reset();
	}

	/** SqliteDbManager keeps one static handle across runs: close it so that each run opens its own file. */
	private static void forgetDb() throws Exception {
		// The field is static, so it is read and written with a null target.
		Field f = SqliteDbManager.class.getDeclaredField("db");
		f.setAccessible(true);
		if (f.get(null) != null) {
			((SQLiteDatabase) f.get(null)).close();
		}
		f.set(null, null);
	}

	private static List<String> rows(String sql) {
		List<String> rows = new ArrayList<String>();
		// Queries through SqliteDbManager, so the test reads the same database the screen writes.
		// Each row joins its columns with a pipe, for example
		// 1|A123456789|ABC-1234|lat|lng|60|5.7.
		Cursor c = new SqliteDbManager(RuntimeEnvironment.getApplication()).query(sql, null);
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.append(i == 0 ? "" : "|").append(c.getString(i));
			}
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	private EcoDrivingRecordActivity start() {
		mRecord = Robolectric.buildActivity(EcoDrivingRecordActivity.class, new Intent()).setup();
		return mRecord.get();
	}

	/** Lets the 5-second timers run (a location sample, then a fresh CAN agent) until the record has n samples. */
	private static void driveUntil(int samples) {
		// The clock is advanced only after both values are registered, so that samples carry speed
		// and fuel.
		UiWait.until(() -> CanDaemon.isRegistered(SPEED) && CanDaemon.isRegistered(FUEL));
		UiWait.until(() -> {
			// The row count is checked again after each advance, so the wait stops as soon as
			// enough samples exist.
			if (rows("SELECT id FROM eco_record_detail").size() < samples) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			}
			return rows("SELECT id FROM eco_record_detail").size() >= samples;
		});
	}

	private static Dialog uploadFailedDialog() {
		Dialog dialog = TestState.dialogWith(R.id.exit_warning_dialog_body_txt);
		// The body text is checked to be sure this is the upload-failed dialog and not another
		// dialog with the same layout.
		assertEquals("上傳失敗，是否重試？", ((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).getText().toString());
		return dialog;
	}

	@Test
	public void recordsSpeedAndFuelWithTheLocationAndUploadsOnStop() {
		CanDaemon.set(SPEED, 480);
		CanDaemon.set(FUEL, 57);
		EcoDrivingRecordActivity eco = start();
		driveUntil(2);
		String at = (int) (LAT * 1E6) + "|" + (int) (LNG * 1E6);
		// Both samples hold the first record, the stored user and car, and the converted values 60
		// and 5.7.
		assertEquals(List.of("1|A123456789|ABC-1234|" + at + "|60|5.7", "1|A123456789|ABC-1234|" + at + "|60|5.7"),
				rows("SELECT recordId, userId, carId, lat, lng, speed, round(fuelConsuming, 1) FROM eco_record_detail"));

		eco.findViewById(R.id.ecodriving_stop_record_btn).performClick();
		UiWait.until(eco::isFinishing);
		// A successful upload finishes the screen with RESULT_OK, shows the done toast and sets
		// the record's end time.
		assertEquals(Activity.RESULT_OK, shadowOf(eco).getResultCode());
		assertEquals("記錄已完成", TestState.toastContent());
		JsonObject upload = State.log("UploadEcoFootPrint").get(0);
		assertEquals("ABC-1234", upload.get("carId").getAsString());
		JsonArray samples = upload.getAsJsonArray("records");
		assertEquals(2, samples.size());
		JsonObject first = samples.get(0).getAsJsonObject();
		assertEquals(at, first.get("lat").getAsString() + "|" + first.get("lng").getAsString());
		// The uploaded fuel is sent as a whole number: 5.7 is sent as "5".
		assertEquals("5", first.get("fuel").getAsString());
		assertFalse(rows("SELECT endTime FROM eco_record WHERE endTime IS NOT NULL").isEmpty());
	}

	@Test
	public void aFailedUploadIsRetriedWithoutClosingTheScreen() {
		CanDaemon.set(SPEED, 640);
		CanDaemon.set(FUEL, 83);
		EcoDrivingRecordActivity eco = start();
		driveUntil(1);
		StubServer.down("UploadEcoFootPrint");
		eco.findViewById(R.id.ecodriving_stop_record_btn).performClick();
		Dialog failed = uploadFailedDialog();
		StubServer.reset();
		// The left button retries the upload, which succeeds now that the server is reset.
		failed.findViewById(R.id.exit_warning_dialog_left_btn).performClick();
		UiWait.until(() -> State.log("UploadEcoFootPrint").size() == 1);
		// 8.3 is sent as "8", following the same whole-number rule as in the first test.
		assertEquals("8", State.log("UploadEcoFootPrint").get(0).getAsJsonArray("records").get(0).getAsJsonObject().get("fuel").getAsString());
		UiWait.settle();
		// After the retried upload succeeds, the screen stays open.
		assertFalse(eco.isFinishing());
	}

	@Test
	public void stoppingBeforeAnySampleCanBeAbandoned() {
		EcoDrivingRecordActivity eco = start();
		// Back asks before the drive ends, and the screen stays until the user chooses.
		eco.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		eco.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Dialog remind = TestState.dialogWith(R.id.exit_warning_dialog_body_txt);
		assertFalse(eco.isFinishing());
		// Dismissing the reminder leaves recording on, so that stop can then be pressed.
		remind.dismiss();
		eco.findViewById(R.id.ecodriving_stop_record_btn).performClick();
		// The server takes no empty drive.
		uploadFailedDialog().findViewById(R.id.exit_warning_dialog_right_btn).performClick();
		assertTrue(eco.isFinishing());
		// Abandoning finishes with RESULT_CANCELED, leaves no record row and sends no upload.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(eco).getResultCode());
		assertTrue(rows("SELECT recordId FROM eco_record").isEmpty());
		assertTrue(State.log("UploadEcoFootPrint").isEmpty());
	}

	@Test
	public void leavingWhileTheAgentConnectsClosesIt() {
		List<Runnable> background = new ArrayList<Runnable>();
		// Background AsyncTask work is collected instead of run, so the agent's connection is
		// still pending when the screen pauses.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		CanDaemon.set(SPEED, 480);
		start();
		// Pausing is enough to finish this screen.
		mRecord.pause();
		assertTrue(mRecord.get().isFinishing());
		// The agent's connection ends after the screen has dropped it.
		background.forEach(Runnable::run);
		// Running the main looper delivers the results that the background tasks posted, after
		// which the speed value must no longer be registered.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(CanDaemon.isRegistered(SPEED));
	}
}
