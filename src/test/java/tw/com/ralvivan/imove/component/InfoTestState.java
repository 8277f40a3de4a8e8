package tw.com.ralvivan.imove.component;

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
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.common.SystemLocation;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;

/**
 * For the weather, news, horoscope, lunar, stock and social tests: a fresh run at a place (data
 * reloaded; the app's user, location and loading flag forgotten, as Robolectric keeps static
 * fields), the home started as the launcher starts it, and what the screens show.
 */
public class InfoTestState {

	public static void reset(double lat, double lng) {
		StubServer.start();
		StubServer.reset();
		forget(UserInfo.class, "mUserInfo");
		forget(SystemLocation.class, "instance");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		DefaultLayoutWithMapActivity.setFinishLoading();
		ShadowToast.reset();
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

	public static ModuleMenuTest3 startHome() {
		return start(ModuleMenuTest3.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The screen that the activity started last. */
	public static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return start(screen, next);
	}

	/** The screen that the home's routing (ModuleMenuTest3.action) opens for a module. */
	public static <T extends Activity> T openFromHome(int module, Class<T> screen) {
		ModuleMenuTest3 home = startHome();
		ModuleMenuTest3.action(home, module);
		return follow(home, screen);
	}

	public static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.menu_title_txt)).getText().toString();
	}

	/** The right tab's page stack (tab counts from 0). */
	public static ViewGroup tab(Activity activity, int tab) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.layout_flipper)).getChildAt(tab);
	}

	/** The text of the app's own toast (PopupDialog's layout), once shown. */
	public static String toast() {
		UiWait.until(() -> ShadowToast.getLatestToast() != null);
		String text = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_content)).getText().toString();
		ShadowToast.reset();
		return text;
	}

	/** The latest dialog once it shows the view (progress dialogs come and go before it). */
	public static Dialog dialogWith(int id) {
		UiWait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** The texts of the views with this id under the view, in order. */
	public static List<String> texts(View view, int id) {
		List<String> texts = new ArrayList<String>();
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
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
