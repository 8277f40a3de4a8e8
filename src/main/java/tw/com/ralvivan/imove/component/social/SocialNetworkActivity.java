/*
 * Social sharing screen with two right-menu tabs, each holding a WebView that opens the mobile
 * Facebook or Plurk page. onCreate labels the two menu buttons, shows the progress dialog, builds
 * both WebViews, then replaces the back button's listener and installs the tab handler. The
 * handler records the shown tab in mCurrentSelectIndex and ignores other message codes. The back
 * listener reads that index to pick which WebView's history to walk. The WebViewClient keeps link
 * navigation inside the WebView and shows or dismisses the progress dialog around each page load.
 */
package tw.com.ralvivan.imove.component.social;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;

/**
 * 社群分享：右側兩個分頁，各以WebView開啟Facebook與Plurk的行動版網頁。
 */
public class SocialNetworkActivity extends DefaultLayoutWithMapActivity {

	private final String FACEBOOK_URL = "http://m.facebook.com/";
	private final String PLURK_URL = "http://www.plurk.com/m/";

	/**
	 * Index 0 is the Facebook tab and 1 the Plurk tab, the same numbering the handler writes into
	 * mCurrentSelectIndex.
	 */
	private WebView[] mWebViews = new WebView[2];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRightMenuNum(2);

		String strTmp = getString(R.string.social_facebook);
		setWindowTitle(strTmp);
		// Giving setText, setTextOn and setTextOff the same title keeps the label unchanged in
		// both checked states.
		mButtonMenuFirst.setText(strTmp);
		mButtonMenuFirst.setTextOn(strTmp);
		mButtonMenuFirst.setTextOff(strTmp);

		strTmp = getString(R.string.social_plurk);
		mButtonMenuSecond.setText(strTmp);
		mButtonMenuSecond.setTextOn(strTmp);
		mButtonMenuSecond.setTextOff(strTmp);

		// Shown before either page starts loading; the first onPageFinished of either WebView
		// dismisses it.
		mProgressDialog.show();
		mWebViews[0] = setupWebView(0, FACEBOOK_URL);
		mWebViews[1] = setupWebView(1, PLURK_URL);
		overwriteBackButton();
		initHandler();
	}

	/**
	 * Puts a social_network_layout into tab `index` and loads `url` in its WebView.
	 */
	private WebView setupWebView(int index, String url) {
		FrameLayout layout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.social_network_layout, null);
		addViewToFlipper(layout, index);
		WebView webView = (WebView) layout.findViewById(R.id.social_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new SocialWebViewClient());
		webView.loadUrl(url);
		return webView;
	}

	private void initHandler() {
		rightMenuHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case R.id.menu_first_btn:
					mCurrentSelectIndex = 0;
					break;
				case R.id.menu_second_btn:
					mCurrentSelectIndex = 1;
					break;
				}
			}
		};
	}

	/**
	 * Back walks the shown tab's WebView history first, then leaves the screen.
	 */
	public void overwriteBackButton() {
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebView currWebView = mWebViews[mCurrentSelectIndex];
				if (currWebView != null && currWebView.canGoBack()) {
					currWebView.goBack();
				} else {
					// With no history left, the whole task is sent to the background and the
					// activity then finishes.
					SocialNetworkActivity.this.moveTaskToBack(true);
					SocialNetworkActivity.this.finish();
				}
			}
		});
	}

	/**
	 * This screen has no POI list, so both POI hooks of the base class do nothing here.
	 */
	@Override
	public void resetPoiBackground() {
		return;
	}

	@Override
	public void scrollPoiList(int newHighlightIndex) {
		return;
	}

	/**
	 * Keeps links inside the WebView and shows the progress dialog while a page loads.
	 */
	private class SocialWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the link here and returning true keeps the new page inside this WebView
			// rather than handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (mProgressDialog != null && !mProgressDialog.isShowing())
				mProgressDialog.show();
		}
	}
}
