/*
 * Shows a server-hosted lunar calendar page in a WebView inside the shared map layout, plus a
 * month-grid dialog for choosing a date. The dialog keeps a 1-based month and a year in fields and
 * rebuilds a SimpleCalendarAdapter on each month change. Tapping a day reloads the page with an
 * mmddyyyy date and the user's account, car id and app key. The WebViewClient shows the base
 * class's progress dialog while a page loads and hides it when loading finishes. The back button
 * walks back through WebView history before leaving.
 */
package tw.com.ralvivan.imove.component.lunar;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.SystemObj;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.widget.SimpleCalendarAdapter;

public class CalendarActivity extends DefaultLayoutWithMapActivity {
    private final String tag = "Calendar";

	private static final String TAG = "CalendarActivity";
	private Calendar mCalendar;
	private WebView mWebView;
	
	// For the calendar diaolog switching
	private int mCalendarMonth, mCalendarYear;
	/**
	 * These dialog views are reassigned each time the dialog opens, so month changes update the
	 * dialog currently shown.
	 */
	private TextView mCurrentMonthText;
	private GridView mCalendarView;
	private SimpleCalendarAdapter mCalendarAdapter;
	private ImageButton mPrevMonthBtn;
	private ImageButton mNextMonthBtn;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Init GUI
        initFlipper();
        overwriteBackButton();
        
        // Init handler
        initHandler();
        
        // Setup layouts and UI components
        Display display = getWindowManager().getDefaultDisplay();
		// The larger layout applies when the height in pixels is 720 or more. For example, a
		// height of 1280 gets the _1280 layout and 480 gets the default one.
		if (display.getHeight() >= 720) {
			addViewAndDisplay(LayoutInflater.from(this).inflate(R.layout.lunar_calendar_webview_layout_1280, null), 0);
		} else
			addViewAndDisplay(LayoutInflater.from(this).inflate(R.layout.lunar_calendar_webview_layout, null), 0);
        
