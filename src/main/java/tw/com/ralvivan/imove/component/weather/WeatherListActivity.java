/*
 * Shows weather forecasts under three right-menu tabs: the current location, a county picked from
 * a list, and a tourist spot picked from a list. Each fetch runs in an AsyncTask that shows a
 * cancelable progress dialog, calls the server up to a configured number of times, and turns the
 * AllWeathers result into a panel for the first day plus scrolling rows for later days, placed in
 * the tab's flipper slot 0, 1 or 2. The shared mLoading flag stops list taps from starting a
 * second county or spot fetch while one is loading. Intent extras can send the user straight to a
 * county or spot result. Each tab keeps a stack of window titles for back navigation.
 */
package tw.com.ralvivan.imove.component.weather;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.IMoveApplication;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.model.AllWeathers;
import tw.com.ralvivan.imove.model.HourWeather;
import tw.com.ralvivan.imove.model.Weathers;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class WeatherListActivity extends DefaultLayoutWithMapActivity {
	/**
	 * Binds the daily icons of the forecast panels; the hourly dialog loads its icons through
	 * LoadWeatherImageTask instead.
	 */
	private ImageLoader mImageLoader;
	/**
	 * The result layouts now on screen in tab 1 and tab 2, kept so a new search can remove the old
	 * result before adding its own.
	 */
	private LinearLayout cityWeatherLinearLayout, spotWeatherLinearLayout;
	/**
	 * Cache of hourly icons keyed by URL. Because it is a WeakHashMap, an entry can vanish once
	 * nothing else holds its key string, so a lookup may miss and download again.
	 */
	private Map<String, Bitmap> mPhotoHashMap;
	/**
	 * Hourly icon views in creation order, so a LoadWeatherImageTask at position i fills element
	 * i.
	 */
	private List<ImageView> mHourImageViews;

	/**
	 * True while a fetch task is working in the background; set false on finish or on cancel of
	 * its progress dialog.
	 */
	private boolean mLoading;
	/**
	 * mCountyId and mSpotId are read by the county and spot tasks in the background. runCountyId
	 * and runSpotId hold ids from the launching intent and are reset to "" once their fetch
	 * finishes.
	 */
	private String mCountyId, mSpotId, runCountyId, runSpotId;
	/**
	 * Built on the first request for hourly weather and reused after that.
	 */
	private Dialog mHourDialog;

	/**
	 * Handles a new launch intent while the activity already exists. Unlike onCreate, it starts
	 * the county or spot fetch here and then clears the flag, so a later tab switch shows the
	 * search list instead of fetching again.
	 */
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		IS_FROM_IMOVECSC_COUNTY_WEATHER = intent.getBooleanExtra(
				"fromImoveCscCountyWeather", false);
		IS_FROM_IMOVECSC_SPOT_WEATHER = intent.getBooleanExtra(
				"fromImoveCscSpotWeather", false);

		if (IS_FROM_IMOVECSC_COUNTY_WEATHER) {
			runCountyId = intent.getStringExtra("runCountyId");
			mButtonMenuSecond.performClick();
			getWeatherByCountyId(runCountyId);
			IS_FROM_IMOVECSC_COUNTY_WEATHER = false;
		} else if (IS_FROM_IMOVECSC_SPOT_WEATHER) {
			runSpotId = intent.getStringExtra("runSpotId");
			// String.valueOf turns a missing extra into the text "null" rather than a null id.
			mSpotId = new StringBuilder(String.valueOf(runSpotId)).toString();
			mButtonMenuThird.performClick();
			new LoadSpotWeatherTask().execute();
			IS_FROM_IMOVECSC_SPOT_WEATHER = false;
		} else {
			new LoadCurrentLocationWeatherTask().execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The cache and view list are created before super.onCreate, so they already exist if the
		// parent setup calls back into this class.
		mPhotoHashMap = new WeakHashMap<String, Bitmap>();
		mHourImageViews = new ArrayList<ImageView>();

		super.onCreate(savedInstanceState);
		mImageLoader = ImageLoader.get(this);

		setRightMenuNum(3);

		String strTmp = this.getString(R.string.nowLocationWeather);
		setWindowTitle(strTmp);
		mButtonMenuFirst.setText(strTmp);
		mButtonMenuFirst.setTextOn(strTmp);
		mButtonMenuFirst.setTextOff(strTmp);

		strTmp = this.getString(R.string.searchByLocation);
		mButtonMenuSecond.setText(strTmp);
		mButtonMenuSecond.setTextOn(strTmp);
		mButtonMenuSecond.setTextOff(strTmp);

		strTmp = this.getString(R.string.travelSearch);
		mButtonMenuThird.setText(strTmp);
		mButtonMenuThird.setTextOn(strTmp);
		mButtonMenuThird.setTextOff(strTmp);

		IS_FROM_IMOVECSC_COUNTY_WEATHER = getIntent().getBooleanExtra(
				"fromImoveCscCountyWeather", false);
		IS_FROM_IMOVECSC_SPOT_WEATHER = getIntent().getBooleanExtra(
				"fromImoveCscSpotWeather", false);

		// The handler must exist before the tab buttons are clicked below, because their messages
		// are handled there.
		initHandler();

		// When launched for a county or a spot, only the id is recorded and the tab is selected
		// here. The fetch starts in the handler's tab branch, which checks the still-set flag.
		if (IS_FROM_IMOVECSC_COUNTY_WEATHER) {
			runCountyId = getIntent().getStringExtra("runCountyId");
			mButtonMenuSecond.performClick();
		} else if (IS_FROM_IMOVECSC_SPOT_WEATHER) {
			runSpotId = getIntent().getStringExtra("runSpotId");
			mButtonMenuThird.performClick();
		} else {
			new LoadCurrentLocationWeatherTask().execute();
		}

		// Each tab starts with its search title at the bottom of its stack. The back branch never
		// pops that base entry.
		secondWindowTitle = new Stack<String>();
		thirdWindowTitle = new Stack<String>();
		secondWindowTitle.push(this.getString(R.string.searchByLocation));
		thirdWindowTitle.push(this.getString(R.string.travelSearch));
	}

	/**
	 * Builds a forecast view from the list of days: day 0 becomes the top panel and days 1 onward
	 * become rows inside a ScrollView. A null or empty list gives only the background layout.
	 */
	private LinearLayout setupWeatherListLayout(final AllWeathers weathers,
			boolean hasHour) {
		LinearLayout body = new LinearLayout(this);
		body.setBackgroundResource(R.drawable.main_bg_left02_detail);
		body.setOrientation(LinearLayout.VERTICAL);
		if (weathers == null || weathers.getWeathers().size() == 0)
			return body;

		// setup top weather info
		RelativeLayout top;
		Display display = getWindowManager().getDefaultDisplay();
		int screenHeight = display.getHeight();
		LayoutInflater inflater = LayoutInflater.from(this);
		// Screens at least 720 pixels tall get the larger layouts. The same test picks the row
		// layout in the loop below.
		if (screenHeight >= 720) {
			top = (RelativeLayout) inflater.inflate(
					R.layout.weather_list_view_top_layout_1280, null);
		} else {
			top = (RelativeLayout) inflater.inflate(
					R.layout.weather_list_view_top_layout, null);
		}

		setupTopInfo(top, weathers.getWeathers().get(0));
		// Tapping the top panel opens the hourly dialog. This needs at least two days, because
		// tomorrow's label comes from entry 1.
		if (hasHour) {
			top.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The day labels keep everything after the first five characters of the date
					// string, the same cut the panels use.
					String today = weathers
							.getWeathers()
							.get(0)
							.getDate()
							.substring(
									5,
									weathers.getWeathers().get(0).getDate()
											.length());
					String tomorrow = weathers
							.getWeathers()
							.get(1)
							.getDate()
							.substring(
									5,
									weathers.getWeathers().get(0).getDate()
											.length());
					setupHourWeather(weathers.getHourWeather(), today, tomorrow);
				}
			});
		}
		body.addView(top);

		// setup weather info of the following days
		ScrollView scroll = new ScrollView(this);
		LinearLayout child_body = new LinearLayout(this);
		child_body.setOrientation(LinearLayout.VERTICAL);

		// Starts at 1 because entry 0 was already shown in the top panel.
		for (int i = 1; i < weathers.getWeathers().size(); i++) {
			RelativeLayout child;
			if (screenHeight >= 720) {
				child = (RelativeLayout) inflater.inflate(
						R.layout.weather_list_view_child_layout_1280, null);
			} else {
				child = (RelativeLayout) inflater.inflate(
						R.layout.weather_list_view_child_layout, null);
			}

			setupChildInfo(child, weathers.getWeathers().get(i));
			child_body.addView(child);
		}

		scroll.addView(child_body);
		body.addView(scroll);

		return body;
	}

	/**
	 * Fills the top panel from one day. The "day" view gets the shortened date, and the "date"
	 * view gets the weekday name that dateConverter produces from getDay.
	 */
	private void setupTopInfo(RelativeLayout top, Weathers weather) {
		// day
		TextView day = (TextView) top
				.findViewById(R.id.weather_list_view_top_today_day_txt);
		day.setText(weather.getDate().substring(5, weather.getDate().length()));

		// date
		TextView date = (TextView) top
				.findViewById(R.id.weather_list_view_top_today_date_txt);
		date.setText(dateConverter(weather.getDay()));

		// weather image
		ImageView weather_img = (ImageView) top
				.findViewById(R.id.weather_list_view_top_today_weather_img);
		mImageLoader.bind(weather_img, weather.getImageUrl(), null);

		// location and weather description
		TextView location = (TextView) top
				.findViewById(R.id.weather_list_view_top_location_txt);
		location.setText(weather.getName());
		TextView weather_txt = (TextView) top
				.findViewById(R.id.weather_list_view_top_weather_description_txt);
		weather_txt.setText(weather.getDesc());

		// temperature
		TextView current_temperature = (TextView) top
				.findViewById(R.id.weather_list_view_top_current_temperature_txt);
		// String.valueOf prints the current temperature as-is, so a value of 22 shows "22°C".
		current_temperature.setText(new StringBuilder(String.valueOf(weather
				.getCurTemp())).append("°C").toString());
		TextView low_temperature = (TextView) top
				.findViewById(R.id.weather_list_view_top_low_temperature_txt);
		// Low and high sit in separate views and read together as "low / high°C", for example 18
		// and 25 giving "18 / 25°C".
		low_temperature.setText(weather.getTempL());
		TextView high_temperature = (TextView) top
				.findViewById(R.id.weather_list_view_top_high_temperature_txt);
		high_temperature.setText(" / " + weather.getTempH() + "°C");
	}

	/**
	 * Same filling as setupTopInfo for a later-day row, but with no location or current
	 * temperature.
	 */
	private void setupChildInfo(RelativeLayout child, Weathers weather) {
		// day
		TextView day = (TextView) child
				.findViewById(R.id.weather_list_view_child_today_day_txt);
		day.setText(weather.getDate().substring(5, weather.getDate().length()));

		// date
		TextView date = (TextView) child
				.findViewById(R.id.weather_list_view_child_today_date_txt);
		date.setText(dateConverter(weather.getDay()));

		// weather image
		ImageView weather_img = (ImageView) child
				.findViewById(R.id.weather_list_view_child_weather_img);
		Log.i("ImageLoader", weather.getImageUrl());
		mImageLoader.bind(weather_img, weather.getImageUrl(), null);

		// weather description
		TextView weather_txt = (TextView) child
				.findViewById(R.id.weather_list_view_child_weather_description);
		weather_txt.setText(weather.getDesc());

		// temperature
		TextView low_temperature = (TextView) child
				.findViewById(R.id.weather_list_view_child_low_temperature_txt);
		low_temperature.setText(weather.getTempL());
		TextView high_temperature = (TextView) child
				.findViewById(R.id.weather_list_view_child_high_temperature_txt);
		high_temperature.setText(" / " + weather.getTempH() + "°C");
	}

	/**
	 * Shows hourly forecasts in a full-screen dialog. The content is built only on the first call.
	 * Later calls reuse it and just scroll back to the top, so their list and day labels are not
	 * used.
	 */
	private void setupHourWeather(List<HourWeather> weather_list, String today,
			String tomorrow) {
		if (mHourDialog == null) {
			// Cleared before building so that list indices match the positions handed to each
			// LoadWeatherImageTask.
			mHourImageViews.clear();
			mHourDialog = new Dialog(this,
					android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			LayoutInflater inflater = LayoutInflater.from(this);
			RelativeLayout body = (RelativeLayout) inflater.inflate(
					R.layout.weather_hour_dialog_layout, null);

			Button close = (Button) body
					.findViewById(R.id.weather_hour_dialog_close_btn);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mHourDialog.dismiss();
				}
			});

			LinearLayout list = (LinearLayout) body
					.findViewById(R.id.weather_hour_dialog_body);
			// today
			RelativeLayout currentDate = (RelativeLayout) inflater.inflate(
					R.layout.weather_hour_dialog_day_item_layout, null);
			((TextView) currentDate.findViewById(R.id.weather_hour_dialog_day_txt))
					.setText(today);
			list.addView(currentDate);
			for (int i = 0; i < weather_list.size(); i++) {
				HourWeather item = weather_list.get(i);
				RelativeLayout hour = (RelativeLayout) inflater.inflate(
						R.layout.weather_hour_dialog_weather_item_layout, null);
				((TextView) hour.findViewById(R.id.weather_hour_dialog_hour_txt))
						.setText(item.getHour());
				((TextView) hour
						.findViewById(R.id.weather_hour_dialog_temperature_txt))
						.setText(new StringBuilder(String.valueOf(item
								.getTemp())).append("°C").toString());

				ImageView weather_img = (ImageView) hour
						.findViewById(R.id.weather_hour_dialog_weather_img);
				mHourImageViews.add(weather_img);
				// Each icon loads in its own task, which writes the bitmap back through
				// mHourImageViews by index i.
				new LoadWeatherImageTask(item.getImageUrl(), weather_img, i)
						.execute();

				list.addView(hour);
				// tomorrow
				if (item.getHour().contains("23")) {
					RelativeLayout tomorrow_date = (RelativeLayout) inflater
							.inflate(R.layout.weather_hour_dialog_day_item_layout,
									null);
					((TextView) tomorrow_date
							.findViewById(R.id.weather_hour_dialog_day_txt))
							.setText(tomorrow);
					list.addView(tomorrow_date);
				}
			}
			mHourDialog.setContentView(body);
			mHourDialog.setCancelable(true);
			mHourDialog.show();
		} else {
			mHourDialog.show();
			((ScrollView) mHourDialog
					.findViewById(R.id.weather_hour_scroll)).scrollTo(0, 0);
		}
	}

	/**
	 * Fetches the forecast for the device's location into tab 0. It first puts a no-data
	 * placeholder in that slot, then swaps it for the forecast on success.
	 */
	private class LoadCurrentLocationWeatherTask extends
			AsyncTask<Void, Void, Void> {
		private ProgressDialog mDialog;
		private AllWeathers mWeathers = null;
		/**
		 * Set when the user cancels the progress dialog. The background work still runs, but its
		 * result is then ignored.
		 */
		private boolean cancel = false;
		/**
		 * Counts server attempts; the limit comes from the max_retry_number integer resource.
		 */
		private int mRetry = 0;
		private List<BasicNameValuePair> params;
		private LinearLayout mNoDataLayout;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(WeatherListActivity.this);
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
			params = APIUtils.setupAPIParamsWithLocation(WeatherListActivity.this);
			mNoDataLayout = (LinearLayout) LayoutInflater
					.from(WeatherListActivity.this).inflate(R.layout.no_data_layout,
							null);
			// The placeholder takes slot 0 at once, so the tab has content even before or without
			// a result.
			addViewAndDisplay(mNoDataLayout, 0);
		}

		@Override
		protected Void doInBackground(Void... param) {
			mLoading = true;
			// With no usable location the task is cancelled. The platform then calls onCancelled
			// instead of onPostExecute, so onCancelled dismisses the progress dialog opened in
			// onPreExecute.
			if (!APIUtils.checkLocation(params)) {
				this.cancel(true);
				return null;
			}

			// A null result counts as failure. The loop stops at the first non-null result or
			// after the limit, so a limit of 3 makes at most three calls.
			while (mWeathers == null
					&& mRetry < getResources().getInteger(R.integer.max_retry_number)) {
				mWeathers = GsonObjectLoader.loadObject(AllWeathers.class,
						"GetWeatherHere", params);
				mRetry++;
			}
			return null;
		}

		/**
		 * Runs on the UI thread in place of onPostExecute once cancel(true) was called.
		 */
		@Override
		protected void onCancelled() {
			mLoading = false;
			mDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Void result) {
			mLoading = false;
			mDialog.dismiss();

			// A null result means every attempt failed, so a retry dialog appears. A status of
			// "error" means the server answered with an error, so a toast appears. In both cases
			// the placeholder text is made visible.
			if (!cancel) {
				if (mWeathers == null) {
					setupNoDataDialog();
					((TextView) mNoDataLayout
							.findViewById(R.id.no_data_layout_txt))
							.setVisibility(View.VISIBLE);
				} else if (mWeathers.getStatus().equals("error")) {
					PopupDialog.displayServerErrorToast(WeatherListActivity.this);
					((TextView) mNoDataLayout
							.findViewById(R.id.no_data_layout_txt))
							.setVisibility(View.VISIBLE);
				} else {
					((ViewFlipper) mViewFlipper.getChildAt(0)).removeAllViews();
					addViewAndDisplay(
							setupWeatherListLayout(mWeathers, false), 0);
				}
			}
		}

		/**
		 * Builds the network-error dialog, which the user can only leave with a button. Retry
		 * starts a fresh task because an AsyncTask instance can run only once. Confirm just closes
		 * it, and the third button is hidden.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(WeatherListActivity.this,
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
					new LoadCurrentLocationWeatherTask().execute();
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
	 * Starts a county fetch unless one is already loading, in which case the call is silently
	 * ignored.
	 */
	public void getWeatherByCountyId(String countryId) {
		if (!mLoading) {
			mCountyId = new StringBuilder(String.valueOf(countryId)).toString();
			new LoadCityWeatherTask().execute();
		}
	}

	/**
	 * Fetches the forecast of the county in mCountyId and shows it in tab 1, pushing a result
	 * title onto that tab's title history.
	 */
	private class LoadCityWeatherTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private AllWeathers mWeathers;
		private int mRetry = 0;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(WeatherListActivity.this);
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
		protected Void doInBackground(Void... param) {
			mLoading = true;
			// The county id is added to the common API parameters. The retry loop works as in the
			// location task.
			List<BasicNameValuePair> params = APIUtils.setupAPIParams(WeatherListActivity.this);
			params.add(new BasicNameValuePair("countyId", mCountyId));
			while (mWeathers == null
					&& mRetry < getResources().getInteger(R.integer.max_retry_number)) {
				mWeathers = GsonObjectLoader.loadObject(AllWeathers.class,
						"GetWeatherByCounty", params);
				mRetry++;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clears the intent-supplied id whether or not the fetch worked.
			runCountyId = "";
			mLoading = false;
			mDialog.dismiss();

			if (!cancel) {
				if (mWeathers == null) {
					setupNoDataDialog();
				} else if (mWeathers.getStatus().equals("error")) {
					PopupDialog.displayServerErrorToast(WeatherListActivity.this);
				} else {
					// The previous result is removed from its parent only while it is shown,
					// before the new one is built and added to slot 1.
					if (cityWeatherLinearLayout != null
							&& cityWeatherLinearLayout.isShown())
						((ViewGroup) cityWeatherLinearLayout.getParent())
								.removeView(cityWeatherLinearLayout);

					cityWeatherLinearLayout = setupWeatherListLayout(mWeathers,
							false);
					addViewAndDisplay(cityWeatherLinearLayout, 1);
					pushWindowTitle(
							getString(R.string.searchByLocationResult), 1);
				}
			}
		}

		/**
		 * Same network-error dialog as the location task, but Retry starts a new county fetch with
		 * the current mCountyId.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(WeatherListActivity.this,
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
					new LoadCityWeatherTask().execute();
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
	 * Builds tab 1's county list. The adapter loads its rows using the parent's mProgressDialog.
	 */
	private LinearLayout setupCitySearchList() {
		LinearLayout body = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.box_list_layout, null);
		ListView cityList = ((ListView) body.findViewById(R.id.box_list_listview));
		WeatherInfoAreaListAdapter adapter = new WeatherInfoAreaListAdapter(this);
		cityList.setAdapter(adapter);
		adapter.loadItems(mProgressDialog);
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				if (!mLoading) {
					// The row id is used as the county id, so row id 5 requests county "5".
					mCountyId = new StringBuilder(String.valueOf(id)).toString();
					new LoadCityWeatherTask().execute();
				}
			}
		});
		return body;
	}

	/**
	 * Builds tab 2's spot list in the same way as the county list. A tap sets mSpotId from the row
	 * id.
	 */
	private LinearLayout setupScenerySearchList() {
		LinearLayout body = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.box_list_layout, null);
		ListView sceneryList = ((ListView) body.findViewById(R.id.box_list_listview));
		WeatherInfoSpotListAdapter adapter = new WeatherInfoSpotListAdapter(this);
		sceneryList.setAdapter(adapter);
		adapter.loadItems(mProgressDialog);
		sceneryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				if (!mLoading) {
					mSpotId = new StringBuilder(String.valueOf(id)).toString();
					new LoadSpotWeatherTask().execute();
				}
			}
		});
		return body;
	}

	/**
	 * Fetches the forecast of the spot in mSpotId and shows it in tab 2. Apart from the spotId
	 * parameter, the API name and slot 2, it follows the county task step by step.
	 */
	private class LoadSpotWeatherTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private AllWeathers mWeathers;
		private int mRetry = 0;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(WeatherListActivity.this);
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
		protected Void doInBackground(Void... param) {
			mLoading = true;
			List<BasicNameValuePair> params = APIUtils.setupAPIParams(WeatherListActivity.this);
			params.add(new BasicNameValuePair("spotId", mSpotId));
			while (mWeathers == null
					&& mRetry < getResources().getInteger(R.integer.max_retry_number)) {
				mWeathers = GsonObjectLoader.loadObject(AllWeathers.class,
						"GetWeatherBySpot", params);
				mRetry++;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clears the intent-supplied spot id whether or not the fetch worked.
			runSpotId = "";
			mLoading = false;
			mDialog.dismiss();

			if (!cancel) {
				if (mWeathers == null) {
					setupNoDataDialog();
				} else if (mWeathers.getStatus().equals("error")) {
					PopupDialog.displayServerErrorToast(WeatherListActivity.this);
				} else {
					if (spotWeatherLinearLayout != null
							&& spotWeatherLinearLayout.isShown())
						((ViewGroup) spotWeatherLinearLayout.getParent())
								.removeView(spotWeatherLinearLayout);

					spotWeatherLinearLayout = setupWeatherListLayout(mWeathers,
							false);
					addViewAndDisplay(spotWeatherLinearLayout, 2);
					pushWindowTitle(getString(R.string.travelSearchResult), 2);
				}
			}
		}

		/**
		 * Network-error dialog for spots. Retry starts a new spot fetch with the current mSpotId.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(WeatherListActivity.this,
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
					new LoadSpotWeatherTask().execute();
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
	 * Loads one hourly icon. It looks in the URL cache on the background thread and downloads on a
	 * miss. Back on the UI thread it stores new bitmaps and sets the view at mPosition. A null
	 * bitmap leaves the view unchanged.
	 */
	private class LoadWeatherImageTask extends AsyncTask<Void, Void, Void> {
		private String mUrl;
		private ImageView mImageView;
		private int mPosition;
		private Bitmap mBitmap;

		public LoadWeatherImageTask(String url, ImageView img, int position) {
			this.mUrl = url;
			this.mImageView = img;
			this.mPosition = position;
			Log.i("ImageLoader", new StringBuilder(String.valueOf(position)).append(",")
					.append(url).toString());
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (mPhotoHashMap.containsKey(mUrl)) {
				Log.i("ImageLoader", "from hashmap");
				mBitmap = mPhotoHashMap.get(mUrl);
			} else {
				Log.i("ImageLoader", "from web");
				mBitmap = UtilsBitmap.loadWebBitmap(mUrl);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mBitmap != null) {
				// Only bitmaps not already cached are stored, so a cache hit is not written back.
				if (!mPhotoHashMap.containsKey(mUrl))
					mPhotoHashMap.put(mUrl, mBitmap);
				mHourImageViews.get(mPosition).setImageBitmap(mBitmap);
			}
		}
	}

	/**
	 * Maps the weekday codes "1" to "7" onto the Monday to Sunday strings. Any other code gives
	 * null, and a null input throws on equals.
	 */
	private String dateConverter(String original) {
		String converted = null;
		if (original.equals("1")) {
			converted = this.getResources().getString(R.string.monday);
		} else if (original.equals("2")) {
			converted = this.getResources().getString(R.string.tuesday);
		} else if (original.equals("3")) {
			converted = this.getResources().getString(R.string.wednesday);
		} else if (original.equals("4")) {
			converted = this.getResources().getString(R.string.thursday);
		} else if (original.equals("5")) {
			converted = this.getResources().getString(R.string.friday);
		} else if (original.equals("6")) {
			converted = this.getResources().getString(R.string.saturday);
		} else if (original.equals("7")) {
			converted = this.getResources().getString(R.string.sunday);
		}
		return converted;
	}

	/**
	 * Handles the parent's menu and back messages. It records the selected tab index and fills a
	 * tab the first time it is opened, when its flipper has no children.
	 */
	private void initHandler() {
		rightMenuHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case R.id.menu_first_btn:
					mCurrentSelectIndex = 0;
					if (mChildViewFlipper.getChildCount() == 0)
						new LoadCurrentLocationWeatherTask().execute();
					break;
				case R.id.menu_second_btn:
					mCurrentSelectIndex = 1;
					if (mChildViewFlipper.getChildCount() == 0) {
						// When launched for a county, the first visit fetches runCountyId instead
						// of adding the search list. The flag is then cleared so this happens only
						// once.
						if (!IS_FROM_IMOVECSC_COUNTY_WEATHER)
							addViewToFlipper(setupCitySearchList(), 1);
						else {
							getWeatherByCountyId(runCountyId);
							IS_FROM_IMOVECSC_COUNTY_WEATHER = false;
						}
					}
					setWindowTitle(secondWindowTitle.peek());
					break;
				case R.id.menu_third_btn:
					if (mChildViewFlipper.getChildCount() == 0) {
						// The spot tab works in the same way, copying runSpotId into mSpotId
						// before the fetch. Here the index is set after the check rather than
						// before.
						if (!IS_FROM_IMOVECSC_SPOT_WEATHER)
							addViewToFlipper(setupScenerySearchList(), 2);
						else {
							mSpotId = new StringBuilder(String.valueOf(runSpotId))
									.toString();
							new LoadSpotWeatherTask().execute();
							IS_FROM_IMOVECSC_SPOT_WEATHER = false;
						}
					}
					mCurrentSelectIndex = 2;
					setWindowTitle(thirdWindowTitle.peek());
					break;
				case R.id.menu_fourth_btn:
					mCurrentSelectIndex = 3;
					break;
				case R.id.btn_back:
					// Pops a title only while more than one remains, so the base search title is
					// always kept. For example, with [search, result] the back message shows
					// "search".
					if (mCurrentSelectIndex == 1 && secondWindowTitle.size() > 1) {
						secondWindowTitle.pop();
						setWindowTitle(secondWindowTitle.peek());
					}
					if (mCurrentSelectIndex == 2 && thirdWindowTitle.size() > 1) {
						thirdWindowTitle.pop();
						setWindowTitle(thirdWindowTitle.peek());
					}
					break;
				}
			}
		};
	}

	@Override
	public void resetPoiBackground() {
	}

	@Override
	public void scrollPoiList(int index) {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Broadcasts a resume action and tells the application that an activity started.
	 */
	public void onStart() {
		super.onStart();
		sendBroadcast(new Intent("com.caltazo.action.lifego_resume"));
		IMoveApplication.activityStarted();
	}

	protected void onStop() {
		// The application is told about this stop before the background check, so this activity
		// already counts as stopped. Only then is the pause action broadcast if the whole
		// application is in the background.
		IMoveApplication.activityStopped();
		if (IMoveApplication.isApplicationOnBackground()) {
			Log.i("MonitorApps", "LifeGO+ 已在背景");
			sendBroadcast(new Intent("com.caltazo.action.lifego_pause"));
		}
		super.onStop();
	}
}
