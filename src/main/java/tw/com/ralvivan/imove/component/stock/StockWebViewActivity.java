/*
 * Shows a stock-market web page inside the activity's flipper, reusing the parent layout's title
 * bar, first menu button and progress dialog. onCreate labels the window and first menu button,
 * inflates the page layout into the flipper, shows the progress dialog, rebinds the back button
 * and starts loading the fixed URL. The back button walks the WebView history first, and otherwise
 * sends the task back and finishes; either way it notifies rightMenuHandler. The inner client
 * keeps every link inside the WebView and shows the progress dialog while a page loads, dismissing
 * it when the load finishes.
 */
package tw.com.ralvivan.imove.component.stock;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;

public class StockWebViewActivity extends DefaultLayoutWithMapActivity {
	private FrameLayout stock_layout;
	
	private final String STOCK_URL = "http://tw.stock.yahoo.com/";

	private WebView currWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRightMenuNum(1);

		String strTmp = getString(R.string.homeStock);
		setWindowTitle(strTmp);
		mButtonMenuFirst.setText(strTmp);
		mButtonMenuFirst.setTextOn(strTmp);
		mButtonMenuFirst.setTextOff(strTmp);

		stock_layout = (FrameLayout) LayoutInflater.from(this).inflate(
				R.layout.social_network_layout, null);

		// The view must be in the flipper before setupWebView, which looks up the WebView inside
		// stock_layout.
		addViewToFlipper(stock_layout, 0);
		// Shown before the first load starts; onPageFinished dismisses it.
		mProgressDialog.show();
		overwriteBackButton();
		setupWebView();
	}

	/**
	 * Setup WebView of the Page.
	 */
	private void setupWebView() {
		SocialWebViewClient wvc = new SocialWebViewClient();
		currWebView = (WebView) stock_layout.findViewById(R.id.social_webview);
		final WebSettings webSettings = currWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The client is attached before loadUrl so the first page's start and finish callbacks
		// reach it.
		currWebView.setWebViewClient(wvc);
		currWebView.loadUrl(STOCK_URL);
	}

	/**
	 * Override back button.
	 */
	public void overwriteBackButton() {
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onCreate calls overwriteBackButton before setupWebView, so currWebView can still
				// be null when this listener is built.
				if (currWebView != null && currWebView.canGoBack()) {
					currWebView.goBack();
				} else {
					StockWebViewActivity.this.moveTaskToBack(true);
					StockWebViewActivity.this.finish();
				}
				// Sent whether the WebView went back a page or the activity finished.
				if (rightMenuHandler != null) {
					Message msg = Message.obtain();
					msg.what = R.id.btn_back;
					rightMenuHandler.sendMessage(msg);
				}
			}
		});
	}

	@Override
	public void resetPoiBackground() {
		return;
	}

	@Override
	public void scrollPoiList(int newHighlightIndex) {
		return;
	}

	/**
	 * WebViewClient that keeps links inside the WebView and shows the
	 * progress dialog while a page is loading.
	 */
	private class SocialWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL in this same view and returning true keeps navigation inside the
			// WebView.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (mProgressDialog != null) {
				// Skips show() while the dialog is already up, as on the first load, which
				// onCreate has already covered.
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			}
		}
	}
}
