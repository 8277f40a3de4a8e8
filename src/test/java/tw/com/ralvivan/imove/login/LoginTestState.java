package tw.com.ralvivan.imove.login;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.SystemLocation;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;

/**
 * For the login and home tests: a fresh run (the stand-in's data reloaded, and the app's user and
 * location singletons forgotten, since Robolectric keeps static fields from test to test), the
 * home started from the launcher, and the text of the app's own toast.
 */
public class LoginTestState {

	public static void freshRun() throws Exception {
		StubServer.start();
		StubServer.reset();
		forgetSingletons();
	}

	/** Also after each test, so that later tests do not meet this run's user. */
	public static void forgetSingletons() throws Exception {
		forget(UserInfo.class, "mUserInfo");
		forget(SystemLocation.class, "instance");
	}

	private static void forget(Class<?> owner, String field) throws Exception {
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	public static ActivityController<ModuleMenuTest3> startHome() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(ModuleMenuTest3.class, launch).setup();
	}

	/** The content line of the latest toast (PopupDialog.createCustomToast's own view), or null. */
	public static String toastContent() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_content)).getText().toString();
	}

	/** The drawable resource that a tile shows. */
	public static int tileImage(ModuleMenuTest3 home, int tileId) {
		return shadowOf(((android.widget.ImageView) home.findViewById(tileId)).getDrawable()).getCreatedFromResId();
	}
}
