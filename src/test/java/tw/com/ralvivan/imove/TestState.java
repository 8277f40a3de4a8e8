package tw.com.ralvivan.imove;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import tw.com.ralvivan.imove.common.SystemLocation;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;

/**
 * The tests' run and what the screens show. As a rule (@Rule), each test gets a fresh run: the
 * stand-in's data reloaded and the app's user and location singletons forgotten, since Robolectric
 * keeps static fields from test to test; then the rule's start (a place, a user); after the test,
 * the screens kept are destroyed and the singletons forgotten again. The static methods put the user
 * at a place or sign them in, start the home as the launcher starts it, and read the screens.
 */
public class TestState extends ExternalResource {

	/** The user of the place, favourite, art and discount tests. */
	public static final String USER = "A123456789";

	/**
	 * Only screens passed to keep() land here, and only these are destroyed after the test;
	 * screens from startHome, start or follow stay open unless kept.
	 */
	private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();
	/**
	 * Null for the plain rule: each test gets the fresh run and nothing more.
	 */
	private final Runnable mStart;

	public TestState() {
		this(null);
	}

	/** A rule whose tests start, after the fresh run, with start. */
	protected TestState(Runnable start) {
		mStart = start;
	}

	/** A rule whose tests start at the place (startAt). */
	public static TestState at(double lat, double lng) {
		// The place is captured now but set in before(), after the fresh run, so every test of the
		// class starts there.
		return new TestState(() -> startAt(lat, lng));
	}

	/** A rule whose tests start with USER signed in at Taipei 101: the place, favourite, art and discount tests. */
	public static TestState userAtTaipei101() {
		return new TestState(() -> {
			signIn(USER);
			startAt(25.0336115, 121.5644445);
		});
	}

	@Override
	protected void before() {
		// The fresh run must come first: its forgetSingletons would otherwise drop the user that
		// the start has just signed in.
		freshRun();
		if (mStart != null) {
			mStart.run();
		}
	}

	/** Destroys the screens kept (stopping their timers and polling), then forgets the singletons. */
	@Override
	protected void after() {
		for (ActivityController<?> c : mOpened) {
			// Controllers from setup() are resumed, so each one is walked down the lifecycle in
			// order.
			c.pause().stop().destroy();
		}
		// Runs after the destroy, so a user or location singleton that the destroyed screens
		// create again is still dropped.
		forgetSingletons();
	}

	/** Keeps the screen, to destroy it after the test. */
	public <T extends Activity> ActivityController<T> keep(ActivityController<T> screen) {
		mOpened.add(screen);
		return screen;
	}

	/**
	 * Static so that a test can start over midway, as the art tests do before moving the phone.
	 * This also forgets the rule's signed-in user.
	 */
	public static void freshRun() {
		StubServer.start();
		StubServer.reset();
		forgetSingletons();
	}

	/** Also after each test, so that later tests do not meet this run's user. */
	public static void forgetSingletons() {
		// The names must match the private static fields exactly; after a rename, forget throws
		// and every test fails.
		forget(UserInfo.class, "mUserInfo");
		forget(SystemLocation.class, "instance");
	}

	private static void forget(Class<?> owner, String name) {
		try {
			// getDeclaredField sees only fields declared on that class itself, not on its
			// superclasses.
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			// With a null target this works only for a static field; an instance field makes set
			// throw NullPointerException, which is not caught here.
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			// A missing or renamed field fails the test instead of leaving the singleton alive.
			throw new AssertionError(e);
		}
	}

	/** The phone at a place: GPS on, with its last fix there. */
	public static void locate(double lat, double lng) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		// Stamped with the current time rather than 0, so the last known location looks recent.
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled as well as given a location, so the app finds GPS on.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** A screen test's start at a place: the location, the map screens' loading flag cleared, no toast yet. */
	public static void startAt(double lat, double lng) {
		locate(lat, lng);
		DefaultLayoutWithMapActivity.setFinishLoading();
		// Clears toasts left by the previous test, so toast() waits for this test's own.
		ShadowToast.reset();
	}

	/** The account that the app's user holds. */
	public static void signIn(String account) {
		UserInfo.getUser(RuntimeEnvironment.getApplication()).setAccount(account);
	}

