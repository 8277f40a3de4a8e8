/*
 * Shows a map with the traffic layer on. It reuses the shared map layout but hides the home button
 * and left menu, and turns the back button into a link to an external navigation app. Its start
 * and stop hooks report visibility to the application and broadcast resume or pause actions.
 */
package tw.com.ralvivan.imove.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import tw.com.ralvivan.imove.IMoveApplication;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;

public class DisplayTrafficActivity2 extends DefaultLayoutWithMapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRightMenuNum(0);
		setupMapView(0);

		mButtonBack.setPadding(70, 0, 0, 0);
		mButtonBack.setTextSize(11);
		mButtonBack.setText(getString(R.string.return_navi));
		mButtonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				returnToNavi();
			}
		});

		mButtonHome.setVisibility(View.GONE);
		mMapView.setTrafficEnabled(true);
		mLeftMenuBtnClose.setVisibility(View.GONE);
		mLeftmenu_layout.setVisibility(View.GONE);
		speed_lp.setMargins(10, speed_lp.topMargin, speed_lp.rightMargin, speed_lp.bottomMargin);

	}

	private void returnToNavi() {
		Intent test = new Intent();
		Bundle bundle = new Bundle();
		// Targets the navigation app's main activity by package and class name. The extra names
		// the screen it should open, and finish() drops this map from the back stack.
		test.setClassName("com.caltazo.navi", "com.caltazo.navi.MainActivity");
		bundle.putString("NAVI_ACTIVITY", "FREEWAY_CAMERA");
		test.putExtras(bundle);

		startActivity(test);
		finish();
	}

	/**
	 * Left empty, so the base class's POI list callbacks do nothing on this screen.
	 */
	@Override
	public void resetPoiBackground() {
	}

	@Override
	public void scrollPoiList(int index) {
	}

	@Override
	public void onStart() {
		super.onStart();

		Intent intent = new Intent("com.caltazo.action.lifego_resume");
		sendBroadcast(intent);

		IMoveApplication.activityStarted();
	}

	@Override
	protected void onStop() {
		// Decremented before the check, so the background test already counts this activity as
		// stopped.
		IMoveApplication.activityStopped();
		if (IMoveApplication.isApplicationOnBackground()) {
			Log.i("MonitorApps", "LifeGO+ 已在背景");
			Intent intent = new Intent("com.caltazo.action.lifego_pause");
			sendBroadcast(intent);
		}

		super.onStop();
	}
}
