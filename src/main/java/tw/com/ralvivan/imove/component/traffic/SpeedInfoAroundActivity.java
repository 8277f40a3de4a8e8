/*
 * Shows traffic speed information around the user: a map with POI, traffic and camera overlays,
 * plus a left panel listing traffic categories and freeways. onCreate builds the menu, map, panel
 * and handlers in order, then taps the speed button with DISPLAY_TRAFFIC cleared to load the speed
 * view. A static progress dialog is shared by showLoadingDialog and dismissDialog. Tapping a
 * camera marker selects the matching row in the traffic list, and gaining window focus scrolls the
 * freeway list to the current route. onStart and onStop report activity visibility to
 * IMoveApplication and send resume and pause broadcasts.
 */
package tw.com.ralvivan.imove.component.traffic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.IMoveApplication;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.component.IDismissDialog;
import tw.com.ralvivan.imove.model.Camera;
import tw.com.ralvivan.imove.model.Event;
import tw.com.ralvivan.imove.model.Freeway;
import tw.com.ralvivan.imove.modulemenu.ModuleFunction;
import tw.com.ralvivan.imove.widget.MapItemizedOverlay;

/**
 * 交通資訊 - 附近的速度 Activity
 * 
 */
public class SpeedInfoAroundActivity extends RealTimeTrafficActivityUiHelper
		implements IDismissDialog, GoogleMap.OnMarkerClickListener {
	private static final String TAG = "SpeedInfoAroundActivity";
	/**
	 * Static, so it is shared by every instance of this activity; it is created only in
	 * showLoadingDialog and closed through dismissDialog.
	 */
	private static ProgressDialog mProgressDialog;

	/**
	 * 是否正在載入中
	 */
	private static boolean dialog_loading = false;

	private String[] aryTraffic = null;

	/**
	 * The off and on speed label arrays are both filled from string array resources in init.
	 */
	private String[] arySpeedOff;

	private String[] arySpeedOn;

	private List<Freeway> feewayList;

	private List<Event> event_list;
	private List<Camera> camera_list;
	private List<BasicNameValuePair> http_params;

	/**
	 * 左側面板列表
	 */
	private LinearLayout single_lv;

	/**
	 * 高速公路列表
	 */
	private LinearLayout itemListLayout;

	/**
	 * 目前選取高速公路的路線 ID
	 */
	private String curr_route_id;

	private Context mContext;
	private View item;
	private LayoutInflater inflater;
	private LinearLayout.LayoutParams lp;
	private LinearLayout.LayoutParams head_lp;
	private RelativeLayout mFreewaySpeedListLayout;
	private RelativeLayout mFreewaySpeedGridLayout;
	private BookmarkCameraListAdapter bookmarkCameraListAdapter;
	private Handler cameraDialogHandler;
	private Handler uiHandler;
	public String mSelectedCounty;
	private LinearLayout mTrafficInfoLayout;

	/**
	 * 高速公路列表ScrollView
	 */
	private ScrollView freeway_scroll_sv;
	private LinearLayout cameraListLayout;

	private LinearLayout mFreewayInfoListLayout;
	private String speedUnit = "";

	/**
	 * Set from the intent extra in onNewIntent and cleared right after it is read, so it never
	 * carries over to a later intent.
	 */
	private boolean IS_FROM_IMOVECSC_TRAFFIC_SPEED = false;
	/**
	 * 目前的高速公路
	 */
	private String runFreeWayId = "";
	/**
	 * 目前的高速公路路線
	 */
	private String runFreeWayRouteId = "";
	/**
	 * 目前的方向
	 */
	private String runDirection = "";

	/**
	 * Does nothing when no dialog has been created yet or when it is already hidden.
	 */
	@Override
	public void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * The context is cast to Activity, so callers must pass an Activity. Building the dialog is
	 * posted with runOnUiThread, so this may be called from a background thread. The dialog cannot
	 * be cancelled by touch or the back key, so it stays open until dismissDialog runs.
	 */
	public void showLoadingDialog(Context context) {
		final Context dialogContext = context;
		((Activity) dialogContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, "showLoadingDialog");
				mProgressDialog = new ProgressDialog(dialogContext);
				mProgressDialog.setTitle(dialogContext.getResources().getString(
						R.string.loadingTitle));
				mProgressDialog.setMessage(dialogContext.getResources()
						.getString(R.string.loadingContent));
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();

		setupMenu();
		setupFlipper();
		setupMapView();
		mMapView.setOnMarkerClickListener(this);
		setupPanel();
		initHandler();

		// Cleared just before the simulated tap, so the speed button handler runs with the traffic
		// flag false.
		DISPLAY_TRAFFIC = false;
		speed.performClick();

		// Closes the loading dialog the module menu showed while this activity was opening.
		ModuleFunction.dismissDialog();
	}

	@Override
	public void onNewIntent(Intent i) {
		super.onNewIntent(i);

		IS_FROM_IMOVECSC_TRAFFIC_SPEED = i.getBooleanExtra(
				"fromImoveCscTrafficSpeed", false);

		// The speed view is reloaded only when the intent carries the extra; any other new intent
		// leaves the screen as it is.
		if (IS_FROM_IMOVECSC_TRAFFIC_SPEED) {
			IS_FROM_IMOVECSC_TRAFFIC_SPEED = false;
			DISPLAY_TRAFFIC = false;
			speed.performClick();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	private void init() {
		inflater = LayoutInflater.from(this);
		mContext = this;
		// Row and header sizes are picked by screen height. For example, a height of 800 takes the
		// middle branch: rows of 720x226 with a -33 top margin, and a 720x120 header.
		Display display = getWindowManager().getDefaultDisplay();
		int screenHeight = display.getHeight();
		if (screenHeight >= 1080) {
			int diff = 226;
			lp = new LinearLayout.LayoutParams(1080, 306);
			lp.setMargins(0, -18, 0, 0);
			head_lp = new LinearLayout.LayoutParams(1080, diff);
			head_lp.setMargins(0, 0, 0, -78);
		} else if (screenHeight >= 720) {
			int diff = 120;
			lp = new LinearLayout.LayoutParams(720, 226);
			lp.setMargins(0, -33, 0, 0);
			head_lp = new LinearLayout.LayoutParams(720, diff);
			head_lp.setMargins(0, 0, 0, 0);
		} else {
			int diff = 90;
			lp = new LinearLayout.LayoutParams(540, 170);
			lp.setMargins(0, -25, 0, 0);
			head_lp = new LinearLayout.LayoutParams(540, diff);
			head_lp.setMargins(0, 0, 0, 0);
		}
		// Immutable empty lists keep these fields non-null before any data loads, but calling add
		// on them throws UnsupportedOperationException.
		event_list = Collections.<Event> emptyList();
		camera_list = Collections.<Camera> emptyList();
		arySpeedOff = getResources().getStringArray(R.array.traffic_array_off);
		arySpeedOn = getResources().getStringArray(R.array.traffic_array_on);
	}

	private void setupMenu() {
		// Only one right menu button is used, and its text is the same in the checked and
		// unchecked states.
		setRightMenuNum(1);
		pushWindowTitle(getString(R.string.speedInfoAround), 0);

		String strTmp = getString(R.string.speedInfoAround);
		mButtonMenuFirst.setText(strTmp);
		mButtonMenuFirst.setTextOn(strTmp);
		mButtonMenuFirst.setTextOff(strTmp);

		// The stack is seeded with the root title; the back handling pops only while more than one
		// entry is left.
		firstWindowTitle = new Stack<String>();
		firstWindowTitle.push(getString(R.string.speedInfoAround));
	}

	private void setupFlipper() {
		super.setupMapView(0);
	}

	/**
	 * Each overlay is tagged with its own type string; the traffic and camera overlays share the
	 * current-position icon.
	 */
	private void setupMapView() {
		mPoiOverlay = new MapItemizedOverlay(getResources().getDrawable(
				R.drawable.ic_map_cuisine),
				SpeedInfoAroundActivity.this, 0, "nearpoi");
		mTrafficOverlay = new MapItemizedOverlay(getResources().getDrawable(
				R.drawable.ic_map_current_position),
				SpeedInfoAroundActivity.this, 0, "traffic");
		mCameraOverlay = new MapItemizedOverlay(getResources().getDrawable(
				R.drawable.ic_map_current_position),
				SpeedInfoAroundActivity.this, 0, "camera");
	}

	/**
	 * The left panel layout is added first, so the info button and the single list can be found
	 * inside it before the category list is filled.
	 */
	private void setupPanel() {
		addDoubleLinearMapPanel();
		mTrafficInfoButton = (Button) mLeftmenu_layout
				.findViewById(R.id.left_panel_info_btn);

		single_lv = (LinearLayout) mLeftmenu_layout
				.findViewById(R.id.left_panel_single_list);

		setupTrafficCategoryList(single_lv);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The route from runFreeWayRouteId takes priority; curr_route_id is used only when the
		// freeway list is on screen.
		if (hasFocus) {
			if (runFreeWayRouteId != null && runFreeWayRouteId != "") {
				scrollToCurrentByFreeWayRouteId(runFreeWayRouteId);
			} else if (itemListLayout != null && itemListLayout.isShown()) {
				scrollToCurrentByFreeWayRouteId(curr_route_id);
			}
		}
	}

	/**
	 * 將高速公路列表滾動到目前所選取的高速公路
	 * 
	 * @param routeId
	 */
	private void scrollToCurrentByFreeWayRouteId(String routeId) {
		if (itemListLayout != null) {
			int childcount = itemListLayout.getChildCount();
			for (int i = 0; i < childcount; i++) {
				final View currentView = itemListLayout.getChildAt(i);
				// equals is called on routeId, so routeId must not be null. A row matches only
				// when its tag is an equal String.
				if (routeId.equals(currentView.getTag())) {
					int scrollTopVal = currentView.getTop();
					int scrollTobtmVal = currentView.getBottom();
					// Scrolls half a row above the row's top. For example, top 400 and bottom 500
					// give 400 - (100 / 2) = 350.
					final int scrollToVal = scrollTopVal
							- (scrollTobtmVal - scrollTopVal) / 2;
					// The scroll is posted through uiHandler, so initHandler must have run first;
					// the scroll then takes place on the thread that created the handler.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							freeway_scroll_sv.scrollTo(0, scrollToVal); // 將ScrollView定位到目前選取的公路
						}
					});
					updateArrowUI(currentView, View.VISIBLE);
				} else {
					// Every row that does not match hides its arrow, so only matching rows show
					// one.
					updateArrowUI(currentView, View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * The arrow update is posted rather than run directly, so it is queued in the same order as
	 * the scroll posted above.
	 */
	private void updateArrowUI(final View currentView, final int status) {

		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				setCurrentItem(currentView, status);
			}
		});

	}

	private void initHandler() {
		uiHandler = new Handler();
		// Each menu button id sets mCurrentSelectIndex from 0 to 3; tabs 0 and 2 restore the top
		// of their own title stack.
		rightMenuHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case R.id.menu_first_btn:
					mCurrentSelectIndex = 0;
					setWindowTitle(firstWindowTitle.peek());
					break;
				case R.id.menu_second_btn:
					mCurrentSelectIndex = 1;
					break;
				case R.id.menu_third_btn:
					mCurrentSelectIndex = 2;
					setWindowTitle(thirdWindowTitle.peek());
					break;
				case R.id.menu_fourth_btn:
					mCurrentSelectIndex = 3;
					bookmarkCameraListAdapter.loadItems();
				case R.id.btn_back:
					// Back pops a title only on tabs 0 and 2, and only while more than one entry
					// remains, so the root title is never removed.
					if (mCurrentSelectIndex == 0 && firstWindowTitle.size() > 1) {
						// Update title
						firstWindowTitle.pop();
						setWindowTitle(firstWindowTitle.peek());
					} else if (mCurrentSelectIndex == 2
							&& thirdWindowTitle.size() > 1) {
						// Update title
						thirdWindowTitle.pop();
						setWindowTitle(thirdWindowTitle.peek());
					}
					break;
				default:
					break;
				}
			}
		};
		
		cameraDialogHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				}
			}
		};
	}

	@Override
	public void resetPoiBackground() {
	}

	/**
	 * The first child of mTrafficScroll must be the LinearLayout that holds the rows, and the row
	 * at index must be a RelativeLayout inside its bounds. The scroll is posted so it runs after
	 * the highlight is applied.
	 */
	@Override
	public void scrollPoiList(int index) {
		final LinearLayout body = (LinearLayout) mTrafficScroll.getChildAt(0);
		resetPoiBackground();
		((RelativeLayout) body.getChildAt(index))
				.setBackgroundResource(R.drawable.btn_left_panel_blue);
		mTrafficScroll.post(new Runnable() {
			@Override
			public void run() {
				mTrafficScroll.scrollTo(0, body.getChildAt(index).getTop());
			}
		});
	}

	public static void setFinishLoading() {
		dialog_loading = false;
	}

	/**
	 * Map中的Marker點擊後的事件處理
	 */
	@Override
	public boolean onMarkerClick(Marker arg0) {
		// cameraMap is keyed by marker id; markers that map to anything other than a Camera are
		// ignored.
		Object np = cameraMap.get(arg0.getId());
		if (np instanceof Camera) {
			LinearLayout body = (LinearLayout) mTrafficScroll.getChildAt(0);
			resetTrafficBackground(); // 將所有item背景重set
			int childcount = body.getChildCount();
			for (int i = 0; i < childcount; i++) {
				final View v = body.getChildAt(i);
				String sni = arg0.getSnippet();
				// Appending "" turns a null tag into the text "null" instead of throwing.
				String tag = v.getTag() + "";
				if (sni.equals(tag)) {
					v.performClick(); // 觸發此view的click listener
					scrollPoiList(i); // 並將此item滾到最上
				}
			}
		}
		// Returning false lets Google Maps also carry out its default marker handling, such as
		// showing the info window.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sends the resume broadcast each time the activity starts, then reports the start to
		// IMoveApplication.
		sendBroadcast(new Intent("com.caltazo.action.lifego_resume"));
		IMoveApplication.activityStarted();
	}

	@Override
	protected void onStop() {
		// The stop is reported before the background check, so this activity is already counted as
		// stopped when deciding whether to send the pause broadcast.
		IMoveApplication.activityStopped();
		if (IMoveApplication.isApplicationOnBackground()) {
			Log.i("MonitorApps", "LifeGO+ 已在背景");
			sendBroadcast(new Intent("com.caltazo.action.lifego_pause"));
		}
		super.onStop();
	}

	// Handler
	public class EmptyViewHandler extends Handler {
		/**
		 * Message codes that choose what the panel in slot 2 shows: an empty notice, the traffic
		 * result layout, or a data-updating notice.
		 */
		public static final int SHOW_EMPTY_VIEW = 257;
		public static final int SHOW_RESULT_VIEW = 258;
		public static final int SHOW_UPDATE_VIEW = 259;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_EMPTY_VIEW:
				// The empty and updating cases inflate the same layout and differ only in the text
				// they set.
				RelativeLayout noResultLayout = (RelativeLayout) inflater
						.inflate(
								R.layout.assistant_app_recommend_no_result_layout,
								null);
				((TextView) noResultLayout
						.findViewById(R.id.assistant_app_recommend_no_result_txt))
						.setText(R.string.noTrafficCondition);
				addViewAndDisplay(noResultLayout, 2);
				// Each case pushes a title made of the county and the traffic label onto stack 2;
				// if mSelectedCounty is unset, the title begins with "null".
				pushWindowTitle(mSelectedCounty
						+ " "
						+ getString(R.string.trafficCondition),
						2);
				break;
			case SHOW_RESULT_VIEW:
				addViewAndDisplay(mTrafficInfoLayout,
						2);
				pushWindowTitle(mSelectedCounty
						+ " "
						+ getString(R.string.trafficCondition),
						2);
				break;
			case SHOW_UPDATE_VIEW:
				RelativeLayout dataUpdateLayout = (RelativeLayout) inflater
						.inflate(
								R.layout.assistant_app_recommend_no_result_layout,
								null);
				((TextView) dataUpdateLayout
						.findViewById(R.id.assistant_app_recommend_no_result_txt))
						.setText(R.string.data_updating);
				addViewAndDisplay(dataUpdateLayout, 2);
				pushWindowTitle(mSelectedCounty
						+ " "
						+ getString(R.string.trafficCondition),
						2);
				break;
			default:
				break;
			}
		}
	}

}
