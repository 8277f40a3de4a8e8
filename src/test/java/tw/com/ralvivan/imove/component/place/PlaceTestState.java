package tw.com.ralvivan.imove.component.place;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.common.SystemLocation;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.login.UserInfo;

/**
 * A fresh run for the place tests (Robolectric keeps static fields: the app's user, location and
 * loading flag are forgotten), A123456789 signed in at Taipei 101, and what the screens show.
 */
public class PlaceTestState {

	public static final String USER = "A123456789";

	public static void reset() {
		StubServer.start();
		StubServer.reset();
		forget(UserInfo.class, "mUserInfo");
		forget(SystemLocation.class, "instance");
		Context app = RuntimeEnvironment.getApplication();
		UserInfo.getUser(app).setAccount(USER);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.0336115);
		here.setLongitude(121.5644445);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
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

	/** The text of the app's own toast (PopupDialog's layout), once one is shown. */
	public static String toast() {
		UiWait.until(() -> ShadowToast.getLatestToast() != null);
		String text = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_content)).getText().toString();
		ShadowToast.reset();
		return text;
	}

	/** The latest dialog once it holds the view (progress dialogs come and go before it). */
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

	/** The first view under the view whose text is this text (a row, a button). */
	public static View withText(View view, String text) {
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
