/*
 * Shows art events in three views held in the inherited view flipper: a map with a paged list of
 * nearby events, a weekly list driven by a strip of 90 date tabs and a calendar dialog, and a
 * search by county and art category. Service loads go through GsonObjectLoader inside
 * LoadArtEventTask, LoadArtWeekListTask or plain threads, each showing the shared progress dialog,
 * and most click handlers check the inherited mLoading flag so taps are ignored while a load runs.
 * LoadArtEventTask picks its request from mClassify: 0 for events near the device, 2 for the
 * category search, 3 for events near a chosen scenery place. Paged results append to mNearPois or
 * mCategoryPois and rebuild their list, and a next page number of -1 drops the load-more row. The
 * right-menu handler reloads or restores whichever view a menu button selects.
 */
package tw.com.ralvivan.imove.component.art;

import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.IconUtils;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.model.AllCounties;
import tw.com.ralvivan.imove.model.Categories;
import tw.com.ralvivan.imove.model.Name;
import tw.com.ralvivan.imove.model.NearPoi;
import tw.com.ralvivan.imove.model.Pois;
import tw.com.ralvivan.imove.widget.GenericListDialogAdapter;
import tw.com.ralvivan.imove.widget.PopupDialog;
import tw.com.ralvivan.imove.widget.SimpleCalendarAdapter;

public class ArtEventActivity extends DefaultLayoutWithMapActivity {

	/**
	 * Art categories for the search view, loaded on the first tap of the category button and
	 * reused while their status is not "error".
	 */
	private Categories mCategories;

	/**
	 * County chosen in the search view; null means no countyId is sent, and the search button
	 * needs this or mSubCategoryId to be set.
	 */
	private String mCountyId = null;

	/**
	 * Art category chosen in the search view; null leaves categoryId out of the request.
	 */
	private String mSubCategoryId = null;

	/**
	 * Latest page of the weekly list; each load replaces it rather than appending, so the list
	 * shows one page at a time.
	 */
	private Pois mWeeklyPois;

	/**
	 * The 90 date tabs in strip order, so an index here is the tab position used by
	 * mCurrentSelectDate and MyTopTabOnClickListener; each tab's tag holds its date as
	 * year-month-day.
	 */
	private ArrayList<RelativeLayout> mTopTabLayouts;

	private LinearLayout mArtWeekListLayout;

	/**
	 * Shared date cursor. setupDateTab advances it one day per tab, so after the strip is built it
	 * sits 90 days past the first tab; the calendar button and the dialog's day pick set it again
	 * before anything reads it.
	 */
	private Calendar mCalendar;

	/**
	 * Month shown in the calendar dialog, 1-based (1 to 12), unlike Calendar.MONTH which counts
	 * from 0.
	 */
	private int mCalendarMonth;

	private int mCalendarYear;

	private SimpleCalendarAdapter mCalendarAdapter;

	private GridView mCalendarView;

	private TextView mCurrentMonthText;

	private ImageButton mPrevMonthBtn;

	private ImageButton mNextMonthBtn;

	private LinearLayout mArtWeekTopLayout;

	private ScrollView mArtWeekListScroll;

	private HorizontalScrollView mArtWeekCalendarScroll;

	/**
	 * Horizontal offset the date strip last snapped to, a multiple of the visible width; the touch
	 * listener measures each swipe from it.
	 */
	private int mPrevScrollX;

	/**
	 * Next weekly page to request; set to 1 for a new date and to -1 once the service reports no
	 * further page, which drops the load-more row.
	 */
	private int mWeekListPageNo = 1;

	/**
	 * Index into mTopTabLayouts of the highlighted date tab.
	 */
	private int mCurrentSelectDate = 0;

	/**
	 * Single list panel on the left of the map, looked up again each time the map is rebuilt.
	 */
	private LinearLayout mListLayout;

	/**
	 * Scroll view built by setupArtEventList; scrollPoiList and resetPoiBackground read its first
	 * child, so they need that list to have been built.
	 */
	private ScrollView mPoiScroll;

	/**
	 * Set once the map has been recentered on a scenery place; it makes load-more keep asking near
	 * that place and lets the first menu button restore the default map.
	 */
	private boolean RESET_MAP = false;

	/**
	 * Place for mClassify 3, in microdegrees as GeoPoint stores them.
	 */
	private GeoPoint mSceneryLocation;

	/**
	 * Selects the LoadArtEventTask request: 0 nearby events, 2 category search, 3 events near
	 * mSceneryLocation.
	 */
	private int mClassify = 0;

	/**
	 * Category search results gathered across pages; set to null by each new search so its first
	 * page starts a fresh list.
	 */
	private Pois mCategoryPois;

	/**
	 * Next category search page; 1 for a new search, -1 once no more pages exist.
	 */
	private int mCategoryNextPageNo = 1;

	private final String tag = "Calendar";

