/*
 * Runs a step-by-step public transport lookup screen. A main list leads to bus, train, high-speed
 * rail, metro map and flight searches, and each step adds a page that the overridden back button
 * removes again. County, station and airport lists load on a background thread with a bounded
 * retry loop and are cached in fields. A list dialog turns each pick into both a display string
 * and a query value. Search buttons check the picks by comparing button text with placeholder
 * strings, then load a server-rendered result page into a WebView, while the shared mLoading flag
 * keeps loads from overlapping.
 */
package tw.com.ralvivan.imove.component.public_transportation;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.IconUtils;
import tw.com.ralvivan.imove.common.SystemObj;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.model.AirportInfo;
import tw.com.ralvivan.imove.model.BusLines;
import tw.com.ralvivan.imove.model.Buses;
import tw.com.ralvivan.imove.model.MRTLine;
import tw.com.ralvivan.imove.model.MRTLines;
import tw.com.ralvivan.imove.model.Name;
import tw.com.ralvivan.imove.model.NameWithStationInfo;
import tw.com.ralvivan.imove.model.NearPoi;
import tw.com.ralvivan.imove.model.Pois;
import tw.com.ralvivan.imove.model.StationInfo;
import tw.com.ralvivan.imove.model.TrainCountyInfo;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.GenericListDialogAdapter;
import tw.com.ralvivan.imove.widget.PopupDialog;
import tw.com.ralvivan.imove.widget.SimpleCalendarAdapter;

/**
 * Builds every page from inflated layouts on top of the inherited map layout, and keeps the search
 * state in the fields below.
 */
public class PublicTransportationActivity2 extends DefaultLayoutWithMapActivity {
	
	/**
	 * Log tag for the request URLs built in setupAndDisplayWebView; the separate tag field is used
	 * only by the calendar dialog logs.
	 */
	private static final String TAG = "PublicTransportationActivity2";
	
	private Context mContext;
	
	private final String tag = "Calendar";
	
	/**
	 * Several constants share a value because they are used in different places. MAIN_MENU,
	 * AIRPORT_MENU and TRAIN_TIME_TABLE through AIRPLANE_ARR_OR_DEP pick data sets for
	 * PublicTransportationMenuAdapter.chooseDataToBind. TRAIN_FLAG and THSR_FLAG pick a side or a
	 * mode in the setup helpers.
	 */
	private static final int MAIN_MENU = 1;
	private static final int TRAIN_FLAG = 1;
	private static final int THSR_FLAG = 2;
	private static final int AIRPORT_MENU = 2;
	private static final int DEPART_FLAG = 1;
	private static final int ARRIVE_FLAG = 2;
	private static final int TRAIN_TIME_TABLE = 3;
	private static final int THSR_TIME_TABLE = 4;
	private static final int THSR_ARR_OR_DEP = 5;
	private static final int AIRPLANE_ARR_OR_DEP = 6;

	private LayoutInflater inflater;
	
	private RelativeLayout mTrainSearchLayout;

	private ImageButton mPrevMonthBtn;
	private ImageButton mNextMonthBtn;
	private TextView mCurrentMonthText;
	private GridView mCalendarView;
	/**
	 * The calendar month is kept 1-based (1 to 12) together with its year;
	 * setGridCellAdapterToDate subtracts one before passing it to java.util.Calendar, whose months
	 * are 0-based.
	 */
	private Calendar mCalendar;
	private int mCalendarMonth;
	private int mCalendarYear;
	private SimpleCalendarAdapter mCalendarAdapter;
	private RelativeLayout mThsrSearchLayout;
	/**
	 * High-speed rail query date in compact year+month+day form, written by getTodayDate and by a
	 * calendar pick; the form's date text holds the readable form.
	 */
	private String paramsThsrDate;
	private PublicTransportationMenuAdapter mMenuAdapter;
	/**
	 * One station list, fetched once and reused by both the departure and the arrival picker while
	 * its status is "success".
	 */
	private StationInfo mThsrStationInfo;
	private TrainCountyInfo mCountyInfo;
	private String paramsThsrDepStationId;
	private String paramsThsrArrStationId;
	/**
	 * strThsrTime is the picked time as shown, with a colon; paramsThsrTime is the same time with
	 * the colon stripped at search time.
	 */
	private String strThsrTime;
	private String paramsThsrTime;
	/**
	 * Readable direction label shown in the result; its query counterpart paramsThsrArrOrDep is
	 * "1" for the first list entry and "2" for any other.
	 */
	private String strThsrArrOrDep;
	/**
	 * Train times are copied from the time buttons at search time, and the params forms drop the
	 * colon, so "08:30" becomes "0830".
	 */
	private String strTrainDepTime;
	private String strTrainArrTime;
	private String paramsTrainDepTime;
	private String paramsTrainArrTime;
	/**
	 * County ids picked for the departure and arrival sides; each side's station lookup sends its
	 * own id as countyId.
	 */
	private String paramsTrainDepCountyId;
	private String paramsTrainArrCountyId;
	
