/*
 * Shows the app name and its version on a screen with no title bar. A close button finishes the
 * activity, and a disclaimer button opens a full-screen dialog that shows the EULA page from the
 * app's assets. The dialog's agree and disagree buttons are hidden, so the dialog only closes.
 */
package tw.com.ralvivan.imove.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import tw.com.ralvivan.imove.R;

/**
 * 關於：顯示APP名稱與版本，可開啟免責聲明。
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);

		// Stays empty if the package lookup fails, so the label then shows the app name followed
		// by a single space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.app_info)).setText(getString(R.string.app_name) + " " + version);

		Button close = (Button) findViewById(R.id.close_btn);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button disclaimer = (Button) findViewById(R.id.disclaimer_btn);
		disclaimer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayDisclaimerDialog();
			}
		});
	}

	private void displayDisclaimerDialog() {
		// A new dialog is built on every press; setCancelable also lets the system back key
		// dismiss it, not only the close button.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.disclaimer_dialog_layout);
		dialog.setCancelable(true);
		WebView webView = (WebView) dialog.findViewById(R.id.disclaimer_dialog_webview);
		// The page is read from the app's own assets, so it needs no network.
		webView.loadUrl("file:///android_asset/eula.html");
		// Only reading here: the agree buttons belong to the login page.
		dialog.findViewById(R.id.im_argee_btn).setVisibility(View.GONE);
		dialog.findViewById(R.id.im_disargee_btn).setVisibility(View.GONE);
		Button btnClose = (Button) dialog.findViewById(R.id.disclaimer_dialog_close_btn);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