	/**
	 * Sets up three right-menu buttons and their labels, then fills the flipper with the
	 * near-event map at 0, the weekly list at 1 and the category search at 2; the menu handler is
	 * installed last.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRightMenuNum(3);

		String strTmp = getString(R.string.nearArtEvent);
		setWindowTitle(strTmp);
		mButtonMenuFirst.setText(strTmp);
		mButtonMenuFirst.setTextOn(strTmp);
		mButtonMenuFirst.setTextOff(strTmp);
		strTmp = getString(R.string.weekArtEvent);
		mButtonMenuSecond.setText(strTmp);
		mButtonMenuSecond.setTextOn(strTmp);
		mButtonMenuSecond.setTextOff(strTmp);

		strTmp = getString(R.string.searchByGroup);
		mButtonMenuThird.setText(strTmp);
		mButtonMenuThird.setTextOn(strTmp);
		mButtonMenuThird.setTextOff(strTmp);

		mTopTabLayouts = new ArrayList<RelativeLayout>();

		// setupMapView(0) builds the map before setupDefaultMap looks up the list panel and starts
		// the first load.
		setupMapView(0);
		setupDefaultMap();
		addViewToFlipper(setupWeeklyList(), 1);
		addViewToFlipper(setupCategorySearchLayout(), 2);

		// init normal handler
		initHandler();
	}

	/**
	 * Prepares the map for nearby events: clears the map and overlays, adds the left list panel,
	 * sets mClassify to 0 and starts the first page load; the list fills when LoadArtEventTask
	 * finishes.
	 */
	private void setupDefaultMap() {
		resetPoiMap();
		addSingleLinearListMapPanel();
		mListLayout = (LinearLayout) mLeftmenu_layout
				.findViewById(R.id.left_panel_linear_single_list);
		resetOverlays();
		mClassify = 0;
		new LoadArtEventTask().execute();
	}

	/**
	 * Inflates the weekly view, keeps its scroll and list containers in fields, and builds the
	 * date strip starting today. The calendar button resets mCalendar to today before opening the
	 * dialog, because building the strip leaves it 90 days ahead.
	 */
	private RelativeLayout setupWeeklyList() {
		RelativeLayout v = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.art_week_list_layout2, null);
		mArtWeekListScroll = (ScrollView) v.findViewById(R.id.art_week_list_item_scroll_view);
		mArtWeekListLayout = (LinearLayout) v
				.findViewById(R.id.art_week_list_bottom_layout);

		mArtWeekCalendarScroll = (HorizontalScrollView) v
				.findViewById(R.id.art_week_list_calendar_scroll_view);
		mArtWeekTopLayout = (LinearLayout) v.findViewById(R.id.art_week_list_calendar_list_layout);

		ImageView calendar_bkg = (ImageView) v.findViewById(R.id.art_week_list_calendar_bkg);

		Display display = getWindowManager().getDefaultDisplay();
		// Only a display exactly 960 pixels wide gets the wider background; every other width
		// keeps the layout's default.
		if (display.getWidth() == 960)
			calendar_bkg.setBackgroundResource(R.drawable.bkg_art_week_list_top_960);

