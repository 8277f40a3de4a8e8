/*
 * Shows art events in two tabs: a map with a left-hand list of nearby events, and a weekly list of
 * events for one day picked from a 90-day date strip or a calendar dialog. All server calls go
 * through GsonObjectLoader with a named operation and a parameter list. Each call is retried until
 * it returns non-null or the max_retry_number resource is used up. The inherited mLoading flag is
 * set while a fetch or a row action runs, and taps are ignored while it is set. mClassify picks
 * which query LoadArtEventTask sends and how its reply is merged: 0 for nearby events, 2 for a
 * county or category search, 3 for events near a chosen scenery point. Paged replies are appended
 * to stored lists and the whole list is redrawn; a next page number of -1 means no "load more" row
 * is drawn. The right-menu handler switches tabs, restores the default map after a scenery-centred
 * search, and pops the per-tab title stacks on back.
 */
package tw.com.ralvivan.imove.component.art;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import java.util.Stack;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.IconUtils;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.model.AllCounties;
import tw.com.ralvivan.imove.model.Categories;
import tw.com.ralvivan.imove.model.NearPoi;
import tw.com.ralvivan.imove.model.Pois;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.GenericListDialogAdapter;
import tw.com.ralvivan.imove.widget.PopupDialog;
import tw.com.ralvivan.imove.widget.SimpleCalendarAdapter;

/**
 * Relies on many inherited members (mLoading, mNearPois, mPoiNextPageNo, mSceneryNearPois,
 * mSceneryPoiNextPageNo, mPoiPageIndex, mCurrentSelectIndex, mChildViewFlipper, the title stacks
 * and rightMenuHandler) and overrides scrollPoiList, resetPoiBackground and
 * setupDisplayNearInfoBtn. Every field here is read and written on the main thread except mLoading
 * and the fetched models, which the background threads also write.
 */
public class ArtEventActivity2 extends DefaultLayoutWithMapActivity {

    /**
     * Log tag used by the calendar dialog's month navigation and date selection messages.
     */
    private final String tag = "Calendar";

    // Activity Variables
    private Context mContext;
    /**
     * Left-panel container that setupArtEventList clears and refills. setupDefaultMap,
     * setupSearchMap and the back handler each point it at the panel currently on screen.
     */
    private LinearLayout mListLayout;
    /**
     * Rebuilt by every non-empty setupArtEventList call and tagged "PoiScroll", so the back
     * handler can find it again inside the saved default panel. scrollPoiList and
     * resetPoiBackground read its first child as the row container.
     */
    private ScrollView mPoiScroll;
    /**
     * Scroll view around the weekly event rows; setupArtWeekList scrolls it back to the top after
     * each page.
     */
    private ScrollView mArtWeekListScroll;
    /**
     * Receives one row per weekly event plus an optional load-more row; it is cleared before each
     * page, so pages replace each other rather than accumulate.
     */
    private LinearLayout mArtWeekListLayout;
    private LinearLayout mArtWeekTopLayout;
    /**
     * Horizontal strip of date tabs; its touch listener snaps it one visible width at a time.
     */
    private HorizontalScrollView mArtWeekCalendarScroll;
    /**
     * The 90 date tabs in display order, so index i is the start date plus i days. Each tab's tag
     * is the year-month-day string sent as the "date" parameter of GetArtsByDate.
     */
    private ArrayList<RelativeLayout> mTopTabLayouts;
    /**
     * Built on the first call to displayCategoryDialog and shown again on later calls, so chosen
     * filters and button labels survive between openings.
     */
    private Dialog mSceneryCategorySearchDialog;
    /**
     * Display names of the chosen category and county, combined into the search-result window
     * title; both stay null until the user picks from the list.
     */
    private String mSpecialCategoryTitle;
    private String mSpecialCountyTitle;
    /**
     * Strip scroll offset after the last snap; the swipe listener measures how far a drag moved
     * from here. Starts at 0, the first page.
     */
    private int mPrevScrollX;

    /**
     * Filters for a category search; null means not chosen. The search button refuses to run while
     * both are null, and only non-null ones are sent as countyId and categoryId.
     */
    private String mCountyId = null;
    private String mSubCategoryId = null;

    /**
     * True while the map shows a search centred on a scenery point (set by setupSearchMap). The
     * first-menu and back paths use it to rebuild or restore the default map, and the load-more
     * row uses it to pick mode 3 over mode 0.
     */
    private boolean RESET_MAP = false;

    /**
     * Accumulated category search results across pages; set back to null when a new search starts,
     * so the first reply becomes the base list.
     */
    private Pois mCategoryPois;
    /**
     * Only the latest weekly page; each LoadArtWeekListTask reply replaces it.
     */
    private Pois mWeeklyPois;

    private TextView mNoInfo;
    private View mMapDefaultPanel;

    /**
     * Query mode read by LoadArtEventTask and the load-more handlers: 0 nearby, 2 county or
     * category search, 3 near a scenery point.
     */
    private int mClassify = 0;
    /**
     * Next weekly page to request; the constructor of LoadArtWeekListTask reads it. Reset to 1
     * when the date changes, and -1 from the server hides the load-more row.
     */
    private int mWeekListPageNo = 1;
    /**
     * Index into mTopTabLayouts of the highlighted date; the weekly loads and the load-more row
     * read the tag at this index.
     */
    private int mCurrentSelectDate = 0;
    /**
     * Next category search page to request, taken from each reply's getNextPageNo.
     */
    private int mCategoryNextPageNo = 1;

    // Calendar Variables
    private Calendar mCalendar;
    /**
     * Month and year shown by the calendar dialog; the month is 1-based (Calendar.MONTH plus one),
     * so it wraps between 12 and 1.
     */
    private int mCalendarMonth;
    private int mCalendarYear;
    private TextView mCurrentMonthText;
    private GridView mCalendarView;
    private ImageButton mPrevMonthBtn;
    private ImageButton mNextMonthBtn;
    private SimpleCalendarAdapter mCalendarAdapter;
    /**
     * Net count of next minus previous presses in the calendar dialog; the previous button hides
     * at -3 and the next button at 3. Reopening the dialog does not reset it.
     */
    private int mCurrentMonthOffset = 0;

    /**
     * Microdegree point taken from the current scenery detail; setupSearchMap centres on it and
     * mode 3 sends its raw E6 integers as lat and lng.
     */
    private GeoPoint mSceneryLocation;

    // data from server side
    private Categories mCategories;

    /**
     * False for a fresh search, so setupSearchResultLayout pushes a new window title; set true by
     * the result list's load-more row so appended pages do not push another title.
     */
    private boolean isClickMore = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; the right-menu buttons, map layout and left panel used
        // below are set up there.
        super.onCreate(savedInstanceState);

        // Kept for the dimension lookups in setupDateTab.
        mContext = this;

        // ------ Set Right Menu Number ------
        setRightMenuNum(2);

        // ------ Set Titles For Right Menu ------
        String strTmp = getString(R.string.nearArtEvent);
        setWindowTitle(strTmp);

        // Text, on-text and off-text are all set, so the toggle button keeps one label whichever
        // state it is in.
        mButtonMenuFirst.setText(strTmp);
        mButtonMenuFirst.setTextOn(strTmp);
        mButtonMenuFirst.setTextOff(strTmp);

        strTmp = getString(R.string.weekArtEvent);
        mButtonMenuSecond.setText(strTmp);
        mButtonMenuSecond.setTextOn(strTmp);
        mButtonMenuSecond.setTextOff(strTmp);

        // initialize variables
        mTopTabLayouts = new ArrayList<RelativeLayout>();

        // The map goes into flipper slot 0 and the weekly list into slot 1, matching
        // mCurrentSelectIndex 0 and 1 in the right-menu handler.
        setupMapView(0);
        setupDefaultMap();
        addViewToFlipper(setupWeeklyList(), 1);

        // Installed after the views exist, since the menu_second_btn branch reads mTopTabLayouts
        // and starts a weekly load.
        initHandler();

        // record default panel
        mMapDefaultPanel = mLeftmenu_layout.getChildAt(0);

        // One title stack per tab. The tab title seeded here stays at the bottom, because the back
        // handler pops only while a stack holds more than one entry.
        firstWindowTitle = new Stack<String>();
        secondWindowTitle = new Stack<String>();

