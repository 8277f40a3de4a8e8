package tw.com.ralvivan.imove.component.traffic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.common.SystemLocation;
import tw.com.ralvivan.imove.component.CustomDialog;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;

/**
 * For the traffic tests: a fresh run (the stand-in's data reloaded, the app's location, user and
 * static loading flags forgotten, as Robolectric keeps static fields from test to test), the user
 * near Xizhi (汐止), the screens opened from the home, and what the screens show.
 */
class TrafficTestState {

	private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

	void reset() {
		StubServer.start();
		StubServer.reset();
		forget(UserInfo.class, "mUserInfo");
		forget(SystemLocation.class, "instance");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.065);
		here.setLongitude(121.645);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		DefaultLayoutWithMapActivity.setFinishLoading();
		RealTimeTrafficActivityUiHelper.setFinishLoading();
		RealTimeTrafficActivity.setFinishLoading();
		ShadowToast.reset();
	}

	/** Destroys the screens opened (stopping the nearest-route polling). */
	void close() {
		for (ActivityController<?> c : mOpened) {
			c.pause().stop().destroy();
		}
	}

	private static void forget(Class<?> owner, String name) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the home with the launch intent, taps the tile and opens the screen it starts. */
	<T extends Activity> ActivityController<T> fromHome(Intent launch, int tile, Class<T> screen) {
		ModuleMenuTest3 home = Robolectric.buildActivity(ModuleMenuTest3.class, launch).setup().get();
		if (tile != 0) {
			home.findViewById(tile).performClick();
		}
		Intent next = shadowOf(home).getNextStartedActivity();
		if (!screen.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("opened " + next);
		}
		ActivityController<T> c = Robolectric.buildActivity(screen, next).setup();
		mOpened.add(c);
		return c;
	}

	/** The text of the app's own toast (PopupDialog's layout), once one is shown. */
	static String toast() {
		UiWait.until(() -> ShadowToast.getLatestToast() != null);
		String text = text(ShadowToast.getLatestToast().getView(), R.id.toast_content);
		ShadowToast.reset();
		return text;
	}

	/** The camera dialog on screen, once one shows. */
	static CustomDialog cameraDialog() {
		UiWait.until(() -> shown(CustomDialog.class) != null);
		return (CustomDialog) shown(CustomDialog.class);
	}

	/** The latest dialog on screen holding a view with this id. */
	static Dialog dialogWith(int id) {
		UiWait.until(() -> shownWith(id) != null);
		return shownWith(id);
	}

	static Dialog shown(Class<?> type) {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && type.isInstance(d)) {
				found = d;
			}
		}
		return found;
	}

	private static Dialog shownWith(int id) {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(id) != null) {
				found = d;
			}
		}
		return found;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The row of the list at position, once the list shows it. */
	static View row(ListView list, int position) {
		UiWait.until(() -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	/** The texts of the views with this id in each row of the list. */
	static List<String> column(ViewGroup list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(text(list.getChildAt(i), id));
		}
		return texts;
	}
}