		ImageButton calendar_btn = (ImageButton) v.findViewById(R.id.art_week_list_calendar_btn);
		calendar_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				mCalendar = Calendar.getInstance(Locale.getDefault());
				// Calendar.MONTH counts from 0, so adding 1 gives the 1-based month the dialog's
				// title and arrow buttons work with; January is 0 there and 1 here.
				mCalendarMonth = mCalendar.get(Calendar.MONTH) + 1;
				mCalendarYear = mCalendar.get(Calendar.YEAR);
				displayCalendarDialog();
			}
		});
		mCalendar = Calendar.getInstance(Locale.getDefault());
		mCalendarMonth = mCalendar.get(Calendar.MONTH) + 1;
		mCalendarYear = mCalendar.get(Calendar.YEAR);
		setupDateTab();
		return v;
	}

	/**
	 * Rebuilds the 90-tab date strip from mCalendar's current day, one tab per day, and installs a
	 * touch listener that pages the strip one visible width at a time. Each tab shows month/day
	 * and a weekday name and carries its date as its tag for later loads.
	 */
	private void setupDateTab() {
		Display display = getWindowManager().getDefaultDisplay();

		// Same 960-pixel test as the background choice, so tab widths match the wider background.
		boolean isLargeScreen = false;
		if (display.getWidth() == 960)
			isLargeScreen = true;

		// Both the container and the list are cleared so an index in mTopTabLayouts stays equal to
		// a position in the strip.
		mArtWeekTopLayout.removeAllViews();
		mTopTabLayouts.clear();
		Date date = mCalendar.getTime();

		RelativeLayout child;
		LayoutInflater inflater = LayoutInflater.from(this);
		// Tabs 0, 7, 14 and so on take the left-edge style, tab 89 the right-edge style, and the
		// rest the middle style; only tab 0 starts highlighted, matching mCurrentSelectDate 0.
		for (int i = 0; i < 90; i++) {
			child = (RelativeLayout) inflater.inflate(R.layout.art_week_list_item_layout, null);
			// Tabs starting a week are a few pixels wider: 84 instead of 80, or 106 instead of 103
			// on a 960-wide display.
			if ((i % 7) == 0) {
				if (isLargeScreen)
					child.setLayoutParams(new LayoutParams(106, LayoutParams.FILL_PARENT));
				else
					child.setLayoutParams(new LayoutParams(84, LayoutParams.FILL_PARENT));

				child.setBackgroundResource(R.drawable.btn_art_week_list_left_off);
				if (i == 0)
					child.setBackgroundResource(R.drawable.btn_art_week_list_left_on);
			} else if (i == 89) {
				if (isLargeScreen)
					child.setLayoutParams(new LayoutParams(103, LayoutParams.FILL_PARENT));
				else
					child.setLayoutParams(new LayoutParams(80, LayoutParams.FILL_PARENT));

				child.setBackgroundResource(R.drawable.btn_art_week_list_right_off);
			} else {
				if (isLargeScreen)
					child.setLayoutParams(new LayoutParams(103, LayoutParams.FILL_PARENT));
				else
					child.setLayoutParams(new LayoutParams(80, LayoutParams.FILL_PARENT));

				child.setBackgroundResource(R.drawable.btn_art_week_list_middle_off);
			}

			((TextView) child.findViewById(R.id.art_week_list_item_date_txt)).setText(date.getMonth() + 1 + "/" + date.getDate());
			((TextView) child.findViewById(R.id.art_week_list_item_day_txt)).setText(dateConverter(date.getDay() + ""));
			// The tag is year-month-day without zero padding, so the fifth of March has month part
			// 3 and day part 5; getYear counts from 1900 and getMonth from 0, hence the added 1900
			// and 1. LoadArtWeekListTask sends this string as the date.
			child.setTag(date.getYear() + 1900 + "-" + (date.getMonth() + 1) + "-" + date.getDate());
			child.findViewById(R.id.art_week_list_item_layout).setOnClickListener(
					new MyTopTabOnClickListener(i));
			mArtWeekTopLayout.addView(child);
			mTopTabLayouts.add(child);
			// Advancing the shared calendar here is what moves each tab one day on, and why
			// mCalendar ends 90 days after the first tab.
			mCalendar.add(Calendar.DAY_OF_YEAR, 1);
			date = mCalendar.getTime();
		}

		mArtWeekTopLayout.invalidate();

		mArtWeekCalendarScroll.setOnTouchListener(new OnTouchListener() {
			private float prevX = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// prevX of 0 means no touch has been stored yet, so the first event of a gesture
				// records where the finger started.
				boolean rtn = false;
				if (prevX == 0)
					prevX = event.getX();
				
			    // Only a lift or cancel decides the page; other events return false so the scroll
			    // view keeps dragging normally.
			    if (event.getAction() == MotionEvent.ACTION_UP ||
			            event.getAction() == MotionEvent.ACTION_CANCEL) {
			    	int scrollX = mArtWeekCalendarScroll.getScrollX();                 // Where the scrollview is horizontally
			        int itemWidth = mArtWeekCalendarScroll.getMeasuredWidth();         // One page is the visible width
			        int activeItem;
		        	// A swipe counts when the strip moved over a third of the visible width from
		        	// the last snapped page, in the direction the finger moved. Forward example:
		        	// width 800, previous 0, scrollX 300; 300 exceeds 266, so activeItem is
		        	// (300+800)/800 = 1 and the strip snaps to 800.
		        	if (((scrollX-mPrevScrollX) > itemWidth/3) && (event.getX() < prevX)) {
		        		activeItem = (int) ((scrollX + itemWidth) / itemWidth);
		        		
		        	}
		        	else if (((mPrevScrollX-scrollX) > itemWidth/3) && (event.getX() > prevX)) {
		            	// Backward example: previous 1600, scrollX 1300; 300 exceeds 266, so
		            	// activeItem is 1600/800 - 1 = 1 and the strip snaps to 800. Clamping at 0
		            	// keeps the target from going negative.
		            	activeItem = (int) ((mPrevScrollX / itemWidth) - 1); // Estimated active item
		            	if (activeItem < 0) activeItem = 0;
		        	}
		        	else {
		        		// A short drag clears prevX and snaps back to mPrevScrollX, consuming the
		        		// event.
		        		prevX = 0;
		        		mArtWeekCalendarScroll.smoothScrollTo(mPrevScrollX, 0);              // Snap back to the previous page
		        		return true;
		        	}
		        	prevX = 0;
		            int scrollTo = activeItem * itemWidth;
		            Log.d("ArtWeekly", String.format("scrollX: %d, activeItem: %d, scrollTo: %d, itemWidth: %d",
		            		scrollX, activeItem, scrollTo, itemWidth));
		            mArtWeekCalendarScroll.smoothScrollTo(scrollTo, 0);              // Smooth scroll to active item
		            // Storing the target makes the next swipe measure from this page.
		            mPrevScrollX = scrollTo;
		            rtn = true;
			    }
			    return rtn;
			}
		});
	}

	/**
	 * Maps the digit from Date.getDay, 0 for Sunday through 6 for Saturday, to its weekday string;
	 * any other text returns null.
	 */
	private String dateConverter(String original) {
		String converted = null;

		if (original.equals("1")) {
			converted = getResources().getString(R.string.monday);

		} else if (original.equals("2")) {
			converted = getResources().getString(R.string.tuesday);

		} else if (original.equals("3")) {
			converted = getResources().getString(R.string.wednesday);

		} else if (original.equals("4")) {
			converted = getResources().getString(R.string.thursday);

		} else if (original.equals("5")) {
			converted = getResources().getString(R.string.friday);

		} else if (original.equals("6")) {
			converted = getResources().getString(R.string.saturday);

		} else if (original.equals("0")) {
			converted = getResources().getString(R.string.sunday);
		}

		return converted;
	}

	/**
	 * Shows a fullscreen month grid for mCalendarMonth and mCalendarYear. The arrow buttons step
	 * the month across year ends, and picking a day moves the date strip to start on that day,
	 * selects its first tab and loads page 1 of the weekly list for it.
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
				// Stepping back from January (1) wraps to December (12) of the previous year.
				if (mCalendarMonth <= 1) {
					mCalendarMonth = 12;
					mCalendarYear--;
				} else {
					mCalendarMonth--;
				}
				Log.d(tag, "Setting Prev Month in GridCellAdapter: " + "Month: " + mCalendarMonth+ " Year: " + mCalendarYear);
				setGridCellAdapterToDate();
			}
		});
		
		mNextMonthBtn = (ImageButton) dialog.findViewById(R.id.calendar_dialog_next_btn);
		mNextMonthBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stepping past December (12) wraps to January (1) of the next year.
				if (mCalendarMonth > 11) {
					mCalendarMonth = 1;
					mCalendarYear++;
				} else {
					mCalendarMonth++;
				}
				Log.d(tag, "Setting Next Month in GridCellAdapter: " + "Month: " + mCalendarMonth+ " Year: " + mCalendarYear);
				setGridCellAdapterToDate();
			}
		});
		
		mCalendarView = (GridView) dialog.findViewById(R.id.calendar);
		mCalendarView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// The cell tag holds the clicked date as year-month-day
				String date_month_year = (String) arg1.getTag();
				Log.i(tag, "Selected: " + date_month_year);
				
				// The cell tag is split into year, month and day; the month is 1-based in the tag
				// and 0-based for Calendar.set, hence the minus 1. Setting mCalendar first makes
				// setupDateTab start the strip on the picked day.
				String[] date = date_month_year.split("-");
				mCalendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
				setupDateTab();
				// Tab 0 is the picked day and the one setupDateTab highlights; the page number
				// must be reset before the task is built, because its constructor reads
				// mWeekListPageNo.
				mCurrentSelectDate = 0;
				mWeekListPageNo = 1;
				new LoadArtWeekListTask(date_month_year).execute();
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
		
		// The adapter is built for the month the dialog opens on; setGridCellAdapterToDate
		// replaces it on each month step.
		mCalendarAdapter = new SimpleCalendarAdapter(getApplicationContext(), mCalendarMonth, mCalendarYear);
		mCalendarAdapter.notifyDataSetChanged();
		mCalendarView.setAdapter(mCalendarAdapter);

		dialog.show();
	}

	/**
	 * Replaces the grid's adapter with one for the updated month and year and refreshes the title;
	 * it relies on mCurrentMonthText and mCalendarView from the open dialog.
	 */
	private void setGridCellAdapterToDate() {
		mCalendarAdapter = new SimpleCalendarAdapter(getApplicationContext(), mCalendarMonth, mCalendarYear);
		Calendar _calendar = Calendar.getInstance(Locale.getDefault());
		_calendar.set(mCalendarYear, mCalendarMonth - 1, _calendar.get(Calendar.DAY_OF_MONTH));
		mCurrentMonthText.setText(mCalendarYear + getString(R.string.year) + mCalendarMonth + getString(R.string.month));
		mCalendarAdapter.notifyDataSetChanged();
		mCalendarView.setAdapter(mCalendarAdapter);
	}

	/**
	 * Rebuilds the weekly list from mWeeklyPois, which holds only the last loaded page, so each
	 * load-more replaces the rows rather than adding to them. Tapping a row highlights it and
	 * opens its detail view.
	 */
	private void setupArtWeekList() {
		mArtWeekListLayout.removeAllViews();
		LayoutInflater mInflater = LayoutInflater.from(this);
		final List<NearPoi> poi_list = mWeeklyPois.getPois();
		for (int i = 0; i < poi_list.size(); i++) {
			final int position = i;
			final RelativeLayout child = (RelativeLayout) mInflater.inflate(R.layout.scenery_list_item, null);
			((TextView) child.findViewById(R.id.item_label)).setText(poi_list.get(i).getName());
			((TextView) child.findViewById(R.id.item_distance)).setText(poi_list.get(i).getDistance());

			child.setBackgroundResource(R.drawable.message_separator);
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// mLoading is set and cleared around the detail call so another tap during it
					// is ignored.
					if (!mLoading) {
						mLoading = true;
						resetArtWeekListBackground();
						child.setBackgroundResource(R.drawable.message_separator_on);
						setupSceneryDetailInformation(poi_list.get(position).getId(), 1,false);
						mLoading = false;
					}
				}
			});
			mArtWeekListLayout.addView(child);
		}

		// -1 from the service means no further page, so the load-more row is left out.
		if (mWeekListPageNo != -1) {
			RelativeLayout load_more = (RelativeLayout) mInflater.inflate(R.layout.box_list_load_more_item, null);
			load_more.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Load-more asks for the date of the highlighted tab, with mWeekListPageNo
					// already holding the next page from the last result.
					if (!mLoading)
						new LoadArtWeekListTask(mTopTabLayouts.get(mCurrentSelectDate).getTag().toString())
								.execute();
				}
			});
			mArtWeekListLayout.addView(load_more);
		}

		// Posting waits until the new rows are laid out before scrolling back to the top.
		mArtWeekListScroll.post(new Runnable() {
			@Override
			public void run() {
				mArtWeekListScroll.scrollTo(0, 0);
			}
		});
	}

	private void resetArtWeekListBackground() {
		for (int i = 0; i < mArtWeekListLayout.getChildCount(); i++) {
			mArtWeekListLayout.getChildAt(i).setBackgroundResource(R.drawable.message_separator);
		}
	}

	/**
	 * Builds the search view: the county and art-category buttons each open a pick list, loading
	 * that list in the background when no usable copy is cached, and the search button runs a
	 * category search. A pick only stores an id and relabels its button; nothing loads until
	 * search is tapped.
	 */
	private RelativeLayout setupCategorySearchLayout() {
		RelativeLayout v = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.basic_category_search_layout, null);
		
		((TextView)v.findViewById(R.id.basic_category_search_title_txt)).setText(getString(R.string.artEventSearchTitle));
		final ToggleButton top_btn = (ToggleButton) v.findViewById(R.id.basic_category_search_top_btn);

		top_btn.setText(getString(R.string.category_city));
		top_btn.setTextOn(getString(R.string.category_city));
		top_btn.setTextOff(getString(R.string.category_city));
		top_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mLoading) {
					// A cached list whose status is not "error" is shown at once; otherwise it is
					// fetched again.
					if (mCounties != null && !mCounties.getStatus().equals("error")) {
						setupList();
					} else {
						mProgressDialog.show();
						// The handler is created here on the UI thread, so the callback posted to
						// it runs there and can touch the dialog and views after the worker thread
						// finishes.
						final Handler handler = new Handler();
						final Runnable callback = new Runnable() {
							@Override
							public void run() {
								mProgressDialog.dismiss();
								mLoading = false;
								if( mCounties == null || mCounties.getStatus().equals("error")) {
									PopupDialog.displayNetworkErrorToast(ArtEventActivity.this);
								}
								else {
									setupList();
								}
							}
						};
						Thread thread = new Thread() {
							@Override
							public void run() {
								// mLoading is set from the worker thread; the callback clears it
								// on the UI thread once the load ends.
								mLoading = true;
								List<BasicNameValuePair> params = APIUtils.setupAPIParams(ArtEventActivity.this);
								mCounties = GsonObjectLoader.loadObject(AllCounties.class,
										"GetAllCounties", params);
								handler.post(callback);
							}
						};
						thread.start();
					}
				}
			}

			private void setupList() {
				// Parallel arrays keep each county's id at the same index as its name, so the
				// clicked position maps straight back to the id.
				final String[] ids = new String[mCounties.getCounties().size()];
				final String[] names = new String[mCounties.getCounties().size()];
				for (int i = 0; i < mCounties.getCounties().size(); i++) {
					ids[i] = mCounties.getCounties().get(i).getId();
					names[i] = mCounties.getCounties().get(i).getName();
				}
				final Dialog dialog = PopupDialog.createGenericListDialog(ArtEventActivity.this,
						getResources().getString(R.string.category_city));
				dialog.show();
				ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
				listview.setAdapter(new GenericListDialogAdapter(ArtEventActivity.this, ids, names));
				listview.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// The button shows the chosen name in every toggle state so it reads the
						// same whether on or off.
						mCountyId = ids[position];
						top_btn.setText(names[position]);
						top_btn.setTextOn(names[position]);
						top_btn.setTextOff(names[position]);
						dialog.dismiss();
					}
				});
			}
		});

		final ToggleButton bottom_btn = (ToggleButton) v.findViewById(R.id.basic_category_search_bottom_btn);
		bottom_btn.setText(getString(R.string.categoryArtEvent));
		bottom_btn.setTextOn(getString(R.string.categoryArtEvent));
		bottom_btn.setTextOff(getString(R.string.categoryArtEvent));
		bottom_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mLoading) {
					// Same cache-or-load pattern as the county button, using the art categories
					// service.
					if (mCategories != null && !mCategories.getStatus().equals("error")) {
						setupList();
					} else {
						mProgressDialog.show();
						final Handler handler = new Handler();
						final Runnable callback = new Runnable() {
							@Override
							public void run() {
								mProgressDialog.dismiss();
								mLoading = false;
								if( mCategories == null || mCategories.getStatus().equals("error")) {
									PopupDialog.displayNetworkErrorToast(ArtEventActivity.this);
								}
								else {
									setupList();
								}
							}
						};
						Thread thread = new Thread() {
							@Override
							public void run() {
								mLoading = true;
								List<BasicNameValuePair> params = APIUtils.setupAPIParams(ArtEventActivity.this);
								mCategories = GsonObjectLoader.loadObject(Categories.class,
										"GetArtCategories", params);
								handler.post(callback);
							}
						};
						thread.start();
					}
				}
			}

			private void setupList() {
				// Ids and names are copied in the same order so the list position gives back the
				// category id.
				final String[] ids = new String[mCategories.getCategories().size()];
				final String[] names = new String[mCategories.getCategories().size()];
				for (int i = 0; i < mCategories.getCategories().size(); i++) {
					ids[i] = mCategories.getCategories().get(i).getId();
					names[i] = mCategories.getCategories().get(i).getName();
				}
				final Dialog dialog = PopupDialog.createGenericListDialog(ArtEventActivity.this,
						getResources().getString(R.string.categoryArtEvent));
				dialog.show();
				ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
				listview.setAdapter(new GenericListDialogAdapter(ArtEventActivity.this, ids, names));
				listview.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						mSubCategoryId = ids[position];
						bottom_btn.setText(names[position]);
						bottom_btn.setTextOn(names[position]);
						bottom_btn.setTextOff(names[position]);
						dialog.dismiss();
					}
				});
			}
		});

		Button search_btn = (Button) v.findViewById(R.id.basic_category_search_btn);
		search_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mLoading) {
					// With neither filter chosen only an error toast appears and no request is
					// made.
					if (mCountyId == null && mSubCategoryId == null) {
						PopupDialog.createCustomToast(ArtEventActivity.this,getString(R.string.error),
								getString(R.string.artEventSearchTitle));
					} else {
						// A new search clears earlier results and restarts at page 1, so results
						// from another filter are not merged in.
						mClassify = 2;
						mCategoryPois = null;
						mCategoryNextPageNo = 1;
						new LoadArtEventTask().execute();
					}
				}
			}
		});

		return v;
	}

	/**
	 * Rebuilds the map around mSceneryLocation: clears the first flipper page, recreates the map
	 * and left list, centers the camera and marks the place, then loads events near it. The caller
	 * sets mClassify to 3 first, so LoadArtEventTask uses the place's coordinates.
	 */
	private void setupSearchMap() {
		((ViewFlipper) mViewFlipper.getChildAt(0)).removeAllViews();
		resetPoiMap();
		setupMapView(0);
		addSingleLinearListMapPanel();
		resetOverlays();
		mListLayout = (LinearLayout) mLeftmenu_layout.findViewById(R.id.left_panel_linear_single_list);

		// GeoPoint stores microdegrees, so dividing by 1E6 gives degrees; 25033000 becomes 25.033.
		LatLng targetPoint = new LatLng((double)mSceneryLocation.getLatitudeE6() / 1E6, 
			    						(double)mSceneryLocation.getLongitudeE6() / 1E6);
		mMapView.moveCamera(CameraUpdateFactory.newLatLng(targetPoint));

		MarkerOptions currentMarkerOpt = new MarkerOptions();
		currentMarkerOpt.position(targetPoint);
		currentMarkerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_scenery_location));
		mMapView.addMarker(currentMarkerOpt);
		
		displayView(0);
		mCurrentSelectIndex = 0;
		// Marks the map as moved so load-more keeps asking near this place and the first menu
		// button can restore the default map.
		RESET_MAP = true;

		new LoadArtEventTask().execute();
	}

	/**
	 * Rebuilds the left panel from every entry in mNearPois, which accumulates across pages,
	 * adding a load-more row while another page exists; with no entries it only shows the no-info
	 * view. Rows show a category icon, distance and name; tapping one centers the map on it and
	 * opens a dialog.
	 */
	private void setupArtEventList() {
		if (mNearPois.getPois().size() != 0) {
			mListLayout.removeAllViews();
			LinearLayout body = new LinearLayout(this);
			body.setOrientation(LinearLayout.VERTICAL);
			
			mPoiScroll = new ScrollView(this);

			RelativeLayout child;
			LayoutInflater mInflater = LayoutInflater.from(this);

			for (int i = 0; i < mNearPois.getPois().size(); i++) {
				final NearPoi item = mNearPois.getPois().get(i);
				final int position = i;
				child = (RelativeLayout) mInflater.inflate(R.layout.map_left_panel_poi_list_item, null);

				ImageView img = (ImageView) child.findViewById(R.id.map_left_panel_poi_list_item_thumb);
				img.setBackgroundResource(IconUtils.getMenuTypeIcon(item.getCategoryId()));

				TextView distance = (TextView) child.findViewById(R.id.map_left_panel_poi_list_item_distance_txt);
				distance.setText(item.getDistance());

				TextView title = (TextView) child.findViewById(R.id.map_left_panel_poi_list_item_title_txt);
				title.setText(item.getName());

				child.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// mLoading stays set while the dialog is open and is cleared by its close
						// or detail button.
						if (!mLoading) {
							mLoading = true;
							resetPoiBackground();
							((RelativeLayout) v).setBackgroundResource(R.drawable.btn_left_panel_blue);
							// The item's lat and lng are integer microdegree strings, converted to
							// degrees for the camera.
							GeoPoint tg = new GeoPoint(Integer.parseInt(item.getLat()), Integer.parseInt(item.getLng()));
							LatLng targetPoint = new LatLng((double)tg.getLatitudeE6() / 1E6, 
									                        (double)tg.getLongitudeE6() / 1E6);
							mMapView.moveCamera(CameraUpdateFactory.newLatLng(targetPoint));
							final NearPoi nearPoi = mNearPois.getPois().get(position);
							final Dialog dialog = PopupDialog.createSceneryDialog(ArtEventActivity.this, nearPoi);
							dialog.show();

							Button btnClose = (Button) dialog.findViewById(R.id.scenery_dialog_close_btn);
							btnClose.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									mLoading = false;
								}
							});

							Button btnGoto = (Button) dialog.findViewById(R.id.scenery_dialog_btn);
							btnGoto.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									setupSceneryDetailInformation(nearPoi.getId(), 0, false);
									dialog.dismiss();
									mLoading = false;
								}
							});
						}
					}
				});
				body.addView(child);
			}

			if (mPoiNextPageNo != -1) {
				TextView more = new TextView(this);
				more.setBackgroundResource(R.drawable.btn_left_panel_bkg);
				more.setGravity(Gravity.CENTER);
				more.setTextColor(Color.WHITE);
				more.setTextSize(22);
				more.setText(getResources().getString(R.string.loadMore));
				
				more.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!mLoading) {
							// After the map moved to a scenery place, further pages still come
							// from that place (3); otherwise from the device location (0).
							mClassify = RESET_MAP ? 3 : 0;
							new LoadArtEventTask().execute();
						}
					}
				});
				body.addView(more);
			}
			mPoiScroll.addView(body);
			
			mPoiScroll.post(new Runnable() {
				@Override
				public void run() {
					System.out.println(Integer.toString(mPoiPageIndex));
					// Scrolls to row mPoiPageIndex times 10, the first row of the newest page when
					// pages hold ten rows, then advances the index; index 2 scrolls to row 20.
					// Posting waits for layout so getTop is valid.
					mPoiScroll.scrollTo(0,((LinearLayout) mPoiScroll.getChildAt(0)).getChildAt(mPoiPageIndex * 10).getTop());
					mPoiPageIndex++;
				}
			});
			
			mListLayout.addView(mPoiScroll);
			loadPois(mNearPois.getPois());
		} else {
			mPoiNoInfo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows category results as a list in the child flipper at position index, replacing an
	 * earlier result view, with a load-more row unless next_page_no is -1. Rows open the detail
	 * view for their id; load-more sets mClassify to index and reruns LoadArtEventTask.
	 */
	private void setupSearchResultLayout(final int index, final List<NearPoi> poi_list,
			final int next_page_no) {
		final ScrollView scroll = new ScrollView(this);
		final LinearLayout body = new LinearLayout(this);
		scroll.setBackgroundResource(R.drawable.main_bg_left02_detail);
		body.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater mInflater = LayoutInflater.from(this);
		for (int i = 0; i < poi_list.size(); i++) {
			final int position = i;
			final RelativeLayout child = (RelativeLayout) mInflater.inflate(R.layout.scenery_list_item, null);
			((TextView) child.findViewById(R.id.item_label)).setText(poi_list.get(i).getName());
			((TextView) child.findViewById(R.id.item_distance)).setText(poi_list.get(i).getDistance());

			child.setBackgroundResource(R.drawable.message_separator);
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mLoading) {
						mLoading = true;
						resetSearchResultListBackground(body);
						child.setBackgroundResource(R.drawable.message_separator_on);
						setupSceneryDetailInformation(poi_list.get(position).getId(), index, false);
						mLoading = false;
					}
				}
			});
			body.addView(child);
		}

		if (next_page_no != -1) {
			RelativeLayout load_more = (RelativeLayout) mInflater.inflate(R.layout.box_list_load_more_item, null);
			load_more.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mLoading) {
						mClassify = index;
						new LoadArtEventTask().execute();
					}
				}
			});
			body.addView(load_more);
		}

		scroll.post(new Runnable() {
			@Override
			public void run() {
				// A next page of 0 or a short list scrolls to the top; otherwise the view scrolls
				// to the first of the last ten result rows, so 25 rows scroll to row 15. The child
				// count includes the load-more row.
				if (next_page_no == 0 || ((LinearLayout) scroll.getChildAt(0)).getChildCount() < 10)
					scroll.scrollTo(0, 0);
				else {
					scroll.scrollTo(0, ((LinearLayout) scroll.getChildAt(0)).getChildAt(poi_list.size() - 10).getTop());
					mPoiPageIndex++;
				}
			}
		});

		scroll.addView(body);

		// Only one result view is kept: an earlier one at position 1 is removed before the new one
		// is added.
		if (mChildViewFlipper.getChildCount() > 1)
			mChildViewFlipper.removeViewAt(1);

		addViewAndDisplay(scroll, index);
	}

	/**
	 * Clears the highlight from every row of a result list, the load-more row included.
	 */
	protected void resetSearchResultListBackground(LinearLayout body) {
		for( int i = 0; i < body.getChildCount(); i++) {
			body.getChildAt(i).setBackgroundResource(R.drawable.message_separator);
		}
	}

	/**
	 * Highlights the row at index in the near-event list and scrolls to it after layout;
	 * mPoiScroll must already exist, which happens once setupArtEventList has built a non-empty
	 * list.
	 */
	@Override
	public void scrollPoiList(final int index) {
		final LinearLayout body = (LinearLayout) mPoiScroll.getChildAt(0);
		resetPoiBackground();
		((RelativeLayout) body.getChildAt(index)).setBackgroundResource(R.drawable.btn_left_panel_blue);
		mPoiScroll.post(new Runnable() {
			@Override
			public void run() {
				mPoiScroll.scrollTo(0, body.getChildAt(index).getTop());
			}
		});
	}

	/**
	 * Gives every row of the near-event list, load-more row included, the unselected background.
	 */
	@Override
	public void resetPoiBackground() {
		final LinearLayout body = (LinearLayout) mPoiScroll.getChildAt(0);
		for (int i = 0; i < body.getChildCount(); i++)
			body.getChildAt(i).setBackgroundResource(R.drawable.btn_left_panel_black);
	}

	/**
	 * Wires the detail view's near-info button to reload events around the shown place: it stores
	 * the detail item's microdegree coordinates, sets mClassify to 3 and rebuilds the map there.
	 */
	@Override
	public void setupDisplayNearInfoBtn(Button btn) {
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSceneryLocation = new GeoPoint(Integer.parseInt(mSceneryDetailItem.getLat()),
						Integer.parseInt(mSceneryDetailItem.getLng()));
				mClassify = 3;
				setupSearchMap();
			}
		});
	}

	private void initHandler() {
		// Handles right-menu buttons by view id, recording the chosen view in mCurrentSelectIndex.
		rightMenuHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case R.id.menu_first_btn:
					// The default map is restored only when it was moved to a scenery place, the
					// map view is current and no extra child view is stacked; setupDefaultMap then
					// starts a fresh nearby load with mClassify 0.
					if (RESET_MAP && mCurrentSelectIndex == 0
							&& mChildViewFlipper.getChildCount() == 1) {
						mChildViewFlipper.removeAllViews();
						resetPoiMap();
						setupMapView(0);
						setupDefaultMap();
						resetOverlays();
						RESET_MAP = false;
					}
					mCurrentSelectIndex = 0;
					break;

				case R.id.menu_second_btn:
					// Switching to the weekly tab reloads the date in the selected tab's tag,
					// starting again at page 1.
					mWeekListPageNo = 1;
					new LoadArtWeekListTask(
							mTopTabLayouts.get(mCurrentSelectDate).getTag().toString()).execute();
					mCurrentSelectIndex = 1;
					break;

				// The search view keeps its filters and results, so selecting it starts no load.
				case R.id.menu_third_btn:
					mCurrentSelectIndex = 2;
					break;

				case R.id.menu_fourth_btn:
					mCurrentSelectIndex = 3;
					break;
				}
			}
		};
	}

	/**
	 * Loads one page of events for the request mClassify selects and, on success, appends it to
	 * the matching result set and redraws that list.
	 */
	private class LoadArtEventTask extends AsyncTask<Void, Void, Void> {

		Pois nearPois;

		/**
		 * Built with the device location when the task is created on the UI thread; the mClassify
		 * 3 branch uses its own list without it.
		 */
		List<BasicNameValuePair> params = APIUtils.setupAPIParamsWithLocation(ArtEventActivity.this);

		/**
		 * Set when APIUtils.checkLocation rejects the parameters, so onPostExecute shows neither
		 * results nor an error.
		 */
		private boolean cancel = false;

		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... param) {
			mLoading = true;
			// The 3 case comes before the location check, so a load near a scenery place does not
			// need the device location.
			if (mClassify == 3) {
				List<BasicNameValuePair> params = APIUtils.setupAPIParams(ArtEventActivity.this);
				params.add(new BasicNameValuePair("lat", mSceneryLocation.getLatitudeE6() + ""));
				params.add(new BasicNameValuePair("lng", mSceneryLocation.getLongitudeE6() + ""));
				// Coordinates go as microdegree integers, such as 25033000, along with the next
				// page of the near-event list.
				params.add(new BasicNameValuePair("pageNo", Integer.toString(mPoiNextPageNo)));
				nearPois = GsonObjectLoader.loadObject(Pois.class, "GetNearPOIs", params);
				
			} else if( !APIUtils.checkLocation(params)) {
				cancel = true;
				
			} else if (mClassify == 0) {
				params.add(new BasicNameValuePair("pageNo", Integer.toString(mPoiNextPageNo)));
				nearPois = GsonObjectLoader.loadObject(Pois.class, "GetPoisByArtClassification", params);
				
			} else if (mClassify == 2) {
				// Only the chosen filters are sent; the search button makes sure at least one is
				// set.
				if (mCountyId != null)
					params.add(new BasicNameValuePair("countyId", mCountyId));
				if (mSubCategoryId != null)
					params.add(new BasicNameValuePair("categoryId", mSubCategoryId));
				params.add(new BasicNameValuePair("pageNo", Integer.toString(mCategoryNextPageNo)));
				nearPois = GsonObjectLoader.loadObject(Pois.class, "GetPoisByArtClassification",params);
			}
			return null;
		}

		/**
		 * mClassify is read again here rather than captured earlier, so its current value decides
		 * where the page is stored. An empty page leaves the lists and page numbers untouched.
		 */
		@Override
		protected void onPostExecute(Void result) {
			mLoading = false;
			mProgressDialog.dismiss();
			if (!cancel) {
				if( nearPois == null || nearPois.getStatus().equals("error")) {
					mProgressDialog.dismiss();
					PopupDialog.displayNetworkErrorToast(ArtEventActivity.this);
				}
				else if (mClassify == 0 || mClassify == 3) {
					if (nearPois.getPois().size() != 0) {
						// The first page becomes mNearPois; later pages are appended to its list
						// so the rebuilt panel shows every row so far.
						if (mNearPois == null)
							mNearPois = nearPois;
						else
							mNearPois.getPois().addAll(nearPois.getPois());
						mPoiNextPageNo = nearPois.getNextPageNo();
						setupArtEventList();
					}
				} else if (mClassify == 2) {
					if (nearPois.getPois().size() != 0) {
						if (mCategoryPois == null)
							mCategoryPois = nearPois;
						else
							mCategoryPois.getPois().addAll(nearPois.getPois());
						mCategoryNextPageNo = nearPois.getNextPageNo();
						// Passing 2 as the index means load-more in that view sets mClassify back
						// to 2 and runs another category page.
						setupSearchResultLayout(2, mCategoryPois.getPois(), mCategoryNextPageNo);
					}
				}
			}
		}
	}

	/**
	 * Loads one page of the weekly list for a date. The date and page number are fixed when the
	 * task is built, so mWeekListPageNo must be set before construction.
	 */
	private class LoadArtWeekListTask extends AsyncTask<Void, Void, Void> {

		private Pois mPois;

		private List<BasicNameValuePair> params = APIUtils.setupAPIParamsWithLocation(ArtEventActivity.this);

		public LoadArtWeekListTask(String date) {
			params.add(new BasicNameValuePair("date", date));
			params.add(new BasicNameValuePair("pageNo", Integer.toString(mWeekListPageNo)));
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... param) {
			mPois = GsonObjectLoader.loadObject(Pois.class, "GetArtsByDate", params);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.dismiss();
			// Clears mLoading for loads started by a date tab, which sets it before starting the
			// task.
			mLoading = false;
			if (mPois != null && !mPois.getStatus().equals("error")) {
				mWeeklyPois = mPois;
				// The next page number, or -1, controls the load-more row that setupArtWeekList
				// adds.
				mWeekListPageNo = mPois.getNextPageNo();
				setupArtWeekList();
			} else
				PopupDialog.displayNetworkErrorToast(ArtEventActivity.this);
		}
	}

	/**
	 * Selects a date tab: it ignores taps while loading or on the tab already selected, moves the
	 * highlight and loads page 1 for that tab's date.
	 */
	private class MyTopTabOnClickListener implements View.OnClickListener {

		private int mPosition;

		public MyTopTabOnClickListener(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			if (!mLoading) {
				if (mPosition != mCurrentSelectDate) {
					// mLoading stays set until LoadArtWeekListTask finishes, blocking further taps
					// meanwhile.
					mLoading = true;
					mCurrentSelectDate = mPosition;
					mWeekListPageNo = 1;
					ArtEventActivity2.resetTopTabsBackground(mTopTabLayouts);

					// Tab 0 and tab 89 use the edge-shaped highlight images and every other tab
					// the middle one.
					if (mPosition == 0)
						mTopTabLayouts.get(0).findViewById(R.id.art_week_list_item_layout)
								.setBackgroundResource(R.drawable.btn_art_week_list_left_on);

					else if (mPosition == 89)
						mTopTabLayouts.get(89).findViewById(R.id.art_week_list_item_layout)
								.setBackgroundResource(R.drawable.btn_art_week_list_right_on);

					else
						mTopTabLayouts.get(mPosition).findViewById(R.id.art_week_list_item_layout)
								.setBackgroundResource(R.drawable.btn_art_week_list_middle_on);

					new LoadArtWeekListTask(mTopTabLayouts.get(mPosition).getTag()
							.toString()).execute();
				}
			}
		}
	}
}