	/** A registered user as the login stores it (type null for an owner registered by national ID). */
	public static void storeUser(String account, String carId, String type) {
		// commit() rather than apply() writes synchronously, so a screen started right after reads
		// these values. REGISTER_STATUS true marks the user as registered.
		RuntimeEnvironment.getApplication().getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).edit()
				.putString("ACCOUNT", account).putString("CAR_ID", carId).putString("TYPE", type)
				.putBoolean("REGISTER_STATUS", true).commit();
	}

	public static ActivityController<ModuleMenuTest3> startHome() {
		// ACTION_MAIN with CATEGORY_LAUNCHER, so the home takes the same path as when it is
		// launched from the launcher.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// The controller is not kept; pass it to keep() for it to be destroyed after the test.
		return Robolectric.buildActivity(ModuleMenuTest3.class, launch).setup();
	}

	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The screen that the activity started last. */
	public static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails with both class names when another screen was started. When nothing was started,
		// next is null and this throws NullPointerException.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The new screen is built from the started intent itself, so it receives the extras the
		// app set.
		return start(screen, next);
	}

	/** The screen that the home's routing (ModuleMenuTest3.action) opens for a module. */
	public static <T extends Activity> T openFromHome(int module, Class<T> screen) {
		ModuleMenuTest3 home = startHome().get();
		ModuleMenuTest3.action(home, module);
		return follow(home, screen);
	}

	/** The drawable resource that a tile shows. */
	public static int tileImage(ModuleMenuTest3 home, int tileId) {
		return shadowOf(((ImageView) home.findViewById(tileId)).getDrawable()).getCreatedFromResId();
	}

	public static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.menu_title_txt)).getText().toString();
	}

	/** The right tab's page stack (tab counts from 0). */
	public static ViewGroup tab(Activity activity, int tab) {
		// getChildAt returns null for a tab past the last one.
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.layout_flipper)).getChildAt(tab);
	}

	/** The text of the app's own toast (PopupDialog's layout), once one is shown. */
	public static String toast() {
		UiWait.until(() -> ShadowToast.getLatestToast() != null);
		String text = text(ShadowToast.getLatestToast().getView(), R.id.toast_content);
		// Reset so that the next call waits for a new toast instead of returning this one again.
		ShadowToast.reset();
		return text;
	}

	/** The text of the latest toast (PopupDialog.createCustomToast's own view), or null. */
	public static String toastContent() {
		Toast toast = ShadowToast.getLatestToast();
		// Unlike toast(), this neither waits nor resets.
		return toast == null ? null : text(toast.getView(), R.id.toast_content);
	}

	/** The latest dialog once it shows the view (progress dialogs come and go before it). */
	public static Dialog dialogWith(int id) {
		// All three checks are needed: a progress dialog shown in between would otherwise be
		// returned in place of the wanted one.
		UiWait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Opens the button's pick list (counties, categories) and picks the named row. */
	public static void pick(View button, String name) {
		button.performClick();
		Dialog list = dialogWith(R.id.generic_list);
		ListView rows = list.findViewById(R.id.generic_list);
		// The list may be filled in the background after the dialog shows.
		UiWait.until(() -> rows.getAdapter() != null);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// A null convertView builds a fresh row, so rows that are off screen are checked too.
			View row = rows.getAdapter().getView(i, null, rows);
			if (name.equals(((TextView) row.findViewById(R.id.generic_list_item_txt)).getText().toString())) {
				// The position is passed as the id as well, so the listener sees id == position.
				rows.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The titles in the map's left panel, in order. */
	public static List<String> near(Activity screen) {
		return texts(screen.findViewById(R.id.left_panel_linear_single_list), R.id.map_left_panel_poi_list_item_title_txt);
	}

	/** The labels of the result lists on screen, in order. */
	public static List<String> labels(Activity screen) {
		return texts(screen.getWindow().getDecorView(), R.id.item_label);
	}

	/** The texts that the adapter's rows show in the view with this id. */
	public static List<String> rowTexts(AdapterView<?> parent, int id) {
		List<String> texts = new ArrayList<String>();
		// A parent with no adapter yet makes this throw NullPointerException.
		Adapter adapter = parent.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.add(text(adapter.getView(i, null, parent), id));
		}
		return texts;
	}

	/** The texts of the views with this id under the view, in order. */
	public static List<String> texts(View view, int id) {
		List<String> texts = new ArrayList<String>();
		// Buttons count too, since Button extends TextView. The search is depth-first, parent
		// before children, so the result follows layout order.
		if (view.getId() == id && view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
			}
		}
		return texts;
	}

	public static String text(View view, int id) {
		// Throws NullPointerException when no view has the id, and ClassCastException when that
		// view is not a TextView.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The first view under the view whose text is this text (a row, a button). */
	public static View withText(View view, String text) {
		// Depth-first, and the view itself is checked before its children. Returns null when
		// nothing matches; one test relies on that to see that a button has gone.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