	private String paramsThsrArrOrDep;
	private RelativeLayout mAirplaneSearchLayout;
	private AirportInfo mAllAirport;
	private PublicTransportationMenuAdapter mAirportMenuAdapter;
	/**
	 * Airport picked from mAllAirport; its id, name and coordinates feed the flight query and the
	 * navigation button.
	 */
	private NameWithStationInfo mAirport;
	private String paramsAirplaneArrOrDep;
	private String strAirplaneArrOrDep;
	/**
	 * Set when a side's county changes or its station load fails, so the station picker on that
	 * side fetches again instead of reusing its cached list.
	 */
	private boolean isNeedReloadDepStation;
	private boolean isNeedReloadArrStation;
	/**
	 * Per-side caches of the last station list loaded for each county; mTrainStationInfo is the
	 * working copy that the pickers read and write.
	 */
	private StationInfo mTrainDepStationInfo;
	private StationInfo mTrainArrStationInfo;
	/**
	 * Train stations picked on each side; their ids go into the train query and their coordinates
	 * into the navigation buttons.
	 */
	private NameWithStationInfo mTrainArrStation;
	private NameWithStationInfo mTrainDepStation;
	/**
	 * High-speed rail stations picked on each side; only their coordinates are read later, because
	 * the ids are also copied into paramsThsrDepStationId and paramsThsrArrStationId.
	 */
	private NameWithStationInfo mThsrDepStation;
	private NameWithStationInfo mThsrArrStation;
	/**
	 * Title parts for the bus result page; LoadBusLineTask blanks whichever part does not apply,
	 * so joining them shows only the category or only the keyword.
	 */
	private String mCategoryTitle;
	private String mKeywordTitle;
	/**
	 * Scroll view that holds the current metro station rows; resetPoiBackground and scrollPoiList
	 * reach the rows through its first child.
	 */
	private ScrollView mMRTScroll;
	/**
	 * Station points of the line last opened on each metro tab, kept so that switching tabs can
	 * redraw the markers; each tab's back-to-category button sets its field to null.
	 */
	private Pois mTaipeiMRT;
	/**
	 * Line lists for the two metro tabs; loadMRTLinesTask fetches each one only while it is null,
	 * and this code never resets them.
	 */
	private MRTLines mTaipeiMRTLines;
	private MRTLines mKaoHsiungMRTLines;
	private Pois mKaoHsiungMRT;
	/**
	 * List container that setupMRTPoi fills; LoadMRTLineDetailTask points it at the first or the
	 * second tab's list.
	 */
	private LinearLayout mOuterLayout;
	private StationInfo mTrainStationInfo;
	private AdapterView.OnItemClickListener airplaneMenuItemClickListner = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	};
	
	/**
	 * Routes main menu rows by position: 0 loads bus categories, 1 and 2 open the train and
	 * high-speed rail forms, 3 switches to the map and loads metro lines, and 4 opens the flight
	 * form. Positions 1, 2 and 4 also pass the position to mMenuAdapter.getMainMenuName for the
	 * menu button label.
	 */
	private AdapterView.OnItemClickListener menuItemClickListner = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case 0:
				new LoadBusLinesTask().execute();
				break;
			case 1:
				setupTrainSearch(position);
				break;
			case 2:
				setupThsrSearch(position);
				break;
			case 3:
				// The map is set up and shown before the task starts, because the task's result
				// fills the map's left panel.
				setupMapView(0);
				displayView(0);
				setWindowTitle(getString(R.string.public_transportation_mrt_title));
				new loadMRTLinesTask().execute();
				break;
			case 4:
				mButtonMenuFirst.setTextOn(getString(mMenuAdapter.getMainMenuName(position)));
				setupAirplaneSearchLayout();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Order matters: initViewFlipper sets inflater and mContext, which initMainMenuList and later
	 * dialogs use. The title stack starts with the main title, so the back handler can always peek
	 * at it and stops popping when one entry is left.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViewFlipper();
		
		overwriteBackButton();
		initMainMenuList();
		
		initHandler();
		
		secondWindowTitle = new Stack<String>();
		secondWindowTitle.push(getString(R.string.public_transportation_title));
	}

	/**
	 * Hides the first menu button and sets the inherited near-info flag for this screen; mContext
	 * is set to this activity for the adapters and dialogs built later.
	 */
	public void initViewFlipper() {
		inflater = LayoutInflater.from(this);
		mContext = this;
		IS_NEAR_INFO_DISABLE = true;
		
		setRightMenuNum(0);

		String title = getString(R.string.public_transportation_title);
		setWindowTitle(title);
		mButtonMenuFirst.setVisibility(View.GONE);
	}
	
	
	
	/**
	 * Builds the root menu page and adds it as the first page; the back button treats a single
	 * remaining page as this menu.
	 */
	public void initMainMenuList() {
		LinearLayout body = (LinearLayout) inflater.inflate(R.layout.box_list_layout, null);
		ListView transportationList = (ListView) body.findViewById(R.id.box_list_listview);
		mMenuAdapter = new PublicTransportationMenuAdapter(this); 
		mMenuAdapter.chooseDataToBind(MAIN_MENU);
		transportationList.setAdapter(mMenuAdapter);
		transportationList.setOnItemClickListener(menuItemClickListner);
		addViewToFlipper(body, 0);
	}
	
	/**
	 * Replaces the inherited back handling. With more than one page it steps back and removes the
	 * newest page, so each forward step that adds one view is undone by one press. With only the
	 * root page left it moves the task to the background and finishes.
	 */
	public void overwriteBackButton() {
		mButtonBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mChildViewFlipper.getChildCount() > 1) {
					mChildViewFlipper.showPrevious();  
					// The removal comes after showPrevious so that the page being removed is no
					// longer on screen; the count read next is the count after the removal.
					mChildViewFlipper.removeViewAt(mChildViewFlipper.getChildCount() - 1);			
					if (mChildViewFlipper.getChildCount() == 1) {
						String title = getString(R.string.public_transportation_title);
						setWindowTitle(title);
					}
					// Tells the handler built in initHandler about the back step, so it can pop
					// the nested title stack.
					if (rightMenuHandler != null) {
						   Message msg = Message.obtain();
						   msg.what = R.id.btn_back;				   
						   rightMenuHandler.sendMessage(msg); 
					}	
				}
				else {
					moveTaskToBack(true);
					finish();
				}
			}
		});
	}
	
	/**
	 * Builds an airport list from mAllAirport with the AIRPORT_MENU data set, so mAllAirport must
	 * already hold loaded data, for example from the airport picker.
	 */
	public void displayAirplaneMenu() {
		LinearLayout body = (LinearLayout) inflater.inflate(R.layout.box_list_layout, null);
		ListView airplaneList = (ListView) body.findViewById(R.id.box_list_listview);
		mAirportMenuAdapter = new PublicTransportationMenuAdapter(this);
		mAirportMenuAdapter.chooseDataToBind(AIRPORT_MENU);
		mAirportMenuAdapter.setData(mAllAirport);
		airplaneList.setAdapter(mAirportMenuAdapter);
		airplaneList.setOnItemClickListener(airplaneMenuItemClickListner);
		addViewAndDisplay(body, 0);
	}
	
	/**
	 * The layout field must be set before setupAirplaneSearch runs, because that method looks up
	 * its buttons there.
	 */
	public void setupAirplaneSearchLayout() {
		mAirplaneSearchLayout = (RelativeLayout) inflater.inflate(R.layout.public_transportation_airplane_search_layout2, null);
		addViewAndDisplay(mAirplaneSearchLayout, 0);
		setupAirplaneSearch();
	}

	/**
	 * Writes today's readable date into the form's date text; through getTodayDate it also resets
	 * paramsThsrDate to today. It returns the same layout it was given.
	 */
	public RelativeLayout initDateTextView(RelativeLayout mRelativeLayout, int position) {
		String today = getTodayDate();
		TextView mTextView = (TextView) mRelativeLayout.findViewById(R.id.public_transportation_thsr_date_txt);
		mTextView.setText(today);
		mButtonMenuFirst.setTextOn(getString(mMenuAdapter.getMainMenuName(position)));
		return mRelativeLayout;
	}
	
	/**
	 * Rebuilds the grid for the current 1-based month and year after a month step. mCalendar is
	 * moved to that month while keeping today's day of month; a later day tap sets it again.
	 */
	private void setGridCellAdapterToDate() {
		mCalendarAdapter = new SimpleCalendarAdapter(getApplicationContext(), mCalendarMonth, mCalendarYear);
		mCalendar = Calendar.getInstance(Locale.getDefault());
        mCalendar.set(mCalendarYear, mCalendarMonth - 1, mCalendar.get(Calendar.DAY_OF_MONTH));
        mCurrentMonthText.setText(mCalendarYear + getString(R.string.year) + mCalendarMonth + getString(R.string.month));
        mCalendarAdapter.notifyDataSetChanged();
        mCalendarView.setAdapter(mCalendarAdapter);
	}
	/**
	 * Shows a full-screen month grid for the high-speed rail date. It reads mCalendarMonth and
	 * mCalendarYear, which setupDatePickerOnDialog sets to the current month first. The previous
	 * and next buttons step these fields and rebuild the grid. Tapping a day writes both the
	 * compact query date and the readable text into mThsrSearchLayout.
	 */
	private void displayCalendarDialog() {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.calendar_dialog_layout);
		dialog.setCancelable(true);
		mCurrentMonthText = (TextView) dialog.findViewById(R.id.calendar_dialog_title_txt);
		mCurrentMonthText.setText(mCalendarYear + getString(R.string.year) + mCalendarMonth + getString(R.string.month));
		mPrevMonthBtn = (ImageButton) dialog.findViewById(R.id.calendar_dialog_prev_btn);
		mPrevMonthBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stepping back from January wraps to December of the year before, so month 1 of
				// year Y becomes month 12 of Y-1.
				if(mCalendarMonth <= 1)
                {
					mCalendarMonth = 12;
					mCalendarYear = mCalendarYear - 1;
                }
                else
                {
                    mCalendarMonth = mCalendarMonth - 1;
                }
                Log.d(tag, "Setting Prev Month in GridCellAdapter: " + "Month: " + mCalendarMonth + " Year: " + mCalendarYear);
                setGridCellAdapterToDate();
			}
		});
		mNextMonthBtn = (ImageButton) dialog.findViewById(R.id.calendar_dialog_next_btn);
		mNextMonthBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stepping forward past month 12 wraps to month 1 of the next year.
				if ((mCalendarMonth > 11)) {
            		mCalendarMonth = 1;
            		mCalendarYear = mCalendarYear + 1;
                }
                else
                { 
                	mCalendarMonth = mCalendarMonth + 1;
                }
                Log.d(tag, "Setting Next Month in GridCellAdapter: " + "Month: " + mCalendarMonth + " Year: " + mCalendarYear);
                setGridCellAdapterToDate();
			}
		});
		mCalendarView = (GridView) dialog.findViewById(R.id.calendar);
		mCalendarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each grid cell carries its date as a "year-month-day" tag; the month and day
				// parts are padded to two digits before the date strings are built.
				String date_month_year = (String) view.getTag();
				Log.i(tag,"Selected: " + date_month_year);
				String[] mDate = date_month_year.split("-");
				final String year = mDate[0];
				final String month = convertDateFormat(mDate[1]);
				final String date = convertDateFormat(mDate[2]);
				// The tag's month is 1-based, so one is subtracted for Calendar; the weekday is
				// then read back from the same Calendar.
				mCalendar.set(Integer.parseInt(mDate[0]), Integer.parseInt(mDate[1]) - 1, Integer.parseInt(mDate[2]));
				String dayOfWeek = dateConverter(String.valueOf(mCalendar.get(Calendar.DAY_OF_WEEK)));
				paramsThsrDate = getDateInNeededFormat(year, month, date, null);
				String displayDate = getDateInNeededFormat(year, month, date, dayOfWeek);
				// Writes into the high-speed rail form, so it relies on setupThsrSearch having set
				// mThsrSearchLayout.
				TextView mTextView = (TextView) mThsrSearchLayout.findViewById(R.id.public_transportation_thsr_date_txt);
				mTextView.setText(displayDate);
				dialog.dismiss();
			}
		});
		Button close = (Button) dialog.findViewById(R.id.calendar_dialog_close_btn);
		close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Initial grid for the month chosen when the picker opened.
		mCalendarAdapter = new SimpleCalendarAdapter(getApplicationContext(), mCalendarMonth, mCalendarYear);
		mCalendarAdapter.notifyDataSetChanged();
		mCalendarView.setAdapter(mCalendarAdapter);
		dialog.show();
	}
	
	/**
	 * Maps Calendar.DAY_OF_WEEK values, passed as strings, to localized names: "1" is Sunday,
	 * matching Calendar.SUNDAY, up to "7" for Saturday. Any other input returns null.
	 */
	private String dateConverter(String original) {
		String converted = null;
		if (original.equals("1")) {
			converted = getResources().getString(R.string.sunday);
		} 
		else if (original.equals("2")) {
			converted = getResources().getString(R.string.monday);
		}
		else if (original.equals("3")) {
			converted = getResources().getString(R.string.tuesday);
		}
		else if (original.equals("4")) {
			converted = getResources().getString(R.string.wednesday);
		}
		else if (original.equals("5")) {
			converted = getResources().getString(R.string.thursday);
		}
		else if (original.equals("6")) {
			converted = getResources().getString(R.string.friday);
		}
		else if (original.equals("7")) {
			converted = getResources().getString(R.string.saturday);
		}
		return converted;
	}

	/**
	 * Pads a numeric string with zeros to at least two digits: "7" gives "07" and "12" stays "12".
	 * Input that is not a number makes Integer.parseInt throw NumberFormatException.
	 */
	public String convertDateFormat(String date) {
		String monthAndDateFormat = "%02d";
		return String.format(monthAndDateFormat, Integer.parseInt(date));
	}
	
	/**
	 * A null dayOfWeek builds the compact query form; any other value builds the display form.
	 * Month "03" and day "05" give year+"0305", or year+"/03/05 (W)" for weekday name W.
	 */
	public String getDateInNeededFormat(String year, String month, String date, String dayOfWeek) {
		String today;
		if (dayOfWeek == null) {
			today = year + month + date;
		}
		else {
			today = year + "/" + month + "/" + date + " " + "("+dayOfWeek+")";
		}
		return today;
	}
	
	/**
	 * Returns today in display form and, as a side effect, stores today's compact form in
	 * paramsThsrDate; Calendar.MONTH is 0-based, hence the +1.
	 */
	public String getTodayDate() {
		Calendar mCalendar = Calendar.getInstance();
		String year = Integer.toString(mCalendar.get(Calendar.YEAR));
		String month = convertDateFormat(String.valueOf(mCalendar.get(Calendar.MONTH) + 1));
		String date = convertDateFormat(String.valueOf(mCalendar.get(Calendar.DATE)));
		String dayOfWeek = dateConverter(String.valueOf(mCalendar.get(Calendar.DAY_OF_WEEK)));
		String today = getDateInNeededFormat(year, month, date, dayOfWeek);
		paramsThsrDate = getDateInNeededFormat(year, month, date, null);
		return today;
	}
	
	/**
	 * Each tap resets the calendar fields to the current month and year, so the dialog opens on
	 * this month rather than on the last month browsed.
	 */
	public void setupDatePickerOnDialog(ImageView mImageButton) {		
		mImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCalendar = Calendar.getInstance(Locale.getDefault());
				mCalendarMonth = mCalendar.get(Calendar.MONTH) + 1;
				mCalendarYear = mCalendar.get(Calendar.YEAR);
				displayCalendarDialog();				
			}
		});
	}
	
	/**
	 * Joins the pairs as name=value&name=value by adding "&" after each pair and cutting off the
	 * last character. An empty list would call substring(0, -1) and throw; every caller in this
	 * class adds at least one pair.
	 */
	public String getParamsForQuery(List<BasicNameValuePair> params) {
		String parameter = "";
		for (int i = 0; i < params.size(); i++) {
			parameter += params.get(i).getName() + "=" + params.get(i).getValue() + "&";
		}
		return parameter.substring(0, parameter.length() - 1);
	}
	
	/**
	 * Wires a county picker for one side of the train form: index 1 is departure, 2 is arrival,
	 * and mSecondButton is that side's station button. The county list is fetched once and reused
	 * while its status is "success". Otherwise a cancellable progress dialog covers a background
	 * fetch, and a Handler brings the result back to the UI thread.
	 */
	public void setupTrainCountyTableOnDialog(
			final ToggleButton mFirstButton, final ToggleButton mSecondButton, final int index) {
		mFirstButton.setOnClickListener(new OnClickListener() {
			// This state lives in the listener and lasts across taps on the button; mRetry and
			// cancel are reset at the start of each fetch.
			private ProgressDialog mDialog;
			private boolean cancel = false;
			private int mRetry = 0;
			
			@Override
			public void onClick(View v) {	
				// mLoading is shared with every other loader in this activity, so taps are ignored
				// while any load is running.
				if (!mLoading) {
					if (mCountyInfo != null && mCountyInfo.getStatus().equals("success")) {
						setupList();
					}
					else {
						mRetry = 0;
						cancel = false;
						mDialog = new ProgressDialog(PublicTransportationActivity2.this);
						mDialog.setTitle(getResources().getString(R.string.loadingTitle));
						mDialog.setMessage(getResources().getString(R.string.loadingContent));
						mDialog.setCanceledOnTouchOutside(false);
						mDialog.setCancelable(true);
						mDialog.show();
						// Cancelling only hides the result: the thread keeps running and still
						// overwrites mCountyInfo, but the callback sees cancel and shows nothing.
						mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {		
							@Override
							public void onCancel(DialogInterface dialog) {
								mLoading = false;
								cancel = true;
							}
						});		
						// The Handler is created in onClick on the UI thread, so the posted
						// callback runs there and may touch dialogs and views.
						final Handler handler = new Handler();
						final Runnable callback = new Runnable() {		
							@Override
							public void run() {
								mLoading = false;						
								mDialog.dismiss();	
								if (!cancel) {
									if (mCountyInfo == null)
										PopupDialog.displayNetworkErrorToast(PublicTransportationActivity2.this);
									else if (!mCountyInfo.getStatus().equals("success"))
										PopupDialog.displayServerErrorToast(PublicTransportationActivity2.this);
									else 
										setupList();
								}						
							}		
						};		
						Thread thread = new Thread() {
							@Override
							public void run() {
								mLoading = true;
								List<BasicNameValuePair> params = APIUtils.setupAPIParams(PublicTransportationActivity2.this);
								mCountyInfo = null;
								// Tries up to max_retry_number times and stops at the first
								// non-null result; a non-null reply with a failure status is not
								// retried. With a limit of 3 and two null replies, the third
								// attempt is the last.
								while(mCountyInfo == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
									mCountyInfo = GsonObjectLoader.loadObject(TrainCountyInfo.class, "GetTRStationCounties", params);
									mRetry++;
								}						
								handler.post(callback);
							}
						};
						thread.start();			
					}
				}
			}
			// Copies county ids and names into parallel arrays, so a dialog position maps directly
			// to both.
			private void setupList() {
				String[] ids = new String[mCountyInfo.getCountyInfo().size()];	
		    	String[] names = new String[mCountyInfo.getCountyInfo().size()];
		    	for (int i = 0; i < mCountyInfo.getCountyInfo().size(); i++) {
		    		ids[i] = mCountyInfo.getCountyInfo().get(i).getId();
			    	names[i] = mCountyInfo.getCountyInfo().get(i).getName();
		    	}
		    	final Dialog dialog = PopupDialog.createGenericListDialog(
		    			PublicTransportationActivity2.this, getResources().getString(R.string.category_city));
				dialog.show();
				ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
				listview.setAdapter(new GenericListDialogAdapter(
						PublicTransportationActivity2.this, ids, names));			
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View v, int position, long id) {
						
						// When this side already has a county and the new id differs under a !=
						// reference comparison, the station button returns to its placeholder text
						// and the side is flagged for a station reload, because the old station
						// list came from the previous county.
						if ((index == 1 && paramsTrainDepCountyId != null && paramsTrainDepCountyId != ids[position]) ||
								(index == 2 && paramsTrainArrCountyId != null && paramsTrainArrCountyId != ids[position])) {
							String defaultString = getResources().getString(R.string.public_transportation_train_selection_station_subtitle);
							mSecondButton.setText(defaultString);
							mSecondButton.setTextOn(defaultString);
							mSecondButton.setTextOff(defaultString);
							if (index == 1)
								isNeedReloadDepStation = true;
							else
								isNeedReloadArrStation = true;
						}
						
						if (index == 1) {
							paramsTrainDepCountyId = ids[position];
						}
						else {
							paramsTrainArrCountyId = ids[position];
						}
						mFirstButton.setText(names[position]);						
						mFirstButton.setTextOn(names[position]);
						mFirstButton.setTextOff(names[position]);
						// The station button is enabled once a county has been chosen.
						mSecondButton.setEnabled(true);
						dialog.dismiss();
					}
				});
			}
		});
	}
	
	/**
	 * Wires a station picker for one train side (index 1 departure, 2 arrival). It reuses the
	 * side's cached list only when a station is already picked on that side and no reload is
	 * flagged. Otherwise it fetches stations for that side's county id with the same retry and
	 * cancel steps as the county picker.
	 */
	public void setupTrainStationTableOnDialog(
			 final ToggleButton mStationButton, final ToggleButton mDepCountyButton, final ToggleButton mArrCountyButton, final int index) {
		mStationButton.setOnClickListener(new OnClickListener() {
			private ProgressDialog mDialog;
			private boolean cancel = false;
			private int mRetry = 0;
			
			@Override
			public void onClick(View v) {	
				if (!mLoading) {
					if ((mTrainDepStation != null && index == 1 && !isNeedReloadDepStation) ||
							(mTrainArrStation != null && index == 2 && !isNeedReloadArrStation)) {
						setupList();
					}
					else {
						mRetry = 0;
						cancel = false;
						mDialog = new ProgressDialog(PublicTransportationActivity2.this);
						mDialog.setTitle(getResources().getString(R.string.loadingTitle));
						mDialog.setMessage(getResources().getString(R.string.loadingContent));
						mDialog.setCanceledOnTouchOutside(false);
						mDialog.setCancelable(true);
						mDialog.show();
						mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {		
							@Override
							public void onCancel(DialogInterface dialog) {
								mLoading = false;
								cancel = true;
							}
						});		
						final Handler handler = new Handler();
						final Runnable callback = new Runnable() {		
							@Override
							public void run() {
								mLoading = false;						
								mDialog.dismiss();	
								if (!cancel) {
									if (mTrainStationInfo == null)
										PopupDialog.displayNetworkErrorToast(PublicTransportationActivity2.this);
									else if (!mTrainStationInfo.getStatus().equals("success"))
										PopupDialog.displayServerErrorToast(PublicTransportationActivity2.this);
									else 
										setupList();
								}						
							}		
						};		
						Thread thread = new Thread() {
							@Override
							public void run() {
								mLoading = true;
								List<BasicNameValuePair> params = APIUtils.setupAPIParams(PublicTransportationActivity2.this);
								// Each side sends its own stored county id.
								if (index == 1) 
									params.add(new BasicNameValuePair("countyId", paramsTrainDepCountyId));
								else 
									params.add(new BasicNameValuePair("countyId", paramsTrainArrCountyId));
								mTrainStationInfo = null;
								while(mTrainStationInfo == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
									mTrainStationInfo = GsonObjectLoader.loadObject(StationInfo.class, "GetTRStationByCounty", params);
									mRetry++;
								}
								// The result is cached for this side, and the reload flag stays
								// set whenever the fetch failed, so the next tap tries again.
								if (index == 1) {
									mTrainDepStationInfo = mTrainStationInfo;
									isNeedReloadDepStation = mTrainStationInfo == null || !mTrainStationInfo.getStatus().equals("success");
								}
								else {
									mTrainArrStationInfo = mTrainStationInfo;
									isNeedReloadArrStation = mTrainStationInfo == null || !mTrainStationInfo.getStatus().equals("success");
								}
								handler.post(callback);
							}
						};
						thread.start();			
					}
				}
			}
			private void setupList() {					
				// Switches the working list to this side's cache when that cache exists, because a
				// fetch for the other side may have replaced mTrainStationInfo in the meantime.
				if ((index == 1 && mTrainDepStationInfo != null) || (index != 1 && mTrainArrStationInfo != null)) {
					if (index == 1)
						mTrainStationInfo = mTrainDepStationInfo;
					else
						mTrainStationInfo = mTrainArrStationInfo;
				}
				String[] ids = new String[mTrainStationInfo.getStationInfo().size()];	
		    	String[] names = new String[mTrainStationInfo.getStationInfo().size()];
		    	for (int i = 0; i < mTrainStationInfo.getStationInfo().size(); i++) {
		    		ids[i] = mTrainStationInfo.getStationInfo().get(i).getId();
			    	names[i] = mTrainStationInfo.getStationInfo().get(i).getName();
		    	}
		    	final Dialog dialog = PopupDialog.createGenericListDialog(
		    			PublicTransportationActivity2.this, getResources().getString(R.string.public_transportation_thsr_select_subtitle));
				dialog.show();
				ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
				listview.setAdapter(new GenericListDialogAdapter(
						PublicTransportationActivity2.this, ids, names));			
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View v, int position, long id) {
						
						// The whole station object is kept, not just its name, because the search
						// needs its id and coordinates.
						if (index == 1) {
							mTrainDepStation = mTrainStationInfo.getStationInfo().get(position);
						} else {
							mTrainArrStation = mTrainStationInfo.getStationInfo().get(position);
						}
						mStationButton.setText(names[position]);
						mStationButton.setTextOn(names[position]);
						mStationButton.setTextOff(names[position]);							
						dialog.dismiss();
					}
				});
			}
		});
	}
	
	/**
	 * Wires a high-speed rail station picker; index 1 sets the departure station and id, and any
	 * other value sets the arrival. Both sides share mThsrStationInfo, so one successful fetch
	 * serves both buttons.
	 */
	public void setupThsrStationTableOnDialog(
			 final ToggleButton mFirstButton, final int index) {
		mFirstButton.setOnClickListener(new OnClickListener() {
			private ProgressDialog mDialog;
			private boolean cancel = false;
			private int mRetry = 0;
			
			@Override
			public void onClick(View v) {	
				if (!mLoading) {
					if (mThsrStationInfo != null && mThsrStationInfo.getStatus().equals("success")) {
						setupList();
					}
					else {
						mRetry = 0;
						cancel = false;
						mDialog = new ProgressDialog(PublicTransportationActivity2.this);
						mDialog.setTitle(getResources().getString(R.string.loadingTitle));
						mDialog.setMessage(getResources().getString(R.string.loadingContent));
						mDialog.setCanceledOnTouchOutside(false);
						mDialog.setCancelable(true);
						mDialog.show();
						mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {		
							@Override
							public void onCancel(DialogInterface dialog) {
								mLoading = false;
								cancel = true;
							}
						});		
						final Handler handler = new Handler();
						final Runnable callback = new Runnable() {		
							@Override
							public void run() {
								mLoading = false;						
								mDialog.dismiss();	
								if (!cancel) {
									if (mThsrStationInfo == null)
										PopupDialog.displayNetworkErrorToast(PublicTransportationActivity2.this);
									else if (!mThsrStationInfo.getStatus().equals("success"))
										PopupDialog.displayServerErrorToast(PublicTransportationActivity2.this);
									else 
										setupList();
								}						
							}		
						};		
						Thread thread = new Thread() {
							@Override
							public void run() {
								mLoading = true;
								List<BasicNameValuePair> params = APIUtils.setupAPIParams(PublicTransportationActivity2.this);
								mThsrStationInfo = null;
								while(mThsrStationInfo == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
									mThsrStationInfo = GsonObjectLoader.loadObject(StationInfo.class, "GetHSRStations", params);
									mRetry++;
								}						
								handler.post(callback);
							}
						};
						thread.start();			
					}
				}
			}
			private void setupList() {
				String[] ids = new String[mThsrStationInfo.getStationInfo().size()];	
		    	String[] names = new String[mThsrStationInfo.getStationInfo().size()];
		    	for (int i = 0; i < mThsrStationInfo.getStationInfo().size(); i++) {
		    		ids[i] = mThsrStationInfo.getStationInfo().get(i).getId();
			    	names[i] = mThsrStationInfo.getStationInfo().get(i).getName();
		    	}
		    	final Dialog dialog = PopupDialog.createGenericListDialog(
		    			PublicTransportationActivity2.this, getResources().getString(R.string.public_transportation_thsr_select_subtitle));
				dialog.show();
				ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
				listview.setAdapter(new GenericListDialogAdapter(
						PublicTransportationActivity2.this, ids, names));			
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View v, int position, long id) {
						
						if (index == 1) {
							mThsrDepStation = mThsrStationInfo.getStationInfo().get(position);
							paramsThsrDepStationId = ids[position];
						} else {
							mThsrArrStation = mThsrStationInfo.getStationInfo().get(position);
							paramsThsrArrStationId = ids[position];
						}
						mFirstButton.setText(names[position]);						
						mFirstButton.setTextOn(names[position]);
						mFirstButton.setTextOff(names[position]);							
						dialog.dismiss();
					}
				});
			}
		});
	}
	
	/**
	 * Wires the departure-or-arrival choice for high-speed rail. The display label starts as the
	 * go subtitle; position 0 maps to query value "1" and any other position to "2", which matches
	 * the "1" preset in setupThsrSearch.
	 */
	public void setupDepOrArriveOnDialog(final ToggleButton mToggleButton) {
		strThsrArrOrDep = getResources().getString(R.string.public_transportation_thsr_go_subtitle);
		mToggleButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				setupList();
			}
			private void setupList() {
				final Dialog dialog = PopupDialog.createGenericListDialog(
		    			PublicTransportationActivity2.this, getResources().getString(R.string.public_transportation_thsr_select_subtitle));
				dialog.show();
				final ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
				final PublicTransportationMenuAdapter timeDialogMenuAdapter = new PublicTransportationMenuAdapter(mContext);
				timeDialogMenuAdapter.chooseDataToBind(THSR_ARR_OR_DEP);
				listview.setAdapter(timeDialogMenuAdapter);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View v, int position, long id) {				
						// getThsrDepOrArriveTable returns a string resource id, so setText accepts
						// it directly, while setTextOn and setTextOff need the resolved string.
						mToggleButton.setText(timeDialogMenuAdapter.getThsrDepOrArriveTable(position));
						mToggleButton.setTextOn(getResources().getString(timeDialogMenuAdapter.getThsrDepOrArriveTable(position)));
						mToggleButton.setTextOff(getResources().getString(timeDialogMenuAdapter.getThsrDepOrArriveTable(position)));
						strThsrArrOrDep = getResources().getString(timeDialogMenuAdapter.getThsrDepOrArriveTable(position));
						paramsThsrArrOrDep = (position == 0) ? "1" : "2";
						dialog.dismiss();
					}
				});			
			}
		});
	}
	
	/**
	 * Wires a time picker: TRAIN_FLAG selects the train time table data set, and any other value
	 * the high-speed rail one. Only the high-speed rail branch stores the picked time in a field;
	 * train times are read from the button text at search time.
	 */
	public void setupTimeTableOnDialog(
			final ToggleButton mToggleButton, final int index) {
		final int chooseData = (index == TRAIN_FLAG) ? TRAIN_TIME_TABLE : THSR_TIME_TABLE;
		mToggleButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				setupList();
			}
			private void setupList() {
				final Dialog dialog = PopupDialog.createGenericListDialog(
		    			PublicTransportationActivity2.this, getResources().getString(R.string.public_transportation_select_time_subtitle));
				dialog.show();
				final ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
				final PublicTransportationMenuAdapter timeDialogMenuAdapter = new PublicTransportationMenuAdapter(mContext);
				timeDialogMenuAdapter.chooseDataToBind(chooseData);
				listview.setAdapter(timeDialogMenuAdapter);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View v, int position, long id) {				
						if (index == TRAIN_FLAG) {
							mToggleButton.setText(timeDialogMenuAdapter.getTrainTimeTable(position));
							mToggleButton.setTextOn(timeDialogMenuAdapter.getTrainTimeTable(position));
							mToggleButton.setTextOff(timeDialogMenuAdapter.getTrainTimeTable(position));
						} else {
							mToggleButton.setText(timeDialogMenuAdapter.getThsrTimeTable(position));
							mToggleButton.setTextOn(timeDialogMenuAdapter.getThsrTimeTable(position));
							mToggleButton.setTextOff(timeDialogMenuAdapter.getThsrTimeTable(position));
							strThsrTime = timeDialogMenuAdapter.getThsrTimeTable(position);
						}
						dialog.dismiss();
					}
				});			
			}
		});
	}
	
	/**
	 * Airport picker that uses the same cached-fetch steps as the station pickers. After a fresh
	 * successful fetch the list is sorted in place by its elements' natural ordering, so later
	 * taps reuse the sorted list.
	 */
	public void setupAirportListOnDialog(
			 final ToggleButton mFirstButton) {
		mFirstButton.setOnClickListener(new OnClickListener() {
			private ProgressDialog mDialog;
			private boolean cancel = false;
			private int mRetry = 0;
			
			@Override
			public void onClick(View v) {	
				if (!mLoading) {
					if (mAllAirport != null && mAllAirport.getStatus().equals("success")) {
						setupList();
					}
					else {
						mRetry = 0;
						cancel = false;
						mDialog = new ProgressDialog(PublicTransportationActivity2.this);
						mDialog.setTitle(getResources().getString(R.string.loadingTitle));
						mDialog.setMessage(getResources().getString(R.string.loadingContent));
						mDialog.setCanceledOnTouchOutside(false);
						mDialog.setCancelable(true);
						mDialog.show();
						mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {		
							@Override
							public void onCancel(DialogInterface dialog) {
								mLoading = false;
								cancel = true;
							}
						});		
						final Handler handler = new Handler();
						final Runnable callback = new Runnable() {		
							@Override
							public void run() {
								mLoading = false;						
								mDialog.dismiss();	
								if (!cancel) {
									if (mAllAirport == null)
										PopupDialog.displayNetworkErrorToast(PublicTransportationActivity2.this);
									else if (!mAllAirport.getStatus().equals("success"))
										PopupDialog.displayServerErrorToast(PublicTransportationActivity2.this);
									else {
										// Sorting runs once, on the UI thread, right after a
										// successful fetch; the cached path skips it because the
										// list is already in order.
										Collections.sort(mAllAirport.getAirportInfo());
										setupList();				
									}
								}						
							}		
						};		
						Thread thread = new Thread() {
							@Override
							public void run() {
								mLoading = true;
								List<BasicNameValuePair> params = APIUtils.setupAPIParams(PublicTransportationActivity2.this);
								mAllAirport = null;
								while(mAllAirport == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
									mAllAirport = GsonObjectLoader.loadObject(AirportInfo.class, "GetAirports", params);
									mRetry++;
								}
								handler.post(callback);
							}
						};
						thread.start();			
					}
				}
			}
			private void setupList() {
				String[] ids = new String[mAllAirport.getAirportInfo().size()];	
		    	String[] names = new String[mAllAirport.getAirportInfo().size()];
		    	for (int i = 0; i < mAllAirport.getAirportInfo().size(); i++) {
		    		ids[i] = mAllAirport.getAirportInfo().get(i).getId();
			    	names[i] = mAllAirport.getAirportInfo().get(i).getName();
		    	}
		    	final Dialog dialog = PopupDialog.createGenericListDialog(
		    			PublicTransportationActivity2.this, getResources().getString(R.string.public_transportation_thsr_select_subtitle));
				dialog.show();
				ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
				listview.setAdapter(new GenericListDialogAdapter(
						PublicTransportationActivity2.this, ids, names));			
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View v, int position, long id) {
						mAirport = mAllAirport.getAirportInfo().get(position);
						mFirstButton.setText(names[position]);						
						mFirstButton.setTextOn(names[position]);
						mFirstButton.setTextOff(names[position]);							
						dialog.dismiss();
					}
				});
			}
		});
	}
	
	/**
	 * Wires the flight direction choice and sets the label to the outbound subtitle first;
	 * position 0 maps to "1" and any other position to "2", and setupAirplaneSearch presets the
	 * query value to "1".
	 */
	public void setupImmigrationOrNotOnDialog(
			final ToggleButton mFirstButton) {			
		strAirplaneArrOrDep = getResources().getString(R.string.public_transportation_airplane_selection_out_subtitle);
		mFirstButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				setupList();
			}
			private void setupList() {
				final Dialog dialog = PopupDialog.createGenericListDialog(
		    			PublicTransportationActivity2.this, getResources().getString(R.string.public_transportation_thsr_select_subtitle));
				dialog.show();
				final ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
				final PublicTransportationMenuAdapter timeDialogMenuAdapter = new PublicTransportationMenuAdapter(mContext);
				timeDialogMenuAdapter.chooseDataToBind(AIRPLANE_ARR_OR_DEP);
				listview.setAdapter(timeDialogMenuAdapter);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View v, int position, long id) {				
						mFirstButton.setText(timeDialogMenuAdapter.getImmigrationOrNot(position));
						mFirstButton.setTextOn(getResources().getString(timeDialogMenuAdapter.getImmigrationOrNot(position)));
						mFirstButton.setTextOff(getResources().getString(timeDialogMenuAdapter.getImmigrationOrNot(position)));
						strAirplaneArrOrDep = getResources().getString(timeDialogMenuAdapter.getImmigrationOrNot(position));
						paramsAirplaneArrOrDep = (position == 0) ? "1" : "2";
						dialog.dismiss();
					}
				});			
			}
		});
	}
	
	/**
	 * Attaches the train search. A button that still shows its placeholder text blocks the search
	 * with a hint toast. Otherwise a result page is built with navigation buttons for both
	 * stations and a WebView that loads GetTRRoutes with both station ids and both times.
	 */
	public void getSearchResultForTrain(final Button searchButton, final ToggleButton startButton, 
			final ToggleButton endButton, final ToggleButton startTimeButton, final ToggleButton endTimeButton) {
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The check relies on the placeholder strings: a county change resets the station
				// button to the same placeholder, which forces a new station pick.
				if (startButton.getText().toString().equals(getString(R.string.public_transportation_train_selection_station_subtitle)) ||
						endButton.getText().toString().equals(getString(R.string.public_transportation_train_selection_station_subtitle)) ||
						startTimeButton.getText().toString().equals(getString(R.string.public_transportation_select_time_subtitle)) ||
						endTimeButton.getText().toString().equals(getString(R.string.public_transportation_select_time_subtitle)))
					PopupDialog.createCustomToast(PublicTransportationActivity2.this, getString(R.string.login_input_error_toast_title), 
							getString(R.string.public_transportation_dialog_hint));
				else {
					RelativeLayout resultLayout = (RelativeLayout) inflater.inflate(R.layout.public_transportation_search_result_for_rail, null);
					strTrainDepTime = startTimeButton.getText().toString();
					strTrainArrTime = endTimeButton.getText().toString();
					paramsTrainDepTime = strTrainDepTime.replace(":", "");
					paramsTrainArrTime = strTrainArrTime.replace(":", "");
					// The result shows today's date because the train form has no date picker;
					// this call also resets paramsThsrDate.
					String today = getTodayDate();
					String time = strTrainDepTime + " " + getResources().getString(R.string.public_transportation_thsr_go_subtitle);
					Button naviToStartStation = (Button) resultLayout.findViewById(R.id.public_transportation_rail_search_result_start_btn);
					Button naviToEndStation = (Button) resultLayout.findViewById(R.id.public_transportation_rail_search_result_end_btn);			
					// Both station fields are set here because a station button leaves its
					// placeholder only through the pick that assigns the field.
					setupGoNaviButton(naviToStartStation, startButton.getText().toString(), mTrainDepStation.getLng(), mTrainDepStation.getLat());
					setupGoNaviButton(naviToEndStation, endButton.getText().toString(), mTrainArrStation.getLng(), mTrainArrStation.getLat());
					
					TextView mTextView4Date = (TextView) resultLayout.findViewById(R.id.public_transportation_rail_search_result_date_txt);
					mTextView4Date.setText(today);
					TextView mTextView4Time = (TextView) resultLayout.findViewById(R.id.public_transportation_rail_search_result_time_txt);
					mTextView4Time.setText(time);
					
					List<BasicNameValuePair> params = APIUtils.setupAPIParams(PublicTransportationActivity2.this);
					params.add(new BasicNameValuePair("depStationId", mTrainDepStation.getId()));
					params.add(new BasicNameValuePair("arrStationId", mTrainArrStation.getId()));
					params.add(new BasicNameValuePair("hhmm1", paramsTrainDepTime));
					params.add(new BasicNameValuePair("hhmm2", paramsTrainArrTime));
					WebView mWebView = (WebView) resultLayout.findViewById(R.id.public_transportation_rail_search_result_webview_layout);
					setupAndDisplayWebView(mWebView, params, "GetTRRoutes");
					addViewAndDisplay(resultLayout, 0);
				}
			}
		});
	}
	
	/**
	 * High-speed rail search: checks the station and time buttons, shows the form's date text and
	 * a "time + direction" label, then loads GetHSRRoutes with the station ids, the compact date,
	 * the time without its colon and the direction value.
	 */
	public void getSearchResultForThsr(final Button searchButton, final ToggleButton startButton, 
			final ToggleButton endButton, final ToggleButton timeButton) {
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (startButton.getText().toString().equals(getString(R.string.public_transportation_thsr_select_subtitle)) ||
						endButton.getText().toString().equals(getString(R.string.public_transportation_thsr_select_subtitle)) ||
						timeButton.getText().toString().equals(getString(R.string.public_transportation_select_time_subtitle)))
					PopupDialog.createCustomToast(PublicTransportationActivity2.this, getString(R.string.login_input_error_toast_title), 
							getString(R.string.public_transportation_dialog_hint));
				else {	
					RelativeLayout resultLayout = (RelativeLayout) inflater.inflate(R.layout.public_transportation_search_result_for_rail, null);
					Button naviToStartStation = (Button) resultLayout.findViewById(R.id.public_transportation_rail_search_result_start_btn);
					Button naviToEndStation = (Button) resultLayout.findViewById(R.id.public_transportation_rail_search_result_end_btn);
					WebView mWebView = (WebView) resultLayout.findViewById(R.id.public_transportation_rail_search_result_webview_layout);
					String date = ((TextView) mThsrSearchLayout.findViewById(R.id.public_transportation_thsr_date_txt)).getText().toString();
					String time = strThsrTime + " " + strThsrArrOrDep;
					// strThsrTime is set whenever the time button leaves its placeholder, so the
					// colon is stripped from a picked value, e.g. "14:00" becomes "1400".
					paramsThsrTime = strThsrTime.replace(":", "");
					TextView mTextView1 = (TextView) resultLayout.findViewById(R.id.public_transportation_rail_search_result_date_txt);
					mTextView1.setText(date);
					TextView mTextView2 = (TextView) resultLayout.findViewById(R.id.public_transportation_rail_search_result_time_txt);
					mTextView2.setText(time);
					
					List<BasicNameValuePair> params = APIUtils.setupAPIParams(PublicTransportationActivity2.this);
					params.add(new BasicNameValuePair("depStationId", paramsThsrDepStationId));
					params.add(new BasicNameValuePair("arrStationId", paramsThsrArrStationId));
					params.add(new BasicNameValuePair("yyyymmdd", paramsThsrDate));
					params.add(new BasicNameValuePair("hhmm", paramsThsrTime));
					params.add(new BasicNameValuePair("arrOrDep", paramsThsrArrOrDep));
					
					setupAndDisplayWebView(mWebView, params, "GetHSRRoutes");
					setupGoNaviButton(naviToStartStation, startButton.getText().toString(), mThsrDepStation.getLng(), mThsrDepStation.getLat());
					setupGoNaviButton(naviToEndStation, endButton.getText().toString(), mThsrArrStation.getLng(), mThsrArrStation.getLat());
					addViewAndDisplay(resultLayout, 0);
				}
			}
		});
	}
	
	/**
	 * Flight search: only the airport button is checked, because the direction already has a
	 * preset value. It loads GetFlights for the airport id and direction and adds one navigation
	 * button for the airport.
	 */
	public void getSearchResultForAirplane(final Button searchButton, final ToggleButton mAirportButton) {
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mAirportButton.getText().toString().equals(getString(R.string.public_transportation_thsr_select_subtitle)))
					PopupDialog.createCustomToast(PublicTransportationActivity2.this, getString(R.string.login_input_error_toast_title), 
							getString(R.string.public_transportation_dialog_hint));				
				else {
					RelativeLayout resultLayout = (RelativeLayout) inflater.inflate(R.layout.public_transportation_search_result_for_airplane, null);
					Button goNaviButton = (Button) resultLayout.findViewById(R.id.public_transportation_airplane_search_result_start_btn);
					WebView mWebView = (WebView) resultLayout.findViewById(R.id.public_transportation_rail_search_result_webview_layout);
					TextView mTextView = (TextView) resultLayout.findViewById(R.id.public_transportation_airplane_search_result_arr_or_dep_txt);
					mTextView.setText(strAirplaneArrOrDep);
					
					List<BasicNameValuePair> params = APIUtils.setupAPIParams(PublicTransportationActivity2.this);
					params.add(new BasicNameValuePair("airportId", mAirport.getId()));
					params.add(new BasicNameValuePair("arrOrDep", paramsAirplaneArrOrDep));
					
					setupAndDisplayWebView(mWebView, params, "GetFlights");
					setupGoNaviButton(goNaviButton, mAirport.getName(), mAirport.getLng(), mAirport.getLat());
					addViewAndDisplay(resultLayout, 0);
				}
			}
		});
	}
	
	/**
	 * One WebViewClient per activity, built in an instance initializer and shared by every result
	 * WebView. Each page start creates a new progress dialog that is dismissed when the page
	 * finishes. Link taps load into the same WebView, and returning true keeps other apps from
	 * handling them.
	 */
	private WebViewClient webViewClient;
	{
		webViewClient = new WebViewClient() {
			private ProgressDialog progressDialog;
			@Override
			public void onPageFinished(WebView view, String url) {
				progressDialog.dismiss();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Calls show only while the current dialog is hidden, so a redirect during an
				// active load does not show it twice.
				if(!progressDialog.isShowing())
				{
					progressDialog.show();
				}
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
				progressDialog = new ProgressDialog(mContext);
				progressDialog.setTitle(mContext.getResources().getString(R.string.loadingTitle));
				progressDialog.setMessage(mContext.getResources().getString(R.string.loadingContent));
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(true);
				progressDialog.show(); 
			}
		};
	}
	/**
	 * Background color 0 is fully transparent in ARGB, and JavaScript is enabled for the result
	 * pages. The URL is the API base, the method name and the joined query, e.g. method GetFlights
	 * with pairs a=1 and b=2 gives base+"GetFlights?a=1&b=2".
	 */
	public void setupAndDisplayWebView(WebView mWebView, List<BasicNameValuePair> params, String method) {
		mWebView.setBackgroundColor(0);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(webViewClient);
		mWebView.loadUrl(SystemObj.getApiBaseUrl() + method + "?" + getParamsForQuery(params));
		Log.v(TAG, SystemObj.getApiBaseUrl() + method + "?" + getParamsForQuery(params));
	}
	
	/**
	 * Keeps the text between the last space and the last "(": "Old Town(Main)" has its last space
	 * at 3 and its "(" at 8, giving "Town". With no "(" the end is the full length; with no space,
	 * or a space only at index 0, the start is 0.
	 */
	public String removeParentheses(String title) {
		int index = title.length();
		int spaceIndex = 0;
		for (int i = 0; i < title.length(); i++) {
			if (title.charAt(i) == '(') {
				index = i;				
			}
			if (title.charAt(i) == ' ') {
				spaceIndex = i;
			}			
		}
		if (spaceIndex == 0)
			return title.substring(0, index);
		return title.substring(spaceIndex + 1, index);
	}
	
	/**
	 * Sets the button label to the trimmed title. A tap asks for confirmation in a full-screen
	 * dialog before launching an external navigation activity by explicit class name.
	 */
	public void setupGoNaviButton(Button mButton, final String mButtonTitle, final String lng, final String lat) {	
		mButton.setText(removeParentheses(mButtonTitle));
		mButton.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				dialog.setContentView(R.layout.public_transportation_display_ask_go_navi_dialog_layout);
				dialog.setCancelable(true);
				Button cancelButton = (Button) dialog.findViewById(R.id.public_transportation_display_ask_dialog_cancel_btn);
				Button okButton = (Button) dialog.findViewById(R.id.public_transportation_display_ask_dialog_ok_btn);
				
				cancelButton.setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View v) {
						dialog.dismiss();						
					}
				});
				okButton.setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View v) {						
						try {
				            // Empty coordinates skip the launch and leave the dialog open.
				            if (!lng.equals("") && !lat.equals("")) {
				                Intent intent = new Intent();
				                intent.setClassName("com.caltazo.navi", "com.caltazo.navi.MainActivity");                                
				                // Coordinates are sent as degrees times 100000, truncated to int,
				                // so lng "121.5" becomes 12150000. The extra starts with "$_$" and
				                // uses it to separate the title, lng and lat, in that order.
				                int intLng = (int) (Double.valueOf(lng) * 100000);
				                int intLat = (int) (Double.valueOf(lat) * 100000);
				                String strExtra = String.format("$_$%s$_$%d$_$%d", mButtonTitle, intLng, intLat);
				                Log.i("NAV", strExtra);
				                intent.putExtra("NAVI_CMD", strExtra);
				                // FLAG_ACTIVITY_NEW_TASK starts the navigation activity in its own
				                // task.
				                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				                startActivity(intent);
				                dialog.dismiss();
				            }
				        } catch (ActivityNotFoundException e) {
				            // Navigation app not installed; ignore.
				        }                        												
					}		
				});	
				dialog.show();
			}
		});
	}
	
	/**
	 * Builds the train form and wires both sides: TRAIN_FLAG (1) for departure and TRAIN_FLAG + 1
	 * (2) for arrival, matching the index checks in the county and station pickers. Both time
	 * buttons use the train time table.
	 */
	public void setupTrainSearch(int position) {
		mTrainSearchLayout = (RelativeLayout) inflater.inflate(R.layout.public_transportation_train_search_layout, null);
		
		mButtonMenuFirst.setTextOn(getString(mMenuAdapter.getMainMenuName(position)));
		
		ToggleButton mStartCountyButton = (ToggleButton) mTrainSearchLayout.findViewById(R.id.public_transportation_train_start_city_btn);
		ToggleButton mStartStationButton = (ToggleButton) mTrainSearchLayout.findViewById(R.id.public_transportation_train_start_station_btn);
		ToggleButton mEndCountyButton = (ToggleButton) mTrainSearchLayout.findViewById(R.id.public_transportation_train_end_city_btn);
		ToggleButton mEndStationButton = (ToggleButton) mTrainSearchLayout.findViewById(R.id.public_transportation_train_end_station_btn);
		ToggleButton mStartTimeButton = (ToggleButton) mTrainSearchLayout.findViewById(R.id.public_transportation_train_start_time_btn);
		ToggleButton mEndTimeButton = (ToggleButton) mTrainSearchLayout.findViewById(R.id.public_transportation_train_end_time_btn);
		Button searchButton = (Button) mTrainSearchLayout.findViewById(R.id.public_transportation_train_search_btn);
		
		setupTrainCountyTableOnDialog(mStartCountyButton, mStartStationButton, TRAIN_FLAG);
		setupTrainStationTableOnDialog(mStartStationButton, mStartCountyButton, mEndCountyButton, TRAIN_FLAG);
		setupTrainCountyTableOnDialog(mEndCountyButton, mEndStationButton, TRAIN_FLAG + 1);
		setupTrainStationTableOnDialog(mEndStationButton, mStartCountyButton, mEndCountyButton, TRAIN_FLAG + 1);
		setupTimeTableOnDialog(mStartTimeButton, TRAIN_FLAG);
		setupTimeTableOnDialog(mEndTimeButton, TRAIN_FLAG);
		getSearchResultForTrain(searchButton, mStartStationButton, mEndStationButton, mStartTimeButton, mEndTimeButton);
		
		addViewAndDisplay(mTrainSearchLayout, 0);
	}
	/**
	 * Builds the high-speed rail form: THSR_FLAG - 1 (1) marks the departure station button and
	 * THSR_FLAG (2) the arrival one. The direction value is preset to "1" and the date text to
	 * today before the pickers are wired.
	 */
	public void setupThsrSearch(int position) {
		mThsrSearchLayout = (RelativeLayout) inflater.inflate(R.layout.public_transportation_high_speed_rail_search_layout2, null);
		
		ImageView view = (ImageView) mThsrSearchLayout.findViewById(R.id.public_transportation_thsr_pick_date);
		ToggleButton mTimeButton = (ToggleButton) mThsrSearchLayout.findViewById(R.id.public_transportation_thsr_start_time_btn);
		ToggleButton mGoOrArriveButton = (ToggleButton) mThsrSearchLayout.findViewById(R.id.public_transportation_thsr_arr_or_dep_btn);
		ToggleButton mStartStationButton = (ToggleButton) mThsrSearchLayout.findViewById(R.id.public_transportation_thsr_start_city_btn);
		ToggleButton mEndStationButton = (ToggleButton) mThsrSearchLayout.findViewById(R.id.public_transportation_thsr_end_city_btn);
		Button searchButton = (Button) mThsrSearchLayout.findViewById(R.id.public_transportation_thsr_search_btn);
		
		paramsThsrArrOrDep = "1";
		// mThsrSearchLayout is set before this call and before the date picker is wired, because
		// the date text and the calendar dialog both write into it.
		initDateTextView(mThsrSearchLayout, position);
		mButtonMenuFirst.setTextOn(getString(mMenuAdapter.getMainMenuName(position)));
		
		setupDatePickerOnDialog(view);
		setupThsrStationTableOnDialog(mStartStationButton, THSR_FLAG - 1);
		setupThsrStationTableOnDialog(mEndStationButton, THSR_FLAG);
		setupTimeTableOnDialog(mTimeButton, THSR_FLAG);
		setupDepOrArriveOnDialog(mGoOrArriveButton);
		getSearchResultForThsr(searchButton, mStartStationButton, mEndStationButton, mTimeButton);
		
		addViewAndDisplay(mThsrSearchLayout, 0);
	}
	/**
	 * Presets the flight direction value to "1", so a search sends a value even when the direction
	 * button was never touched.
	 */
	public void setupAirplaneSearch() {
		Button searchButton = (Button) mAirplaneSearchLayout.findViewById(R.id.public_transportation_airplane_search_btn);
		ToggleButton mAirportButton = (ToggleButton) mAirplaneSearchLayout.findViewById(R.id.public_transportation_airport_btn);
		ToggleButton mArrOrDepButton = (ToggleButton) mAirplaneSearchLayout.findViewById(R.id.public_transportation_airplane_arr_or_dep_btn);
		paramsAirplaneArrOrDep = "1";
		setupAirportListOnDialog(mAirportButton);
		setupImmigrationOrNotOnDialog(mArrOrDepButton);
		getSearchResultForAirplane(searchButton, mAirportButton);		
	}
	
	/**
	 * Loads bus line categories with the retry loop, then shows them on a new page. A null result
	 * opens a network-error dialog with a retry button. A status of exactly "error" gives a
	 * server-error toast, and any other status counts as usable.
	 */
	private class LoadBusLinesTask extends AsyncTask<Void, Void, BusLines>{
		private ProgressDialog mDialog;
		/**
		 * Kept as a field because the while loop keeps retrying until it is non-null.
		 */
		BusLines result = null;
		private boolean cancel = false;
		private int mRetry = 0;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(PublicTransportationActivity2.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
                @Override
                public void onCancel(DialogInterface dialog) {
                	mLoading = false;
                	cancel = true;
                }
            });
		}
		
		@Override
		protected BusLines doInBackground(Void... params) {
			mLoading = true;
	    	List<BasicNameValuePair> http_params = APIUtils.setupAPIParams(PublicTransportationActivity2.this);
	    	while (result == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
		    	result = GsonObjectLoader.loadObject(BusLines.class, "GetBusLineCats", http_params);
		    	mRetry++;
	    	}
	    	return result;
		}

		@Override
		protected void onPostExecute(BusLines result) {
			mLoading = false;
			mDialog.dismiss();
			if (!cancel) {
				if (result == null) {
					setupNoDataDialog();
				} else if (result.getStatus().equals("error")) {
					PopupDialog.displayServerErrorToast(PublicTransportationActivity2.this);
				}
				else {
					setupBusLinesLayout(result);
					pushWindowTitle(getString(R.string.public_transportation_bus_search_title), MAIN_MENU);
				}
			}
		}

		/**
		 * Dialog that cannot be cancelled: retry starts a new task with fresh retry and cancel
		 * state, confirm just closes it, and the third button is hidden.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(PublicTransportationActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			
			TextView mTextView = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			mTextView.setText(R.string.network_error);
			
			CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new LoadBusLinesTask().execute();
					dialog.dismiss();
				}
			});
			
			CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			CustomButton confirmButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			confirmButton.setVisibility(View.GONE);
			dialog.show();									
		}
	}
	
	/**
	 * Builds the bus page: a keyword search box and one row per category. The page is added before
	 * its rows are filled.
	 */
	private void setupBusLinesLayout(BusLines lines) {
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout body = (RelativeLayout) inflater.inflate(R.layout.public_transportation_bus_lines_layout, null);
		addViewAndDisplay(body, 0);
		final EditText bus_search_txt = (EditText) body.findViewById(R.id.public_transportation_bus_line_search_txt);
		bus_search_txt.setText("");
		Button search_btn = (Button) body.findViewById(R.id.public_transportation_bus_line_search_btn);
		search_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!mLoading){
					// An empty keyword only shows a toast; any other keyword becomes the result
					// title and starts a keyword search.
					if (bus_search_txt.getText().toString().equals("")) {
						PopupDialog.createCustomToast(PublicTransportationActivity2.this, getResources().getString(R.string.error), 
								getResources().getString(R.string.keyword_empty));
					} else {
						mKeywordTitle = bus_search_txt.getText().toString();
						new LoadBusLineTask(bus_search_txt.getText().toString(), true).execute();						
					}
				}
			}
		});
		
		LinearLayout list_body = (LinearLayout) body.findViewById(R.id.public_transportation_bus_line_body_layout);
		for (int i = 0; i < lines.getLines().size(); i++) {
			// Copied into a final local so that each row's listener sends its own category id.
			final String id = lines.getLines().get(i).getId();
			RelativeLayout child = (RelativeLayout) inflater.inflate(R.layout.box_list_item, null);
			TextView title = (TextView) child.findViewById(R.id.item_label);
			title.setText(lines.getLines().get(i).getName());
			child.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!mLoading){
						// The row's label becomes the category part of the result title.
						mCategoryTitle = ((TextView) v.findViewById(R.id.item_label)).getText().toString();
						new LoadBusLineTask(id, false).execute();						
					}
				}
			});
			list_body.addView(child);
		}
		
		body.postInvalidate();
	}
	
	/**
	 * Loads buses either by keyword (SearchBusByName with "name") or by category id (GetBusLines
	 * with "lineCatId"), as isKeyword chooses. Blanking the title part that does not apply keeps
	 * the result title from mixing an old keyword with a category.
	 */
	private class LoadBusLineTask extends AsyncTask<Void, Void, Buses>{
		private ProgressDialog mDialog;
		private String mInput = null;
		private boolean cancel = false;
		private int mRetry = 0;
		private boolean isKeyword;	
		
		public LoadBusLineTask(String input, boolean isKeyword) {
			mInput = input;
			this.isKeyword = isKeyword;
		}
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(PublicTransportationActivity2.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
                @Override
                public void onCancel(DialogInterface dialog) {
                	mLoading = false;
                	cancel = true;
                }
            });
		}
		
		@Override
		protected Buses doInBackground(Void... params) {
			mLoading = true;
			Buses result = null;
	    	List<BasicNameValuePair> http_params = APIUtils.setupAPIParams(PublicTransportationActivity2.this);
	    	if (isKeyword) {
	    		mCategoryTitle = "";
	        	http_params.add(new BasicNameValuePair("name", mInput));
	        	while (result == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
		        	result = GsonObjectLoader.loadObject(Buses.class, "SearchBusByName", http_params);
		        	mRetry++;
	        	}	    		
	    	} else {
	    		mKeywordTitle = "";
	        	http_params.add(new BasicNameValuePair("lineCatId", mInput));
		    	while (result == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
			    	result = GsonObjectLoader.loadObject(Buses.class, "GetBusLines", http_params);
			    	mRetry++;
		    	}
	    	}	    	
	    	return result;
		}

		@Override
		protected void onPostExecute(Buses result) {
			mLoading = false;
			mDialog.dismiss();
			if (!cancel) {
				if (result == null) {
					setupNoDataDialog();
				} else if (result.getStatus().equals("error")) {
					PopupDialog.displayServerErrorToast(PublicTransportationActivity2.this);
				}
				else {
					setupBusesLayout(result);
				}
			}
		}
		
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(PublicTransportationActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			
			TextView mTextView = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			mTextView.setText(R.string.network_error);
			
			CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Retry repeats the same request with the same input and mode.
					new LoadBusLineTask(mInput, isKeyword).execute();
					dialog.dismiss();
				}
			});
			
			CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			CustomButton confirmButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			confirmButton.setVisibility(View.GONE);
			dialog.show();									
		}
	}
	
	
	/**
	 * Lists the buses on a new page and pushes a title made of category plus keyword, one of which
	 * LoadBusLineTask blanked; tapping a row opens that bus's detail page.
	 */
	private void setupBusesLayout(final Buses buses) {
		LinearLayout body = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.box_list_layout, null);
		addViewAndDisplay(body, 0);
		ListView bus_list = (ListView) body.findViewById(R.id.box_list_listview);
		bus_list.setAdapter(new PublicTransportationBusAdapter(this, buses.getBuses()));
		bus_list.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				setupBusDetailLayout(buses.getBuses().get(position));
				
			}
		});
		pushWindowTitle(mCategoryTitle + mKeywordTitle + " " + getString(R.string.search_result), MAIN_MENU);
	}
	
	/**
	 * Shows one bus line's server-rendered detail from GetBusByLine, keyed by the bus id, and
	 * pushes the bus name as the title.
	 */
	private void setupBusDetailLayout(Name bus) {
		RelativeLayout body = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.public_transportation_bus_line_detail_layout, null);
		addViewAndDisplay(body, 0);
		List<BasicNameValuePair> params = APIUtils.setupAPIParams(PublicTransportationActivity2.this);
		params.add(new BasicNameValuePair("lineId", bus.getId()));
        WebView bus_content = (WebView) body.findViewById(R.id.public_transportation_bus_line_detail_webview);
        setupAndDisplayWebView(bus_content, params, "GetBusByLine");
		pushWindowTitle(bus.getName() + " " + getString(R.string.search_result), MAIN_MENU);
	}
	
	/**
	 * Loads the metro lines for two counties, each only while its field is null, so a repeat run
	 * fetches only the missing one. mRetry is not reset between the two loops, so attempts used by
	 * the first request leave fewer for the second.
	 */
	private class loadMRTLinesTask extends AsyncTask<Void, Void, Void>{
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(PublicTransportationActivity2.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
                @Override
                public void onCancel(DialogInterface dialog) {
                	mLoading = false;
                	cancel = true;
                }
            });
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			mLoading = true;
	    	List<BasicNameValuePair> http_params = APIUtils.setupAPIParams(PublicTransportationActivity2.this);
	    	if (mTaipeiMRTLines == null) {
	    		http_params.add(new BasicNameValuePair("countyId", "3"));	    	
		    	while (mTaipeiMRTLines == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
		    		mTaipeiMRTLines = GsonObjectLoader.loadObject(MRTLines.class, "GetMRTLines", http_params);
			    	mRetry++;
		    	}
	    	}
	    	if (mKaoHsiungMRTLines == null) {
	    		// The second request starts from fresh params, so the first countyId pair is not
	    		// sent again.
	    		http_params.clear();
	    		http_params = APIUtils.setupAPIParams(PublicTransportationActivity2.this);
	    		http_params.add(new BasicNameValuePair("countyId", "18"));	    	
		    	while (mKaoHsiungMRTLines == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
		    		mKaoHsiungMRTLines = GsonObjectLoader.loadObject(MRTLines.class, "GetMRTLines", http_params);
			    	mRetry++;
		    	}
	    	}
	    	return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mLoading = false;
			mDialog.dismiss();
			if (!cancel) {
				// If both fields are null, neither fetch returned anything. If both sides are null
				// or "error", nothing is usable. If either side is usable, the panel is built, and
				// only the sides whose status is "success" get rows.
				if (mTaipeiMRTLines == null && mKaoHsiungMRTLines == null) {
					setupNoDataDialog();
				} else if ((mTaipeiMRTLines == null || mTaipeiMRTLines.getStatus().equals("error")) && (mKaoHsiungMRTLines == null || mKaoHsiungMRTLines.getStatus().equals("error"))) {
					PopupDialog.displayServerErrorToast(PublicTransportationActivity2.this);
				}
				else {
					setupMRTMapPanel();
				}
			}
		}
		
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(PublicTransportationActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			
			TextView mTextView = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
			mTextView.setText(R.string.network_error);
			
			CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new loadMRTLinesTask().execute();
					dialog.dismiss();
				}
			});
			
			CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			CustomButton confirmButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
			confirmButton.setVisibility(View.GONE);
			dialog.show();									
		}
	}
	
	/**
	 * Replaces the map's left panel with a two-tab layout, using the POI tab for the first metro
	 * system and the traffic tab for the second. Each tab sets the check state of both buttons,
	 * swaps the visible lists, fetches its lines again if they are still missing and redraws
	 * markers from its cached station list.
	 */
	private void setupMRTMapPanel() {
		mLeftmenu_layout.removeAllViews();
		View v = LayoutInflater.from(this).inflate(R.layout.map_left_panel_default_layout, null);
		mLeftmenu_layout.addView(v);
		
		mLeftmenuListLayoutPOI = (RelativeLayout) v.findViewById(R.id.leftmenu_poi_list_layout);
		mLeftmenuListLayoutTraffic = (RelativeLayout) v.findViewById(R.id.leftmenu_traffic_list_layout);
		
		mPoiListCategory = (LinearLayout) v.findViewById(R.id.category_list);
		mListPoi = (LinearLayout) v.findViewById(R.id.poi_list);
		mPoiNoInfo = (TextView) v.findViewById(R.id.no_related_info_txt);
		
		mLeftMenuBtnPoi = (ToggleButton) v.findViewById(R.id.leftmenu_poi_btn);
		mLeftMenuBtnPoi.setTextOn(getString(R.string.taipei));
		mLeftMenuBtnPoi.setTextOff(getString(R.string.taipei));
		mLeftMenuBtnPoi.setChecked(true);
		mLeftMenuBtnPoi.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLeftMenuBtnPoi.setChecked(true);
				mLeftMenuBtnTraffic.setChecked(false);
				mLeftmenuListLayoutPOI.setVisibility(View.VISIBLE);
				mLeftmenuListLayoutTraffic.setVisibility(View.GONE);
				// Fetches again if this side's lines are still missing; the task skips a side that
				// is already loaded.
				if (mTaipeiMRTLines == null)
					new loadMRTLinesTask().execute();
				resetOverlays();
				if (mTaipeiMRT != null)
					loadPois(mTaipeiMRT.getPois());
			}
		});

		mLeftMenuBtnTraffic = (ToggleButton) v.findViewById(R.id.leftmenu_traffic_btn);
		mLeftMenuBtnTraffic.setTextOn(getString(R.string.kaohsiung));
		mLeftMenuBtnTraffic.setTextOff(getString(R.string.kaohsiung));
		mLeftMenuBtnTraffic.setChecked(false);
		mLeftMenuBtnTraffic.setVisibility(View.VISIBLE);
		mLeftMenuBtnTraffic.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLeftMenuBtnPoi.setChecked(false);
				mLeftMenuBtnTraffic.setChecked(true);
				mLeftmenuListLayoutPOI.setVisibility(View.GONE);
				mLeftmenuListLayoutTraffic.setVisibility(View.VISIBLE);
				if (mKaoHsiungMRTLines == null)
					new loadMRTLinesTask().execute();
				resetOverlays();
				if (mKaoHsiungMRT != null)
					loadPois(mKaoHsiungMRT.getPois());
			}
		});
		
		mPoiBackToCategory = (Button) v.findViewById(R.id.backto_category_btn);
		mPoiBackToCategory.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListPoi.setVisibility(View.GONE);
				mPoiBackToCategory.setVisibility(View.GONE);
				mPoiNoInfo.setVisibility(View.GONE);
				mPoiListCategory.setVisibility(View.VISIBLE);
				// After this reset, switching tabs does not redraw this line's markers until a
				// line is opened again.
				mTaipeiMRT = null;
				clearOverlays();
			}
		});		
		
		mTrafficListCategory = (LinearLayout) v.findViewById(R.id.traffic_category_list);
		mListTraffic = (LinearLayout) v.findViewById(R.id.traffic_list);
		mTrafficNoInfo = (TextView) v.findViewById(R.id.traffic_no_related_info_txt);	
		
		mTrafficBackToCategory = (Button) v.findViewById(R.id.traffic_backto_category_btn);
		mTrafficBackToCategory.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListTraffic.setVisibility(View.GONE);
				mTrafficBackToCategory.setVisibility(View.GONE);
				mTrafficNoInfo.setVisibility(View.GONE);
				mTrafficListCategory.setVisibility(View.VISIBLE);
				mKaoHsiungMRT = null;
				clearOverlays();
			}
		});
		mLeftmenu_layout.postInvalidate();
		// The rows are filled after the panel views are found, because setupMRTMapPanelData adds
		// into mPoiListCategory and mTrafficListCategory.
		setupMRTMapPanelData();
	}
	
	/**
	 * Fills each tab with one row per metro line when that side's status is "success". A tap loads
	 * the line's stations unless another load is running, and the boolean marks which tab asked.
	 */
	private void setupMRTMapPanelData() {
		if (mTaipeiMRTLines != null && mTaipeiMRTLines.getStatus().equals("success")) {
			mPoiListCategory.removeAllViews();
			LinearLayout body = new LinearLayout(this);
			body.setOrientation(LinearLayout.VERTICAL);
			ScrollView scroll = new ScrollView(this);
			LayoutInflater mInflater = LayoutInflater.from(this);
			for (int i = 0; i < mTaipeiMRTLines.getMrtLines().size(); i++) {
				final MRTLine item = mTaipeiMRTLines.getMrtLines().get(i);
				RelativeLayout child = (RelativeLayout) mInflater
						.inflate(R.layout.map_left_panel_list_item, null);
				ImageView img = (ImageView) child
						.findViewById(R.id.map_left_panel_list_item_thumb);
				img.setVisibility(View.GONE);
				TextView txt = (TextView) child
						.findViewById(R.id.map_left_panel_list_item_txt);
				txt.setText(item.getName());
				body.addView(child);
				child.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!mLoading)
							new LoadMRTLineDetailTask(item.getId(), item.getName(), true).execute();
					}

				});
			}
			scroll.addView(body);
			mPoiListCategory.addView(scroll);
		}
		
		if (mKaoHsiungMRTLines != null && mKaoHsiungMRTLines.getStatus().equals("success")) {
			mTrafficListCategory.removeAllViews();
			LinearLayout body = new LinearLayout(this);
			body.setOrientation(LinearLayout.VERTICAL);
			ScrollView scroll = new ScrollView(this);
			LayoutInflater mInflater = LayoutInflater.from(this);
			for (int i = 0; i < mKaoHsiungMRTLines.getMrtLines().size(); i++) {
				final MRTLine item = mKaoHsiungMRTLines.getMrtLines().get(i);
				RelativeLayout child = (RelativeLayout) mInflater
						.inflate(R.layout.map_left_panel_list_item, null);
				ImageView img = (ImageView) child
						.findViewById(R.id.map_left_panel_list_item_thumb);
				img.setVisibility(View.GONE);
				TextView txt = (TextView) child
						.findViewById(R.id.map_left_panel_list_item_txt);
				txt.setText(item.getName());
				body.addView(child);
				child.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!mLoading)
							new LoadMRTLineDetailTask(item.getId(), item.getName(), false).execute();
					}

				});
			}
			scroll.addView(body);
			mTrafficListCategory.addView(scroll);
		}
	}
	
	/**
	 * Loads the station points for one metro line with the location-aware params. It then points
	 * mOuterLayout at the calling tab's list, shows that list with the line name on the back
	 * button, caches the points for the tab and fills the rows.
	 */
	private class LoadMRTLineDetailTask extends AsyncTask<Void, Void, Void>{
		private ProgressDialog mDialog;
		private Pois mMRTPois;
		private boolean cancel = false;
		private int mRetry = 0;
		private String mId;
		private String mName;
		private boolean FROM_TAIPEI;

		public LoadMRTLineDetailTask(String id, String name, boolean from_taipei) {
			mId = id;
			mName = name;
			FROM_TAIPEI = from_taipei;
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(PublicTransportationActivity2.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
                @Override
                public void onCancel(DialogInterface dialog) {
                	mLoading = false;
                	cancel = true;
                }
            });
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			mLoading = true;
	    	List<BasicNameValuePair> http_params = APIUtils.setupAPIParamsWithLocation(PublicTransportationActivity2.this);
	    	http_params.add(new BasicNameValuePair("mrtLineId", mId));

	    	// mMRTPois starts null in each task, so the loop retries until it gets a non-null
	    	// result or reaches the limit.
	    	while (mMRTPois == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
	    		mMRTPois = GsonObjectLoader.loadObject(Pois.class, "GetMRTPois", http_params);
		    	mRetry++;
	    	}
		    	
	    	return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mLoading = false;
			mDialog.dismiss();
			if (!cancel) {
				if (mMRTPois == null) {
					PopupDialog.displayNetworkErrorToast(PublicTransportationActivity2.this);
				} else if (mMRTPois.getStatus().equals("error")) {
					PopupDialog.displayServerErrorToast(PublicTransportationActivity2.this);
				} else {
					if (FROM_TAIPEI) {
						// mOuterLayout must be set before setupMRTPoi, which clears and fills it.
						mOuterLayout = mListPoi;
						mPoiNoInfo.setVisibility(View.GONE);
				    	mPoiListCategory.setVisibility(View.GONE);
				    	mPoiBackToCategory.setVisibility(View.VISIBLE);
				    	mPoiBackToCategory.setText(mName);
				    	mOuterLayout.setVisibility(View.VISIBLE);
				    	mTaipeiMRT = mMRTPois;
					} else {
						mOuterLayout = mListTraffic;
						mOuterLayout.setVisibility(View.VISIBLE);
				    	mTrafficBackToCategory.setVisibility(View.VISIBLE);
				    	mTrafficBackToCategory.setText(mName);
				    	mTrafficNoInfo.setVisibility(View.GONE);
				    	mTrafficListCategory.setVisibility(View.GONE);
				    	mKaoHsiungMRT = mMRTPois;
					}
			    	setupMRTPoi(mId, mName, mMRTPois);
				}
			}
		}
	}
	/**
	 * Rebuilds the station list in mOuterLayout: each row shows a category icon, the distance and
	 * the name. The same list is then passed to loadPois for the map markers.
	 */
	private void setupMRTPoi(final String id, final String name, final Pois mMRTPois) {
		mOuterLayout.removeAllViews();
		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		mMRTScroll = new ScrollView(this);
		LayoutInflater mInflater = LayoutInflater.from(this);
		for (int i = 0; i < mMRTPois.getPois().size(); i++){
			final NearPoi item = mMRTPois.getPois().get(i);
			final int position = i;
            RelativeLayout child = (RelativeLayout) mInflater.inflate(R.layout.map_left_panel_poi_list_item, null);
            ImageView img = (ImageView) child.findViewById(R.id.map_left_panel_poi_list_item_thumb);
            img.setBackgroundResource(IconUtils.getMenuTypeIcon(item.getCategoryId()));
            TextView distance = (TextView) child.findViewById(R.id.map_left_panel_poi_list_item_distance_txt);
            distance.setText(item.getDistance());
            TextView title = (TextView) child.findViewById(R.id.map_left_panel_poi_list_item_title_txt);
            title.setText(item.getName());
            child.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!mLoading)
					{
						// mLoading stays true while the dialog is open and is cleared by its close
						// and go buttons, which blocks other rows and loads in the meantime.
						mLoading = true;
						resetPoiBackground();
						((RelativeLayout) v).setBackgroundResource(R.drawable.btn_left_panel_blue);
						// Lat and lng are integer strings in microdegrees: GeoPoint takes them as
						// E6 values, and dividing by 1E6 gives degrees, so "25033000" becomes
						// 25.033.
						GeoPoint tg = new GeoPoint(Integer.parseInt(item.getLat()), Integer.parseInt(item.getLng()));
						LatLng targetPoint = new LatLng(tg.getLatitudeE6() / 1E6, tg.getLongitudeE6() / 1E6);
						mMapView.moveCamera(CameraUpdateFactory.newLatLng(targetPoint));
						// position is captured for each row, so the dialog receives that row's
						// point.
						final NearPoi nearPoi = mMRTPois.getPois().get(position);
						final Dialog dialog = PopupDialog.createSceneryDialog(PublicTransportationActivity2.this, nearPoi);
						dialog.show();
						Button btnClose =  (Button) dialog.findViewById(R.id.scenery_dialog_close_btn);
						btnClose.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();	
								mLoading = false;
							}
						});
						
						Button btnGoto = (Button) dialog.findViewById(R.id.scenery_dialog_btn);
						btnGoto.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								setupSceneryDetailInformation((nearPoi).getId(),0,false);
								dialog.dismiss();
								mLoading = false;
								
							}
						});	
					}
				}
			});
            body.addView(child);
		}
		mMRTScroll.addView(body);
		mOuterLayout.addView(mMRTScroll);
		
		loadPois(mMRTPois.getPois());
	}
	
	/**
	 * Paints every station row with the unselected background; it relies on setupMRTPoi having
	 * run, because mMRTScroll and its first child are created there.
	 */
	@Override
	public void resetPoiBackground(){
		LinearLayout body = (LinearLayout) mMRTScroll.getChildAt(0);
		for(int i=0; i<body.getChildCount(); i++)
		{
			body.getChildAt(i).setBackgroundResource(R.drawable.btn_left_panel_black);
		}
	}
	
	/**
	 * Highlights the row at index and scrolls it to the top; index must be a valid row position.
	 */
	@Override
	public void scrollPoiList(int index) {
		final LinearLayout body = (LinearLayout) mMRTScroll.getChildAt(0);
		resetPoiBackground();
		((RelativeLayout) body.getChildAt(index)).setBackgroundResource(R.drawable.btn_left_panel_blue);
		final int getChildHeight = index; 
		// Posted so that the scroll runs after layout, when the row's getTop value is up to date.
		mMRTScroll.post(new Runnable() {
            public void run() {
            	mMRTScroll.scrollTo(0, body.getChildAt(getChildHeight).getTop());
            }
		});
	}
	
	/**
	 * Handles menu and back messages. Menu buttons record a selected index from 0 to 3, and the
	 * first button also restores the title from the top of the stack. A back message arrives after
	 * a page was removed: one remaining page restores the main title, and with index 0 and more
	 * than one stacked title the top entry is popped and the new top is shown, so a stack of main
	 * and bus titles returns to the main title.
	 */
	private void initHandler() {
	      rightMenuHandler = new Handler() { 		   
	           @Override 
	           public void handleMessage(Message msg) { 
	        	   switch(msg.what) {
	        	   case R.id.menu_first_btn:
	        		   mCurrentSelectIndex = 0;
	        		   setWindowTitle(secondWindowTitle.peek());
	        		   break;
	        	   case R.id.menu_second_btn:
	        		   mCurrentSelectIndex = 1;
	        		   break;
	        	   case R.id.menu_third_btn:
	        		   mCurrentSelectIndex = 2;
	        		   break;
	        	   case R.id.menu_fourth_btn:
	        		   mCurrentSelectIndex = 3;
	        		   break;
	        	   case R.id.btn_back:
	        		   
	        		   if( mChildViewFlipper.getChildCount() != 0) {
	        			   
	        			   if( mChildViewFlipper.getChildCount() == 1) {
	        				  
	        				   setWindowTitle(getString(R.string.public_transportation_title));
	      	    			} 
	        			   if( mCurrentSelectIndex == 0 && secondWindowTitle.size() > 1) {
	        				   secondWindowTitle.pop();
	        				   setWindowTitle(secondWindowTitle.peek());
	        			   }
	        		   }

	        		   break;
	        	   }
	           } 
		};
	}
}
