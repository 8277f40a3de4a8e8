/*
 * Runs the login screen: it reads an account field and a licence field, requires the agreement box
 * to be checked, and signs in through one of two background tasks, picked by whether the account
 * text contains a fixed prefix. Each task calls a remote service with a bounded retry loop and
 * writes its results into the shared UserInfo object and into activity fields such as mAccountId,
 * mLicenseNo and mUserType. On success the flow picks a car, runs an update check, or goes
 * straight to saveUserInfoAndOpenModuleMenu, which copies those fields into UserInfo, starts
 * MyCarActivity and finishes. onResume schedules a network check whose result gates the login
 * button through isTurnOnNetwork and brings up a dialog with settings and phone options when the
 * device is offline. A separate update path downloads an APK and hands it to the system installer:
 * showUpdateDialog starts DownloadAPPTask, which then calls InstallApplication.
 */
package tw.com.ralvivan.imove.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.IMoveApplication;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GPSchecker;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.Network;
import tw.com.ralvivan.imove.common.SystemLocation;
import tw.com.ralvivan.imove.component.mycar.MyCarActivity;
import tw.com.ralvivan.imove.model.Login;
import tw.com.ralvivan.imove.model.UpdateInfo;
import tw.com.ralvivan.imove.widget.GenericListDialogAdapter;
import tw.com.ralvivan.imove.widget.PopupDialog;

/**
 * Login state lives in fields shared between the UI thread and the inner AsyncTasks. The tasks
 * write mAccountId, mId, mUserType and mLicenseNo, and saveUserInfoAndOpenModuleMenu reads them
 * later on the UI thread.
 */
public class LoginActivity2 extends Activity {

	private static final String TAG = "LoginActivity2";

	private static final String APPLICATION_PACKAGE_NAME = "tw.com.ralvivan.imove";
	private static final String APPLICATION_APK_NAME = "lifegoplus.apk";

	private static final String FORGET_PASSWORD_LINK_URL = "http://www.carportal.example/imove/user/password/initial3?brand=LUXGEN";
	/**
	 * Opened in an external browser when the register link is tapped.
	 */
	private static final String REGISTER_LINK_URL = "http://www.carportal.example/imove/user/carregister/initial?scene=nonleft&brand=LUXGEN";
	/**
	 * When true, the next performLogin call only resets it to false and does nothing else, so that
	 * one login attempt is swallowed.
	 */
	private boolean OPEN_MAP = false;

	private EditText mNationalIdText;
	private EditText licenseNoTxt;

	private String mLicenseNo;
	private String mNationalId;
	private String mId;
	private String mAccountId;
	/**
	 * Set only on the prefixed-account path, to the second underscore-separated piece of the
	 * account text. setupC2DM logs it.
	 */
	private String mUserId; // For C2DM

	private String mUserType;
	private Button loginButton;

	private Button cancelButton;

	private CheckBox mArgeeCheckBox;

	private ProgressDialog mOpeningProgressDialog;

	private Dialog mCheckNetworkDialog;

	private Dialog mTransitionDialog;

	/**
	 * Result codes returned by doInBackground of both login tasks and compared in their
	 * onPostExecute.
	 */
	private static final int LOGIN_SUCCESS = 0;
	private static final int LOGIN_ERROR_NETWORK_UNAVAILABLE = 2;
	private static final int LOGIN_FAILURE = 4;
	private static final int LOGIN_NO_ARGEE = 5;

	/**
	 * Message code the onResume timer sends to aHandler to start CheckNetworkTask.
	 */
	private static final int CHECK_NETWORK_AFTER_RESUME = 1;
	private static final int TRANSTRATION_DIALOG_CLOSED = 0;

	private ProgressDialog mCheckGPSProgressDialog;

	/**
	 * Written by DownloadAPPTask on its worker thread, then read in its onPostExecute and in
	 * InstallApplication.
	 */
	private boolean isDownloadSuccessed = false;
	private boolean isShowUpdateDialog = false;
	/**
	 * Stays false until CheckNetworkTask reports a connection, so a login click before the first
	 * check completes opens the offline dialog.
	 */
	private boolean isTurnOnNetwork = false;
	/**
	 * Switches showNoNetworkSelectionDialog to its GPS wording and makes its first button open
	 * location settings.
	 */
	private boolean isCheckGPSDialog = false;
	private boolean isAutoLogin = false;

	/**
	 * Created on the UI thread, so the message posted from the Timer thread in onResume is handled
	 * on the main thread, where the AsyncTask is started.
	 */
	private Handler aHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_NETWORK_AFTER_RESUME:
				new CheckNetworkTask().execute();
				break;