        firstWindowTitle.push(getString(R.string.nearArtEvent));
        secondWindowTitle.push(getString(R.string.weekArtEvent));
        
    }

    /**
     * Resets the map, builds a fresh single-list left panel, sets mode 0, shows the category
     * search button and starts the first nearby load. The page sent is the inherited
     * mPoiNextPageNo, which the first-menu branch sets back to 1 before calling this again.
     */
    private void setupDefaultMap() {
        resetPoiMap();

        addSingleLinearListMapPanel();
        mListLayout = (LinearLayout) mLeftmenu_layout
                .findViewById(R.id.left_panel_linear_single_list);
        mNoInfo = (TextView) mLeftmenu_layout.findViewById(R.id.left_panel_linear_single_list_no_data);

        resetOverlays();
        mClassify = 0;

        CustomButton category_btn = (CustomButton) mMapViewLayout
                .findViewById(R.id.map_category_search_btn);
        category_btn.setVisibility(View.VISIBLE);
        category_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayCategoryDialog();
            }
        });

        // With mClassify 0 this task fetches GetPoisByArtClassification and the reply is drawn by
        // setupArtEventList.
        new LoadArtEventTask().execute();
    }

    private void displayCategoryDialog() {
        // Reuse keeps the earlier choices: the ids, the titles and the relabelled toggle buttons
        // all stay as they were.
        if (mSceneryCategorySearchDialog != null) {
            mSceneryCategorySearchDialog.show();
        } else {
            mSceneryCategorySearchDialog = new Dialog(this,
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            mSceneryCategorySearchDialog
                    .setContentView(R.layout.basic_category_search_dialog_layout);
            mSceneryCategorySearchDialog.setCancelable(true);

            ((TextView) mSceneryCategorySearchDialog
                    .findViewById(R.id.basic_category_search_title_txt))
                    .setText(getString(R.string.artEventSearchTitle));

            // County picker. Its listener fetches GetAllCounties once and reuses the inherited
            // mCounties until a reply is missing or carries an "error" status.
            final ToggleButton top_btn = (ToggleButton) mSceneryCategorySearchDialog
                    .findViewById(R.id.basic_category_search_top_btn);
            top_btn.setText(getString(R.string.category_city));
            top_btn.setTextOn(getString(R.string.category_city));
            top_btn.setTextOff(getString(R.string.category_city));
            top_btn.setOnClickListener(new View.OnClickListener() {
                // These fields belong to this listener instance. mRetry counts the attempts of one
                // fetch and is reset before each new fetch.
                private ProgressDialog mDialog;
                private boolean cancel = false;
                private int mRetry = 0;

                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {
                    // A tap while any load is running does nothing; no fetch is queued for later.
                    if (!mLoading) {
                        // A cached good reply skips the network and opens the list at once.
                        if (mCounties != null
                                && !mCounties.getStatus().equals("error")) {
                            setupList();
                        } else {
                            // Clearing mCounties is what lets the retry loop below run; with a
                            // leftover reply the loop condition would be false at once.
                            mCounties = null;
                            mRetry = 0;
                            cancel = false;
                            mDialog = new ProgressDialog(ArtEventActivity2.this);
                            mDialog.setTitle(getResources().getString(
                                    R.string.loadingTitle));
                            mDialog.setMessage(getResources().getString(
                                    R.string.loadingContent));
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.setCancelable(true);
                            mDialog.show();
                            // Cancelling only sets the flag; the thread keeps fetching, and the
                            // callback then dismisses the dialog without showing the list or a
                            // toast.
                            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mLoading = false;
                                    cancel = true;
                                }
                            });

                            // Created on the main thread, so the posted callback touches the views
                            // on the main thread.
                            final Handler handler = new Handler();
                            final Runnable callback = new Runnable() {
                                @Override
                                public void run() {
                                    mLoading = false;
                                    mDialog.dismiss();
                                    if (!cancel) {
                                        if (mCounties == null) {
                                            PopupDialog
                                                    .displayNetworkErrorToast(ArtEventActivity2.this);
                                        } else {
                                            // A body whose status is "error" is kept in mCounties.
                                            // Later taps fetch the list again.
                                            if (mCounties.getStatus().equals(
                                                    "error")) {
                                                PopupDialog
                                                        .displayServerErrorToast(ArtEventActivity2.this);
                                            } else {
                                                setupList();
                                            }
                                        }
                                    }
                                }
                            };

                            final Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    // Set on the worker thread, so for a short window after the
                                    // tap mLoading may still be false.
                                    mLoading = true;
                                    List<BasicNameValuePair> params = APIUtils
                                            .setupAPIParams(ArtEventActivity2.this);

                                    // Stops at the first non-null reply. With a limit of 3 and a
                                    // loader that returns null every time, it calls GetAllCounties
                                    // three times and leaves mCounties null, which the callback
                                    // reports as a network error.
                                    while (mCounties == null
                                            && mRetry < getResources()
                                                    .getInteger(
                                                            R.integer.max_retry_number)) {
                                        mCounties = GsonObjectLoader
                                                .loadObject(
                                                        AllCounties.class,
                                                        "GetAllCounties",
                                                        params);
                                        mRetry++;
                                    }

                                    // Posted whether or not the fetch succeeded, so the progress
                                    // dialog is always dismissed.
                                    handler.post(callback);
                                }
                            };

                            thread.start();
                        }
                    }
                }

                // Copies the counties into parallel id and name arrays, so the list position
                // clicked indexes both. An empty county list opens an empty dialog.
                private void setupList() {
                    final String[] ids = new String[mCounties.getCounties()
                            .size()];
                    final String[] names = new String[mCounties.getCounties()
                            .size()];

                    for (int i = 0; i < mCounties.getCounties().size(); i++) {
                        ids[i] = mCounties.getCounties().get(i).getId();
                        names[i] = mCounties.getCounties().get(i).getName();
                    }

                    final Dialog dialog = PopupDialog
                            .createGenericListDialog(
                                    ArtEventActivity2.this,
                                    getResources().getString(
                                            R.string.category_city));
                    dialog.show();

                    ListView listview = (ListView) dialog
                            .findViewById(R.id.generic_list);
                    listview.setAdapter(new GenericListDialogAdapter(
                            ArtEventActivity2.this, ids, names));
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            // Choosing a county only records it and relabels the button; nothing
                            // is fetched until the search button is pressed.
                            mSpecialCountyTitle = names[position];
                            ArtEventActivity2.this.mCountyId = ids[position];
                            top_btn.setText(names[position]);
                            top_btn.setTextOn(names[position]);
                            top_btn.setTextOff(names[position]);
                            dialog.dismiss();
                        }
                    });
                }
            });

            // Category picker; it repeats the county flow with GetArtCategories and stores the
            // reply in mCategories.
            final ToggleButton bottom_btn = (ToggleButton) mSceneryCategorySearchDialog
                    .findViewById(R.id.basic_category_search_bottom_btn);
            bottom_btn.setText(getString(R.string.categoryArtEvent));
            bottom_btn.setTextOn(getString(R.string.categoryArtEvent));
            bottom_btn.setTextOff(getString(R.string.categoryArtEvent));
            bottom_btn.setOnClickListener(new View.OnClickListener() {
                private ProgressDialog mDialog;
                private boolean cancel = false;
                private int mRetry = 0;

                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {
                    if (!mLoading) {
                        if (mCategories != null
                                && !mCategories.getStatus().equals("error")) {
                            setupList();
                        } else {
                            // Cleared so the retry loop below starts fresh instead of stopping at
                            // once.
                            mCategories = null;
                            mRetry = 0;
                            cancel = false;
                            mDialog = new ProgressDialog(ArtEventActivity2.this);
                            mDialog.setTitle(getResources().getString(
                                    R.string.loadingTitle));
                            mDialog.setMessage(getResources().getString(
                                    R.string.loadingContent));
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
                                        if (mCategories == null) {
                                            PopupDialog
                                                    .displayNetworkErrorToast(ArtEventActivity2.this);
                                        } else {
                                            if (mCategories.getStatus().equals(
                                                    "error")) {
                                                PopupDialog
                                                        .displayServerErrorToast(ArtEventActivity2.this);
                                            } else {
                                                setupList();
                                            }
                                        }
                                    }
                                }
                            };

                            final Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    mLoading = true;
                                    List<BasicNameValuePair> params = APIUtils
                                            .setupAPIParams(ArtEventActivity2.this);

                                    // Same retry rule as the county fetch, counted by this
                                    // listener's own mRetry.
                                    while (mCategories == null
                                            && mRetry < getResources()
                                                    .getInteger(
                                                            R.integer.max_retry_number)) {
                                        mCategories = GsonObjectLoader
                                                .loadObject(
                                                        Categories.class,
                                                        "GetArtCategories",
                                                        params);
                                        mRetry++;
                                    }

                                    handler.post(callback);
                                }
                            };

                            thread.start();
                        }
                    }
                }

                // Builds parallel id and name arrays from mCategories in server order.
                private void setupList() {
                    final String[] ids = new String[mCategories.getCategories()
                            .size()];
                    final String[] names = new String[mCategories
                            .getCategories().size()];

                    for (int i = 0; i < mCategories.getCategories().size(); i++) {
                        ids[i] = mCategories.getCategories().get(i).getId();
                        names[i] = mCategories.getCategories().get(i).getName();
                    }

                    final Dialog dialog = PopupDialog.createGenericListDialog(
                            ArtEventActivity2.this, getResources().getString(
                                    R.string.categoryArtEvent));
                    dialog.show();

                    ListView listview = (ListView) dialog
                            .findViewById(R.id.generic_list);
                    listview.setAdapter(new GenericListDialogAdapter(
                            ArtEventActivity2.this, ids, names));
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            // Records the category id and title for the next search and shows the
                            // name on the toggle button.
                            mSpecialCategoryTitle = names[position];
                            ArtEventActivity2.this.mSubCategoryId = ids[position];
                            bottom_btn.setText(names[position]);
                            bottom_btn.setTextOn(names[position]);
                            bottom_btn.setTextOff(names[position]);
                            dialog.dismiss();
                        }
                    });
                }
            });

            Button search_btn = (Button) mSceneryCategorySearchDialog
                    .findViewById(R.id.basic_category_search_btn);
            search_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are dropped while any load is running.
                    if (!mLoading) {
                        // At least one filter must be chosen. A county alone, a category alone or
                        // both are accepted, and setupSearchResultLayout builds the title from
                        // whichever were picked.
                        if (mCountyId == null && mSubCategoryId == null) {
                            PopupDialog
                                    .createCustomToast(
                                            ArtEventActivity2.this,
                                            getString(R.string.error),
                                            getString(R.string.artEventSearchTitle));
                        } else {
                            // Resets the mode, results and page before the search so the first
                            // reply becomes the base list. isClickMore false makes the result view
                            // push a new title.
                            mClassify = 2;
                            mCategoryPois = null;
                            mCategoryNextPageNo = 1;
                            isClickMore = false;
                            // LoadCategoryArtTask builds its filters in doInBackground from the
                            // ids as they stand at that moment.
                            new LoadCategoryArtTask().execute();
                            mSceneryCategorySearchDialog.dismiss();
                        }
                    }
                }
            });

            Button close = (Button) mSceneryCategorySearchDialog
                    .findViewById(R.id.basic_category_search_dialog_close_btn);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only hides the dialog; the chosen filters stay for the next opening.
                    mSceneryCategorySearchDialog.dismiss();
                }
            });

            mSceneryCategorySearchDialog.show();
        }
    }

    /**
     * Inflates the weekly tab, wires the calendar button and builds the date strip starting from
     * today. The returned view is what onCreate puts into flipper slot 1.
     */
    private RelativeLayout setupWeeklyList() {
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(this).inflate(
                R.layout.art_week_list_layout2, null);

        mArtWeekListScroll = (ScrollView) v
                .findViewById(R.id.art_week_list_item_scroll_view);
        mArtWeekListLayout = (LinearLayout) v
                .findViewById(R.id.art_week_list_bottom_layout);

        mArtWeekCalendarScroll = (HorizontalScrollView) v
                .findViewById(R.id.art_week_list_calendar_scroll_view);
        mArtWeekTopLayout = (LinearLayout) v
                .findViewById(R.id.art_week_list_calendar_list_layout);

        ImageView calendar_bkg = (ImageView) v
                .findViewById(R.id.art_week_list_calendar_bkg);
        Display display = getWindowManager().getDefaultDisplay();
        // Only a display exactly 960 pixels wide gets the alternate strip background; setupDateTab
        // applies the same exact test to tab widths.
        if (display.getWidth() == 960) {
            calendar_bkg.setBackgroundResource(R.drawable.bkg_art_week_list_top_960);
        }

        ImageButton calendar_btn = (ImageButton) v
                .findViewById(R.id.art_week_list_calendar_btn);
        calendar_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar opens on the current month, whichever date the strip starts from.
                mCalendar = Calendar.getInstance(Locale.getDefault());
                mCalendarMonth = mCalendar.get(Calendar.MONTH) + 1;
                mCalendarYear = mCalendar.get(Calendar.YEAR);
                displayCalendarDialog();
            }
        });

        // setupDateTab advances mCalendar one day per tab, so after this call it points 90 days
        // past today. Any reader that wants the strip's start date must set mCalendar again first,
        // as the calendar item click does.
        mCalendar = Calendar.getInstance(Locale.getDefault());
        mCalendarMonth = mCalendar.get(Calendar.MONTH) + 1;
        mCalendarYear = mCalendar.get(Calendar.YEAR);

        setupDateTab();
        return v;
    }

    /**
     * Rebuilds the strip as 90 day tabs starting at mCalendar's date and replaces mTopTabLayouts,
     * so its indexes match the new views. Widths come in three tiers: fixed pixel widths for a
     * display exactly 960 wide, dimension resources for widths of 720 and up, and smaller fixed
     * widths below that. The touch listener is installed again on every call.
     */
    private void setupDateTab() {
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        boolean isLargeScreen = false;
        if (screenWidth == 960) {
            isLargeScreen = true;
        }

        int firstDateWidth = mContext.getResources().getDimensionPixelSize(
                R.dimen.art_date_layout_first_width);
        int lastDateWidth = mContext.getResources().getDimensionPixelSize(
                R.dimen.art_date_layout_last_width);

        // Both the views and the list are cleared, so list index i keeps naming the i-th tab on
        // screen.
        mArtWeekTopLayout.removeAllViews();
        mTopTabLayouts.clear();

        Date date = mCalendar.getTime();
        LayoutInflater inflater = LayoutInflater.from(this);
        // One tab per day. After the loop mCalendar has moved 90 days past the first date.
        for (int i = 0; i < 90; i++) {
            RelativeLayout child = (RelativeLayout) inflater.inflate(
                    R.layout.art_week_list_item_layout, null);

            // Every seventh tab (indexes 0, 7, 14 … 84) gets the wider first-tab width and the
            // left-edge background. This check comes first, so index 84 is a left tab even though
            // it is near the end.
            if (i % 7 == 0) {
                if (isLargeScreen) {
                    child.setLayoutParams(new ViewGroup.LayoutParams(106,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    if (screenWidth >= 720) {
                        child.setLayoutParams(new ViewGroup.LayoutParams(
                                firstDateWidth,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                        child.setLayoutParams(new ViewGroup.LayoutParams(84,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
                child.setBackgroundResource(R.drawable.btn_art_week_list_left_off);
                // Index 0 is drawn selected here. Callers set mCurrentSelectDate to 0 to match: it
                // starts at 0, and the calendar item click resets it.
                if (i == 0) {
                    child.setBackgroundResource(R.drawable.btn_art_week_list_left_on);
                }
            } else if (i == 89) {
                if (isLargeScreen) {
                    child.setLayoutParams(new ViewGroup.LayoutParams(103,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    if (screenWidth >= 720) {
                        child.setLayoutParams(new ViewGroup.LayoutParams(
                                lastDateWidth,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                        child.setLayoutParams(new ViewGroup.LayoutParams(80,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
                child.setBackgroundResource(R.drawable.btn_art_week_list_right_off);
            } else {
                if (isLargeScreen) {
                    child.setLayoutParams(new ViewGroup.LayoutParams(103,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    if (screenWidth >= 720) {
                        child.setLayoutParams(new ViewGroup.LayoutParams(
                                lastDateWidth,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                        child.setLayoutParams(new ViewGroup.LayoutParams(80,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
                child.setBackgroundResource(R.drawable.btn_art_week_list_middle_off);
            }

            ((TextView) child.findViewById(R.id.art_week_list_item_date_txt))
                    .setText(new StringBuilder()
                            .append(date.getMonth() + 1).append("/")
                            .append(date.getDate()).toString());
            ((TextView) child.findViewById(R.id.art_week_list_item_day_txt))
                    .setText(dateConverter(new StringBuilder()
                            .append(date.getDay()).toString()));
            // Date.getYear counts from 1900, hence the added 1900. Month and day are not zero
            // padded, so March 5 becomes "-3-5" in the tag.
            child.setTag(new StringBuilder()
                    .append(date.getYear() + 1900)
                    .append("-")
                    .append(date.getMonth() + 1)
                    .append("-")
                    .append(date.getDate())
                    .toString());
            // The listener is fixed to its loop index, which is the tab's index in mTopTabLayouts.
            child.findViewById(R.id.art_week_list_item_layout)
                    .setOnClickListener(new MyTopTabOnClickListener(i));
            mArtWeekTopLayout.addView(child);
            mTopTabLayouts.add(child);

            // Moves the shared calendar to the next day before the next tab is built.
            mCalendar.add(Calendar.DAY_OF_YEAR, 1);
            date = mCalendar.getTime();
        }

        mArtWeekTopLayout.invalidate();

        // Pages the strip by its own measured width: on release it moves one full width forward or
        // back, or snaps back to the last page. prevX holds the first X seen in the gesture; 0
        // means not yet recorded.
        mArtWeekCalendarScroll.setOnTouchListener(new View.OnTouchListener() {
            private float prevX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch at exactly x = 0 looks unrecorded, so a later event's X is taken in its
                // place.
                if (prevX == 0) {
                    prevX = event.getX();
                }

                // Only release or cancel decides the page; down and move events fall through and
                // return false, so the scroll view still drags normally.
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    int scrollX = mArtWeekCalendarScroll.getScrollX();
                    int itemWidth = mArtWeekCalendarScroll.getMeasuredWidth();
                    int activeItem;

                    // Forward needs a leftward finger and a move of over a third of the width. For
                    // example, with width 720, last snap 0 and scrollX 300: 300 > 240, so
                    // activeItem = (300 + 720) / 720 = 1 and the strip goes to 720.
                    if (((scrollX - mPrevScrollX) > itemWidth / 3)
                            && (event.getX() < prevX)) {
                        // Scroll to following item
                        activeItem = (scrollX + itemWidth) / itemWidth;
                    } else if (((mPrevScrollX - scrollX) > itemWidth / 3)
                            && (event.getX() > prevX)) {
                        // Scroll to previous item
                        activeItem = mPrevScrollX / itemWidth - 1;
                        if (activeItem < 0)
                            activeItem = 0;
                    } else {
                        // Snap back to the current item
                        prevX = 0;
                        // Returns to the stored page; mPrevScrollX stays as it was.
                        mArtWeekCalendarScroll.smoothScrollTo(mPrevScrollX, 0);
                        return true;
                    }

                    // Cleared so the next gesture records its own starting X.
                    prevX = 0;
                    int scrollTo = activeItem * itemWidth;
                    Log.d("ArtWeekly", String.format(
                            "scrollX: %d, activeItem: %d, scrollTo: %d, itemWidth: %d",
                            scrollX, activeItem, scrollTo, itemWidth));
                    mArtWeekCalendarScroll.smoothScrollTo(scrollTo, 0);
                    // Stored so the next swipe is measured from this page.
                    mPrevScrollX = scrollTo;
                    // The release is consumed here, so the scroll view's own handling of it does
                    // not act alongside the smooth scroll.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Maps a Date.getDay digit, "0" for Sunday through "6" for Saturday, to the weekday string
     * resource. Any other input returns null.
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
     * Resets every tab to its unselected look, using the same left, middle and right edges as
     * setupDateTab. The older art screen resets its date tabs with it too.
     */
    static void resetTopTabsBackground(List<RelativeLayout> tabs) {
        // The edge rule matches setupDateTab, so with 90 tabs index 0 and every multiple of 7 get
        // the left edge, 89 the right edge and the rest the middle.
        for (int i = 0; i < tabs.size(); i++) {
            int bkg = R.drawable.btn_art_week_list_middle_off;
            if (i % 7 == 0) {
                bkg = R.drawable.btn_art_week_list_left_off;
            } else if (i == 89) {
                bkg = R.drawable.btn_art_week_list_right_off;
            }
            tabs.get(i)
                    .findViewById(R.id.art_week_list_item_layout)
                    .setBackgroundResource(bkg);
        }
    }

    /**
     * Builds a new dialog on each call. The title and grid follow mCalendarMonth and
     * mCalendarYear. Picking a day moves the strip start to that day and loads it; the previous
     * and next buttons step through months within the offset limits.
     */
    private void displayCalendarDialog() {
        final Dialog dialog = new Dialog(this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.calendar_dialog_layout);
        dialog.setCancelable(true);

        mCurrentMonthText = (TextView) dialog
                .findViewById(R.id.calendar_dialog_title_txt);
        // The title is the year, the year string, the month number and the month string joined
        // with no spaces.
        mCurrentMonthText.setText(new StringBuilder()
                .append(mCalendarYear).append(getString(R.string.year))
                .append(mCalendarMonth).append(getString(R.string.month))
                .toString());

        mPrevMonthBtn = (ImageButton) dialog
                .findViewById(R.id.calendar_dialog_prev_btn);
        mPrevMonthBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // From January the month wraps to December of the previous year.
                if (mCalendarMonth <= 1) {
                    mCalendarMonth = 12;
                    mCalendarYear--;
                } else {
                    mCalendarMonth--;
                }

                mCurrentMonthOffset--;

                // Hiding happens after three net presses back. The next press on the other button
                // shows it again.
                if (mCurrentMonthOffset == -3) {
                    mPrevMonthBtn.setVisibility(View.GONE);
                } else {
                    mPrevMonthBtn.setVisibility(View.VISIBLE);
                }

                mNextMonthBtn.setVisibility(View.VISIBLE);

                Log.d(tag, "Setting Prev Month in GridCellAdapter: Month: "
                        + mCalendarMonth + " Year: " + mCalendarYear);
                setGridCellAdapterToDate();
            }
        });

        mNextMonthBtn = (ImageButton) dialog
                .findViewById(R.id.calendar_dialog_next_btn);
        mNextMonthBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // After December the month wraps to January of the next year.
                if (mCalendarMonth > 11) {
                    mCalendarMonth = 1;
                    mCalendarYear++;
                } else {
                    mCalendarMonth++;
                }
                mCurrentMonthOffset++;

                // Three net presses forward hide the next button, giving a window of three months
                // either side.
                if (mCurrentMonthOffset == 3) {
                    mNextMonthBtn.setVisibility(View.GONE);
                } else {
                    mNextMonthBtn.setVisibility(View.VISIBLE);
                }

                mPrevMonthBtn.setVisibility(View.VISIBLE);

                Log.d(tag, "Setting Next Month in GridCellAdapter: Month: "
                        + mCalendarMonth + " Year: " + mCalendarYear);
                setGridCellAdapterToDate();
            }
        });

        mCalendarView = (GridView) dialog.findViewById(R.id.calendar);
        mCalendarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // get the selected date, formatted as year-month-day
                String date_month_year = (String) arg1.getTag();
                Log.i(tag, "Selected: " + date_month_year);

                String[] date = date_month_year.split("-");
                // Sets the strip's start date, then rebuilds the strip so tab 0 is the picked day.
                // The selection and page are reset to match, and that day's first page is loaded
                // using the tag string directly.
                mCalendar.set(Integer.parseInt(date[0]),
                        Integer.parseInt(date[1]) - 1,
                        Integer.parseInt(date[2]));
                setupDateTab();
                mCurrentSelectDate = 0;
                mWeekListPageNo = 1;
                new LoadArtWeekListTask(date_month_year).execute();
                dialog.dismiss();
            }
        });

        Button close = (Button) dialog
                .findViewById(R.id.calendar_dialog_close_btn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The adapter gets the 1-based month and the year.
        mCalendarAdapter = new SimpleCalendarAdapter(getApplicationContext(),
                mCalendarMonth, mCalendarYear);
        mCalendarAdapter.notifyDataSetChanged();
        mCalendarView.setAdapter(mCalendarAdapter);

        dialog.show();
    }

    /**
     * Replaces the grid adapter and title for the month and year the navigation buttons just set.
     */
    private void setGridCellAdapterToDate() {
        mCalendarAdapter = new SimpleCalendarAdapter(getApplicationContext(),
                mCalendarMonth, mCalendarYear);
        Calendar _calendar = Calendar.getInstance(Locale.getDefault());
        _calendar.set(mCalendarYear, mCalendarMonth - 1,
                _calendar.get(Calendar.DAY_OF_MONTH));
        mCurrentMonthText.setText(new StringBuilder()
                .append(mCalendarYear).append(getString(R.string.year))
                .append(mCalendarMonth).append(getString(R.string.month))
                .toString());
        mCalendarAdapter.notifyDataSetChanged();
        mCalendarView.setAdapter(mCalendarAdapter);
    }

    /**
     * Fills the weekly list with the current page only: rows come from mWeeklyPois and replace
     * earlier rows. A row opens the event detail with index 1, the weekly tab. A load-more row is
     * added while another page exists.
     */
    private void setupArtWeekList() {
        mArtWeekListLayout.removeAllViews();
        final LayoutInflater mInflater = LayoutInflater.from(this);
        final List<NearPoi> poi_list = mWeeklyPois.getPois();

        for (int i = 0; i < poi_list.size(); i++) {
            final int index = i;
            final RelativeLayout child = (RelativeLayout) mInflater.inflate(
                    R.layout.scenery_list_item, null);

            ((TextView) child.findViewById(R.id.item_label)).setText(poi_list
                    .get(i).getName());
            ((TextView) child.findViewById(R.id.item_distance))
                    .setText(poi_list.get(i).getDistance());
            child.setBackgroundResource(R.drawable.message_separator);

            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mLoading is set and cleared around a call that returns at once, so it only
                    // blocks taps during the call itself.
                    if (!mLoading) {
                        mLoading = true;
                        resetArtWeekListBackground();
                        child.setBackgroundResource(R.drawable.message_separator_on);
                        // Set before the detail opens from the weekly list; the first-menu and
                        // back branches set it to false again.
                        IS_NEAR_INFO_DISABLE = true;
                        setupSceneryDetailInformation(poi_list.get(index)
                                .getId(), 1, false);
                        mLoading = false;
                    }
                }
            });

            mArtWeekListLayout.addView(child);
        }

        // The load-more row requests mWeekListPageNo, the next page number stored by the last
        // reply, for the currently selected date tab.
        if (mWeekListPageNo != -1) {
            RelativeLayout load_more = (RelativeLayout) mInflater.inflate(
                    R.layout.box_list_load_more_item, null);
            load_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mLoading) {
                        new LoadArtWeekListTask(mTopTabLayouts
                                .get(mCurrentSelectDate).getTag().toString())
                                .execute();
                    }
                }
            });
            mArtWeekListLayout.addView(load_more);
        }

        // Posted so the scroll runs after the new rows are laid out; before layout, scrolling
        // would have no height to act on.
        mArtWeekListScroll.post(new Runnable() {
            @Override
            public void run() {
                mArtWeekListScroll.scrollTo(0, 0);
            }
        });
    }

    /**
     * Clears the highlight on every row, the load-more row included, before one row is marked.
     */
    private void resetArtWeekListBackground() {
        for (int i = 0; i < mArtWeekListLayout.getChildCount(); i++) {
            mArtWeekListLayout.getChildAt(i).setBackgroundResource(
                    R.drawable.message_separator);
        }
    }

    /**
     * Switches the map to a search centred on mSceneryLocation: a new left panel, both map search
     * buttons hidden, the camera moved, a marker placed, then a mode 3 load. Callers must set
     * mSceneryLocation and mClassify 3 first, as setupDisplayNearInfoBtn does.
     */
    private void setupSearchMap() {
        addSingleLinearListMapPanel();

        resetOverlays();

        // hide the search buttons in the map layout
        ((CustomButton) mMapViewLayout
                .findViewById(R.id.map_keyword_search_btn))
                .setVisibility(View.GONE);
        ((CustomButton) mMapViewLayout
                .findViewById(R.id.map_category_search_btn))
                .setVisibility(View.GONE);

        LinearLayout list = (LinearLayout) mLeftmenu_layout
                .findViewById(R.id.left_panel_linear_single_list);
        mListLayout = list;

        // E6 values are microdegrees, so dividing by 1E6 gives degrees; 25033000 becomes 25.033.
        LatLng targetPoint = new LatLng(mSceneryLocation.getLatitudeE6() / 1E6,
                mSceneryLocation.getLongitudeE6() / 1E6);
        mMapView.moveCamera(CameraUpdateFactory.newLatLng(targetPoint));

        MarkerOptions currentMarkerOpt = new MarkerOptions();
        currentMarkerOpt.position(targetPoint);
        currentMarkerOpt.icon(BitmapDescriptorFactory
                .fromResource(R.drawable.ic_map_scenery_location));
        mMapView.addMarker(currentMarkerOpt);

        displayView(0);
        mCurrentSelectIndex = 0;
        // Marks the map as replaced, so the first-menu branch rebuilds the default map and
        // load-more keeps mode 3.
        RESET_MAP = true;
        new LoadArtEventTask().execute();
    }

    /**
     * Draws the given list in the left panel and passes it to loadPois. An empty list only shows
     * the no-data text and leaves earlier rows in place. Otherwise all rows are rebuilt and the
     * view scrolls to the first row of the newest page.
     */
    private void setupArtEventList(final List<NearPoi> mPoiList) {
        if (mPoiList.size() == 0) {
            mNoInfo.setVisibility(View.VISIBLE);
            mNoInfo.setText(getString(R.string.no_poi_data));
        } else {
            mListLayout.removeAllViews();

            final LinearLayout body = new LinearLayout(ArtEventActivity2.this);
            body.setOrientation(LinearLayout.VERTICAL);

            mPoiScroll = new ScrollView(ArtEventActivity2.this);
            mPoiScroll.setTag("PoiScroll");

            LayoutInflater mInflater = LayoutInflater
                    .from(ArtEventActivity2.this);

            for (int i = 0; i < mPoiList.size(); i++) {
                final NearPoi item = mPoiList.get(i);
                final int position = i;
                final RelativeLayout child = (RelativeLayout) mInflater
                        .inflate(R.layout.map_left_panel_poi_list_item, null);

                ImageView img = (ImageView) child
                        .findViewById(R.id.map_left_panel_poi_list_item_thumb);
                // The thumbnail icon is chosen from the event's category id.
                img.setBackgroundResource(IconUtils.getMenuTypeIcon(item.getCategoryId()));
                
                TextView distance = (TextView) child
                        .findViewById(R.id.map_left_panel_poi_list_item_distance_txt);
                distance.setText(item.getDistance());

                TextView title = (TextView) child
                        .findViewById(R.id.map_left_panel_poi_list_item_title_txt);
                // Long names are cut to one line with an ellipsis.
                title.setSingleLine();
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setText(item.getName());

                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mLoading stays true while the scenery dialog is open; only its close and
                        // go-to buttons clear it.
                        if (!mLoading) {
                            mLoading = true;
                            resetPoiBackground();
                            ((RelativeLayout) v)
                                    .setBackgroundResource(R.drawable.btn_left_panel_blue);
                            // The lat and lng strings must be integer microdegrees; "121500000"
                            // becomes 121.5 degrees. A decimal string would make parseInt throw.
                            GeoPoint tg = new GeoPoint(Integer.parseInt(item.getLat()), Integer.parseInt(item.getLng()));
                            LatLng targetPoint = new LatLng(tg
                                    .getLatitudeE6() / 1E6, tg.getLongitudeE6() / 1E6);
                            mMapView.moveCamera(CameraUpdateFactory.newLatLng(targetPoint));

                            final NearPoi nearPoi = mPoiList.get(position);
                            final Dialog dialog = PopupDialog
                                    .createSceneryDialog(ArtEventActivity2.this,
                                            nearPoi);
                            dialog.show();

                            Button btnClose = (Button) dialog
                                    .findViewById(R.id.scenery_dialog_close_btn);
                            btnClose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    mLoading = false;
                                }
                            });

                            Button btnGoto = (Button) dialog
                                    .findViewById(R.id.scenery_dialog_btn);
                            btnGoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Index 0 opens the detail in the map tab.
                                    setupSceneryDetailInformation(
                                            nearPoi.getId(), 0, false);
                                    dialog.dismiss();
                                    mLoading = false;
                                }
                            });
                        }
                    }
                });

                body.addView(child);
            }

            // The page counter depends on the mode: mode 3 pages through mSceneryPoiNextPageNo and
            // every other mode through mPoiNextPageNo. A value of -1 means no load-more row.
            if ((mClassify == 3 ? mSceneryPoiNextPageNo : mPoiNextPageNo) != -1) {
                TextView more = new TextView(this);
                more.setBackgroundResource(R.drawable.btn_left_panel_bkg);
                more.setGravity(Gravity.CENTER);
                more.setTextColor(Color.WHITE);
                more.setTextSize(22);
                more.setText(getResources().getString(R.string.loadMore));
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mLoading) {
                            // Mode is forced to 3 or 0 from RESET_MAP, so load-more on this list
                            // never runs a category page.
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
                    // Assumes ten rows per page: after the first page mPoiPageIndex is 0, so the
                    // view stays at row 0; after the second page it is 1, so row 10 is brought to
                    // the top. The index is then advanced for the next page.
                    mPoiScroll.scrollTo(
                            0,
                            ((LinearLayout) mPoiScroll.getChildAt(0))
                                    .getChildAt(mPoiPageIndex * 10).getTop());
                    mPoiPageIndex++;
                }
            });

            mListLayout.addView(mPoiScroll);

            loadPois(mPoiList);
        }
    }

    /**
     * Shows category search results as a flipper view at the given index: one row per result plus
     * a load-more row while next_page_no is not -1, or a no-data text when poi_list is null. Only
     * a fresh search (isClickMore false) pushes a window title.
     */
    private void setupSearchResultLayout(final int index,
            final List<NearPoi> poi_list, final int next_page_no) {
        if (poi_list != null) {
            final ScrollView scroll = new ScrollView(this);
            final LinearLayout body = new LinearLayout(this);

            scroll.setBackgroundResource(R.drawable.main_bg_left02_detail);
            body.setOrientation(LinearLayout.VERTICAL);

            LayoutInflater mInflater = LayoutInflater.from(ArtEventActivity2.this);

            for (int i = 0; i < poi_list.size(); i++) {
                final int position = i;
                final RelativeLayout child = (RelativeLayout) mInflater
                        .inflate(R.layout.scenery_list_item, null);

                ((TextView) child.findViewById(R.id.item_label)).setText(poi_list
                        .get(i).getName());
                ((TextView) child.findViewById(R.id.item_distance))
                        .setText(poi_list.get(i).getDistance());
                child.setBackgroundResource(R.drawable.message_separator);

                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mLoading) {
                            mLoading = true;
                            resetSearchResultListBackground(body);
                            child.setBackgroundResource(R.drawable.message_separator_on);
                            // The detail opens with the same index the list was shown at.
                            setupSceneryDetailInformation(poi_list.get(position)
                                    .getId(), index, false);
                            mLoading = false;
                        }
                    }
                });

                body.addView(child);
            }

            if (next_page_no != -1) {
                RelativeLayout load_more = (RelativeLayout) mInflater.inflate(
                        R.layout.box_list_load_more_item, null);
                load_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mLoading) {
                            // Marks the next page as an append, so no new title is pushed. The
                            // task reads the mode and the category page counter at run time.
                            isClickMore = true;
                            new LoadArtEventTask().execute();
                        }
                    }
                });
                body.addView(load_more);
            }

            scroll.post(new Runnable() {
                @Override
                public void run() {
                    // Once the body holds at least 20 children, the view scrolls to row size - 20.
                    // For example, 30 results plus a load-more row scroll to row 10; fewer than 20
                    // children keep the view at the top.
                    if (next_page_no != 0
                            && ((LinearLayout) scroll.getChildAt(0))
                                    .getChildCount() >= 20) {
                        scroll.scrollTo(
                                0,
                                ((LinearLayout) scroll.getChildAt(0))
                                        .getChildAt(poi_list.size() - 20)
                                        .getTop());
                        mPoiPageIndex++;
                    } else {
                        scroll.scrollTo(0, 0);
                    }
                }
            });

            scroll.addView(body);

            // Only one view past index 0 is kept, so each redraw replaces the previous results
            // view instead of stacking up.
            if (mChildViewFlipper.getChildCount() > 1) {
                mChildViewFlipper.removeViewAt(1);
            }

            addViewAndDisplay(scroll, index);

            // When only a category is chosen, its title is followed by two spaces and the result
            // label; a county alone works the same. When both are chosen, the title is
            // "county,category" and the label.
            if (isClickMore == false) {

                if (mSpecialCountyTitle == null) {
                    pushWindowTitle(new StringBuilder().append(
                            mSpecialCategoryTitle).append(" ")
                            .append(" ")
                            .append(getString(R.string.search_result))
                            .toString(), index);
                } else if (mSpecialCategoryTitle == null) {

                    pushWindowTitle(new StringBuilder().append(
                            mSpecialCountyTitle).append(" ")
                            .append(" ")
                            .append(getString(R.string.search_result))
                            .toString(), index);
                } else {

                    pushWindowTitle(new StringBuilder().append(
                            mSpecialCountyTitle).append(",")
                            .append(mSpecialCategoryTitle).append(" ")
                            .append(getString(R.string.search_result))
                            .toString(), index);
                }
            }
        } else {
            // A null list means an empty first reply. The no-data view goes into the same slot as
            // results would.
            final TextView no_info = new TextView(this);

            no_info.setBackgroundResource(R.drawable.main_bg_left02_detail);
            no_info.setText(getString(R.string.noPoiData));
            no_info.setTextColor(Color.WHITE);
            no_info.setGravity(Gravity.CENTER);

            addViewAndDisplay(no_info, index);
        }
    }

    /**
     * Clears the highlight on every row of the given results body, the load-more row included.
     */
    protected void resetSearchResultListBackground(LinearLayout body) {
        for (int i = 0; i < body.getChildCount(); i++) {
            body.getChildAt(i).setBackgroundResource(
                    R.drawable.message_separator);
        }
    }

    @Override
    public void scrollPoiList(final int index) {
        final LinearLayout body = (LinearLayout) mPoiScroll.getChildAt(0);
        resetPoiBackground();
        ((RelativeLayout) body.getChildAt(index))
                .setBackgroundResource(R.drawable.btn_left_panel_blue);
        // Posted so the row's top is read after layout.
        mPoiScroll.post(new Runnable() {
            @Override
            public void run() {
                mPoiScroll.scrollTo(0, body.getChildAt(index).getTop());
            }
        });
    }

    @Override
    public void resetPoiBackground() {
        LinearLayout body = (LinearLayout) mPoiScroll.getChildAt(0);
        for (int i = 0; i < body.getChildCount(); i++) {
            body.getChildAt(i).setBackgroundResource(
                    R.drawable.btn_left_panel_black);
        }
    }

    @Override
    public void setupDisplayNearInfoBtn(Button btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAndAddMap(mCurrentSelectIndex);
                // The detail item's lat and lng must be integer microdegree strings.
                mSceneryLocation = new GeoPoint(
                        Integer.parseInt(mSceneryDetailItem.getLat()),
                        Integer.parseInt(mSceneryDetailItem.getLng()));
                mSceneryPoiNextPageNo = 1;
                mPoiPageIndex = 0;
                mSceneryNearPois = null;
                mClassify = 3;
                IS_NEAR_INFO_DISABLE = true;
                setupSearchMap();
            }
        });
    }

    private void initHandler() {
        // Handles right-menu and back messages by id, on the thread that created this handler.
        rightMenuHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case R.id.menu_first_btn:
                    // The default map is rebuilt only when a scenery search replaced it, the map
                    // tab is current and the flipper holds a single view. Nearby data and its page
                    // are cleared first, so the reload starts from page 1.
                    if (RESET_MAP && mCurrentSelectIndex == 0
                            && mChildViewFlipper.getChildCount() == 1) {
                        IS_NEAR_INFO_DISABLE = false;
                        mChildViewFlipper.removeAllViews();
                        mNearPois = null;
                        mPoiNextPageNo = 1;
                        resetPoiMap();
                        setupMapView(0);
                        setupDefaultMap();
                        resetOverlays();
                        RESET_MAP = false;
                    }
                    mCurrentSelectIndex = 0;
                    // The title shown is the top of the tab's title stack.
                    setWindowTitle(firstWindowTitle.peek());
                    break;
                case R.id.menu_second_btn:
                    // Opening the weekly tab reloads the selected date from its first
                    // page.
                    mWeekListPageNo = 1;
                    // Reloads the date at mCurrentSelectDate, which the strip and the calendar
                    // keep in step with the highlighted tab.
                    new LoadArtWeekListTask(mTopTabLayouts
                            .get(mCurrentSelectDate).getTag().toString()).execute();
                    mCurrentSelectIndex = 1;
                    setWindowTitle(secondWindowTitle.peek());
                    break;
                // The third and fourth ids only record the index; setRightMenuNum(2) sets up two
                // menu buttons.
                case R.id.menu_third_btn:
                    mCurrentSelectIndex = 2;
                    break;
                case R.id.menu_fourth_btn:
                    mCurrentSelectIndex = 3;
                    break;
                case R.id.btn_back:
                    // When the current flipper view is tagged "MapViewHolder", the default map is
                    // restored: the saved panel is added back, mPoiScroll and mListLayout are
                    // pointed at it, the category button is shown and markers are redrawn from
                    // mNearPois.
                    if (mChildViewFlipper.getChildCount() != 0) {
                        if (mChildViewFlipper.getCurrentView().getTag() != null
                                && mChildViewFlipper.getCurrentView().getTag()
                                        .equals("MapViewHolder")) {
                            insertMapBack();
                            resetOverlays();
                            RESET_MAP = false;
                            mClassify = 0;
                            mPoiScroll = (ScrollView) mMapDefaultPanel
                                    .findViewWithTag("PoiScroll");
                            mListLayout = (LinearLayout) mMapDefaultPanel
                                    .findViewById(R.id.left_panel_linear_single_list);
                            mLeftmenu_layout.addView(mMapDefaultPanel);
                            IS_NEAR_INFO_DISABLE = false;
                            ((CustomButton) mMapViewLayout
                                    .findViewById(R.id.map_category_search_btn))
                                    .setVisibility(View.VISIBLE);
                            if (mNearPois != null) {
                                loadPois(mNearPois.getPois());
                            }
                        }
                        // The title pop is separate from the map restore and runs for the tab in
                        // mCurrentSelectIndex, never below its base title.
                        if (mCurrentSelectIndex == 0
                                && firstWindowTitle.size() > 1) {
                            firstWindowTitle.pop();
                            setWindowTitle(firstWindowTitle.peek());
                        }
                        if (mCurrentSelectIndex == 1
                                && secondWindowTitle.size() > 1) {
                            secondWindowTitle.pop();
                            setWindowTitle(secondWindowTitle.peek());
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        };
    }

    /**
     * Loads one page for the current mClassify and merges it into the matching stored list. A
     * cancelled progress dialog or a failed location check leaves the screen untouched; a null
     * reply after all retries opens a retry dialog.
     */
    private class LoadArtEventTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mDialog;
        private List<BasicNameValuePair> params;
        Pois nearPois;
        private boolean cancel = false;
        private int mRetry = 0;

        public LoadArtEventTask() {
            // Built on the main thread when the task is created; checkLocation in doInBackground
            // judges this list.
            params = APIUtils.setupAPIParamsWithLocation(ArtEventActivity2.this);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(ArtEventActivity2.this);
            mDialog.setTitle(getResources().getString(R.string.loadingTitle));
            mDialog.setMessage(getResources()
                    .getString(R.string.loadingContent));
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(true);
            mDialog.show();
            // Cancelling sets the flag only; doInBackground still runs its retries, and
            // onPostExecute then does nothing beyond dismissing.
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mLoading = false;
                    cancel = true;
                }
            });
        }

        @Override
        protected Void doInBackground(Void... param) {
            mLoading = true;

            // Mode 3 builds its own list with the scenery point's E6 integers as lat and lng, and
            // skips the location check.
            if (mClassify == 3) {
                List<BasicNameValuePair> params = APIUtils
                        .setupAPIParams(ArtEventActivity2.this);
                params.add(new BasicNameValuePair("lat", new StringBuilder()
                        .append(mSceneryLocation.getLatitudeE6()).toString()));
                params.add(new BasicNameValuePair("lng", new StringBuilder()
                        .append(mSceneryLocation.getLongitudeE6()).toString()));
                params.add(new BasicNameValuePair("pageNo", Integer
                        .toString(mSceneryPoiNextPageNo)));

                while (nearPois == null
                        && mRetry < getResources().getInteger(
                                R.integer.max_retry_number)) {
                    nearPois = GsonObjectLoader.loadObject(Pois.class,
                            "GetNearPOIs", params);
                    mRetry++;
                }
            } else if (!APIUtils.checkLocation(params)) {
                cancel = true;
            } else {
                if (mClassify == 0) {
                    params.add(new BasicNameValuePair("pageNo", Integer
                            .toString(mPoiNextPageNo)));
                    while (nearPois == null
                            && mRetry < getResources().getInteger(
                                    R.integer.max_retry_number)) {
                        nearPois = GsonObjectLoader.loadObject(Pois.class,
                                "GetPoisByArtClassification", params);
                        mRetry++;
                    }
                } else if (mClassify == 2) {
                    if (mCountyId != null) {
                        params.add(new BasicNameValuePair("countyId", mCountyId));
                    }
                    if (mSubCategoryId != null) {
                        params.add(new BasicNameValuePair("categoryId", mSubCategoryId));
                    }
                    params.add(new BasicNameValuePair("pageNo", Integer
                            .toString(mCategoryNextPageNo)));
                    while (nearPois == null
                            && mRetry < getResources().getInteger(
                                    R.integer.max_retry_number)) {
                        nearPois = GsonObjectLoader.loadObject(Pois.class,
                                "GetPoisByArtClassification", params);
                        mRetry++;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mLoading = false;
            mDialog.dismiss();
            // The inner check repeats the outer one, so neither branch adds a condition.
            if (!cancel) {
                if (!cancel) {
                    // Null means every attempt failed; the dialog offers a retry, which starts a
                    // new task with whatever mode and page numbers hold at that time.
                    if (nearPois == null) {
                        setupNoDataDialog();
                    } else {
                        if (nearPois.getStatus().equals("error")) {
                            PopupDialog
                                    .displayServerErrorToast(ArtEventActivity2.this);
                        } else {
                            if (mClassify == 0) {
                                // The first page becomes the stored list, and later pages are
                                // appended to it. An empty first page is swapped for a fresh
                                // ArrayList, so later addAll calls have a list to extend.
                                if (mNearPois == null) {
                                    mNearPois = nearPois;
                                    if (nearPois.getPois().size() == 0) {
                                        mNearPois.setPois(new ArrayList<NearPoi>());
                                    }
                                } else {
                                    mNearPois.getPois()
                                            .addAll(nearPois.getPois());
                                }

                                // The whole accumulated list is redrawn, so earlier rows are
                                // rebuilt along with the new ones.
                                mPoiNextPageNo = nearPois.getNextPageNo();
                                setupArtEventList(mNearPois.getPois());
                            } else if (mClassify == 3) {
                                // An empty page leaves mSceneryNearPois unchanged. If the first
                                // page is empty it becomes an empty list.
                                if (nearPois.getPois().size() != 0) {
                                    if (mSceneryNearPois == null) {
                                        mSceneryNearPois = nearPois;
                                    } else {
                                        mSceneryNearPois.getPois().addAll(
                                                nearPois.getPois());
                                    }
                                } else if (mSceneryNearPois == null) {
                                    mSceneryNearPois = nearPois;
                                }
                                mSceneryPoiNextPageNo = nearPois
                                        .getNextPageNo();
                                setupArtEventList(mSceneryNearPois.getPois());
                            } else if (mClassify == 2) {
                                // An empty page shows the no-data view even if earlier pages
                                // loaded, and the page counter is left unchanged.
                                if (nearPois.getPois().size() == 0) {
                                    setupSearchResultLayout(0, null, -1);
                                } else {
                                    if (mCategoryPois == null) {
                                        mCategoryPois = nearPois;
                                    } else {
                                        mCategoryPois.getPois().addAll(
                                                nearPois.getPois());
                                    }

                                    mCategoryNextPageNo = nearPois
                                            .getNextPageNo();

                                    setupSearchResultLayout(0,
                                            mCategoryPois.getPois(),
                                            mCategoryNextPageNo);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Non-cancellable dialog with retry and confirm; the third button is hidden. Retry runs a
         * new LoadArtEventTask before dismissing.
         */
        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(ArtEventActivity2.this,
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);
            ((TextView) dialog
                    .findViewById(R.id.exit_warning_dialog_body_txt))
                    .setText(R.string.network_error);

            CustomButton retryButton = (CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_left_btn);
            retryButton.setText(R.string.ecofootprint_upload_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LoadArtEventTask().execute();
                    dialog.dismiss();
                }
            });

            CustomButton cancelButton = (CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_middle_btn);
            cancelButton.setText(R.string.btnConfirm);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            ((CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_right_btn))
                    .setVisibility(View.GONE);

            dialog.show();
        }
    }

    /**
     * Loads one weekly page for a "year-month-day" date. The page number is read from
     * mWeekListPageNo when the task is built, so it must be set first. The date is kept so a retry
     * asks for the same day.
     */
    private class LoadArtWeekListTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mDialog;
        private List<BasicNameValuePair> params;
        private Pois mPois;
        private boolean cancel = false;
        private int mRetry = 0;
        private String date;

        public LoadArtWeekListTask(String date) {
            this.date = date;
            params = APIUtils.setupAPIParamsWithLocation(ArtEventActivity2.this);
            params.add(new BasicNameValuePair("date", date));
            params.add(new BasicNameValuePair("pageNo", Integer
                    .toString(mWeekListPageNo)));
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(ArtEventActivity2.this);
            mDialog.setTitle(getResources().getString(R.string.loadingTitle));
            mDialog.setMessage(getResources()
                    .getString(R.string.loadingContent));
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
        protected Void doInBackground(Void... param) {
            mLoading = true;

            // Same retry rule as the other loaders, against GetArtsByDate.
            while (mPois == null
                    && mRetry < getResources().getInteger(
                            R.integer.max_retry_number)) {
                mPois = GsonObjectLoader.loadObject(Pois.class, "GetArtsByDate",
                        params);
                mRetry++;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mLoading = false;
            mDialog.dismiss();
            if (!cancel) {
                if (mPois == null) {
                    setupNoDataDialog();
                } else {
                    if (mPois.getStatus().equals("error")) {
                        PopupDialog.displayServerErrorToast(ArtEventActivity2.this);
                    } else {
                        // The reply replaces the shown page; its next page number, -1 on the last
                        // page, decides whether setupArtWeekList adds a load-more row.
                        mWeeklyPois = mPois;
                        mWeekListPageNo = mPois.getNextPageNo();
                        setupArtWeekList();
                    }
                }
            }
        }

        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(ArtEventActivity2.this,
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);
            ((TextView) dialog
                    .findViewById(R.id.exit_warning_dialog_body_txt))
                    .setText(R.string.network_error);

            CustomButton retryButton = (CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_left_btn);
            retryButton.setText(R.string.ecofootprint_upload_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A retry reads mWeekListPageNo again, which a failed load left unchanged.
                    new LoadArtWeekListTask(date).execute();
                    dialog.dismiss();
                }
            });

            CustomButton cancelButton = (CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_middle_btn);
            cancelButton.setText(R.string.btnConfirm);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            ((CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_right_btn))
                    .setVisibility(View.GONE);

            dialog.show();
        }
    }

    /**
     * Runs the first page of a category search that the search button starts, with the same merge
     * rules as mode 2 of LoadArtEventTask. It adds no location check of its own.
     */
    private class LoadCategoryArtTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mDialog;
        private List<BasicNameValuePair> params;
        private Pois nearPois;
        private boolean cancel = false;
        private int mRetry = 0;

        public LoadCategoryArtTask() {
            params = APIUtils.setupAPIParamsWithLocation(ArtEventActivity2.this);
            nearPois = null;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(ArtEventActivity2.this);
            mDialog.setTitle(getResources().getString(R.string.loadingTitle));
            mDialog.setMessage(getResources()
                    .getString(R.string.loadingContent));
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
        protected Void doInBackground(Void... arg0) {
            mLoading = true;

            // Filters and page are read in the background when the task runs, not when it is
            // created.
            if (mCountyId != null) {
                params.add(new BasicNameValuePair("countyId", mCountyId));
            }
            if (mSubCategoryId != null) {
                params.add(new BasicNameValuePair("categoryId", mSubCategoryId));
            }
            params.add(new BasicNameValuePair("pageNo", Integer
                    .toString(mCategoryNextPageNo)));

            while (nearPois == null
                    && mRetry < getResources().getInteger(
                            R.integer.max_retry_number)) {
                nearPois = GsonObjectLoader.loadObject(Pois.class,
                        "GetPoisByArtClassification", params);
                mRetry++;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mLoading = false;
            mDialog.dismiss();

            if (!cancel) {
                if (nearPois == null) {
                    setupNoDataDialog();
                } else {
                    if (nearPois.getStatus().equals("error")) {
                        PopupDialog
                                .displayServerErrorToast(ArtEventActivity2.this);
                    } else {
                        // An empty page shows the no-data view and leaves mCategoryPois and
                        // mCategoryNextPageNo untouched.
                        if (nearPois.getPois().size() == 0) {
                            setupSearchResultLayout(0, null, -1);
                        } else {
                            // After a new search mCategoryPois is null, so the first reply becomes
                            // the base and later pages are appended to it.
                            if (mCategoryPois == null) {
                                mCategoryPois = nearPois;
                            } else {
                                mCategoryPois.getPois()
                                        .addAll(nearPois.getPois());
                            }

                            mCategoryNextPageNo = nearPois.getNextPageNo();

                            setupSearchResultLayout(0, mCategoryPois.getPois(),
                                    mCategoryNextPageNo);
                        }
                    }
                }
            }
        }

        /**
         * Same retry dialog as the other tasks; retry starts a new LoadCategoryArtTask, which
         * rereads the filters and page.
         */
        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(ArtEventActivity2.this,
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);
            ((TextView) dialog
                    .findViewById(R.id.exit_warning_dialog_body_txt))
                    .setText(R.string.network_error);

            CustomButton retryButton = (CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_left_btn);
            retryButton.setText(R.string.ecofootprint_upload_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LoadCategoryArtTask().execute();
                    dialog.dismiss();
                }
            });

            CustomButton cancelButton = (CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_middle_btn);
            cancelButton.setText(R.string.btnConfirm);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            ((CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_right_btn))
                    .setVisibility(View.GONE);

            dialog.show();
        }
    }

    /**
     * Click handler for one date tab, fixed to its index in mTopTabLayouts. It marks that tab
     * selected and loads the first page of its date.
     */
    private class MyTopTabOnClickListener implements View.OnClickListener {

        private int mPosition;

        public MyTopTabOnClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // Taps during a load and taps on the tab already selected are ignored. mLoading set
            // here is cleared by the week task's onPostExecute or its cancel listener.
            if (!mLoading && mPosition != mCurrentSelectDate) {
                mLoading = true;

                mCurrentSelectDate = mPosition;
                mWeekListPageNo = 1;

                // All tabs return to their unselected look before one is marked.
                resetTopTabsBackground(mTopTabLayouts);

                // Tab 0 gets the left selected look, tab 89 the right one and every other tab the
                // middle one, including tabs at multiples of 7 whose unselected look is the left
                // edge.
                if (mPosition == 0) {
                    mTopTabLayouts
                            .get(0)
                            .findViewById(R.id.art_week_list_item_layout)
                            .setBackgroundResource(
                                    R.drawable.btn_art_week_list_left_on);
                } else if (mPosition == 89) {
                    mTopTabLayouts
                            .get(89)
                            .findViewById(R.id.art_week_list_item_layout)
                            .setBackgroundResource(
                                    R.drawable.btn_art_week_list_right_on);
                } else {
                    mTopTabLayouts
                            .get(mPosition)
                            .findViewById(R.id.art_week_list_item_layout)
                            .setBackgroundResource(
                                    R.drawable.btn_art_week_list_middle_on);
                }
                // The tab's tag is its year-month-day string, sent as the "date" parameter with
                // page 1.
                new LoadArtWeekListTask(mTopTabLayouts.get(mPosition).getTag()
                        .toString()).execute();
            }
        }

    }
}
