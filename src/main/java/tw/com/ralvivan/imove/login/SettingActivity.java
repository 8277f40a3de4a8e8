/*
 * Full-screen settings screen that shows the current API base URL. It lets the user switch between
 * the first two domains in the apiServerDomainList resource, and refreshes the label after each
 * switch. Back is ignored unless this is the task's root. Start and stop report visibility to the
 * application and broadcast resume or pause actions.
 */
package tw.com.ralvivan.imove.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import tw.com.ralvivan.imove.IMoveApplication;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.SystemObj;

public class SettingActivity extends Activity {

	private TextView tvServer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.setting);

		tvServer = (TextView) findViewById(R.id.tvServer);
		tvServer.setText(SystemObj.getApiBaseUrl());
	}

	public void closeButtonHandler(View view) {
		finish();
	}

	public void saveButtonHandler(View view) {
		String[] apiServerDomainList = getResources().getStringArray(R.array.apiServerDomainList);

		// If the current domain equals entry 0, it becomes entry 1. Any other value, including one
		// not in the list, resets to entry 0.
		if (apiServerDomainList[0].equals(SystemObj.getApiServerDomain())) {
			SystemObj.setApiServerDomain(apiServerDomainList[1]);
		} else {
			SystemObj.setApiServerDomain(apiServerDomainList[0]);
		}

		tvServer.setText(SystemObj.getApiBaseUrl());
	}

	@Override
	public void onBackPressed() {
		// With other activities below this one in the task, back does nothing, and the close
		// button is the way out.
		if (isTaskRoot()) {
			super.onBackPressed();
		}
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
		IMoveApplication.activityStopped();
		if (IMoveApplication.isApplicationOnBackground()) {
			Log.i("MonitorApps", "LifeGO+ 已在背景");
			Intent intent = new Intent("com.caltazo.action.lifego_pause");
			sendBroadcast(intent);
		}

		super.onStop();
	}

}
