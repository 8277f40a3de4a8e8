/*
 * Shows a zodiac-sign picker and, once a sign is chosen, that sign's daily and weekly horoscope on
 * one reused layout with Today and Week toggles. onCreate builds the views in a fixed order: the
 * horoscope layout first, then the sign grid added to the flipper, then the toggles. Tapping a
 * grid cell resets the toggles and scroll position and starts LoadConstellationTask, which fetches
 * the daily and weekly results off the UI thread with bounded retries. On success the task fills
 * the shared layout through setupHoroscopeLayout and displays it; on missing data it offers a
 * retry dialog, and on a server error status it shows a toast.
 */
package tw.com.ralvivan.imove.component.constellation;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import java.util.Calendar;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.model.Horoscope;
import tw.com.ralvivan.imove.model.WeeklyHoroscope;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

/**
 * Builds on the parent screen's flipper, menu buttons and mLoading flag, and handles clicks on the
 * two toggle buttons itself.
 */
public class ConstellationActivity extends DefaultLayoutWithMapActivity
        implements View.OnClickListener {

    /**
     * Set in initViewFlipper and reused by initConstellationMenu, so initViewFlipper must run
     * first.
     */
    private LayoutInflater inflater;
    private Context mContext;
    private LinearLayout mGridLayout;
    /**
     * The single horoscope layout that every sign selection refills and redisplays; it holds the
     * today and weekly sections and both toggles.
     */
    private LinearLayout mHoroscopeLinearLayout;
    private ConstellationMenuAdapter mMenuAdapter;
    private GridView mGridView;
    private RelativeLayout todayLayout;
    private RelativeLayout weeklyLayout;
    private ToggleButton todayButton;
    private ToggleButton weeklyButton;
    private ScrollView mScrollView;

    private final static String TAG = "ConstellationActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: the later two calls read inflater and mHoroscopeLinearLayout, which
        // are only assigned here.
        initViewFlipper();
        initConstellationMenu();
        initToggleButton();
    }

    public void initViewFlipper() {
        inflater = LayoutInflater.from(this);
        mContext = this;
        Display display = getWindowManager().getDefaultDisplay();
        // Displays at least 720 pixels tall get the larger layout variant; both variants must
        // contain the same view ids that later lookups expect.
        if (display.getHeight() >= 720) {
            mHoroscopeLinearLayout = (LinearLayout) inflater.inflate(
                    R.layout.constellation_info_main_layout_1280, null);
        } else {
            mHoroscopeLinearLayout = (LinearLayout) inflater.inflate(
                    R.layout.constellation_info_main_layout, null);
        }
        todayLayout = (RelativeLayout) mHoroscopeLinearLayout
                .findViewById(R.id.constellation_today_main_layout);
        weeklyLayout = (RelativeLayout) mHoroscopeLinearLayout
                .findViewById(R.id.constellation_week_main_layout);

        // set title
        setRightMenuNum(1);
        getString(R.string.constellation_title);
        String first_menu_title = getString(R.string.constellation_horoscope);
        setWindowTitle(first_menu_title);
        mButtonMenuFirst.setText(first_menu_title);
        mButtonMenuFirst.setTextOn(first_menu_title);
        // Only one right-hand menu entry is used here, so the second button is hidden.
        mButtonMenuSecond.setVisibility(View.GONE);
    }

    public void initToggleButton() {
        todayButton = (ToggleButton) mHoroscopeLinearLayout
                .findViewById(R.id.constellation_today_btn);
        weeklyButton = (ToggleButton) mHoroscopeLinearLayout
                .findViewById(R.id.constellation_week_btn);
        // The checked button is also disabled, so tapping the section already shown does nothing;
        // only the other button can fire onClick.
        todayButton.setChecked(true);
        todayButton.setEnabled(false);
        weeklyButton.setChecked(false);
        weeklyButton.setEnabled(true);

        // This method runs again on each sign selection; setting the listener again replaces the
        // earlier one rather than adding a second one.
        todayButton.setOnClickListener(this);
        weeklyButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both branches swap which section is visible, flip the checked and enabled states of the
        // pair, then detach the child at index 1 of the inner flipper and pass the same layout to
        // addViewAndDisplay at index 0 to show it again.
        int tag = v.getId();
        switch (tag) {
        case R.id.constellation_today_btn:
            todayLayout.setVisibility(View.VISIBLE);
            todayButton.setChecked(true);
            todayButton.setEnabled(false);
            weeklyLayout.setVisibility(View.GONE);
            weeklyButton.setEnabled(true);
            weeklyButton.setChecked(false);
            ((ViewFlipper) mViewFlipper.getChildAt(0)).removeViewAt(1);
            addViewAndDisplay(mHoroscopeLinearLayout, 0);
            break;
        case R.id.constellation_week_btn:
            todayLayout.setVisibility(View.GONE);
            todayButton.setEnabled(true);
            todayButton.setChecked(false);
            weeklyLayout.setVisibility(View.VISIBLE);
            weeklyButton.setEnabled(false);
            weeklyButton.setChecked(true);
            ((ViewFlipper) mViewFlipper.getChildAt(0)).removeViewAt(1);
            addViewAndDisplay(mHoroscopeLinearLayout, 0);
            break;
        }
    }

    public void initConstellationMenu() {

        // The grid is built once and added to the flipper at index 0; the horoscope layout is only
        // added later, when a result arrives.
        mGridLayout = (LinearLayout) inflater.inflate(
                R.layout.constellation_gridview_layout, null);
        mMenuAdapter = new ConstellationMenuAdapter(this);
        mGridView = (GridView) mGridLayout
                .findViewById(R.id.constellation_grid);
        mGridView.setAdapter(mMenuAdapter);
        mGridView.setOnItemClickListener(menuItemClickListner);

        // add constellation menu grid into viewFlipper
        addViewToFlipper(mGridLayout, 0);
    }

    /**
     * Runs four steps in order: reset the toggles to Today, show the today section, scroll the
     * weekly view to the top, then start loading for the tapped cell's position.
     */
    private AdapterView.OnItemClickListener menuItemClickListner = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            initToggleButton();
            showTodayInfoFirst();
            initScrollViewToTop();
            new LoadConstellationTask().execute(position);
        }

    };

    /**
     * Each instance runs once and keeps its own retry counter, results and cancel flag; a retry
     * from the no-data dialog starts a fresh instance with the counter back at zero.
     */
    private class LoadConstellationTask extends AsyncTask<Integer, Void, Void> {
        private ProgressDialog mDialog;
        private int horoscopeId;
        private Horoscope mHoroscope;
        private WeeklyHoroscope mWeeklyHoroscope;
        private boolean cancel = false;
        private int mRetry = 0;

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(ConstellationActivity.this);
            mDialog.setTitle(getResources().getString(R.string.loadingTitle));
            mDialog.setMessage(getResources().getString(R.string.loadingContent));
            mDialog.setCanceledOnTouchOutside(false);
            // The dialog can be dismissed with back but not by touching outside it; dismissing it
            // sets cancel, which makes onPostExecute discard the results. The background loop
            // itself keeps running.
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
        protected Void doInBackground(Integer... position) {
            mLoading = true;
            // Grid positions are zero-based while the request uses ids starting at one, so
            // position 0 becomes horoscopeId 1.
            horoscopeId = position[0] + 1;
            List<BasicNameValuePair> http_params = APIUtils
                    .setupAPIParamsWithLocation(mContext);
            http_params = addCalendarAndHoroscopeIdToParams(http_params,
                    horoscopeId);

            // Each pass re-requests both results, even one that already arrived, and stops once
            // both are non-null or the configured limit is reached. With a limit of 3, a daily
            // result that arrives on the first pass and a weekly result that fails twice means
            // three passes, leaving mRetry at 3.
            while ((mHoroscope == null || mWeeklyHoroscope == null)
                    && mRetry < getResources().getInteger(
                            R.integer.max_retry_number)) {
                mHoroscope = GsonObjectLoader.loadObject(Horoscope.class,
                        "GetHoroscopeByDay", http_params);
                mWeeklyHoroscope = GsonObjectLoader.loadObject(
                        WeeklyHoroscope.class,
                        "GetHoroscopeByWeek", http_params);
                mRetry++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mLoading = false;
            mDialog.dismiss();

            // When cancelled, nothing is shown, not even an error.
            if (!cancel) {
                // setupHoroscopeLayout also reads the weekly result, so a missing weekly result
                // counts as no data.
                if (mHoroscope != null && mWeeklyHoroscope != null
                        && mHoroscope.getStatus().equals("success")) {
                    addViewAndDisplay(setupHoroscopeLayout(mHoroscope,
                            mWeeklyHoroscope, horoscopeId), 0);
                } else if (mHoroscope == null || mWeeklyHoroscope == null) {
                    setupNoDataDialog();
                } else if (mHoroscope.getStatus()
                        .equals("error")) {
                    PopupDialog
                            .displayServerErrorToast(ConstellationActivity.this.mContext);
                }
            }
        }

        /**
         * Full-screen, non-cancelable dialog with two visible actions: the left button retries the
         * same sign and the middle button only closes the dialog. The right button is hidden.
         */
        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(ConstellationActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);
            TextView body_word = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
            body_word.setText(R.string.network_error);

            CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
            retryButton.setText(R.string.ecofootprint_upload_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // retry the same constellation (task expects the menu position)
                    new LoadConstellationTask().execute(horoscopeId - 1);
                    dialog.dismiss();
                }
            });

            CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
            cancelButton.setText(R.string.btnConfirm);
            cancelButton.setOnClickListener(new View.OnClickListener() {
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

    public void showTodayInfoFirst() {
        todayLayout.setVisibility(View.VISIBLE);
        weeklyLayout.setVisibility(View.GONE);
    }

    public List<BasicNameValuePair> addCalendarAndHoroscopeIdToParams(
            List<BasicNameValuePair> params, int position) {
        // Calendar.MONTH is zero-based, hence the +1, and %02d pads single digits, so month 3 and
        // day 5 become "03" and "05" after the four-digit year.
        Calendar mCalendar = Calendar.getInstance();
        String monthAndDateFormat = "%02d";
        String year = Integer.toString(mCalendar.get(Calendar.YEAR));
        String month = String.format(monthAndDateFormat,
                mCalendar.get(Calendar.MONTH) + 1);
        String date = String.format(monthAndDateFormat,
                mCalendar.get(Calendar.DAY_OF_MONTH));
        String today = year + month + date;
        // Adds two entries to the list it was given and returns that same list, so the caller's
        // list is changed as well. The position argument holds the horoscopeId, not the zero-based
        // grid position.
        params.add(new BasicNameValuePair("yyyymmdd", today));
        params.add(new BasicNameValuePair("horoscopeId", Integer
                .toString(position)));
        return params;
    }

    /**
     * Writes into the shared mHoroscopeLinearLayout and returns it, so every call overwrites the
     * texts, icons and stars from the previous sign.
     */
    public LinearLayout setupHoroscopeLayout(Horoscope mHoroscope,
            WeeklyHoroscope mWeeklyHoroscope, int horoscopeId) {

        // Converts back to the zero-based index used by the menu adapter's resource lookups.
        int position = horoscopeId - 1;
        ImageView icon = (ImageView) mHoroscopeLinearLayout
                .findViewById(R.id.constellation_today_icon_img);
        TextView title_name = (TextView) mHoroscopeLinearLayout
                .findViewById(R.id.constellation_today_name_txt);
        TextView title_date = (TextView) mHoroscopeLinearLayout
                .findViewById(R.id.constellation_today_date_txt);
        icon.setImageResource(mMenuAdapter.getImgResource(position));
        title_name.setText(mContext.getString(mMenuAdapter
                .getNameResource(position))
                + " " + mMenuAdapter.getDateResource(position));
        title_date.setText(mHoroscope.getTitle());

        LinearLayout jobStarLinearLayout = (LinearLayout) mHoroscopeLinearLayout
                .findViewById(R.id.constellation_job_star_rate);
        LinearLayout socialStarLinearLayout = (LinearLayout) mHoroscopeLinearLayout
                .findViewById(R.id.constellation_social_star_rate);

        // The job and social indexes are strings that countAndDrawStarRate parses into star
        // counts.
        countAndDrawStarRate(jobStarLinearLayout, mHoroscope.getJobIndex());
        countAndDrawStarRate(socialStarLinearLayout, mHoroscope.getSocialIndex());

        ImageView icon1 = (ImageView) mHoroscopeLinearLayout
                .findViewById(R.id.constellation_week_icon_img);
        TextView title_name1 = (TextView) mHoroscopeLinearLayout
                .findViewById(R.id.constellation_week_name_txt);
        TextView title_date1 = (TextView) mHoroscopeLinearLayout
                .findViewById(R.id.constellation_week_date_txt);
        icon1.setImageResource(mMenuAdapter.getImgResource(position));
        title_name1.setText(mContext.getString(mMenuAdapter
                .getNameResource(position))
                + " "
                + mMenuAdapter.getDateResource(position));
        title_date1.setText(mWeeklyHoroscope.getTitle());

        // The arguments are passed in order as weekly, social and job, so the wealth text goes to
        // the social view and the work text goes to the job view.
        setWeeklyHoroscopeInfo(mHoroscopeLinearLayout,
                mWeeklyHoroscope.getStarWeekly(),
                mWeeklyHoroscope.getStarWealth(),
                mWeeklyHoroscope.getStarWork());

        return mHoroscopeLinearLayout;
    }
    
    public void countAndDrawStarRate(LinearLayout mLinearLayout, String rate){

        // parseInt throws NumberFormatException if the text is not an integer. A value of zero or
        // below draws no stars, and "3" draws three star images.
        int starRate = Integer.parseInt(rate);
        // Clears earlier stars first; without this, picking another sign would add its stars after
        // the old ones.
        mLinearLayout.removeAllViews();

        for (int i = 0; i < starRate; i++) {
            ImageView starImage = new ImageView(this);
            starImage.setImageResource(R.drawable.constellation_star);
            mLinearLayout.addView(starImage);
        }
    }

    /**
     * Its parameter hides the field of the same name, so the views are looked up in whichever
     * layout is passed in.
     */
    public void setWeeklyHoroscopeInfo(LinearLayout mHoroscopeLinearLayout,
            String weekly, String social, String job) {
        TextView weeklyReport = (TextView) mHoroscopeLinearLayout.findViewById(R.id.constellation_week_weeklyreport);
        TextView weeklySocial = (TextView) mHoroscopeLinearLayout
                .findViewById(R.id.constellation_week_social);
        TextView weeklyJobAndMoney = (TextView) mHoroscopeLinearLayout
                .findViewById(R.id.constellation_week_job);
        weeklyReport.setText(weekly);
        weeklySocial.setText(social);
        weeklyJobAndMoney.setText(job);
    }

    public void initScrollViewToTop() {
        mScrollView = (ScrollView) mHoroscopeLinearLayout
                .findViewById(R.id.constellation_week_scroll_view);
        // Resets the weekly section's scroll so a newly chosen sign starts at the top.
        mScrollView.scrollTo(0, 0);
    }

    /**
     * Empty: this screen takes no action on this parent callback.
     */
    @Override
    public void scrollPoiList(int option) {
    }

    /**
     * Empty: this screen takes no action on this parent callback.
     */
    @Override
    public void resetPoiBackground() {
    }

}
