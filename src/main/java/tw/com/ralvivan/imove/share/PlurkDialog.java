/*
 * Posts text to a Plurk timeline through OAuth, asking the user to authorize in a WebView when no
 * saved token exists. onCreate reads the text from the intent, builds the OAuth service and starts
 * a thread that loads the saved token and posts a message to the handler. The handler either opens
 * the authorization page or signs and sends the share request. Authorization ends in the WebView
 * callback, which saves the access token and sends MESSAGE_PLURK_RETURN_TOKEN, so the handler
 * reloads the token and shares. The token is kept in shared preferences through UserInfo.
 */
package tw.com.ralvivan.imove.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.PlurkApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.login.UserInfo;

public class PlurkDialog extends Activity {
		
	/**
	 * Message codes that the worker threads and WebView callbacks send to the handler. The
	 * handler's switch dispatches on them, so each value must be distinct.
	 */
	private static final int MESSAGE_PLURK_OAUTH_REQUEST = 1;
	private static final int MESSAGE_PLURK_RETURN_TOKEN = 2;
	private static final int MESSAGE_PLURK_SHARE_CONTENT = 4;
	private static final int MESSAGE_PROGRESS_DIALOG_SHOW = 8;
	private static final int MESSAGE_PROGRESS_DIALOG_CLOSE = 22;
	private static final int MESSAGE_CLOSE_APP = 50;
	
	private OAuthService  	oauthService;
	private Token 			accessToken;
	private ProgressDialog 	aProgressDialog;
	private UserInfo    	userInfo;
	
	private static final String API_KEY = "YOUR_PLURK_API_KEY";
	private static final String API_SECRET = "YOUR_PLURK_API_SECRET";
	