        // Setup date choose button
        ImageButton btn = (ImageButton) findViewById(R.id.lunar_calendar_choose_date_btn);
        btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayCalendarDialog();
			}
		});
        
        // Setup webview
        mWebView = ((WebView) findViewById(R.id.lunar_calendar_webview));
        // Color value 0 is fully transparent, so the layout behind the page shows through.
        mWebView.setBackgroundColor(0);
        // use javascript
        mWebView.getSettings().setJavaScriptEnabled(true);
        // webViewClient is a field initializer, so it is already set when onCreate runs.
        mWebView.setWebViewClient(webViewClient);
        mWebView.loadUrl(SystemObj.getApiBaseUrl() + "LunarCalendar");
        
        mCalendar = Calendar.getInstance(Locale.getDefault());
        // Calendar.MONTH is 0-based, so January's 0 is stored as 1. The dialog code relies on the
        // 1–12 range.
        mCalendarMonth = mCalendar.get(Calendar.MONTH) + 1;
		mCalendarYear = mCalendar.get(Calendar.YEAR);
    }
	
	public void overwriteBackButton() {
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// While the WebView has history, back only steps back a page. On the first page it
				// moves the task to the back and finishes.
				if (mWebView.canGoBack())
					mWebView.goBack();
				else {
					moveTaskToBack(true);
		            finish();
				}
            	// After either path, the base class's right-menu handler is told the back button
            	// was pressed.
            	if(rightMenuHandler != null) {
    				Message msg = Message.obtain();
    				msg.what = R.id.btn_back;
    				rightMenuHandler.sendMessage(msg);
    			}
			}
		});
	}
    
    private void initFlipper(){
		setRightMenuNum(1);
    	String strTmp = getString(R.string.lunarToday);
    	setWindowTitle(strTmp);
        mButtonMenuFirst.setText(strTmp);
        mButtonMenuFirst.setTextOn(strTmp);
        mButtonMenuFirst.setTextOff(strTmp);
	}
    
    private void displayCalendarDialog() {
    	// A new dialog is built on every call. Its views replace the fields above.
    	final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.calendar_dialog_layout);
        dialog.setCancelable(true);
        
        mCurrentMonthText = (TextView) dialog.findViewById(R.id.calendar_dialog_title_txt);
        mCurrentMonthText.setText(mCalendarYear + getString(R.string.year) + mCalendarMonth + getString(R.string.month));
        
        mPrevMonthBtn = (ImageButton) dialog.findViewById(R.id.calendar_dialog_prev_btn);
        mPrevMonthBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// January steps back to December of the previous year, for example 1/2020 becomes
				// 12/2019.
				if (mCalendarMonth <= 1) {
					 mCalendarMonth = 12;
					 mCalendarYear--;
				} else
		           mCalendarMonth--;
				Log.d(tag, "Setting Prev Month in GridCellAdapter: "
				                + "Month: " + mCalendarMonth + " Year: " + mCalendarYear);
				setGridCellAdapterToDate();
			}
		});
        
        mNextMonthBtn = (ImageButton) dialog.findViewById(R.id.calendar_dialog_next_btn);
        mNextMonthBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// December steps forward to January of the next year, for example 12/2020 becomes
				// 1/2021.
				if (mCalendarMonth > 11) {
					mCalendarMonth = 1;
					mCalendarYear++;
				} else
					mCalendarMonth++;
				Log.d(tag, "Setting Next Month in GridCellAdapter: "
				                + "Month: " + mCalendarMonth + " Year: " + mCalendarYear);
				setGridCellAdapterToDate();
			}
		});
        
        mCalendarView = (GridView) dialog.findViewById(R.id.calendar);
        // Set a Click listener on Individual days of the month
        mCalendarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is parsed as year-month-day with a 1-based month, judging by the -1
                // applied below.
                String date_month_year = (String) view.getTag();
                Log.i(tag, "Selected: " + date_month_year);
                String[] date = date_month_year.split("-");
                // Set mCalendar back
                mCalendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1])-1, Integer.parseInt(date[2]));
                dialog.dismiss();
                
                // Builds mmddyyyy by zero-padding one-digit parts. For example, tag "2020-3-7"
                // yields "03072020".
                String url = SystemObj.getApiBaseUrl() + "LunarCalendar?mmddyyyy=";
                url += ((date[1].length() == 1) ? "0"+date[1]: date[1]);
                url += ((date[2].length() == 1) ? "0"+date[2]: date[2]);
                url += date[0];
		        UserInfo user = UserInfo.getUser(CalendarActivity.this);
		        // Appends the user's account, car id and the appKey resource as query parameters.
		        url += String.format("&userId=%s&carId=%s&appKey=%s", user.getAccount(),
		        		user.getCarId(), 
		                CalendarActivity.this.getResources().getString(R.string.appKey));
                Log.i("CalendarActivity", url);
                mWebView.loadUrl(url);
            }
        });
        
        Button close = (Button) dialog.findViewById(R.id.calendar_dialog_close_btn);
        close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        
        // The adapter starts from the stored month and year, so reopening the dialog shows the
        // month last viewed.
        mCalendarAdapter = new SimpleCalendarAdapter(getApplicationContext(), mCalendarMonth, mCalendarYear);
        mCalendarAdapter.notifyDataSetChanged();
        mCalendarView.setAdapter(mCalendarAdapter);
        
        dialog.show();
    }
    
    /**
     * Rebuilds the grid and the title from the current mCalendarMonth and mCalendarYear after a
     * prev or next tap.
     */
    private void setGridCellAdapterToDate() {
		mCalendarAdapter = new SimpleCalendarAdapter(getApplicationContext(), mCalendarMonth, mCalendarYear);
        Calendar _calendar = Calendar.getInstance(Locale.getDefault());
        _calendar.set(mCalendarYear, mCalendarMonth-1, _calendar.get(Calendar.DAY_OF_MONTH));
        mCurrentMonthText.setText(mCalendarYear + getString(R.string.year) + mCalendarMonth + getString(R.string.month));
        mCalendarAdapter.notifyDataSetChanged();
        mCalendarView.setAdapter(mCalendarAdapter);
    }
    
    private WebViewClient webViewClient = new WebViewClient() {

	    @Override
	    public void onPageFinished(WebView view, String url) {
	        // Hides the progress dialog shown by the load callbacks below.
	        mProgressDialog.dismiss();
	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Loads the link in this same WebView. Returning true tells WebView the URL was
	    	// handled here.
	    	if(!mProgressDialog.isShowing())
        		mProgressDialog.show();
	        view.loadUrl(url);
	        return true;
	    }

	    @Override
	    public void onReceivedError(WebView view, int errorCode,
	            String description, String failingUrl) {
	        // 載入頁面失敗
	        super.onReceivedError(view, errorCode, description, failingUrl);
	    }

	    @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// The isShowing check avoids calling show again when the dialog is already visible.
	    	if(!mProgressDialog.isShowing())
        		mProgressDialog.show();
	    }
	};
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	mWebView.destroy();
    }
    
    private void initHandler() {
		rightMenuHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			    switch (msg.what) {
				    
			    }
			};
		};
	}

	@Override
	public void scrollPoiList(int i) {
	}

	@Override
	public void resetPoiBackground() {
	}
	
}