			default:
				break;
			}
		}
	};
	/** Intent Action */
	private String strCaller = "";
	/**
	 * Both start as empty strings and change only in onNewIntent. They become the literal "NULL"
	 * when the new intent carries no extras.
	 */
	private String strAction = "";

	/**
	 * Writes into the UserInfo object returned for this context. The licence number is stored
	 * twice, as license_no and as the car id.
	 */
	private void saveUserInfo(String accountId, String licenseNo, String id,
			String userType) {
		UserInfo aUserInfo = UserInfo.getUser(this);
		aUserInfo.setAccount(accountId);
		aUserInfo.setLicense_no(licenseNo);
		aUserInfo.setId(id);
		aUserInfo.setType(userType);
		aUserInfo.setCarId(licenseNo);
		Log.w("test", licenseNo + "==========licenseNo");
	}

	/**
	 * Final step of every successful login path. It saves the user, forwards the launch extras to
	 * MyCarActivity, and finishes this activity so Back does not return to the login screen.
	 */
	private void saveUserInfoAndOpenModuleMenu() {
		Log.w("mmm", mAccountId + "==========saveUserInfoAndOpenModuleMenu");
		saveUserInfo(mAccountId, mLicenseNo, mId, mUserType);

		Intent intent = new Intent(LoginActivity2.this, MyCarActivity.class);
		// CLEAR_TOP together with SINGLE_TOP brings an existing MyCarActivity to the front,
		// delivering the extras through its onNewIntent instead of creating a second instance
		// above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		// 可以根據ACTION，來判斷LAUNCH來源以及做相對應的事情
		bundle.putString("CALLER", strCaller);
		bundle.putString("ACTION", strAction);
		// The remaining keys are copied as-is from the intent that launched this screen. Any key
		// missing there is stored as null.
		bundle.putString("subAction", getIntent().getStringExtra("subAction"));
		bundle.putString("poiName", getIntent().getStringExtra("poiName"));
		bundle.putString("lat", getIntent().getStringExtra("lat"));
		bundle.putString("lng", getIntent().getStringExtra("lng"));
		bundle.putString("mainCatId", getIntent().getStringExtra("mainCatId"));
		bundle.putString("subCatId", getIntent().getStringExtra("subCatId"));
		bundle.putString("keyword", getIntent().getStringExtra("keyword"));
		bundle.putString("freewayId", getIntent().getStringExtra("freewayId"));
		bundle.putString("freewayRouteId",
				getIntent().getStringExtra("freewayRouteId"));
		bundle.putString("direction", getIntent().getStringExtra("direction"));

		bundle.putString("countyId", getIntent().getStringExtra("countyId"));
		bundle.putString("spotId", getIntent().getStringExtra("spotId"));

		bundle.putString("packageName",
				getIntent().getStringExtra("packageName"));

		Log.i(TAG, "Bundle Caller=" + strCaller);
		Log.i(TAG, "Bundle Action=" + strAction);
		intent.putExtras(bundle);

		startActivity(intent);
		// Closing any opening or transition dialog before finish keeps a showing dialog from
		// outliving the activity's window.
		dismissTransitionDialog();

		if (isAutoLogin) {
			APIUtils.doAnalyze(LoginActivity2.this, "main.homepage", "");
		}
		LoginActivity2.this.finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, otherwise the platform throws. That
		// is why the window flags come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.login);

		// Captured as final so the login click listener can pass it to the offline dialog, which
		// reads the sales phone at the time of the click.
		final UserInfo aUserInfo = UserInfo.getUser(LoginActivity2.this);

		// Called only for its side effect; the returned instance is discarded.
		SystemLocation.getInstance(LoginActivity2.this);

		mNationalIdText = (EditText) findViewById(R.id.account_edit_txt);
		licenseNoTxt = (EditText) findViewById(R.id.license_no_txt);
		mArgeeCheckBox = (CheckBox) findViewById(R.id.argee_check_box);

		loginButton = (Button) findViewById(R.id.login_btn);
		loginButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Login proceeds only after the last network check succeeded. Otherwise the
				// offline dialog opens again.
				if (isTurnOnNetwork) {
					performLogin();
				} else {
					if (!isTurnOnNetwork)
						showNoNetworkSelectionDialog(aUserInfo);
				}

			}
		});

		cancelButton = (Button) findViewById(R.id.login_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				LoginActivity2.this.finish();
			}
		});

		TextView aboutButton = (TextView) findViewById(R.id.about_link);
		aboutButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity2.this,
						AboutActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});

		TextView member_readme = (TextView) findViewById(R.id.member_readme);
		member_readme.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				displayDialog();

			}
		});

		TextView registerButton = (TextView) findViewById(R.id.register_btn);
		registerButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Hands the registration page to whichever app handles web links.
				Intent intent = new Intent("android.intent.action.VIEW",
						Uri.parse(REGISTER_LINK_URL));
				startActivity(intent);
			}
		});
	}

	/**
	 * Shows the bundled licence page full-screen. It cannot be cancelled, and its close button is
	 * hidden, so the user must press agree or disagree, which checks or unchecks the box
	 * performLogin tests.
	 */
	private void displayDialog() {
		final Dialog dialog = new Dialog(LoginActivity2.this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.disclaimer_dialog_layout);
		dialog.setCancelable(false);
		WebView webView = (WebView) dialog
				.findViewById(R.id.disclaimer_dialog_webview);
		webView.loadUrl("file:///android_asset/eula.html");
		Button btnClose = (Button) dialog
				.findViewById(R.id.disclaimer_dialog_close_btn);
		btnClose.setVisibility(View.GONE);

		Button btnArgee = (Button) dialog.findViewById(R.id.im_argee_btn);
		btnArgee.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mArgeeCheckBox.setChecked(true);
				dialog.dismiss();
			}
		});

		Button btnDisArgee = (Button) dialog.findViewById(R.id.im_disargee_btn);
		btnDisArgee.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mArgeeCheckBox.setChecked(false);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// For C2DM
	private void setupC2DM() {
		// Get senderId
		final String strSenderId = getResources()
				.getString(R.string.c2dmSenderId);
		// Registration
		C2DMessaging.register(this, strSenderId);
		// register only starts registration with the sender id read from resources. mUserId is
		// null here unless the prefixed-account path set it.
		Log.i("C2DM", "C2DM start regist with SenderId = " + strSenderId
				+ " , with userId = " + mUserId);
	}

	@Override
	public void onBackPressed() {
		// Back is honoured only when this activity is the root of its task; in any other case
		// pressing Back does nothing.
		if (isTaskRoot()) {
			super.onBackPressed();
		}
	}

	/**
	 * Validation runs in order. If either field is empty a toast appears; if the box is unchecked
	 * a different toast appears; an account without the prefix goes to LoginTask, which registers
	 * with nationalId and carId; an account with the prefix goes to LoginTask2. For example, an
	 * account of the prefix followed by "u42" yields mUserId "u42", and the licence field text is
	 * sent as the password.
	 */
	private void performLogin() {
		if (OPEN_MAP) {
			OPEN_MAP = false;
		} else {
			mNationalId = mNationalIdText.getText().toString();
			mLicenseNo = licenseNoTxt.getText().toString();
			String strTmp;
			// Both fields must be non-empty; whitespace is not trimmed, so a single space passes
			// this check.
			if (!mNationalId.equals("") && !mLicenseNo.equals("")) {
				if (!mArgeeCheckBox.isChecked()) {
					strTmp = getResources().getString(
							R.string.no_select_check_box);
					PopupDialog.createCustomToast(this, getResources()
							.getString(R.string.login_input_error_toast_title),
							strTmp);
				} else if (mNationalId.indexOf("yulonlifegoplus_") == -1) {
					LoginTask login = new LoginTask(mNationalId, mLicenseNo);
					login.execute();
				} else {
					// The user id follows the prefix's underscore
					mUserId = mNationalId.split("_")[1];
					LoginTask2 login = new LoginTask2(mUserId, mLicenseNo);
					login.execute();
				}
			} else {
				dismissTransitionDialog();
				strTmp = getResources().getString(R.string.login_input_error);
				PopupDialog.createCustomToast(this, getResources().getString(
						R.string.login_input_error_toast_title), strTmp);
			}
		}
	}

	/**
	 * Login through the registration call. A status code of "000" or "006" counts as success, and
	 * any other code counts as failure, with the stored identity cleared.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Integer> {

		private int mRetry = 0;
		private ProgressDialog mProgressDialog;
		private Login aLogin;
		private String nationalId;
		/**
		 * Shadows the activity field of the same name. The activity's copy was already set in
		 * performLogin, and that copy is what saveUserInfoAndOpenModuleMenu later saves.
		 */
		private String mLicenseNo;

		public LoginTask(String accountId, String licenseNo) {
			nationalId = accountId;
			mLicenseNo = licenseNo;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(LoginActivity2.this);
			mProgressDialog
					.setTitle(getResources().getString(R.string.login_title));
			mProgressDialog.setMessage(getResources().getString(
					R.string.login_content));
			// The task's own spinner is created either way, so onPostExecute can dismiss it, but
			// it is shown only when the opening dialog is not already on screen. This avoids two
			// stacked spinners.
			if (mOpeningProgressDialog == null
					|| !mOpeningProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			UserInfo aUserInfo = UserInfo.getUser(LoginActivity2.this);
			List<BasicNameValuePair> params = APIUtils
					.setupAPIParamsWithLocationForLogin(LoginActivity2.this);
			params.add(new BasicNameValuePair("nationalId", nationalId));
			params.add(new BasicNameValuePair("carId", mLicenseNo));

			// Each null result counts as one failed attempt. With max_retry_number set to 3 the
			// service is called at most three times, stopping at the first non-null reply; a limit
			// of 0 makes no call and returns the network error.
			while (aLogin == null
					&& mRetry < getResources().getInteger(
							R.integer.max_retry_number)) {
				aLogin = GsonObjectLoader.loadObject(Login.class,
						"RegisterUser", params);
				mRetry++;
			}

			if (aLogin == null)
				return LOGIN_ERROR_NETWORK_UNAVAILABLE;

			else if ("000".equals(aLogin.getStatusCode())
					|| "006".equals(aLogin.getStatusCode())) {
				aUserInfo.setRegisterStatus(true);
				// Written from the background thread; read later on the UI thread by
				// saveUserInfoAndOpenModuleMenu.
				mAccountId = aLogin.getAccountId();
				Log.w("mmm", aLogin.getAccountId()
						+ "========================aLogin.getAccountId()");

				return LOGIN_SUCCESS;

			} else {
				// Clears the stored account, licence, car id and sales phone on a rejected login,
				// so values from an earlier user are not reused.
				aUserInfo.setAccount("");
				aUserInfo.setLicense_no("");
				aUserInfo.setCarId("");
				aUserInfo.setSalesPhone("");
				return LOGIN_FAILURE;
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgressDialog.dismiss();

			String strTmp = "";
			if (result == LOGIN_SUCCESS) {
				// setupC2DM starts push registration before the update check begins below.
				setupC2DM();
				strTmp = aLogin.getMessage();
			} else if (result == LOGIN_ERROR_NETWORK_UNAVAILABLE) {
				strTmp = getResources().getString(
						R.string.error_network_unavailable);
			} else if (result == LOGIN_FAILURE) {
				strTmp = aLogin.getMessage();
			}
			dismissTransitionDialog();

			// Checks the status code again instead of reading result. A null reply therefore also
			// falls into the alert, whose code field is then empty and whose text is the
			// network-unavailable message.
			if (aLogin != null
					&& ("000".equals(aLogin.getStatusCode())
					|| "006".equals(aLogin.getStatusCode()))) {
				new LoadUpdateInfoTask().execute();
			} else {
				AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(
						LoginActivity2.this);
				MyAlertDialog.setMessage("錯誤代碼: "
						+ (aLogin == null ? "" : aLogin.getStatusCode())
						+ "\n錯誤說明: " + strTmp + "\n請聯絡客服: 0800-000-000");
				MyAlertDialog.setPositiveButton(
						getResources().getString(R.string.btnConfirm),
						null);
				MyAlertDialog.show();
			}

		}
	}

	/**
	 * Account-and-password login. On success it records auto-login, the sales phone and a user
	 * type derived from the role, then branches on how many car ids came back.
	 */
	private class LoginTask2 extends AsyncTask<Void, Void, Integer> {

		private int mRetry = 0;
		private ProgressDialog mProgressDialog;
		private Login aLogin;
		private String mPassword;

		public LoginTask2(String userName, String password) {
			// Writes the activity's mAccountId while the task is being constructed on the UI
			// thread, so doInBackground can store it in UserInfo.
			mAccountId = userName;
			mPassword = password;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(LoginActivity2.this);
			mProgressDialog
					.setTitle(getResources().getString(R.string.login_title));
			mProgressDialog.setMessage(getResources().getString(
					R.string.login_content));
			if (mOpeningProgressDialog == null
					|| !mOpeningProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			UserInfo aUserInfo = UserInfo.getUser(LoginActivity2.this);
			aUserInfo.setAccount(mAccountId);

			List<BasicNameValuePair> params = APIUtils
					.setupAPIParamsWithLocation(LoginActivity2.this);
			params.add(new BasicNameValuePair("password", mPassword));
			while (aLogin == null
					&& mRetry < getResources().getInteger(
							R.integer.max_retry_number)) {
				aLogin = GsonObjectLoader.loadObject(Login.class,
						"Login", params);
				mRetry++;
			}

			if (aLogin == null)
				return LOGIN_ERROR_NETWORK_UNAVAILABLE;

			else if (aLogin.getStatus().equals("success")) {
				// This path always records id "1", whatever the reply holds.
				mId = "1";
				aUserInfo.setAutoLogin(true);
				// A missing sales phone is stored as an empty string. The offline dialog's car
				// button tests for that empty value before dialling.
				if (aLogin.getSalesPhone() == null)
					aUserInfo.setSalesPhone("");
				else
					aUserInfo.setSalesPhone(aLogin.getSalesPhone());

				// Role "1" maps to user type "1" and role "2" to "4". Any other role leaves
				// mUserType at its previous value, which is null if no earlier login set it.
				if (aLogin.getRole().equals("1")) {
					mUserType = "1";

				} else if (aLogin.getRole().equals("2")) {
					mUserType = "4";
				}

				aUserInfo.setRegisterStatus(true);

				return LOGIN_SUCCESS;

			} else {
				aUserInfo.setAccount("");
				aUserInfo.setSalesPhone("");
				return LOGIN_FAILURE;
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgressDialog.dismiss();

			if (result == LOGIN_SUCCESS) {

				// With several car ids the user picks one from a list, and that pick opens the
				// menu. With exactly one, it becomes the licence and the update check runs before
				// the menu. With none, the licence is empty and the menu opens at once.
				if (aLogin.getCarIds().size() > 1) {

					dismissTransitionDialog();

					choiceCarId(aLogin.getCarIds());
				} else if (aLogin.getCarIds().size() == 1) {
					mProgressDialog.dismiss();
					mLicenseNo = aLogin.getCarIds().get(0);

					new LoadUpdateInfoTask().execute();
				} else {
					mProgressDialog.dismiss();
					mLicenseNo = "";

					dismissTransitionDialog();

					saveUserInfoAndOpenModuleMenu();
				}
				Log.d("C2DM", "mCarId=" + mLicenseNo);
				// Runs after whichever branch above was taken, but only for a successful login.
				setupC2DM();
			} else if (result == LOGIN_ERROR_NETWORK_UNAVAILABLE) {
				dismissTransitionDialog();

				final String strTmp = getResources().getString(
						R.string.error_network_unavailable);
				PopupDialog.createCustomToast(LoginActivity2.this,
						getResources().getString(
								R.string.login_input_error_toast_title),
						strTmp);
			} else if (result == LOGIN_FAILURE) {
				dismissTransitionDialog();
				PopupDialog.createCustomToast(LoginActivity2.this,
						getResources().getString(
								R.string.login_input_error_toast_title),
						aLogin.getMessage());
			}

		}
	}

	/**
	 * Sends the package name to the update-check call. Whatever comes back, including null,
	 * onPostExecute goes straight to saveUserInfoAndOpenModuleMenu without inspecting it.
	 */
	private class LoadUpdateInfoTask extends AsyncTask<Void, Void, UpdateInfo> {

		@Override
		protected UpdateInfo doInBackground(Void... param) {
			List<BasicNameValuePair> params = APIUtils
					.setupAPIParams(LoginActivity2.this);
			params.add(new BasicNameValuePair("packageName",
					APPLICATION_PACKAGE_NAME));
			UpdateInfo mUpdateInfo = GsonObjectLoader.loadObject(
					UpdateInfo.class, "CheckUpdate", params);

			return mUpdateInfo;
		}

		@Override
		protected void onPostExecute(UpdateInfo mUpdateInfo) {
			saveUserInfoAndOpenModuleMenu();
		}
	}

	/**
	 * Shows the update dialog only for non-null info with a non-empty download URL. In every other
	 * case it continues to the menu.
	 */
	@SuppressWarnings("unused")
	private void updateMechanism(UpdateInfo mUpdateInfo) {
		if (mUpdateInfo != null && !mUpdateInfo.getUrl().equals("")) {
			dismissTransitionDialog();
			showUpdateDialog(mUpdateInfo);
		} else {
			saveUserInfoAndOpenModuleMenu();
		}
	}

	/**
	 * When getIsMajor returns "true", the cancel button is hidden and the OK text changes, so
	 * downloading is the only choice. OK starts DownloadAPPTask; cancel opens the menu.
	 */
	private void showUpdateDialog(final UpdateInfo mUpdateInfo) {

		View viewToLoad = LayoutInflater.from(LoginActivity2.this).inflate(
				R.layout.login_update_dialog_layout, null);
		final Dialog dialog = new Dialog(LoginActivity2.this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(viewToLoad);
		dialog.setCancelable(true);

		TextView mSiteNameContentTxt;
		if (mUpdateInfo.getIsMajor().equals("true")) {
			mSiteNameContentTxt = (TextView) dialog
					.findViewById(R.id.login_update_dialog_description);
			mSiteNameContentTxt.setText(getString(R.string.login_force_update_dialog_txt));
			Button btn = (Button) dialog
					.findViewById(R.id.login_update_dialog_cancel_btn);
			btn.setVisibility(View.GONE);
			btn = (Button) dialog
					.findViewById(R.id.login_update_dialog_ok_btn);
			btn.setText(getString(R.string.login_force_update_dialog_btn));
		}

		((Button) dialog.findViewById(R.id.login_update_dialog_ok_btn))
				.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						new DownloadAPPTask(mUpdateInfo).execute();
					}
				});
		((Button) dialog.findViewById(R.id.login_update_dialog_cancel_btn))
				.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						isShowUpdateDialog = false;
						saveUserInfoAndOpenModuleMenu();
					}
				});

		if (!dialog.isShowing()) {
			dialog.show();
		}

		// Set after show() and cleared again by the cancel button and when the download finishes.
		isShowUpdateDialog = true;
	}

	/**
	 * Downloads the APK to a download folder while a horizontal progress dialog is shown. The
	 * dialog's cancel button calls cancel(true), which interrupts the worker and makes onCancelled
	 * stop the loop.
	 */
	private class DownloadAPPTask extends AsyncTask<Void, String, Void> {

		UpdateInfo mUpdateInfo;
		ProgressDialog mProgressDialog;
		private volatile boolean running = true;

		public DownloadAPPTask(UpdateInfo mUpdateInfo) {
			this.mUpdateInfo = mUpdateInfo;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(LoginActivity2.this);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog
					.setTitle(getResources()
							.getString(R.string.login_update_download_dialog_title));
			mProgressDialog.setMessage(getResources().getString(
					R.string.login_update_download_msg));
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setButton(getString(R.string.btnCancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

							DownloadAPPTask.this.cancel(true);

						}
					});
			mProgressDialog.show();
			// Applied after show(), because the dialog sets its window size when it is shown and
			// would otherwise replace these 500 by 400 pixel values.
			mProgressDialog.getWindow().setLayout(500, 400);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Both the success path and the IOException path set running to false, so the body
			// normally runs once per task.
			while (running) {
				try {
					URL url = new URL(mUpdateInfo.getUrl().toString());
					Log.d(TAG, "apk download url = " + url.toString());
					HttpURLConnection c = (HttpURLConnection) url
							.openConnection();
					c.setRequestMethod("GET");
					c.setDoOutput(true);
					c.connect();

					int fileLength = c.getContentLength();

					Log.d(TAG, "Success to connect to apk url.");

					String PATH = "";
					// When external storage is mounted the file goes to its download folder;
					// otherwise a fixed internal path is used. InstallApplication repeats the same
					// choice, so the two must stay in step.
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						PATH = "/mnt/emmc/download/";
					} else {
						PATH = Environment.getExternalStorageDirectory()
								+ "/download/";
					}

					File file = new File(PATH);

					if (!file.exists()) {
						// mkdirs creates any missing parent folders. Its result is not checked, so
						// an uncreatable folder surfaces as an IOException from the stream below.
						file.mkdirs();
					}
					File outputFile = new File(file, APPLICATION_APK_NAME);

					Log.d(TAG, "FilePath: " + outputFile.getAbsoluteFile());

					FileOutputStream fos = new FileOutputStream(outputFile);

					InputStream is = c.getInputStream();

					byte[] buffer = new byte[1024];
					int len1 = 0;
					long total = 0;

					double fileSizeInKB = fileLength / 1024;

					while ((len1 = is.read(buffer)) > 0) {
						total += len1;
						// Both divisions are integer divisions, so the sizes are whole kilobytes;
						// for example, 1536 bytes gives 1.0.
						double downloadedSizeInKB = total / 1024;
						// The percentage is computed in long arithmetic before the cast. For
						// example, 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
						publishProgress(""
								+ (int) ((total * 100) / fileLength), String
								.format("%f / %f", downloadedSizeInKB,
										fileSizeInKB));
						fos.write(buffer, 0, len1);
					}

					Log.d(TAG, "Success to download apk to SDcard.");
					fos.close();
					is.close();
					c.disconnect();

					isDownloadSuccessed = true;
					running = false;

				} catch (IOException e) {
					running = false;
					isDownloadSuccessed = false;
					e.printStackTrace();
					Log.d(TAG, "Fail to download life plus.");
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void mAppDetailInfo) {

			mProgressDialog.dismiss();
			isShowUpdateDialog = false;

			// A successful download leads to the installer. Any other outcome shows a failure
			// toast and leaves the login screen in place.
			if (isDownloadSuccessed) {
				InstallApplication();
			} else {
				PopupDialog.createCustomToast(LoginActivity2.this,
						getResources().getString(
								R.string.public_transportation_dialog_go_navi_or_not_title),
						getResources().getString(
								R.string.login_update_download_fail_msg));
			}

		}

		@Override
		protected void onProgressUpdate(String... progress) {

			Log.d(TAG, progress[0]);
			// Only the percentage in progress[0] drives the bar. The kilobyte text in progress[1]
			// is not displayed.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));

		}

		/**
		 * Runs on the UI thread after cancel and clears running, so the download loop does not
		 * start another pass.
		 */
		protected void onCancelled() {
			running = false;
		}

	}

	/**
	 * Rebuilds the same path DownloadAPPTask wrote to and asks the system to open that file as an
	 * Android package, which brings up the installer.
	 */
	private void InstallApplication() {
		String filePath = "";
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			filePath = "/mnt/emmc/download/" + APPLICATION_APK_NAME;
		} else {
			filePath = Environment.getExternalStorageDirectory() + "/download/"
					+ APPLICATION_APK_NAME;
		}

		File apk = new File(filePath);
		if (isDownloadSuccessed) {
			Uri packageURI = Uri.parse(APPLICATION_PACKAGE_NAME);
			Intent intent = new Intent(Intent.ACTION_VIEW, packageURI);
			// setDataAndType replaces the data Uri passed to the constructor, so the file Uri and
			// the APK MIME type are what the installer receives.
			intent.setDataAndType(Uri.fromFile(apk),
					"application/vnd.android.package-archive");
			startActivity(intent);
		} else {
			Log.d(TAG, "Fail to install life plus because no apk existed.");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Marks the app as not in the foreground and keeps a copy of both fields' current text.
		UserInfo.setForeground(false);

		mNationalId = mNationalIdText.getText().toString();
		mLicenseNo = licenseNoTxt.getText().toString();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new Timer is created on each resume. After 500 ms its thread posts to aHandler, so the
		// network check starts on the main thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			public void run() {
				aHandler.sendEmptyMessage(CHECK_NETWORK_AFTER_RESUME);
			}
		}, 500L);
	}

	private class CheckNetworkTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean haveNetwork = Network.haveNetworkConnection(LoginActivity2.this);
			return haveNetwork;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			UserInfo aUserInfo = UserInfo.getUser(LoginActivity2.this);
			// The foreground flag is set again only when the check completes. Without a
			// connection, any transition dialog is closed and the offline dialog is shown.
			UserInfo.setForeground(true);

			isTurnOnNetwork = result;

			if (!isTurnOnNetwork) {
				dismissTransitionDialog();
				showNoNetworkSelectionDialog(aUserInfo);
			}

		}

	}

	/**
	 * Checks whether GPS is enabled in the background and, if it is not, shows a reminder toast.
	 */
	private class CheckGPSTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean haveGPS = GPSchecker.haveGPSenable(LoginActivity2.this);
			return haveGPS;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			UserInfo.getUser(LoginActivity2.this);
			UserInfo.setForeground(true);

			if (!result) {
				PopupDialog
						.createCustomToast(LoginActivity2.this,
								getString(R.string.remind),
								getString(R.string.gps_error));
			}
		}
	}

	/**
	 * The dialog is built once and reused, but its listeners are attached again on every call,
	 * replacing the earlier ones. This means the car button always uses the sales phone captured
	 * in this call.
	 */
	private void showNoNetworkSelectionDialog(UserInfo aUserInfo) {

		if (mCheckNetworkDialog == null) {
			mCheckNetworkDialog = new Dialog(LoginActivity2.this,
					android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			mCheckNetworkDialog
					.setContentView(R.layout.login_no_network_dialog_layout);
			mCheckNetworkDialog.setCancelable(true);
		}

		// Read when the dialog is shown. An empty value makes the car button show an error toast
		// instead of dialling.
		final String nanny = aUserInfo.getSalesPhone();

		if (isCheckGPSDialog) {
			TextView carTextView = (TextView) mCheckNetworkDialog
					.findViewById(R.id.login_no_network_dialog_body_title_txt);
			carTextView.setText(R.string.login_no_gps_detected);

			Button wifiButton = (Button) mCheckNetworkDialog
					.findViewById(R.id.login_no_network_dialog_wifi_btn);
			wifiButton.setText(R.string.gps_setup);

			((Button) mCheckNetworkDialog
					.findViewById(R.id.login_no_network_dialog_wifi_btn))
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							startActivity(new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							mCheckNetworkDialog.dismiss();
						}
					});
		} else {
			((Button) mCheckNetworkDialog
					.findViewById(R.id.login_no_network_dialog_wifi_btn))
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
							mCheckNetworkDialog.dismiss();
						}
					});
		}
		((Button) mCheckNetworkDialog
				.findViewById(R.id.login_no_network_dialog_customer_service_btn))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// ACTION_CALL places the call directly, without showing the dialler first.
						startActivity(new Intent(Intent.ACTION_CALL, Uri
								.parse("tel:"
										+ LoginActivity2.this.getResources()
												.getString(R.string.serverPhone))));
					}
				});

		((Button) mCheckNetworkDialog
				.findViewById(R.id.login_no_network_dialog_car_btn))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if (nanny.equals("")) {
							PopupDialog
									.createCustomToast(LoginActivity2.this,
											LoginActivity2.this
													.getString(R.string.error),
											LoginActivity2.this
													.getString(R.string.no_babysitter_info));
						} else {
							startActivity(new Intent(Intent.ACTION_CALL, Uri
									.parse("tel:" + nanny)));
						}
					}
				});

		((Button) mCheckNetworkDialog
				.findViewById(R.id.login_no_network_dialog_finish_btn))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						mCheckNetworkDialog.dismiss();

						// Finishes the login screen, leaving the app when this activity is the
						// task root.
						LoginActivity2.this.finish();
					}
				});

		((Button) mCheckNetworkDialog
				.findViewById(R.id.login_no_network_dialog_close_btn))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						mCheckNetworkDialog.dismiss();
					}
				});

		// Shown only when not already visible, so repeated network checks do not reopen the dialog
		// on top of itself.
		if (mCheckNetworkDialog != null && !mCheckNetworkDialog.isShowing()) {
			mCheckNetworkDialog.show();
		}

	}

	/**
	 * Closes whichever of the opening and transition dialogs exists and is showing; it does
	 * nothing when neither does.
	 */
	private void dismissTransitionDialog() {

		if (mOpeningProgressDialog != null && mOpeningProgressDialog.isShowing()) {

			mOpeningProgressDialog.dismiss();
		}

		if (mTransitionDialog != null && mTransitionDialog.isShowing()) {

			mTransitionDialog.dismiss();
		}

	}

	/**
	 * While this dialog is showing, both login tasks skip showing their own spinner.
	 */
	private void showOpeningProgressDialog() {

		mOpeningProgressDialog = new ProgressDialog(this);
		mOpeningProgressDialog.setTitle(getResources().getString(
				R.string.login_title));
		mOpeningProgressDialog.setMessage(getResources().getString(
				R.string.login_content));
		mOpeningProgressDialog.show();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent() calls, such as the extras copying in
		// saveUserInfoAndOpenModuleMenu, see this new intent instead of the launching one.
		setIntent(intent);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			strCaller = bundle.getString("CALLER");
			strAction = bundle.getString("ACTION");
		} else {
			strCaller = "NULL";
			strAction = "NULL";
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Announces the resume by broadcast and counts this activity as started in
		// IMoveApplication.
		sendBroadcast(new Intent("com.caltazo.action.lifego_resume"));

		IMoveApplication.activityStarted();
	}

	@Override
	protected void onStop() {

		// The stop is counted first, so the background check below already reflects this activity
		// leaving the screen; when the app is now in the background a pause broadcast is sent.
		IMoveApplication.activityStopped();

		if (IMoveApplication.isApplicationOnBackground()){
			Log.i("MonitorApps", "LifeGO+ 已在背景");
			sendBroadcast(new Intent("com.caltazo.action.lifego_pause"));
		}

		super.onStop();

		if (!UserInfo.isForeground()) {
			UserInfo.setForeground(false);
		}

	}

	/**
	 * Copies the car ids into an array for the list adapter. Tapping an entry makes it the licence
	 * number, then opens the menu, which also finishes this activity.
	 */
	private void choiceCarId(List<String> carIds) {

		final String[] names = new String[carIds.size()];
		for (int i = 0; i < carIds.size(); i++) {
			names[i] = carIds.get(i);
		}
		final Dialog dialog = PopupDialog.createGenericListDialog(
				LoginActivity2.this,
				getResources().getString(R.string.login_choice_carId));

		ListView listview = (ListView) dialog.findViewById(R.id.generic_list);

		ListAdapter mListAdapter = new GenericListDialogAdapter(
				LoginActivity2.this, null, names);
		listview.setAdapter(mListAdapter);

		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mLicenseNo = names[position];

				saveUserInfoAndOpenModuleMenu();
				// The list dialog is dismissed after the menu is started, right before this
				// activity finishes.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

}