	protected static final String TAG = "PlurkDialog";
	/**
	 * Used when the intent has no "Content" extra. Because the field is static, a value set by an
	 * earlier launch in the same process is kept by a later launch that passes none.
	 */
	private static String shareContent = "Content";  //預設值
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_plurk_dialog); 
		Toast.makeText(PlurkDialog.this, getString(R.string.uploadingContent), Toast.LENGTH_LONG).show();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getString("Content") != null)
		    	shareContent = bundle.getString("Content");				
			Log.d(TAG, "Content="+shareContent);
		}
		
		userInfo = UserInfo.getUser(this);
		// The callback scheme "myplurk" is the one shouldOverrideUrlLoading checks for to detect
		// the end of authorization.
		oauthService = new ServiceBuilder()
			.provider(PlurkApi.class)
			.apiKey( API_KEY )
			.apiSecret( API_SECRET )
			.callback("myplurk:///")
			.build();		
		
		aProgressDialog = new ProgressDialog(this);
		aProgressDialog.setTitle("Loading...");
		aProgressDialog.setMessage("Please wait for a while...");

		// The thread does no network work. It only picks the next handler message, depending on
		// whether a saved token was loaded.
		PlurkShareThread aProgressThread = new PlurkShareThread(handler);
		aProgressThread.start();

	}
	
	private class PlurkShareThread extends Thread {
		private static final int STATE_DONE = 0;
        private static final int STATE_RUNNING = 1;
        
        private int mState = 0;
        
		Handler mHandler = null;
		
		PlurkShareThread(Handler h) {
			mHandler = h;
		}
		
		public void run() {			
			// 進入run state
            setState(STATE_RUNNING);
			// load the access token first
			loadAccessToken();					
			if (accessToken == null) {  //如果accessToken不存在就開啟plurk管理介面				
				Log.i(TAG, "ProgressBar show");
				mHandler.sendEmptyMessage(MESSAGE_PLURK_OAUTH_REQUEST);
			} else {
				mHandler.sendEmptyMessage(MESSAGE_PLURK_SHARE_CONTENT);
			}					
		}
		
		public void setState(int state) {
            mState = state;
        }			
	}
	
	/**
	 * The handler is created while the activity is constructed, so its messages are handled on the
	 * thread that constructs the activity. That lets it touch views and dialogs.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {			
			switch(msg.what) {
				case MESSAGE_PLURK_OAUTH_REQUEST:
					requestPlurkAccessToken();
					break;				
				// The token was saved to preferences on a worker thread. Reading it back here sets
				// the accessToken field before the share request is signed with it.
				case MESSAGE_PLURK_RETURN_TOKEN:
					loadAccessToken();  //重新讀取
					sendEmptyMessage(MESSAGE_PLURK_SHARE_CONTENT);
					break;
				case MESSAGE_PLURK_SHARE_CONTENT:
					// share the content from a worker thread, then show the result on the UI thread
					new Thread() {
						public void run() {
							String urlPlurkAdd = "http://www.plurk.com/APP/Timeline/plurkAdd";
							Log.d(TAG, "urlPlurkAdd="+urlPlurkAdd);
							OAuthRequest req = new OAuthRequest(Verb.POST, urlPlurkAdd);
							req.addBodyParameter("content", shareContent);
							req.addBodyParameter("qualifier", "says");
							oauthService.signRequest(accessToken, req);
							final Response response = req.send();
							System.out.println(response.getBody());
							runOnUiThread(new Runnable() {
								public void run() {
									// Failure is detected only by the text "error_text" in the
									// response body. Any other body counts as success, and the
									// activity closes in both cases.
									if ( response.getBody().contains("error_text") ) {  //check error
										Toast.makeText(PlurkDialog.this, getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
									}
									else
										Toast.makeText(PlurkDialog.this, getString(R.string.plurkSuccess), Toast.LENGTH_SHORT).show();

									finish();
								}
							});
						}
					}.start();
					break;
				// The show message can be sent many times, once per intercepted URL, so it is
				// checked first to avoid calling show() on a dialog that is already visible.
				case MESSAGE_PROGRESS_DIALOG_SHOW:
					if (!aProgressDialog.isShowing())
						aProgressDialog.show();						
					break;
				case MESSAGE_PROGRESS_DIALOG_CLOSE:
					if (aProgressDialog.isShowing())
						aProgressDialog.dismiss();
					break;
				case MESSAGE_CLOSE_APP:  //關閉訊息
					finish();
					break;
				default:					
					Log.d(TAG, "never used");						
			}			
						
		}
	};
	
	/**
	 * Empty strings mean "no token", because loadAccessToken skips empty values.
	 */
	private void clearAccessToken() {
		userInfo.setSharedPreferencesValue(UserInfo.PLURK_ACCESS_TOKEN, "");
        userInfo.setSharedPreferencesValue(UserInfo.PLURK_ACCESS_SECRET, "");
	}

	/**
	 * This thread only sends the show message. The dialog itself is shown on the handler's thread.
	 */
	private class ShowProgressThread extends Thread {
		Handler mHandler = null;
		
		ShowProgressThread(Handler h) {
			mHandler = h;
		}
		
		public void run() {
			mHandler.sendEmptyMessage(MESSAGE_PROGRESS_DIALOG_SHOW);
		}
	}
	
	/**
	 * The field is set only when both values are non-empty. For example, token "abc" with an empty
	 * secret leaves accessToken unchanged, null on a first run, and the OAuth flow starts.
	 */
	private void loadAccessToken() {
		// Check if we're already authed
		String accessToken = userInfo.getSharedPreferencesString(UserInfo.PLURK_ACCESS_TOKEN);
		String accessSecret = userInfo.getSharedPreferencesString(UserInfo.PLURK_ACCESS_SECRET);				
		if (!accessToken.equals("") && !accessSecret.equals("")) {
			this.accessToken = new Token(accessToken, accessSecret);
		}		
	}
	
	private void saveAccessToken(String atoken, String asecret) {
		userInfo.setSharedPreferencesValue(UserInfo.PLURK_ACCESS_TOKEN, atoken);
		userInfo.setSharedPreferencesValue(UserInfo.PLURK_ACCESS_SECRET, asecret);		
	}
		
	private void requestPlurkAccessToken() {
		//Show member webview for auth
		final WebView webview = (WebView)findViewById(R.id.wvPlurk);
		
		// Obtain a Request Token from a worker thread, then set up the webview on the UI thread
		new Thread() {
			public void run() {
				// The request token is final so the WebView callback can later exchange it,
				// together with the verifier, for the access token.
				final Token requestToken = oauthService.getRequestToken();
				final String authURL = oauthService.getAuthorizationUrl(requestToken);
				runOnUiThread(new Runnable() {
					public void run() {
				
						//Progress bar
						ShowProgressThread aShowProgressThread = new ShowProgressThread(handler);
						aShowProgressThread.start();
				
						webview.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								Log.d(TAG, " >> shouldOverrideUrlLoading url="+url);
				
								// Show Progress bar for Sync Share operation
								ShowProgressThread aShowProgressThread = new ShowProgressThread(handler);
								aShowProgressThread.start();
								
								// A callback URL ends the flow. Its oauth_verifier query parameter
								// is traded for an access token on a worker thread, because
								// getAccessToken does network I/O.
								if (url.startsWith("myplurk")) {
									Log.d(TAG, "has myplurk");
									String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
									final Verifier v = new Verifier(verifier);
									// exchange the verifier for the access token from a worker thread
									new Thread() {
										public void run() {
											Token accessToken = oauthService.getAccessToken(requestToken, v);
											// save the access token
											saveAccessToken(accessToken.getToken(), accessToken.getSecret());
											handler.sendEmptyMessage(MESSAGE_PLURK_RETURN_TOKEN);
										}
									}.start();
								} else if (url.equals("http://www.plurk.com/")) {  //已經登入過程
									handler.sendEmptyMessage(MESSAGE_CLOSE_APP);											
								} else {
									// Other URLs are loaded in the same WebView. Returning true
									// tells the WebView that this method has handled the
									// navigation.
									view.loadUrl(url);
				                }
				
								return true;
							}//end of shouldOverrideUrlLoading
			
							// Every finished page load dismisses the dialog that was shown when
							// loading began.
							@Override
							public void onPageFinished(WebView view, String url) {
								// Hide Progress bar for Sync operation
								handler.sendEmptyMessage(MESSAGE_PROGRESS_DIALOG_CLOSE);
							}
						});
				
						// Enable JavaScript
						WebSettings websettings = webview.getSettings();  //要設定這句才能顯示網頁
						// JavaScript must be enabled before the authorization page is loaded.
						websettings.setJavaScriptEnabled(true);
						webview.loadUrl(authURL);
					}
				});
			}
		}.start();
	}


}  //end of PlurkDialog
