/*
 * Base activity for map screens: it picks a full-screen layout by display height, then wires a
 * title bar, back and home buttons, and up to four toggle buttons. Each toggle button selects one
 * child ViewFlipper of mViewFlipper, and that child works as a stack of pages. Subclasses call
 * setRightMenuNum to create the stacks and setupMapView to bind the map and push the shared map
 * layout; addViewAndDisplay pushes later pages and the back button pops them. A left panel lists
 * nearby traffic events, cameras and places, loaded by AsyncTasks that all share the static
 * mLoading flag, and shows them as markers.
 */
package tw.com.ralvivan.imove.component;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.IconUtils;
import tw.com.ralvivan.imove.common.SystemLocation;
import tw.com.ralvivan.imove.common.UtilsBitmap;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.model.AllCounties;
import tw.com.ralvivan.imove.model.BasicInstance;
import tw.com.ralvivan.imove.model.Camera;
import tw.com.ralvivan.imove.model.Event;
import tw.com.ralvivan.imove.model.NearCamera;
import tw.com.ralvivan.imove.model.NearPoi;
import tw.com.ralvivan.imove.model.NearTrafficEvents;
import tw.com.ralvivan.imove.model.Poi;
import tw.com.ralvivan.imove.model.Pois;
import tw.com.ralvivan.imove.model.SpecialEvent;
import tw.com.ralvivan.imove.model.SpecialEvents;
import tw.com.ralvivan.imove.modulemenu.ModuleMenuTest3;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.MapItemizedOverlay;
import tw.com.ralvivan.imove.widget.PopupDialog;

/**
 * Abstract only through resetPoiBackground and scrollPoiList, which subclasses must supply.
 * Everything else is usable as is, once setRightMenuNum and setupMapView have run in that order.
 */
public abstract class DefaultLayoutWithMapActivity extends FragmentActivity {

	private static final String TAG = "DefaultLayoutWithMapActivity";

	/**
	 * Message codes for itemHandler. MSG_MOVE_POSITION with "next" set to
	 * MSG_SHOW_LOADING_INFO_DIALOG animates the camera and then sends MSG_SHOW_LOADING_DIALOG,
	 * which forwards its data as MSG_SHOW_INFO_DIALOG to open the traffic dialog.
	 */
	private static final int MSG_SHOW_LOADING_DIALOG = 257;
	private static final int MSG_MOVE_POSITION = 259;
	private static final int MSG_SHOW_INFO_DIALOG = 260;
	private static final int MSG_SHOW_LOADING_INFO_DIALOG = 261;

	/**
	 * Null until setupMapView or setupNoPanelMapView fetches it from the map fragment.
	 * getCurrentLocation, clearOverlays, the marker loaders and the zoom and traffic buttons all
	 * dereference it, so they must run after one of those two methods.
	 */
	public GoogleMap mMapView;
	protected RelativeLayout mMapViewLayout, mLeftmenu_layout;
	protected ViewFlipper mViewFlipper, mChildViewFlipper;
	protected Button mButtonBack, mButtonHome, mLeftMenuBtnClose, mPoiBackToCategory, mTrafficInfoButton, mTrafficBackToCategory;
	protected ToggleButton mButtonMenuFirst, mButtonMenuSecond, mButtonMenuThird, mButtonMenuFourth, mLeftMenuBtnPoi, mLeftMenuBtnTraffic;
	private TextView mTextViewTitle;
	protected RelativeLayout mLeftmenuListLayoutPOI, mLeftmenuListLayoutTraffic;
	protected LinearLayout mPoiListCategory, mListPoi, mTrafficListCategory, mListTraffic;
	/**
	 * mCurrentSelectIndex is written only by displayView. mScreenHeight is read once in onCreate
	 * and chooses layouts: 1080 or more uses the 1920 variants, 720 or more the 1280 variants
	 * (where one exists), and anything smaller the default layout.
	 */
	protected int mCurrentSelectIndex = 0, mScreenHeight;
	/**
	 * Optional title stacks, one per menu button. While a stack is null, selecting its page sets
	 * the title from the button's on-text. pushWindowTitle pushes only onto stacks that are not
	 * null, and the place list's back button pops firstWindowTitle.
	 */
	protected Stack<String> firstWindowTitle, secondWindowTitle, thirdWindowTitle, fourthWindowTitle;
	/**
	 * Only IS_FROM_MESSAGE is read here. When setupMapView runs with it set, the map layout is
	 * tagged "from_message", so pressing back on that single page finishes the activity.
	 */
	protected boolean IS_FROM_MESSAGE, IS_FROM_IMOVECSC_SEARCH_CATEGROY, IS_FROM_IMOVECSC_SEARCH_KEYWORD, IS_FROM_IMOVECSC_COUNTY_WEATHER, IS_FROM_IMOVECSC_SPOT_WEATHER;

	/**
	 * mCurrentPosition holds microdegrees and locationPoint the same point in degrees.
	 * clearOverlays re-adds the user marker at locationPoint after every clear.
	 */
	protected GeoPoint mCurrentPosition;
	protected LatLng locationPoint;
	protected Marker userMarker;
	protected Pois mNearPois;
	protected AllCounties mCounties;
	/**
	 * IS_DISPLAY_CAMERA is true while a camera dialog should be on screen. onPause hides the
	 * dialog and onResume rebuilds it from mCameraItem.
	 */
	public boolean IS_DISPLAY_CAMERA;
	public Camera mCameraItem;

	/**
	 * mNearEvents and mNearCameras accumulate every page loaded so far. resetTrafficMap nulls
	 * them, so the next load starts a fresh list.
	 */
	private NearTrafficEvents mNearEvents;
	private NearCamera mNearCameras;
	public CustomDialog mCameraDialog;

	/**
	 * These overlays belong to the older map API and are not drawn on mMapView. mTrafficOverlay is
	 * still read, because loadEvents fills it in the same order as mNearEvents and a list click
	 * fetches the item at the row's index.
	 */
	protected MapItemizedOverlay mPoiOverlay, mTrafficOverlay, mCameraOverlay;
	/**
	 * Both maps are keyed by the marker id returned from addMarker. clearOverlays empties them
	 * together with the map, because those ids refer to markers that clear() has removed.
	 */
	protected Map<String, NearPoi> poiMap = new HashMap<String, NearPoi>();
	protected Map<String, Camera> cameraMap = new HashMap<String, Camera>();

	/**
	 * This map is only cleared in the shown code, alongside the marker maps.
	 */
	protected Map<String, Integer> markAndLayoutIdMap = new HashMap<String, Integer>();

	/**
	 * Width of the left panel in pixels, 223 by default and replaced by a dimension resource on
	 * screens 1080 or more tall. The panel animations slide by it, and the speed image's left
	 * margin is set to it plus 10.
	 */
	protected int mLeftmenu_layout_width = 223;

	protected TextView mPoiNoInfo, mTrafficNoInfo;

	protected ProgressDialog mProgressDialog;
	/**
	 * mRefreshPoiList is set to true here after a place has been created or edited successfully.
	 */
	protected boolean IS_NEAR_INFO_DISABLE, mRefreshPoiList;

	/**
	 * Request code for the photo picker; onActivityResult only acts on results carrying it.
	 */
	private final int SELECT_IMAGE = 1;
	/**
	 * Picked photo file. CreateMyPoiTask uploads it only when it is not null, and setupSceneryEdit
	 * resets it so each form starts without a photo.
	 */
	private File mThumbFile;
	private ImageView mEditThumb;
	/**
	 * Location that a save will send. It is set when the form opens, replaced by a drag in
	 * SitesOverlay, and restored by the location map's cancel button.
	 */
	private GeoPoint mEditLocation;
	/**
	 * Filled from the background thread by LoadEditPoiTask, and read in that task's onPostExecute
	 * override to fill the form.
	 */
	private Poi mEditPoi = null;
	/**
	 * Thumbnail of an existing place, loaded on a worker thread and shown through a Handler on the
	 * UI thread.
	 */
	private Bitmap mBitmap = null;

	private TextView mLatText = null, mLngText = null;
	private EditText mAddressText = null;
	/**
	 * Radio choices for the form, sent to the server as "true" or "false". They start as true and
	 * are overwritten from the loaded place in edit mode.
	 */
	private boolean mProvideCreditCard = true, mProvideParking = true, mProvideReserve = true;

	/**
	 * Scratch item reused by loadEvents for each event it adds.
	 */
	private OverlayItem overlayItem = null;

	public abstract void resetPoiBackground();

	public abstract void scrollPoiList(int index);

	/**
	 * DISPLAY_TRAFFIC starts true and is toggled by the traffic switch, the go-centre button and
	 * the speed row. mSceneryInEditPage is set false around programmatic back presses from the
	 * edit screens and true again afterwards.
	 */
	protected boolean DISPLAY_TRAFFIC = true, mSceneryInEditPage;
	protected ImageButton btn_traffic_switch;
	protected RelativeLayout speed;
	protected ImageView speed_img_iv;
	protected RelativeLayout.LayoutParams speed_lp;

	/**
	 * Sets up a window with no title bar and the screen kept on, inflates the layout for the
	 * screen height, and wires the title bar buttons. The page stacks are created later by
	 * setRightMenuNum.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Display.getHeight gives pixels. A display 800 tall, for example, fails the 1080 test and
		// passes the 720 test, so it gets default_layout_1280 and keeps the default panel width of
		// 223.
		Display display = getWindowManager().getDefaultDisplay();
		mScreenHeight = display.getHeight();
		if (mScreenHeight >= 1080) {
			setContentView(R.layout.default_layout_1920);
			mLeftmenu_layout_width = getResources().getDimensionPixelSize(R.dimen.leftmenu_layout_width);
		} else if (mScreenHeight >= 720)
			setContentView(R.layout.default_layout_1280);
		else
			setContentView(R.layout.default_layout);

		// Shared progress dialog that the user cannot cancel, shown by displayProgressBar and by
		// LoadAddressTask.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(this.getResources().getString(R.string.loadingTitle));
		mProgressDialog.setMessage(this.getResources().getString(R.string.loadingContent));
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);

		mViewFlipper = (ViewFlipper) findViewById(R.id.layout_flipper);
		mMapViewLayout = (RelativeLayout) findViewById(R.id.mapView_layout);
		mMapViewLayout.setTag("MapView");
		// Removing the children the layout declared leaves mViewFlipper empty. setRightMenuNum
		// then adds stacks at indices 0 to n−1, which match the indices the menu buttons and
		// displayView select.
		mViewFlipper.removeAllViews();
		mTextViewTitle = (TextView) findViewById(R.id.menu_title_txt);
		mButtonBack = (Button) findViewById(R.id.btn_back);
		// When the visible page is tagged "from_message" and is the only page in its stack, back
		// finishes the activity. A NullPointerException from a missing view or tag is swallowed so
		// that the normal pop below runs.
		mButtonBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					if ((mChildViewFlipper.getCurrentView().getTag() != null) && (mChildViewFlipper.getCurrentView().getTag().equals("from_message")) && (mChildViewFlipper.getChildCount() == 1)) {
						DefaultLayoutWithMapActivity.this.finish();
						return;
					}
				} catch (NullPointerException e) {
				}
				// Pops a page. showPrevious reveals the one below, then the last child is removed,
				// which relies on the top page being the last child. rightMenuHandler, if a
				// subclass set one, gets a message whose what is the back button's id.
				if (mChildViewFlipper.getChildCount() > 1) {
					mChildViewFlipper.showPrevious();
					mChildViewFlipper.removeViewAt(mChildViewFlipper.getChildCount() - 1);
					if (rightMenuHandler != null) {
						Message msg = Message.obtain();
						msg.what = R.id.btn_back;
						rightMenuHandler.sendMessage(msg);
					}
				} else {
					// With only one page left, the task goes to the background and the activity
					// ends.
					DefaultLayoutWithMapActivity.this.moveTaskToBack(true);
					DefaultLayoutWithMapActivity.this.finish();
				}
			}
		});
		mButtonHome = (Button) findViewById(R.id.btn_home);
		// CLEAR_TOP makes an existing instance of the menu activity come to the front, with the
		// activities above it in the task closed, instead of stacking a new copy.
		mButtonHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DefaultLayoutWithMapActivity.this, ModuleMenuTest3.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				DefaultLayoutWithMapActivity.this.finish();
			}
		});
		// The four listeners below repeat one pattern: check this button and uncheck the others,
		// show flipper child i, make the top page of that stack visible, and report the button's
		// id to rightMenuHandler. The first button starts checked to match page 0.
		mButtonMenuFirst = (ToggleButton) findViewById(R.id.menu_first_btn);
		mButtonMenuFirst.setChecked(true);
		mButtonMenuFirst.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mButtonMenuFirst.setChecked(true);
				// The title comes from the button only while this page has no title stack; when
				// the stack exists, the subclass keeps the title up to date.
				if (firstWindowTitle == null)
					setWindowTitle((String) mButtonMenuFirst.getTextOn());
				mButtonMenuSecond.setChecked(false);
				mButtonMenuThird.setChecked(false);
				mButtonMenuFourth.setChecked(false);
				mViewFlipper.setDisplayedChild(0);
				mChildViewFlipper = (ViewFlipper) mViewFlipper.getChildAt(0);
				mChildViewFlipper.setDisplayedChild(mChildViewFlipper.getChildCount() - 1);
				if (rightMenuHandler != null) {
					Message msg = Message.obtain();
					msg.what = R.id.menu_first_btn;
					rightMenuHandler.sendMessage(msg);
				}
			}
		});
		mButtonMenuSecond = (ToggleButton) findViewById(R.id.menu_second_btn);
		mButtonMenuSecond.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mButtonMenuFirst.setChecked(false);
				mButtonMenuSecond.setChecked(true);
				if (secondWindowTitle == null)
					setWindowTitle((String) mButtonMenuSecond.getTextOn());
				mButtonMenuThird.setChecked(false);
				mButtonMenuFourth.setChecked(false);
				mViewFlipper.setDisplayedChild(1);
				mChildViewFlipper = (ViewFlipper) mViewFlipper.getChildAt(1);
				mChildViewFlipper.setDisplayedChild(mChildViewFlipper.getChildCount() - 1);
				if (rightMenuHandler != null) {
					Message msg = Message.obtain();
					msg.what = R.id.menu_second_btn;
					rightMenuHandler.sendMessage(msg);
				}
			}
		});
		mButtonMenuThird = (ToggleButton) findViewById(R.id.menu_third_btn);
		mButtonMenuThird.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mButtonMenuFirst.setChecked(false);
				mButtonMenuSecond.setChecked(false);
				mButtonMenuThird.setChecked(true);
				if (thirdWindowTitle == null)
					setWindowTitle((String) mButtonMenuThird.getTextOn());
				mButtonMenuFourth.setChecked(false);
				mViewFlipper.setDisplayedChild(2);
				mChildViewFlipper = (ViewFlipper) mViewFlipper.getChildAt(2);
				mChildViewFlipper.setDisplayedChild(mChildViewFlipper.getChildCount() - 1);
				if (rightMenuHandler != null) {
					Message msg = Message.obtain();
					msg.what = R.id.menu_third_btn;
					rightMenuHandler.sendMessage(msg);
				}
			}
		});
		mButtonMenuFourth = (ToggleButton) findViewById(R.id.menu_fourth_btn);
		mButtonMenuFourth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mButtonMenuFirst.setChecked(false);
				mButtonMenuSecond.setChecked(false);
				mButtonMenuThird.setChecked(false);
				mButtonMenuFourth.setChecked(true);
				if (fourthWindowTitle == null)
					setWindowTitle((String) mButtonMenuFourth.getTextOn());
				mViewFlipper.setDisplayedChild(3);
				mChildViewFlipper = (ViewFlipper) mViewFlipper.getChildAt(3);
				mChildViewFlipper.setDisplayedChild(mChildViewFlipper.getChildCount() - 1);
				if (rightMenuHandler != null) {
					Message msg = Message.obtain();
					msg.what = R.id.menu_fourth_btn;
					rightMenuHandler.sendMessage(msg);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			final Field mConfigField = MapActivity.class.getDeclaredField("mConfig");
			mConfigField.setAccessible(true);
			final Object mConfig = mConfigField.get(this);
			if (mConfig != null) {
				final Field mConfigContextField = mConfig.getClass().getDeclaredField("context");
				mConfigContextField.setAccessible(true);
				mConfigContextField.set(mConfig, null);
				mConfigField.set(this, null);
			}
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Line breaks are removed because the button on-text used as a title may contain them;
	 * "Near\nInfo" becomes "NearInfo".
	 */
	public void setWindowTitle(String title) {
		mTextViewTitle.setText(title.replaceAll("\n", ""));
	}

	/**
	 * Creates num page stacks and shows one button per stack up to four. The last visible button
	 * gets the bottom background. It ends by clicking the first button, so page 0 is selected and
	 * rightMenuHandler is notified.
	 */
	public void setRightMenuNum(int num) {
		if (num == 0) {
			// Even num 0 adds one stack, so index 0 exists for setupMapView and addViewToFlipper.
			// All buttons stay hidden in that case.
			ViewFlipper vf = new ViewFlipper(this);
			mViewFlipper.addView(vf);
		} else
			for (int i = 0; i < num; i++) {
				ViewFlipper vf = new ViewFlipper(this);
				mViewFlipper.addView(vf);
			}
		// The third and fourth buttons are hidden first and shown again only for 3 or 4. A count
		// of 5, for example, creates five stacks, but only buttons one and two stay visible.
		mButtonMenuThird.setVisibility(View.GONE);
		mButtonMenuFourth.setVisibility(View.GONE);
		if (num == 3) {
			mButtonMenuThird.setBackgroundResource(R.drawable.right_btn_bg_down_bg);
			mButtonMenuThird.setVisibility(View.VISIBLE);
		} else if (num == 4) {
			mButtonMenuThird.setBackgroundResource(R.drawable.right_btn_bg_mid_bg);
			mButtonMenuFourth.setBackgroundResource(R.drawable.right_btn_bg_down_bg);
			mButtonMenuThird.setVisibility(View.VISIBLE);
			mButtonMenuFourth.setVisibility(View.VISIBLE);
		} else if (num == 2) {
			mButtonMenuSecond.setBackgroundResource(R.drawable.right_btn_bg_down_bg);
			mButtonMenuThird.setVisibility(View.GONE);
			mButtonMenuFourth.setVisibility(View.GONE);
		} else if (num == 0) {
			mButtonMenuFirst.setVisibility(View.GONE);
			mButtonMenuSecond.setVisibility(View.GONE);
			mButtonMenuThird.setVisibility(View.GONE);
			mButtonMenuFourth.setVisibility(View.GONE);
		} else if (num == 1) {
			mButtonMenuFirst.setVisibility(View.VISIBLE);
			mButtonMenuSecond.setVisibility(View.GONE);
			mButtonMenuThird.setVisibility(View.GONE);
			mButtonMenuFourth.setVisibility(View.GONE);
		}
		// performClick runs the first button's listener, so mChildViewFlipper is set here. That is
		// the reason this method must run before anything that uses mChildViewFlipper.
		mButtonMenuFirst.performClick();
	}

	/**
	 * Binds the map, centres it on the user, creates the overlays once, wires the map controls and
	 * the left panel's slide button, and pushes the map layout as a page onto stack index. Call
	 * setRightMenuNum first, or getChildAt(index) has no stack to return.
	 */
	public void setupMapView(final int index) {
		// getMap returns the map held by the fragment with id mapView inside the inflated layout.
		// The same layout is later moved between stacks, not copied.
		mMapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
		mMapView.getUiSettings().setZoomControlsEnabled(false);

		getCurrentLocation();
		// The overlays are created only when mPoiOverlay is still null, so a second call keeps the
		// existing ones. resetOverlays replaces them.
		if (mPoiOverlay == null) {
			mPoiOverlay = new MapItemizedOverlay(getResources().getDrawable(R.drawable.ic_map_cuisine), this, 0, "nearpoi");
			mTrafficOverlay = new MapItemizedOverlay(getResources().getDrawable(R.drawable.ic_map_current_position), this, 0, "traffic");
			mCameraOverlay = new MapItemizedOverlay(getResources().getDrawable(R.drawable.ic_map_current_position), this, 0, "camera");
		}

		speed_img_iv = (ImageView) mMapViewLayout.findViewById(R.id.speed_img_iv);
		speed_lp = (RelativeLayout.LayoutParams) speed_img_iv.getLayoutParams();
		// Keeps the speed image to the right of the open panel: with a width of 223, its left
		// margin becomes 233.
		speed_lp.setMargins(mLeftmenu_layout_width + 10, speed_lp.topMargin, speed_lp.rightMargin, speed_lp.bottomMargin);

		btn_traffic_switch = (ImageButton) mMapViewLayout.findViewById(R.id.btn_traffic_switch);
		btn_traffic_switch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.w("test", DISPLAY_TRAFFIC + "-----DISPLAY_TRAFFIC");
				if (DISPLAY_TRAFFIC)
					DISPLAY_TRAFFIC = false;
				else
					DISPLAY_TRAFFIC = true;
				mMapView.setTrafficEnabled(DISPLAY_TRAFFIC);
			}
		});

		ImageButton mImageButtonMapZoomin = (ImageButton) mMapViewLayout.findViewById(R.id.btn_map_zoomin);
		mImageButtonMapZoomin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Zooming in only starts while the zoom is below 19 and zooming out only while it
				// is above 7. Each step is a whole level, so from 18.5 the map can reach 19.5.
				if (mMapView.getCameraPosition().zoom < 19)
					mMapView.animateCamera(CameraUpdateFactory.zoomIn());
			}
		});
		ImageButton mImageButtonMapZoomout = (ImageButton) mMapViewLayout.findViewById(R.id.btn_map_zoomout);
		mImageButtonMapZoomout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mMapView.getCameraPosition().zoom > 7)
					mMapView.animateCamera(CameraUpdateFactory.zoomOut());
			}
		});
		ImageButton mImageButtonMapGoCenter = (ImageButton) mMapViewLayout.findViewById(R.id.btn_map_gocenter);
		mImageButtonMapGoCenter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getCurrentLocation();
				if (DISPLAY_TRAFFIC)
					DISPLAY_TRAFFIC = false;
				else
					DISPLAY_TRAFFIC = true;
				mMapView.setTrafficEnabled(DISPLAY_TRAFFIC);
			}
		});
		mLeftmenu_layout = (RelativeLayout) mMapViewLayout.findViewById(R.id.leftmenu_layout);
		mLeftMenuBtnClose = (Button) mMapViewLayout.findViewById(R.id.leftmenu_btn_close);
		// Open and close are two listeners that install each other on the same button, so it
		// alternates. Each animates the panel by mLeftmenu_layout_width and moves the speed image
		// along only when that image is visible.
		mLeftMenuBtnClose_CloseListener = new View.OnClickListener() {
			public void onClick(View v) {
				ExpandCollapseAnimation animation = new ExpandCollapseAnimation(mLeftmenu_layout, mLeftmenu_layout_width, false);
				mLeftmenu_layout.startAnimation(animation);
				if (speed_img_iv.getVisibility() == View.VISIBLE) {
					SpeedImgCollapseAnimation speed_animation = new SpeedImgCollapseAnimation(speed_img_iv, mLeftmenu_layout_width, false);
					speed_img_iv.startAnimation(speed_animation);
				}
				mLeftMenuBtnClose.setOnClickListener(mLeftMenuBtnClose_OpenListener);
				mLeftMenuBtnClose.setBackgroundResource(R.drawable.menu_left_btn_open_bg);
			}
		};
		mLeftMenuBtnClose_OpenListener = new View.OnClickListener() {
			public void onClick(View v) {
				ExpandCollapseAnimation animation = new ExpandCollapseAnimation(mLeftmenu_layout, mLeftmenu_layout_width, true);
				mLeftmenu_layout.startAnimation(animation);
				if (speed_img_iv.getVisibility() == View.VISIBLE) {
					SpeedImgCollapseAnimation speed_animation = new SpeedImgCollapseAnimation(speed_img_iv, mLeftmenu_layout_width, true);
					speed_img_iv.startAnimation(speed_animation);
				}
				mLeftMenuBtnClose.setOnClickListener(mLeftMenuBtnClose_CloseListener);
				mLeftMenuBtnClose.setBackgroundResource(R.drawable.menu_left_btn_close_bg);
			}
		};
		mLeftMenuBtnClose.setOnClickListener(mLeftMenuBtnClose_CloseListener);
		// With this tag, the back button finishes the activity when the map is the only page in
		// its stack.
		if (IS_FROM_MESSAGE)
			mMapViewLayout.setTag("from_message");
		// The map joins stack index without being shown; selecting the stack shows it, because
		// stacks display their last child.
		addViewToFlipper(mMapViewLayout, index);
	}

	/**
	 * Same map setup as setupMapView without overlays, panel or speed image. It hides the left
	 * panel and its slide button, then pushes the map layout onto stack index.
	 */
	protected void setupNoPanelMapView(int index) {
		mMapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
		mMapView.getUiSettings().setZoomControlsEnabled(false);

		getCurrentLocation();

		ImageButton mImageButtonMapZoomin = (ImageButton) mMapViewLayout.findViewById(R.id.btn_map_zoomin);
		mImageButtonMapZoomin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mMapView.getCameraPosition().zoom < 19)
					mMapView.animateCamera(CameraUpdateFactory.zoomIn());
			}
		});
		ImageButton mImageButtonMapZoomout = (ImageButton) mMapViewLayout.findViewById(R.id.btn_map_zoomout);
		mImageButtonMapZoomout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mMapView.getCameraPosition().zoom > 7)
					mMapView.animateCamera(CameraUpdateFactory.zoomOut());
			}
		});

		btn_traffic_switch = (ImageButton) mMapViewLayout.findViewById(R.id.btn_traffic_switch);
		btn_traffic_switch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.w("test", DISPLAY_TRAFFIC + "-----DISPLAY_TRAFFIC");
				if (DISPLAY_TRAFFIC)
					DISPLAY_TRAFFIC = false;
				else
					DISPLAY_TRAFFIC = true;
				mMapView.setTrafficEnabled(DISPLAY_TRAFFIC);
			}
		});

		ImageButton mImageButtonMapGoCenter = (ImageButton) mMapViewLayout.findViewById(R.id.btn_map_gocenter);
		mImageButtonMapGoCenter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getCurrentLocation();
				if (DISPLAY_TRAFFIC)
					DISPLAY_TRAFFIC = false;
				else
					DISPLAY_TRAFFIC = true;
				mMapView.setTrafficEnabled(DISPLAY_TRAFFIC);
			}
		});
		mLeftmenu_layout = (RelativeLayout) mMapViewLayout.findViewById(R.id.leftmenu_layout);
		// The panel fields are still bound, so code that touches mLeftmenu_layout still finds the
		// views; they are only hidden.
		mLeftmenu_layout.setVisibility(View.GONE);
		mLeftMenuBtnClose = (Button) mMapViewLayout.findViewById(R.id.leftmenu_btn_close);
		mLeftMenuBtnClose.setVisibility(View.GONE);
		addViewToFlipper(mMapViewLayout, index);
	}

	protected View.OnClickListener mLeftMenuBtnClose_CloseListener, mLeftMenuBtnClose_OpenListener;

	/**
	 * Switches the left map panel to the default layout.
	 * */

	protected void addDefaultMapPanel() {
		mLeftmenu_layout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		View v;
		if (mScreenHeight >= 1080)
			v = inflater.inflate(R.layout.map_left_panel_default_layout_1920, null);
		else
			v = inflater.inflate(R.layout.map_left_panel_default_layout, null);
		mLeftmenu_layout.addView(v);
		mLeftmenuListLayoutPOI = (RelativeLayout) v.findViewById(R.id.leftmenu_poi_list_layout);
		mLeftmenuListLayoutTraffic = (RelativeLayout) v.findViewById(R.id.leftmenu_traffic_list_layout);

		mPoiListCategory = (LinearLayout) v.findViewById(R.id.category_list);
		mListPoi = (LinearLayout) v.findViewById(R.id.poi_list);
		mPoiNoInfo = (TextView) v.findViewById(R.id.no_related_info_txt);

		mLeftMenuBtnPoi = (ToggleButton) v.findViewById(R.id.leftmenu_poi_btn);
		mLeftMenuBtnPoi.setChecked(true);
		// Selecting the places tab clears all markers and redraws them from mNearPois when a list
		// is held.
		mLeftMenuBtnPoi.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mLeftMenuBtnPoi.setChecked(true);
				mLeftmenuListLayoutPOI.setVisibility(View.VISIBLE);
				mLeftmenuListLayoutTraffic.setVisibility(View.GONE);
				clearOverlays();
				if (mNearPois != null) {
					loadPois(mNearPois.getPois());
				}
			}
		});
		mPoiBackToCategory = (Button) v.findViewById(R.id.backto_category_btn);
		mPoiBackToCategory.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mListPoi.setVisibility(View.GONE);
				mPoiBackToCategory.setVisibility(View.GONE);
				mPoiNoInfo.setVisibility(View.GONE);
				mPoiListCategory.setVisibility(View.VISIBLE);
				mNearPois = null;
				// Requires firstWindowTitle to be non-null and to hold at least two titles.
				// java.util.Stack throws EmptyStackException when pop or peek finds it empty.
				firstWindowTitle.pop();
				setWindowTitle(firstWindowTitle.peek());
				resetPoiMap();
			}
		});
		mTrafficListCategory = (LinearLayout) v.findViewById(R.id.traffic_category_list);
		mListTraffic = (LinearLayout) v.findViewById(R.id.traffic_list);
		mTrafficNoInfo = (TextView) v.findViewById(R.id.traffic_no_related_info_txt);
		mTrafficBackToCategory = (Button) v.findViewById(R.id.traffic_backto_category_btn);
		mTrafficBackToCategory.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mListTraffic.setVisibility(View.GONE);
				mTrafficBackToCategory.setVisibility(View.GONE);
				mTrafficNoInfo.setVisibility(View.GONE);
				mTrafficListCategory.setVisibility(View.VISIBLE);
				// resetTrafficMap drops the loaded events and cameras and their markers, so
				// choosing a category again loads from the start.
				resetTrafficMap();
			}
		});
		mLeftmenu_layout.postInvalidate();
	}

	/**
	 * Both branches inflate the same layout. No child view is bound to a field, so the traffic and
	 * place code does not write into this panel.
	 */
	protected void addDoubleListMapPanel() {
		mLeftmenu_layout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		View v;
		if (mScreenHeight >= 1080)
			v = inflater.inflate(R.layout.map_left_panel_double_list_layout, null);
		else
			v = inflater.inflate(R.layout.map_left_panel_double_list_layout, null);
		mLeftmenu_layout.addView(v);
		mLeftmenu_layout.postInvalidate();
	}

	/**
	 * Unlike addDefaultMapPanel, this panel re-binds the traffic list fields to its own single
	 * list, detail list and return button. The traffic tasks and list builders then render into
	 * it.
	 */
	protected void addDoubleLinearMapPanel() {
		mLeftmenu_layout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		View v;
		if (mScreenHeight >= 1080)
			v = inflater.inflate(R.layout.map_left_panel_double_linear_list_layout_1920, null);
		else
			v = inflater.inflate(R.layout.map_left_panel_double_linear_list_layout, null);
		mTrafficListCategory = (LinearLayout) v.findViewById(R.id.left_panel_single_list);
		mTrafficBackToCategory = (Button) v.findViewById(R.id.left_panel_return_btn);
		mTrafficBackToCategory.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mListTraffic.setVisibility(View.GONE);
				mTrafficBackToCategory.setVisibility(View.GONE);
				mTrafficNoInfo.setVisibility(View.GONE);
				mTrafficListCategory.setVisibility(View.VISIBLE);
				resetTrafficMap();
			}
		});
		mListTraffic = (LinearLayout) v.findViewById(R.id.left_panel_detail_list);
		mTrafficNoInfo = (TextView) v.findViewById(R.id.left_panel_no_related_info_txt);
		mLeftmenu_layout.addView(v);
		mLeftmenu_layout.postInvalidate();
	}

	/**
	 * Replaces the panel content with a layout whose views are not bound to any field.
	 */
	protected void addSingleLinearListMapPanel() {
		mLeftmenu_layout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.map_left_panel_single_linear_layout, null);
		mLeftmenu_layout.addView(v);
		mLeftmenu_layout.postInvalidate();
	}

	/**
	 * Appends view as the new top page of stack index without showing it. A view that already has
	 * a parent makes addView throw, which is why the map layout is detached first in
	 * removeAndAddMap.
	 */
	public void addViewToFlipper(View view, int index) {
		((ViewFlipper) mViewFlipper.getChildAt(index)).addView(view);
	}

	/**
	 * Pushes view onto stack index and then shows that stack. displayView always shows the last
	 * child, so the new page is the one displayed.
	 */
	public void addViewAndDisplay(View view, int index) {
		((ViewFlipper) mViewFlipper.getChildAt(index)).addView(view);
		displayView(index);
	}

	/**
	 * Empties stack index but leaves the displayed stack and the buttons as they are.
	 */
	public void clearViewAndDisplay(int index) {
		((ViewFlipper) mViewFlipper.getChildAt(index)).removeAllViews();
	}

	/**
	 * Selects stack index the same way a menu button click does, but sends nothing to
	 * rightMenuHandler. For an index outside 0 to 3 no button changes, yet the flipper still tries
	 * to select that child.
	 */
	protected void displayView(int index) {
		switch (index) {
		case 0:
			mButtonMenuFirst.setChecked(true);
			if (firstWindowTitle == null)
				setWindowTitle((String) mButtonMenuFirst.getTextOn());
			mButtonMenuSecond.setChecked(false);
			mButtonMenuThird.setChecked(false);
			mButtonMenuFourth.setChecked(false);
			break;
		case 1:
			mButtonMenuFirst.setChecked(false);
			mButtonMenuSecond.setChecked(true);
			if (secondWindowTitle == null)
				setWindowTitle((String) mButtonMenuSecond.getTextOn());
			mButtonMenuThird.setChecked(false);
			mButtonMenuFourth.setChecked(false);
			break;
		case 2:
			mButtonMenuFirst.setChecked(false);
			mButtonMenuSecond.setChecked(false);
			mButtonMenuThird.setChecked(true);
			if (thirdWindowTitle == null)
				setWindowTitle((String) mButtonMenuThird.getTextOn());
			mButtonMenuFourth.setChecked(false);
			break;
		case 3:
			mButtonMenuFirst.setChecked(false);
			mButtonMenuSecond.setChecked(false);
			mButtonMenuThird.setChecked(false);
			mButtonMenuFourth.setChecked(true);
			if (fourthWindowTitle == null)
				setWindowTitle((String) mButtonMenuFourth.getTextOn());
			break;
		default:
			break;
		}
		// The last child is the top page, so pages pushed earlier stay hidden beneath it.
		mCurrentSelectIndex = index;
		mViewFlipper.setDisplayedChild(index);
		mChildViewFlipper = (ViewFlipper) mViewFlipper.getChildAt(index);
		mChildViewFlipper.setDisplayedChild(mChildViewFlipper.getChildCount() - 1);
	}

	/**
	 * Centres the map on the device position at the default zoom and adds a marker there, keeping
	 * it in userMarker.
	 */
	public void getCurrentLocation() {
		mCurrentPosition = SystemLocation.getInstance(this).getLocation();
		// With no location fix, a fixed fallback point in microdegrees is used so the map still
		// has a centre.
		if (mCurrentPosition == null)
			mCurrentPosition = new GeoPoint(25033611, 121564444);
		// GeoPoint stores integer microdegrees; dividing by 1E6 gives degrees, so 24500000 becomes
		// 24.5.
		locationPoint = new LatLng(mCurrentPosition.getLatitudeE6() / 1E6, mCurrentPosition.getLongitudeE6() / 1E6);
		// The zoom level is a string resource parsed as an integer; a value such as "15.5" would
		// throw NumberFormatException here.
		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(locationPoint, Integer.parseInt(getResources().getString(R.string.defaultMapZoom)));
		mMapView.moveCamera(cu);
		MarkerOptions currentMarkerOpt = new MarkerOptions();
		currentMarkerOpt.position(locationPoint);
		currentMarkerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_current_position));
		userMarker = mMapView.addMarker(currentMarkerOpt);
	}

	/**
	 * Clears the map and replaces the three older overlays with new empty ones, each with its own
	 * default icon.
	 */
	protected void resetOverlays() {
		clearOverlays();
		mPoiOverlay = new MapItemizedOverlay(getResources().getDrawable(R.drawable.ic_map_cuisine), this, 0, "nearpoi");
		mTrafficOverlay = new MapItemizedOverlay(getResources().getDrawable(R.drawable.ic_map_traffic_block), this, 0, "traffic");
		mCameraOverlay = new MapItemizedOverlay(getResources().getDrawable(R.drawable.ic_map_camera), this, 0, "camera");
	}

	protected void displayTraffic(boolean display) {
		mMapView.setTrafficEnabled(display);
	}

	/**
	 * GoogleMap.clear removes every marker, including the user's. Afterwards the id-keyed maps are
	 * emptied and the user marker is drawn again at locationPoint.
	 */
	protected void clearOverlays() {
		mMapView.clear();
		poiMap.clear();
		cameraMap.clear();
		markAndLayoutIdMap.clear();
		// Removing the old handle first keeps userMarker from pointing at a marker that is no
		// longer on the map.
		if (userMarker != null) {
			userMarker.remove();
		}
		MarkerOptions currentMarkerOpt = new MarkerOptions();
		currentMarkerOpt.position(locationPoint);
		currentMarkerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_current_position));
		userMarker = mMapView.addMarker(currentMarkerOpt);
	}

	/**
	 * Rebuilds mTrafficOverlay with one item per event in list order, so row i matches item i. No
	 * marker is drawn on mMapView for events. Latitude and longitude arrive as integer microdegree
	 * strings, and any other text throws NumberFormatException.
	 */
	protected void loadEvents(List<Event> event_list) {
		clearOverlays();
		mTrafficOverlay = new MapItemizedOverlay(getResources().getDrawable(R.drawable.ic_map_traffic_block), this, 0, "traffic");
		for (Event e : event_list) {
			int lat = Integer.parseInt(e.getLat());
			int lng = Integer.parseInt(e.getLng());
			overlayItem = new OverlayItem(new GeoPoint(lat, lng), e.getDesc(), "");
			// Each item is given the accident icon in place of the overlay's default traffic icon.
			mTrafficOverlay.addOverlay(overlayItem, getResources().getDrawable(R.drawable.ic_map_accident), e);
		}
	}

	/**
	 * Draws one camera marker per entry and records marker id to Camera in cameraMap, so a tap on
	 * a marker can find its camera. Coordinates are integer microdegree strings; "24500000" gives
	 * 24.5 degrees.
	 */
	protected void loadCameras(List<Camera> camera_list) {
		clearOverlays();
		Marker marker;
		for (int i = 0; i < camera_list.size(); i++) {
			Camera e = camera_list.get(i);
			int lat = Integer.parseInt(e.getLat());
			int lng = Integer.parseInt(e.getLng());
			GeoPoint targetGPoint = new GeoPoint(lat, lng);
			LatLng targetPoint = new LatLng(targetGPoint.getLatitudeE6() / 1E6, targetGPoint.getLongitudeE6() / 1E6);
			MarkerOptions currentMarkerOpt = new MarkerOptions();
			currentMarkerOpt.position(targetPoint);
			// The snippet carries the list index as text, for example "3" for the fourth camera,
			// which links a marker back to its list row.
			currentMarkerOpt.snippet(i + "");
			currentMarkerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_camera));
			marker = mMapView.addMarker(currentMarkerOpt);
			String id = marker.getId();
			cameraMap.put(id, e);
		}
	}

	/**
	 * Same as loadCameras for places: one marker per place with its category icon, the list index
	 * as snippet, and poiMap keyed by marker id.
	 */
	protected void loadPois(List<NearPoi> poi_list) {
		clearOverlays();
		Marker marker;
		for (int i = 0; i < poi_list.size(); i++) {
			NearPoi nearPoi = poi_list.get(i);
			GeoPoint targetGPoint = new GeoPoint(Integer.parseInt(nearPoi.getLat()), Integer.parseInt(nearPoi.getLng()));
			LatLng targetPoint = new LatLng(targetGPoint.getLatitudeE6() / 1E6, targetGPoint.getLongitudeE6() / 1E6);
			MarkerOptions currentMarkerOpt = new MarkerOptions();
			currentMarkerOpt.position(targetPoint);
			currentMarkerOpt.snippet(i + "");
			currentMarkerOpt.icon(BitmapDescriptorFactory.fromResource(IconUtils.getMapTypeIcon(nearPoi.getCategoryId())));
			marker = mMapView.addMarker(currentMarkerOpt);
			String id = marker.getId();
			poiMap.put(id, nearPoi);
		}
	}

	/**
	 * Fills body with two rows, a traffic speed switch and a real-time camera entry. Clicking the
	 * camera row loads the first page of nearby cameras into mListTraffic.
	 */
	protected void setupTrafficCategoryList(LinearLayout body) {
		body.removeAllViews();
		LayoutInflater mInflater = LayoutInflater.from(this);
		RelativeLayout camera = (RelativeLayout) mInflater.inflate(R.layout.map_left_panel_list_item, null);
		speed = (RelativeLayout) mInflater.inflate(R.layout.map_left_panel_list_item, null);
		ImageView img = (ImageView) speed.findViewById(R.id.map_left_panel_list_item_thumb);
		img.setVisibility(View.GONE);
		final TextView speed_txt = (TextView) speed.findViewById(R.id.map_left_panel_list_item_txt);
		speed_txt.setText(getResources().getString(R.string.trafficSpeedOn));
		// The row toggles DISPLAY_TRAFFIC. The text shows what the next press will do, so with
		// traffic on it reads "off" on a blue background.
		speed.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (DISPLAY_TRAFFIC) {
					DISPLAY_TRAFFIC = false;
					speed_txt.setText(getResources().getString(R.string.trafficSpeedOn));
					speed.setBackgroundResource(R.drawable.btn_left_panel_black);
				} else {
					DISPLAY_TRAFFIC = true;
					speed_txt.setText(getResources().getString(R.string.trafficSpeedOff));
					speed.setBackgroundResource(R.drawable.btn_left_panel_blue);
				}
				mMapView.setTrafficEnabled(DISPLAY_TRAFFIC);
			}
		});
		body.addView(speed);
		img = (ImageView) camera.findViewById(R.id.map_left_panel_list_item_thumb);
		img.setVisibility(View.GONE);
		TextView txt = (TextView) camera.findViewById(R.id.map_left_panel_list_item_txt);
		txt.setText(getResources().getString(R.string.realTimeCamera));
		camera.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mTrafficBackToCategory.setText(getResources().getString(R.string.realTimeCamera));
				// Page index 0 scrolls the new camera list to its top; the list starts at page 1.
				mTrafficPageIndex = 0;
				mTrafficNextPageNo = 1;

				new LoadTrafficCameraTask().execute(mListTraffic);
			}
		});
		body.addView(camera);
		// The click runs once at setup. DISPLAY_TRAFFIC starts true, so a first call turns traffic
		// off and leaves the row reading "on" on black; if traffic was already off, it turns it
		// on.
		speed.performClick();
		body.postInvalidate();
	}

	/**
	 * mTrafficNextPageNo is the page the next load requests; −1 means the server reported no
	 * further page, and the load-more row is then left out. mTrafficPageIndex chooses the row to
	 * scroll to, 10 × the index.
	 */
	protected int mTrafficNextPageNo = -1, mTrafficPageIndex = 0;
	protected ScrollView mTrafficScroll;
	/**
	 * Shared by the traffic list's click handler: the event clicked, its index and the open
	 * dialog.
	 */
	private Event event, item;
	private Dialog tmp_dialog;
	private Integer position;

	/**
	 * Rebuilds the whole event list from mNearEvents on each call, then redraws the event overlay.
	 * Each row's tag holds its index, so a click reads the event and the overlay point at the same
	 * position.
	 */
	private void setupListTraffic(final LinearLayout outer) {
		outer.removeAllViews();
		final LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		mTrafficScroll = new ScrollView(this);
		LayoutInflater mInflater = LayoutInflater.from(this);
		// mNearEvents must be non-null here; LoadTrafficEventTask calls this only after storing or
		// extending it.
		for (int i = 0; i < mNearEvents.getEvents().size(); i++) {
			item = mNearEvents.getEvents().get(i);
			RelativeLayout view = (RelativeLayout) mInflater.inflate(R.layout.map_left_panel_poi_list_item, null);
			ImageView img = (ImageView) view.findViewById(R.id.map_left_panel_poi_list_item_thumb);
			img.setBackgroundResource(IconUtils.getMenuTypeIcon("11"));
			TextView distance = (TextView) view.findViewById(R.id.map_left_panel_poi_list_item_distance_txt);
			distance.setText(item.getDistance());
			TextView title = (TextView) view.findViewById(R.id.map_left_panel_poi_list_item_title_txt);
			title.setText(item.getLocation());
			view.setTag(R.id.item_id, i);
			view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// mLoading blocks a second dialog while one is open. It is cleared only by
					// this dialog's close button or by setFinishLoading.
					if (!DefaultLayoutWithMapActivity.mLoading) {
						DefaultLayoutWithMapActivity.mLoading = true;
						resetTrafficBackground();
						((RelativeLayout) v).setBackgroundResource(R.drawable.btn_left_panel_blue);
						Log.e("TEST", "mNearEvents onClick");
						position = (Integer) v.getTag(R.id.item_id);
						event = mNearEvents.getEvents().get(position);
						// The point comes from mTrafficOverlay, which matches the list order
						// because loadEvents fills it from the same list.
						GeoPoint targetGPoint = mTrafficOverlay.getItem(position).getPoint();
						LatLng targetPoint = new LatLng(targetGPoint.getLatitudeE6() / 1E6, targetGPoint.getLongitudeE6() / 1E6);
						mMapView.moveCamera(CameraUpdateFactory.newLatLng(targetPoint));
						tmp_dialog = PopupDialog.createTrafficEventDialog(DefaultLayoutWithMapActivity.this, event.getLocation(), event.getType(), event.getDesc(), event.getUpdateTime());
						tmp_dialog.show();
						Button btnClose = (Button) tmp_dialog.findViewById(R.id.traffic_dialog_close_btn);
						btnClose.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								tmp_dialog.dismiss();
								tmp_dialog = null;
								DefaultLayoutWithMapActivity.mLoading = false;
							}
						});
					}
				}
			});
			body.addView(view);
		}
		// The load-more row is added only when another page exists. Its load appends to
		// mNearEvents, and this list is then rebuilt in place.
		if (mTrafficNextPageNo != -1) {
			TextView more = new TextView(this);
			more.setBackgroundResource(R.drawable.btn_left_panel_bkg);
			more.setGravity(Gravity.CENTER);
			more.setTextColor(Color.WHITE);
			more.setTextSize(22);
			more.setText(getResources().getString(R.string.loadMore));
			more.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (!DefaultLayoutWithMapActivity.mLoading) {
						new LoadTrafficEventTask().execute(outer);
					}
				}
			});
			body.addView(more);
		}
		mTrafficScroll.addView(body);
		// The scroll is posted so it runs after layout, when row positions are known. With
		// mTrafficPageIndex 2 it scrolls to row 20; this method never changes the index itself.
		mTrafficScroll.post(new Runnable() {

			@Override
			public void run() {
				mTrafficScroll.scrollTo(0, ((LinearLayout) mTrafficScroll.getChildAt(0)).getChildAt(10 * mTrafficPageIndex).getTop());
			}
		});
		outer.addView(mTrafficScroll);
		// Called last, so the overlay already holds the freshly loaded events when a row is first
		// clicked.
		loadEvents(mNearEvents.getEvents());
	}

	/**
	 * Same structure as setupListTraffic for cameras. A row click moves the map to the camera and
	 * opens its dialog through setupCamera.
	 */
	private void setupListCamera(final LinearLayout outer) {
		outer.removeAllViews();
		final LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		mTrafficScroll = new ScrollView(this);
		LayoutInflater mInflater = LayoutInflater.from(this);
		for (int i = 0; i < mNearCameras.getCameras().size(); i++) {
			final Camera item = mNearCameras.getCameras().get(i);
			// Each row captures its own camera and index as final locals, so rows do not share
			// fields the way the event list does.
			final int position = i;
			RelativeLayout view = (RelativeLayout) mInflater.inflate(R.layout.map_left_panel_poi_list_item, null);
			ImageView img = (ImageView) view.findViewById(R.id.map_left_panel_poi_list_item_thumb);
			img.setBackgroundResource(IconUtils.getMenuTypeIcon("12"));
			TextView distance = (TextView) view.findViewById(R.id.map_left_panel_poi_list_item_distance_txt);
			distance.setText(item.getDistance());
			TextView title = (TextView) view.findViewById(R.id.map_left_panel_poi_list_item_title_txt);
			title.setText(item.getLocation());
			view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (!DefaultLayoutWithMapActivity.mLoading) {
						DefaultLayoutWithMapActivity.mLoading = true;
						resetTrafficBackground();
						((RelativeLayout) v).setBackgroundResource(R.drawable.btn_left_panel_blue);
						mCameraItem = item;
						int lat = Integer.parseInt(item.getLat());
						int lng = Integer.parseInt(item.getLng());
						GeoPoint tg = new GeoPoint(lat, lng);
						LatLng targetPoint = new LatLng(tg.getLatitudeE6() / 1E6, tg.getLongitudeE6() / 1E6);
						mMapView.moveCamera(CameraUpdateFactory.newLatLng(targetPoint));
						setupCamera();
					}
				}
			});
			view.setTag(position + "");
			body.addView(view);
		}
		if (mTrafficNextPageNo != -1) {
			TextView more = new TextView(this);
			more.setBackgroundResource(R.drawable.btn_left_panel_bkg);
			more.setGravity(Gravity.CENTER);
			more.setTextColor(Color.WHITE);
			more.setTextSize(22);
			more.setText(getResources().getString(R.string.loadMore));
			more.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (!DefaultLayoutWithMapActivity.mLoading) {
						new LoadTrafficCameraTask().execute(outer);
					}
				}
			});
			body.addView(more);
		}
		mTrafficScroll.addView(body);
		// After scrolling, the index advances. A new list scrolls to row 0 and sets the index to
		// 1; after "load more", the rebuild scrolls to row 10, the start of the appended page.
		mTrafficScroll.post(new Runnable() {

			@Override
			public void run() {
				mTrafficScroll.scrollTo(0, ((LinearLayout) mTrafficScroll.getChildAt(0)).getChildAt(10 * mTrafficPageIndex).getTop());
				mTrafficPageIndex++;
			}
		});
		outer.addView(mTrafficScroll);
		loadCameras(mNearCameras.getCameras());
	}

	/**
	 * Builds the dialog for mCameraItem, which must already be set. Its close button and cancel
	 * clear mLoading and IS_DISPLAY_CAMERA marks it for the pause and resume handling.
	 */
	private void setupCamera() {
		Log.i("Camera", "=====================================setupCamera");
		// Any value other than the exact string "false" counts as the user's own camera.
		mCameraDialog = PopupDialog.createTrafficCameraDialog(this, mCameraItem.getUrl(), mCameraItem.getId(), mCameraItem.getLocation(), mCameraItem.getFormat(),
				!mCameraItem.getIsMyCamera().equals("false"));
		Button btnClose = (Button) mCameraDialog.findViewById(R.id.real_time_traffic_dialog_close_btn);
		btnClose.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mLoading = false;
				mCameraDialog.dismiss();
				IS_DISPLAY_CAMERA = false;
			}
		});
		// Cameras in "web" format are not shown from here, and mLoading is released at once
		// because no close button will do it.
		if (!mCameraDialog.isShowing() && !mCameraItem.getFormat().equalsIgnoreCase("web"))
			mCameraDialog.show();
		if (mCameraItem.getFormat().equalsIgnoreCase("web"))
			mLoading = false;
		mCameraDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mLoading = false;
			}
		});
		// Set even for web cameras, so onResume rebuilds the dialog after a pause.
		IS_DISPLAY_CAMERA = true;
	}

	/**
	 * Highlights row index of the current traffic list and scrolls it to the top once layout is
	 * done. mTrafficScroll must hold a list built by setupListTraffic or setupListCamera.
	 */
	public void scrollTrafficList(final int index) {
		final LinearLayout body = (LinearLayout) mTrafficScroll.getChildAt(0);
		resetTrafficBackground();
		((RelativeLayout) body.getChildAt(index)).setBackgroundResource(R.drawable.btn_left_panel_blue);
		mTrafficScroll.post(new Runnable() {

			@Override
			public void run() {
				mTrafficScroll.scrollTo(0, body.getChildAt(index).getTop());
			}
		});
	}

	/**
	 * Resets every row to black, the load-more row included, before one row is highlighted.
	 */
	public void resetTrafficBackground() {
		LinearLayout body = (LinearLayout) mTrafficScroll.getChildAt(0);
		for (int i = 0; i < body.getChildCount(); i++) {
			body.getChildAt(i).setBackgroundResource(R.drawable.btn_left_panel_black);
		}
	}

	/**
	 * Sends the next place list back to its first scroll position and removes all markers except
	 * the user's.
	 */
	protected void resetPoiMap() {
		mPoiPageIndex = 0;
		clearOverlays();
	}

	/**
	 * Drops both traffic lists so the next load starts at a new list instead of appending.
	 */
	protected void resetTrafficMap() {
		mNearEvents = null;
		mNearCameras = null;
		clearOverlays();
	}

	protected int mPoiNextPageNo = 1, mPoiPageIndex = 0;

	/**
	 * Opens the create or edit form for a place as a new page on stack index. When item is null it
	 * creates; otherwise it loads the place and fills the form. With a null location it only shows
	 * an error toast.
	 */
	protected void setupSceneryEdit(final int index, GeoPoint location, final NearPoi item) {
		if (location == null) {
			PopupDialog.createCustomToast(this, getResources().getString(R.string.error), getResources().getString(R.string.location_error));
			return;
		} else
			Log.i("Location", location.getLatitudeE6() + ", " + location.getLongitudeE6());
		mEditLocation = location;
		// A photo picked on an earlier form is not carried over to this one.
		mThumbFile = null;
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout editLayout;
		Display display = getWindowManager().getDefaultDisplay();
		int screenHeight = display.getHeight();
		// Same height thresholds as onCreate: 1080 tall or more gets the 1920 layout.
		if (screenHeight >= 1080)
			editLayout = (RelativeLayout) inflater.inflate(R.layout.scenery_edit_layout_1920, null);
		else if (screenHeight >= 720)
			editLayout = (RelativeLayout) inflater.inflate(R.layout.scenery_edit_layout_1280, null);
		else
			editLayout = (RelativeLayout) inflater.inflate(R.layout.scenery_edit_layout, null);
		Button cancel_btn = (Button) editLayout.findViewById(R.id.scenery_edit_cancel_btn);
		// Cancel is the back button, which pops this form.
		cancel_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mButtonBack.performClick();
			}
		});
		mEditThumb = (ImageView) editLayout.findViewById(R.id.scenery_edit_thumb_img);
		Button choose_image_btn = (Button) editLayout.findViewById(R.id.scenery_edit_select_photo_btn);
		// Opens the system picker for images in internal storage. The result arrives in
		// onActivityResult with SELECT_IMAGE.
		choose_image_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
				startActivityForResult(intent, SELECT_IMAGE);
			}
		});
		final EditText edit_name_txt = (EditText) editLayout.findViewById(R.id.scenery_edit_name_txt);
		mAddressText = (EditText) editLayout.findViewById(R.id.scenery_edit_address_txt);
		// Fills the address field from reverse geocoding. In edit mode the server address set
		// when the place has loaded below replaces it.
		new LoadAddressTask(location).execute();
		final EditText edit_phone_txt = (EditText) editLayout.findViewById(R.id.scenery_edit_phone_txt);
		final EditText edit_website_txt = (EditText) editLayout.findViewById(R.id.scenery_edit_website_txt);
		mLatText = (TextView) editLayout.findViewById(R.id.scenery_edit_location_lat_txt);
		mLngText = (TextView) editLayout.findViewById(R.id.scenery_edit_location_lng_txt);
		setupEditLocationText(location);
		Button change_location_btn = (Button) editLayout.findViewById(R.id.scenery_edit_change_location_btn);
		// Opens a map for choosing the point, starting from the current mEditLocation so a second
		// change begins where the first ended.
		change_location_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setupEditLocationMap(index, mEditLocation);
			}
		});
		final EditText edit_detail_txt = (EditText) editLayout.findViewById(R.id.scenery_edit_detail_txt);
		final RadioGroup card = (RadioGroup) editLayout.findViewById(R.id.scenery_edit_card_radio_group);
		// The three groups below record the choice in fields, because the finish button reads
		// those fields and not the buttons.
		card.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.scenery_edit_card_true_btn) {
					mProvideCreditCard = true;
					Log.i("Credit Card", "true");
				} else {
					mProvideCreditCard = false;
					Log.i("Credit Card", "false");
				}
			}
		});
		final RadioGroup parking = (RadioGroup) editLayout.findViewById(R.id.scenery_edit_parking_radio_group);
		parking.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.scenery_edit_parking_true_btn) {
					mProvideParking = true;
					Log.i("Parking", "true");
				} else {
					mProvideParking = false;
					Log.i("Parking", "false");
				}
			}
		});
		final RadioGroup reservation = (RadioGroup) editLayout.findViewById(R.id.scenery_edit_reservation_radio_group);
		reservation.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.scenery_edit_reserve_true_btn) {
					mProvideReserve = true;
					Log.i("Reservation", "true");
				} else {
					mProvideReserve = false;
					Log.i("Reservation", "false");
				}
			}
		});
		// The form is shown before the place loads, so the user sees it fill in once the task
		// finishes.
		addViewAndDisplay(editLayout, index);
		if (item != null) {
			// An anonymous subclass adds the form filling after the base onPostExecute has shown
			// any error.
			new LoadEditPoiTask(item.getId()) {
				protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// The fields are filled when the load finishes, and only when the task returned
				// true, which also means mEditPoi was set.
				if (result) {
					// The Handler is created in onPostExecute on the UI thread, so the callback
					// that sets the image runs there while the download runs on the worker thread.
					final Handler handler = new Handler();
					final Runnable callback = new Runnable() {
						public void run() {
							if (mBitmap != null)
								mEditThumb.setImageBitmap(mBitmap);
						}
					};
					Thread thread = new Thread() {
						public void run() {
							mBitmap = UtilsBitmap.loadWebBitmap(item.getImg());
							handler.post(callback);
						}
					};
					thread.start();
					edit_name_txt.setText(mEditPoi.getName());
					mAddressText.setText(mEditPoi.getAddr());
					edit_phone_txt.setText(mEditPoi.getPhone());
					edit_website_txt.setText(mEditPoi.getUrl());
					edit_detail_txt.setText(mEditPoi.getDesc());
					// Only "1" counts as yes. Setting both the radio button and the field keeps
					// them equal whichever one the listener sees first.
					if (mEditPoi.getCredit().equals("1")) {
						card.check(R.id.scenery_edit_card_true_btn);
						mProvideCreditCard = true;
					} else {
						mProvideCreditCard = false;
						card.check(R.id.scenery_edit_card_false_btn);
					}
					if (mEditPoi.getParking().equals("1")) {
						mProvideParking = true;
						parking.check(R.id.scenery_edit_parking_true_btn);
					} else {
						mProvideParking = false;
						parking.check(R.id.scenery_edit_parking_false_btn);
					}
					if (mEditPoi.getReserve().equals("1")) {
						mProvideReserve = true;
						reservation.check(R.id.scenery_edit_reserve_true_btn);
					} else {
						mProvideReserve = false;
						reservation.check(R.id.scenery_edit_reserve_false_btn);
					}
				}
				}
			}.execute();
		} else {
			// In create mode the text fields are cleared; the address is left to LoadAddressTask.
			edit_name_txt.setText("");
			edit_phone_txt.setText("");
			edit_website_txt.setText("");
			edit_detail_txt.setText("");
		}
		Button finish_btn = (Button) editLayout.findViewById(R.id.scenery_edit_finish_btn);
		// Checks name and address, turns the radio flags into "true" or "false", and starts
		// CreateMyPoiTask. The id is sent only when editing, and the create flag only picks the
		// success message.
		finish_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Empty name or address stops the save with an error toast. Whitespace alone
				// passes, since the text is not trimmed.
				if ("".equals(edit_name_txt.getText().toString())) {
					PopupDialog.createCustomToast(DefaultLayoutWithMapActivity.this, getString(R.string.error), getString(R.string.missingName));
					return;
				}
				if ("".equals(mAddressText.getText().toString())) {
					PopupDialog.createCustomToast(DefaultLayoutWithMapActivity.this, getString(R.string.error), getString(R.string.missingAddr));
					return;
				}
				String id = null, creditCard, parking, reserve;
				if (item != null)
					id = item.getId();
				if (mProvideCreditCard)
					creditCard = "true";
				else
					creditCard = "false";
				if (mProvideParking)
					parking = "true";
				else
					parking = "false";
				if (mProvideReserve)
					reserve = "true";
				else
					reserve = "false";
				// Coordinates are sent as integer microdegree strings; a latitude of 24.5 degrees
				// goes as "24500000".
				if (item == null)
					new CreateMyPoiTask(id, edit_name_txt.getText().toString(), mAddressText.getText().toString(), edit_phone_txt.getText().toString(), edit_website_txt.getText()
							.toString(), edit_detail_txt.getText().toString(), Integer.toString(mEditLocation.getLatitudeE6()), Integer.toString(mEditLocation.getLongitudeE6()),
							creditCard, parking, reserve, true).execute();
				else
					new CreateMyPoiTask(id, edit_name_txt.getText().toString(), mAddressText.getText().toString(), edit_phone_txt.getText().toString(), edit_website_txt.getText()
							.toString(), edit_detail_txt.getText().toString(), Integer.toString(mEditLocation.getLatitudeE6()), Integer.toString(mEditLocation.getLongitudeE6()),
							creditCard, parking, reserve, false).execute();
			}
		});
	}

	/**
	 * Shows the resource label followed by degrees; 24500000 microdegrees shows as the label plus
	 * 24.5.
	 */
	private void setupEditLocationText(GeoPoint location) {
		mLatText.setText(getString(R.string.latitude) + location.getLatitudeE6() / 1E6);
		mLngText.setText(getString(R.string.longitude) + location.getLongitudeE6() / 1E6);
	}

	/**
	 * Opens a map page for choosing the form's location. The map layout is moved into stack 0,
	 * centred on location with a marker, and stack index is then shown. Finish keeps
	 * mEditLocation; cancel restores location.
	 */
	private void setupEditLocationMap(int index, final GeoPoint location) {
		// The map layout can have only one parent, so it is swapped for a placeholder wherever it
		// sits before being pushed again.
		if (mMapViewLayout.getParent() != null) {
			holdMapPosition((ViewGroup) mMapViewLayout.getParent());
		}
		// Pushes the map layout onto stack 0, re-fetches the map and adds the user marker at the
		// device position.
		setupNoPanelMapView(0);
		TextView top_info_txt = (TextView) mMapViewLayout.findViewById(R.id.map_top_info_txt);
		top_info_txt.setText(getString(R.string.footPrintMapTopText));
		top_info_txt.setVisibility(View.VISIBLE);
		TextView bottom_info_txt = (TextView) mMapViewLayout.findViewById(R.id.map_bottom_info_txt);
		bottom_info_txt.setVisibility(View.VISIBLE);
		bottom_info_txt.setText(MessageFormat.format(getString(R.string.displayLocation), location.getLatitudeE6() / 1E6, location.getLongitudeE6() / 1E6));
		RelativeLayout top_action_layout = (RelativeLayout) mMapViewLayout.findViewById(R.id.map_top_action_layout);
		top_action_layout.setVisibility(View.VISIBLE);
		Button top_left_btn = (Button) top_action_layout.findViewById(R.id.map_top_left_btn);
		top_left_btn.setText(getString(R.string.btnFinish));
		// Back pops the map page, then the form's coordinates and address are refreshed from
		// mEditLocation. mSceneryInEditPage is false only during the back press.
		top_left_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 編輯模式
				mSceneryInEditPage = false;
				mButtonBack.performClick();
				setupEditLocationText(mEditLocation);
				new LoadAddressTask(mEditLocation).execute();
				mSceneryInEditPage = true;
			}
		});
		Button top_right_btn = (Button) top_action_layout.findViewById(R.id.map_top_right_btn);
		top_right_btn.setText(getString(R.string.btnCancel));
		// Cancel puts back the location the map opened with, discarding any drag, and then pops
		// the page.
		top_right_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mEditLocation = location;
				mSceneryInEditPage = false;
				mButtonBack.performClick();
				mSceneryInEditPage = true;
			}
		});
		// Removes the user marker added during setup, so only the chosen location's marker
		// remains.
		mMapView.clear();
		LatLng targetPoint = new LatLng(location.getLatitudeE6() / 1E6, location.getLongitudeE6() / 1E6);
		CameraPosition cameraPosition = new CameraPosition.Builder().target(targetPoint).zoom(Integer.parseInt(getResources().getString(R.string.defaultMapZoom))).build();
		mMapView.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		MarkerOptions currentMarkerOpt = new MarkerOptions();
		currentMarkerOpt.position(targetPoint);
		currentMarkerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_scenery_location));
		mMapView.addMarker(currentMarkerOpt);
		// displayView, not the stack the map was pushed to, decides which stack is shown.
		displayView(index);
	}

	/**
	 * Regular places are fetched by LoadPoiDetailTask. Special entries reuse the detail page
	 * already built, with the event from mSelectedEvent.
	 */
	public void setupSceneryDetailInformation(String id, int index, boolean isSpecial) {
		if (!isSpecial)
			new LoadPoiDetailTask(id, index).execute();
		else
			modifySceneryDetailInfo(index);
	}

	/**
	 * Static, so every instance of every subclass shares the last detail loaded.
	 */
	protected static Poi mSceneryDetailItem = null;
	protected View mSceneryDetailViewLayout = null;
	protected Pois mSceneryNearPois = null;
	protected int mSceneryPoiNextPageNo = 1;

	/**
	 * Builds the detail page from mSceneryDetailItem. Categories "9" and "10" then load their
	 * discount or art entry, and the page is shown by modifySceneryDetailInfo only if that entry
	 * exists.
	 */
	private void setupSceneryDetailInfo(final String mId, final int mIndex) {
		mSceneryDetailViewLayout = LayoutInflater.from(this).inflate(R.layout.scenery_detail_view_layout, null);
		// The page's buttons act on its own place, though a later detail page replaces the
		// shared field.
		final Poi detail = mSceneryDetailItem;
		TextView title_txt = (TextView) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_title_txt);
		title_txt.setText(mSceneryDetailItem.getName());
		Button art_btn = (Button) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_art_btn);
		// INVISIBLE keeps the space of a hidden button, so the other buttons do not move. Only the
		// exact string "true" shows it.
		if (!mSceneryDetailItem.getHasArt().equals("true"))
			art_btn.setVisibility(View.INVISIBLE);
		Button coupon_btn = (Button) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_coupon_btn);
		if (!mSceneryDetailItem.getHasDiscount().equals("true"))
			coupon_btn.setVisibility(View.INVISIBLE);
		Button special_btn = (Button) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_special_offer_btn);
		if (!mSceneryDetailItem.getHasLuxgenDiscount().equals("true"))
			special_btn.setVisibility(View.INVISIBLE);
		// The photo grid is filled only when the place has at least one image.
		if ((mSceneryDetailItem.getImgList() != null) && (!mSceneryDetailItem.getImgList().isEmpty())) {
			GridView photo_gridview = (GridView) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_photo_grid_view);
			photo_gridview.setAdapter(new SceneryDetailViewGridViewAdapter(this, mSceneryDetailItem.getImgList()));
			photo_gridview.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					PopupDialog.displayPhotoDialog(DefaultLayoutWithMapActivity.this, detail.getImgList().get(arg2).getImg());
					APIUtils.doAnalyze(getApplicationContext(), "poi.view.pic", mId);
				}
			});
		}
		mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_collect_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AddPoiTask(mId).execute();
			}
		});
		mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_more_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PopupDialog.createAdditionalDialog(DefaultLayoutWithMapActivity.this, detail);
			}
		});
		Button display_near_info_btn = (Button) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_around_me_btn);
		if (IS_NEAR_INFO_DISABLE) {
			((ImageView) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_around_me_disable_img)).setVisibility(View.VISIBLE);
			display_near_info_btn.setEnabled(false);
		} else
			setupDisplayNearInfoBtn(display_near_info_btn);

		Button address_btn = (Button) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_address_btn);
		address_btn.setText(getResources().getString(R.string.address) + mSceneryDetailItem.getAddr());
		// Starts navigation in another app by explicit class name. If that app is missing, the
		// ActivityNotFoundException is swallowed and nothing happens.
		address_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					intent.setClassName("com.caltazo.navi", "com.caltazo.navi.MainActivity");
					int intLng, intLat;
					// Coordinates go to the navigation app in units ten times coarser than
					// microdegrees: latitude "24500000" becomes 2450000.
					intLng = Integer.valueOf(detail.getLng()) / 10;
					intLat = Integer.valueOf(detail.getLat()) / 10;
					// The command is "$_$" followed by name, longitude and latitude, each preceded
					// by the separator, longitude first.
					String strExtra = String.format("$_$%s$_$%d$_$%d", detail.getName(), intLng, intLat);
					Log.i("NAV", strExtra);
					intent.putExtra("NAVI_CMD", strExtra);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					APIUtils.doAnalyze(getApplicationContext(), "poi.run.navi", mId);
				} catch (ActivityNotFoundException activityNotFoundException) {
				}
			}
		});
		Button phone_btn = (Button) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_phone_btn);
		phone_btn.setText(getResources().getString(R.string.phone) + mSceneryDetailItem.getPhone());
		// ACTION_CALL dials at once, but only when a number is present.
		phone_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String phone = detail.getPhone();
				if (!phone.equals("")) {
					startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
					APIUtils.doAnalyze(getApplicationContext(), "poi.dial", mId);
				}
			}
		});
		Button website_btn = (Button) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_website_btn);
		website_btn.setText(getResources().getString(R.string.website) + mSceneryDetailItem.getUrl());
		// Opens the browser only for an http or https URL that also passes URLUtil.isValidUrl;
		// anything else shows an invalid-URL toast, and an empty URL does nothing.
		website_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (!detail.getUrl().equals(""))
					if (!URLUtil.isNetworkUrl(detail.getUrl()) || !URLUtil.isValidUrl(detail.getUrl()))
						PopupDialog.createCustomToast(DefaultLayoutWithMapActivity.this, getString(R.string.public_transportation_dialog_go_navi_or_not_title), getString(R.string.url_invalid));
					else
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(detail.getUrl())));
			}
		});
		// Parking "-1" leaves the common info section hidden; any other value is shown as the
		// parking detail.
		if (!mSceneryDetailItem.getParking().equals("-1")) {
			TextView parking_txt = (TextView) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_parking_txt);
			parking_txt.setText(String.format(getResources().getString(R.string.sceneryInfoParkingDetail), mSceneryDetailItem.getParking()));
			((LinearLayout) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_common_info_layout)).setVisibility(View.VISIBLE);

		}
		ImageView weather_img = (ImageView) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_weather_local_weather_img);
		IconUtils.changeWeatherIcon(weather_img, mSceneryDetailItem.getWeather());
		TextView temperature_low_txt = (TextView) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_weather_local_low_temperature_txt);
		temperature_low_txt.setText(mSceneryDetailItem.getTempL() + "°C");
		TextView temperature_high_txt = (TextView) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_weather_local_high_temperature_txt);
		temperature_high_txt.setText("/" + mSceneryDetailItem.getTempH() + "°C");
		TextView official_blog_title_txt = (TextView) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_official_blog_title_txt);
		official_blog_title_txt.setText(mSceneryDetailItem.getIntro());
		TextView official_blog_content_txt = (TextView) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_official_blog_content_txt);
		official_blog_content_txt.setText(Html.fromHtml(mSceneryDetailItem.getDesc()).toString());
		ImageView reservation_img = (ImageView) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_reservation_img);
		// changeAvailableIcon reads "1" as available, so these values are flags while the parking
		// text above shows the same value.
		changeAvailableIcon(reservation_img, mSceneryDetailItem.getReserve());
		ImageView credit_card_img = (ImageView) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_credit_card_img);
		changeAvailableIcon(credit_card_img, mSceneryDetailItem.getCredit());
		ImageView parking_lot_img = (ImageView) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_parking_lot_img);
		changeAvailableIcon(parking_lot_img, mSceneryDetailItem.getParking());
		// Categories other than "9" and "10" are shown now. "9" loads discounts (type 1) and "10"
		// loads art events (type 2), and their page opens later when that entry arrives.
		if ((!mSceneryDetailItem.getCategoryId().equals("10")) && (!mSceneryDetailItem.getCategoryId().equals("9"))) {
			addViewAndDisplay(mSceneryDetailViewLayout, mIndex);
			pushWindowTitle(getString(R.string.sceneryInfo), mCurrentSelectIndex);
		} else if (mSceneryDetailItem.getCategoryId().equals("9"))
			new GetEventsByPoiTask(mId, mSceneryDetailItem.getName(), 1, mIndex).execute();
		else
			new GetEventsByPoiTask(mId, mSceneryDetailItem.getName(), 2, mIndex).execute();
	}

	/**
	 * Does nothing here; a subclass can override it to wire the nearby info button, which is
	 * called only when IS_NEAR_INFO_DISABLE is false.
	 */
	public void setupDisplayNearInfoBtn(Button btn) {
	}

	/**
	 * Only "1" shows the available icon; every other value shows not available.
	 */
	private void changeAvailableIcon(ImageView img, String available) {
		if (available.equals("1"))
			img.setBackgroundResource(R.drawable.ic_available);
		else
			img.setBackgroundResource(R.drawable.ic_not_available);
	}

	protected SpecialEvent mSelectedEvent = null;
	protected String titleForSpecial;

	/**
	 * Turns the last built detail page into a special-event page. It relies on
	 * mSceneryDetailViewLayout from setupSceneryDetailInfo and mSelectedEvent from
	 * GetEventsByPoiTask, so it must run after both.
	 */
	private void modifySceneryDetailInfo(final int index) {
		((LinearLayout) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_common_info_layout)).setVisibility(View.GONE);
		((LinearLayout) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_special_info_layout)).setVisibility(View.VISIBLE);
		((TextView) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_start_date_txt)).setText(mSelectedEvent.getStartDate());
		((TextView) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_end_date_txt)).setText(mSelectedEvent.getEndDate());
		((TextView) mSceneryDetailViewLayout.findViewById(R.id.scenery_detail_view_special_info_txt)).setText(Html.fromHtml(mSelectedEvent.getDesc()).toString());
		// The page is pushed only now, so a category "9" or "10" place without events never shows
		// its detail page.
		addViewAndDisplay(mSceneryDetailViewLayout, index);
		pushWindowTitle(titleForSpecial, index);
	}

	/**
	 * Routes the system back key through the title bar's back logic, so both pop pages the same
	 * way.
	 */
	public void onBackPressed() {
		mButtonBack.performClick();
	}

	/**
	 * The search key is consumed so it does nothing here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Null unless a subclass assigns it; every send is guarded by a null check.
	 */
	protected Handler rightMenuHandler;

	public DefaultLayoutWithMapActivity() {
	}
	/**
	 * bundle holds the data of the message being handled; in_bundle is only cleared by the
	 * dialog's close button.
	 */
	private Bundle bundle = new Bundle();
	private Bundle in_bundle = new Bundle();
	/**
	 * Runs the move, forward and show sequence for traffic event dialogs on the UI thread, each
	 * step as a separate message. A caller starts it with MSG_MOVE_POSITION, microdegree "lat" and
	 * "lng", the event texts, and "next" set to MSG_SHOW_LOADING_INFO_DIALOG.
	 */
	public Handler itemHandler = new Handler() {
		private Dialog dialog;

		@Override
		public void handleMessage(Message msg) {
			Log.e("TEST", "handleMessage");
			if (msg != null) {
				// The message's own Bundle becomes the field, and bundle.clear() below empties it
				// after the switch. Each case therefore copies what it forwards into a new Bundle.
				bundle = msg.getData();
				// 處理資料
				switch (msg.what) {
				// Forwards the event texts as MSG_SHOW_INFO_DIALOG. Any other "next" value ends
				// the chain here.
				case MSG_SHOW_LOADING_DIALOG: {
					Log.e("TEST", "MSG_SHOW_LOADING_DIALOG");
					if(bundle.getInt("next") == MSG_SHOW_INFO_DIALOG){
						Message in_message = Message.obtain();
						in_message.what = MSG_SHOW_INFO_DIALOG;
						Bundle in_bundle = new Bundle();
						in_bundle.putString("location", bundle.getString("location"));
						in_bundle.putString("type", bundle.getString("type"));
						in_bundle.putString("desc", bundle.getString("desc"));
						in_bundle.putString("update_time", bundle.getString("update_time"));
						in_message.setData(in_bundle);
						itemHandler.sendMessage(in_message);
					}
				}
				break;
				// With "next" requesting the dialog, the camera animates and the dialog follows.
				// Otherwise the camera jumps at once and no dialog opens.
				case MSG_MOVE_POSITION: {
					Log.e("TEST", "MSG_MOVE_POSITION");
					Log.e("TEST", bundle.getInt("lat") + " " + bundle.getInt("lng"));
					if(bundle.getInt("next") == MSG_SHOW_LOADING_INFO_DIALOG){
						final Message in_message = Message.obtain();
						in_message.what = MSG_SHOW_LOADING_DIALOG;
						Bundle in_bundle = new Bundle();
						in_bundle.putString("location", bundle.getString("location"));
						in_bundle.putString("type", bundle.getString("type"));
						in_bundle.putString("desc", bundle.getString("desc"));
						in_bundle.putString("update_time", bundle.getString("update_time"));
						in_bundle.putInt("next", MSG_SHOW_INFO_DIALOG);
						in_message.setData(in_bundle);
						LatLng targetPoint = new LatLng(bundle.getInt("lat") / 1E6, bundle.getInt("lng") / 1E6);
						// The message goes out from both onCancel and onFinish, so an interrupted
						// animation still opens the dialog. Only one of the two runs, so the
						// message is sent once.
						mMapView.animateCamera(CameraUpdateFactory.newLatLng(targetPoint), new GoogleMap.CancelableCallback() {

							public void onCancel() {
								itemHandler.sendMessage(in_message);
							}

							public void onFinish() {
								itemHandler.sendMessage(in_message);
							}
						});
					} else {
						LatLng targetPoint = new LatLng(bundle.getInt("lat") / 1E6, bundle.getInt("lng") / 1E6);
						mMapView.moveCamera(CameraUpdateFactory.newLatLng(targetPoint));
					}
				}
				break;
				// Opens the traffic event dialog. Its close button releases mLoading, so another
				// list or marker popup can then open.
				case MSG_SHOW_INFO_DIALOG: {
					Log.e("TEST", "MSG_SHOW_INFO_DIALOG");
					dialog = PopupDialog.createTrafficEventDialog(DefaultLayoutWithMapActivity.this, bundle.getString("location"), bundle.getString("type"), bundle.getString("desc"), bundle.getString("update_time"));
					dialog.show();
					Button btnClose = (Button) dialog.findViewById(R.id.traffic_dialog_close_btn);
					btnClose.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							dialog.dismiss();
							dialog = null;
							mLoading = false;
							bundle.clear();
							in_bundle.clear();
						}
					});
				}
				break;
				}
				// Runs for every message code, which is why each case copies its data before the
				// switch ends.
				bundle.clear();
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Static, so one flag covers all instances. Tasks set it in doInBackground and clear it in
	 * onPostExecute or on cancel; list clicks set it and dialog closes clear it.
	 */
	protected static boolean mLoading = false;

	/**
	 * Lets code outside this class release the flag, for example when it closes a dialog this
	 * class opened.
	 */
	public static void setFinishLoading() {
		mLoading = false;
	}

	/**
	 * The parameter shadows the field. The title is always shown, and it is pushed onto the stack
	 * for that index only when the stack exists, so back navigation can pop it later.
	 */
	protected void pushWindowTitle(String title, int mCurrentSelectIndex) {
		setWindowTitle(title);
		switch (mCurrentSelectIndex) {
		case 0:
			if (firstWindowTitle != null)
				firstWindowTitle.push(title);
			break;
		case 1:
			if (secondWindowTitle != null)
				secondWindowTitle.push(title);
			break;
		case 2:
			if (thirdWindowTitle != null)
				thirdWindowTitle.push(title);
			break;
		case 3:
			if (fourthWindowTitle != null)
				fourthWindowTitle.push(title);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds a place to the user's list on the server. Like the other tasks here, it shows a
	 * cancelable progress dialog, retries up to max_retry_number times while the response is null,
	 * and on a null result offers a retry dialog.
	 */
	protected class AddPoiTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;
		private BasicInstance mResponse;
		private String mPoiId;

		public AddPoiTask(String poiId) {
			mPoiId = poiId;
		}

		protected void onPreExecute() {
			mDialog = new ProgressDialog(DefaultLayoutWithMapActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			// Cancelling only hides the outcome: the request keeps running, and onPostExecute
			// skips every message because cancel is true.
			mDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mLoading = false;
					cancel = true;
				}
			});
		}

		protected Boolean doInBackground(Void... param) {
			mLoading = true;
			List<BasicNameValuePair> params = APIUtils.setupAPIParams(DefaultLayoutWithMapActivity.this);

			params.add(new BasicNameValuePair("poiId", mPoiId));
			// Stops at the first non-null response. With a maximum of 3 and responses null, null,
			// object, three calls are made; three nulls leave mResponse null.
			while ((mResponse == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number))) {
				mResponse = GsonObjectLoader.loadObject(BasicInstance.class, "AddMyPoi", params);
				mRetry++;
			}
			return (mResponse != null) && (!mResponse.getStatus().equals("error")) ? true : false;
		}

		/**
		 * A null response opens the network error dialog, and an "error" status shows the server
		 * error toast. Success shows nothing.
		 */
		protected void onPostExecute(Boolean result) {
			mLoading = false;
			mDialog.dismiss();
			if (!cancel)
				if (mResponse == null)
					setupNoDataDialog();
				else if (mResponse.getStatus().equals("error"))
					PopupDialog.displayServerErrorToast(DefaultLayoutWithMapActivity.this);
		}

		/**
		 * Full-screen dialog that cannot be dismissed by back or an outside touch. The left button
		 * retries with a new task, since an AsyncTask runs only once; the middle one closes it,
		 * and the right one is hidden.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(DefaultLayoutWithMapActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
			CustomButton retryButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn));
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					new AddPoiTask(mPoiId).execute();
					dialog.dismiss();
				}
			});
			CustomButton cancelButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn));
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
			dialog.show();
		}
	}

	/**
	 * Creates or updates a place on the server, with the form photo when one was picked. On
	 * success it shows a create or edit message, sets mRefreshPoiList and pops the form.
	 */
	private class CreateMyPoiTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;
		private BasicInstance basic;
		/**
		 * The field initializer runs before the constructor body, so the base API parameters come
		 * first and the form values follow.
		 */
		private List<BasicNameValuePair> params = APIUtils.setupAPIParams(DefaultLayoutWithMapActivity.this);
		private boolean create;

		private String mId, mName, mAddr, mPhone, mUrl, mIntro, mLat, mLng, mCreditCard, mPark, mReserve;

		public CreateMyPoiTask(String id, String name, String addr, String phone, String url, String intro, String lat, String lng, String creditCard, String park, String reserve,
				boolean create) {
			// "id" is sent only when editing; without it the server receives a new place.
			if (id != null) {
				params.add(new BasicNameValuePair("id", id));
				mId = id;
			}
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("addr", addr));
			params.add(new BasicNameValuePair("phone", phone));
			params.add(new BasicNameValuePair("url", url));
			params.add(new BasicNameValuePair("intro", intro));
			params.add(new BasicNameValuePair("lng", lng));
			params.add(new BasicNameValuePair("lat", lat));
			params.add(new BasicNameValuePair("creditCard", creditCard));
			params.add(new BasicNameValuePair("park", park));
			params.add(new BasicNameValuePair("reserve", reserve));
			mName = name;
			mAddr = addr;
			mPhone = phone;
			mUrl = url;
			mIntro = intro;
			mLat = lat;
			mLng = lng;
			mCreditCard = creditCard;
			mPark = park;
			mReserve = reserve;
			this.create = create;
		}

		protected void onPreExecute() {
			mDialog = new ProgressDialog(DefaultLayoutWithMapActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mLoading = false;
					cancel = true;
				}
			});
		}

		/**
		 * Both branches send a multipart request with one file key, "file". Without a picked photo
		 * the file list is empty.
		 */
		protected Boolean doInBackground(Void... param) {
			mLoading = true;
			if (mThumbFile != null) {
				ArrayList<String> fileKey = new ArrayList<String>();
				fileKey.add("file");
				ArrayList<File> file = new ArrayList<File>();
				file.add(mThumbFile);
				while ((basic == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number))) {
					basic = GsonObjectLoader.loadObject(BasicInstance.class, "CreateMyPoi", params, fileKey, file);
					mRetry++;
				}
			} else {
				ArrayList<String> fileKey = new ArrayList<String>();
				fileKey.add("file");
				ArrayList<File> file = new ArrayList<File>();
				while ((basic == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number))) {
					basic = GsonObjectLoader.loadObject(BasicInstance.class, "CreateMyPoi", params, fileKey, file);
					mRetry++;
				}
			}
			return (basic != null) && (!basic.getStatus().equals("error")) ? true : false;
		}

		/**
		 * On success the back press runs with mSceneryInEditPage false, so it pops the form like a
		 * normal back.
		 */
		protected void onPostExecute(Boolean result) {
			mLoading = false;
			mDialog.dismiss();
			if (!cancel)
				if (basic == null)
					setupNoDataDialog();
				else if (basic.getStatus().equals("error"))
					PopupDialog.displayServerErrorToast(DefaultLayoutWithMapActivity.this);
				else {
					if (create)
						PopupDialog.createCustomToast(DefaultLayoutWithMapActivity.this, getString(R.string.complete), getString(R.string.createComplete));
					else
						PopupDialog.createCustomToast(DefaultLayoutWithMapActivity.this, getString(R.string.complete), getString(R.string.editComplete));
					mRefreshPoiList = true;
					mSceneryInEditPage = false;
					mButtonBack.performClick();
				}
		}

		/**
		 * Retry rebuilds the task from the stored values, because the params list cannot be run
		 * again through a new task.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(DefaultLayoutWithMapActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
			CustomButton retryButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn));
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					new CreateMyPoiTask(mId, mName, mAddr, mPhone, mUrl, mIntro, mLat, mLng, mCreditCard, mPark, mReserve, create).execute();
					dialog.dismiss();
				}
			});
			CustomButton cancelButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn));
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
			dialog.show();
		}
	}

	/**
	 * Decodes the photo scaled to at least 70 pixels on each side. For 1000×800 the halving gives
	 * 500×400, 250×200 and 125×100; 62 is below 70, so it stops with inSampleSize 8. A missing
	 * file returns null.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(new FileInputStream(f), null, o);

			// Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE = 70;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// Halving continues only while both halves stay at least 70, so the power-of-two scale
			// never takes a side below that.
			while (true) {
				if ((width_tmp / 2 < REQUIRED_SIZE) || (height_tmp / 2 < REQUIRED_SIZE))
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
		} catch (FileNotFoundException e) {
		}
		return bitmap;
	}

	/**
	 * Looks up the file path behind a content URI by querying the media DATA column and reading
	 * the first row.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Only a successful pick from SELECT_IMAGE with a URI is used; the file is kept for upload and
	 * its thumbnail replaces the form image.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == SELECT_IMAGE) && (resultCode == RESULT_OK) && (data != null) && (data.getData() != null)) {
			mThumbFile = new File(getRealPathFromURI(data.getData()));
			mEditThumb.setImageBitmap(decodeFile(mThumbFile));
		}
	}

	/**
	 * Shows the shared progress dialog, which the user cannot cancel; closeProgressBar must be
	 * called to remove it.
	 */
	public void displayProgressBar() {
		mProgressDialog.show();
	}

	public void closeProgressBar() {
		mProgressDialog.dismiss();
	}

	/**
	 * Loads one page of nearby traffic events for the device location. On success it switches the
	 * panel from categories to the event list, appends the page to mNearEvents and rebuilds the
	 * list in the layout it was given.
	 */
	private class LoadTrafficEventTask extends AsyncTask<LinearLayout, Void, Void> {
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;
		private NearTrafficEvents mEvents;
		private LinearLayout mLayout;

		protected void onPreExecute() {
			mDialog = new ProgressDialog(DefaultLayoutWithMapActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mLoading = false;
					cancel = true;
				}
			});
		}

		/**
		 * The target layout is kept so that onPostExecute and the retry dialog use the same list.
		 */
		protected Void doInBackground(LinearLayout... param) {
			mLoading = true;
			mLayout = param[0];
			List<BasicNameValuePair> http_params = APIUtils.setupAPIParamsWithLocation(DefaultLayoutWithMapActivity.this);
			// Requests page mTrafficNextPageNo. Results are added after the rows already held,
			// and then the whole list is rebuilt.
			http_params.add(new BasicNameValuePair("pageNo", Integer.toString(mTrafficNextPageNo)));
			while ((mEvents == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number))) {
				mEvents = GsonObjectLoader.loadObject(NearTrafficEvents.class, "GetNearTrafficEvents", http_params);
				mRetry++;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			mLoading = false;
			mDialog.dismiss();
			if (!cancel)
				if (mEvents == null)
					setupNoDataDialog();
				else if (mEvents.getStatus().equals("error"))
					PopupDialog.displayServerErrorToast(DefaultLayoutWithMapActivity.this);
				else {
					mTrafficBackToCategory.setVisibility(View.VISIBLE);
					mTrafficBackToCategory.setText(getResources().getString(R.string.trafficEvent));
					mTrafficListCategory.setVisibility(View.GONE);
					// Storing the next page number now means the rebuilt list shows the load-more
					// row only if the server named another page.
					mTrafficNextPageNo = mEvents.getNextPageNo();
					if (mNearEvents == null)
						mNearEvents = mEvents;
					else
						mNearEvents.getEvents().addAll(mEvents.getEvents());
					// The panel shows the no-data text for an empty list and an updating text for
					// a single "update" entry; in either case the old list is not rebuilt.
					if (mNearEvents.getEvents().size() == 0) {
						mTrafficNoInfo.setVisibility(View.VISIBLE);
						mTrafficNoInfo.setText(R.string.no_traffic_data);
					} else if ((mNearEvents.getEvents().size() == 1) && (mNearEvents.getEvents().get(0).getType().equals("update"))) {
						mTrafficNoInfo.setVisibility(View.VISIBLE);
						mTrafficNoInfo.setText(R.string.data_updating);
					} else {
						mTrafficNoInfo.setVisibility(View.GONE);
						mListTraffic.setVisibility(View.VISIBLE);
						setupListTraffic(mLayout);
					}
				}
		}

		/**
		 * Retry runs a new task on the same layout with the same page number, since
		 * mTrafficNextPageNo changes only on success.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(DefaultLayoutWithMapActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
			CustomButton retryButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn));
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					new LoadTrafficEventTask().execute(mLayout);
					dialog.dismiss();
				}
			});
			CustomButton cancelButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn));
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
			dialog.show();
		}
	}

	/**
	 * Loads one page of nearby cameras in the same way as LoadTrafficEventTask, appending to
	 * mNearCameras and rebuilding the list with setupListCamera.
	 */
	private class LoadTrafficCameraTask extends AsyncTask<LinearLayout, Void, Void> {
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;
		private NearCamera mCamera;
		private LinearLayout mLayout;

		protected void onPreExecute() {
			mDialog = new ProgressDialog(DefaultLayoutWithMapActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mLoading = false;
					cancel = true;
				}
			});
		}

		protected Void doInBackground(LinearLayout... param) {
			mLoading = true;
			mLayout = param[0];
			List<BasicNameValuePair> http_params = APIUtils.setupAPIParamsWithLocation(DefaultLayoutWithMapActivity.this);
			http_params.add(new BasicNameValuePair("pageNo", Integer.toString(mTrafficNextPageNo)));
			while ((mCamera == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number))) {
				mCamera = GsonObjectLoader.loadObject(NearCamera.class, "GetNearCamera", http_params);
				mRetry++;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			mLoading = false;
			mDialog.dismiss();
			if (!cancel)
				if (mCamera == null)
					setupNoDataDialog();
				else if (mCamera.getStatus().equals("error"))
					PopupDialog.displayServerErrorToast(DefaultLayoutWithMapActivity.this);
				else {
					mTrafficBackToCategory.setVisibility(View.VISIBLE);
					mTrafficBackToCategory.setText(getResources().getString(R.string.realTimeCamera));
					mTrafficListCategory.setVisibility(View.GONE);
					mTrafficNextPageNo = mCamera.getNextPageNo();
					if (mNearCameras == null)
						mNearCameras = mCamera;
					else
						mNearCameras.getCameras().addAll(mCamera.getCameras());
					// An empty camera list shows the no-info view with whatever text it already
					// holds, as no text is set here.
					if (mNearCameras.getCameras().size() == 0)
						mTrafficNoInfo.setVisibility(View.VISIBLE);
					else {
						mTrafficNoInfo.setVisibility(View.GONE);
						mListTraffic.setVisibility(View.VISIBLE);
						setupListCamera(mLayout);
					}
				}
		}

		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(DefaultLayoutWithMapActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
			CustomButton retryButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn));
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					new LoadTrafficCameraTask().execute(mLayout);
					dialog.dismiss();
				}
			});
			CustomButton cancelButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn));
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
			dialog.show();
		}
	}

	/**
	 * Loads special entries for a place by type: 0, 1 or 2 select one of three endpoints. The
	 * first entry becomes mSelectedEvent and is shown on the existing detail page.
	 */
	protected class GetEventsByPoiTask extends AsyncTask<Void, Void, SpecialEvents> {
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;
		private String mPoiId, mTitle;
		private int mType, mIndex;

		public GetEventsByPoiTask(String poi_id, String title, int type, int index) {
			mPoiId = poi_id;
			mTitle = title;
			mType = type;
			mIndex = index;
		}

		protected void onPreExecute() {
			mDialog = new ProgressDialog(DefaultLayoutWithMapActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mLoading = false;
					cancel = true;
				}
			});
		}

		protected SpecialEvents doInBackground(Void... arg0) {
			List<BasicNameValuePair> params = APIUtils.setupAPIParams(DefaultLayoutWithMapActivity.this);
			params.add(new BasicNameValuePair("poiId", mPoiId));
			SpecialEvents events = null;
			// Any other type makes no request and returns null, which shows the network error
			// dialog.
			if (mType == 0)
				while ((events == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number))) {
					events = GsonObjectLoader.loadObject(SpecialEvents.class, "GetLuxgenByPoiId", params);
					mRetry++;
				}
			else if (mType == 1)
				while ((events == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number))) {
					events = GsonObjectLoader.loadObject(SpecialEvents.class, "GetDiscountsByPoiId", params);
					mRetry++;
				}
			else if (mType == 2)
				while ((events == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number))) {
					events = GsonObjectLoader.loadObject(SpecialEvents.class, "GetArtsByPoiId", params);
					mRetry++;
				}
			return events;
		}

		protected void onPostExecute(SpecialEvents result) {
			mLoading = false;
			mDialog.dismiss();
			if (!cancel)
				if (result == null)
					setupNoDataDialog();
				else if (result.getStatus().equals("error"))
					PopupDialog.displayServerErrorToast(DefaultLayoutWithMapActivity.this);
				else {
					// Types 0 and 1 both read the discount list and type 2 reads the art list. An
					// empty list shows its toast and no page is pushed.
					if (mType == 0) {
						if ((result.getDiscounts() == null) || (result.getDiscounts().size() == 0)) {
							PopupDialog.createCustomToast(DefaultLayoutWithMapActivity.this, "", getString(R.string.noLuxgenData));
							return;
						}
						mSelectedEvent = result.getDiscounts().get(0);
						titleForSpecial = getString(R.string.discountInfo);
					} else if (mType == 1) {
						if ((result.getDiscounts() == null) || (result.getDiscounts().size() == 0)) {
							PopupDialog.createCustomToast(DefaultLayoutWithMapActivity.this, "", getString(R.string.noDiscountData));
							return;
						}
						mSelectedEvent = result.getDiscounts().get(0);
						titleForSpecial = getString(R.string.discountInfo);
					} else if (mType == 2) {
						if ((result.getArts() == null) || (result.getArts().size() == 0)) {
							PopupDialog.createCustomToast(DefaultLayoutWithMapActivity.this, "", getString(R.string.noArtData));
							return;
						}
						mSelectedEvent = result.getArts().get(0);
						titleForSpecial = getString(R.string.artEventInfo);
					}
					// With isSpecial true this leads straight to modifySceneryDetailInfo, which
					// pushes the detail page.
					setupSceneryDetailInformation(mSelectedEvent.getId(), mIndex, true);
				}
		}

		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(DefaultLayoutWithMapActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
			CustomButton retryButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn));
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					new GetEventsByPoiTask(mPoiId, mTitle, mType, mIndex).execute();
					dialog.dismiss();
				}
			});
			CustomButton cancelButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn));
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
			dialog.show();
		}
	}

	/**
	 * Fetches a place's details. On success it stores them in the static mSceneryDetailItem and
	 * builds the detail page on stack mIndex.
	 */
	private class LoadPoiDetailTask extends AsyncTask<Void, Void, Void> {
		private Poi item;
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;
		private String mId;
		private int mIndex;

		public LoadPoiDetailTask(String id, int index) {
			mId = id;
			mIndex = index;
		}

		/**
		 * The nearby list of the previous detail is dropped before the new one loads.
		 */
		protected void onPreExecute() {
			mSceneryNearPois = null;
			mDialog = new ProgressDialog(DefaultLayoutWithMapActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mLoading = false;
					cancel = true;
				}
			});
		}

		protected Void doInBackground(Void... param) {
			mLoading = true;
			List<BasicNameValuePair> params = APIUtils.setupAPIParams(DefaultLayoutWithMapActivity.this);
			params.add(new BasicNameValuePair("poiId", mId));
			while ((item == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number))) {
				item = GsonObjectLoader.loadObject(Poi.class, "GetPOIDetail", params);
				mRetry++;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			mLoading = false;
			mDialog.dismiss();
			if (!cancel)
				if (item == null)
					setupNoDataDialog();
				else if (item.getStatus().equals("error"))
					PopupDialog.displayServerErrorToast(DefaultLayoutWithMapActivity.this);
				else {
					// The static field must be set before setupSceneryDetailInfo runs, because the
					// page is built from it.
					mSceneryDetailItem = item;
					setupSceneryDetailInfo(mId, mIndex);
				}
		}

		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(DefaultLayoutWithMapActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
			CustomButton retryButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn));
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					new LoadPoiDetailTask(mId, mIndex).execute();
					dialog.dismiss();
				}
			});
			CustomButton cancelButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn));
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
			dialog.show();
		}
	}

	/**
	 * Reverse-geocodes a point into the form's address field, showing the shared progress dialog
	 * meanwhile. An IOException leaves the text empty, and the field is then set to that empty
	 * text.
	 */
	private class LoadAddressTask extends AsyncTask<Void, Void, Void> {
		private String mAddress = "";
		private GeoPoint mLocation;

		public LoadAddressTask(GeoPoint location) {
			mLocation = location;
		}

		protected void onPreExecute() {
			mProgressDialog.show();
		}

		protected Void doInBackground(Void... params) {
			Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
			try {
				// Only the first match is asked for.
				List<Address> addresses = geoCoder.getFromLocation(mLocation.getLatitudeE6() / 1E6, mLocation.getLongitudeE6() / 1E6, 1);
				if (addresses.size() > 0) {
					if (addresses.get(0).getMaxAddressLineIndex() > 0) {
						for (int i = 0; i < addresses.get(0).getMaxAddressLineIndex(); i++)
							mAddress = (mAddress + addresses.get(0).getAddressLine(i));
						return null;
					}
					mAddress = (mAddress + addresses.get(0).getAddressLine(0));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * The result goes to whichever address field mAddressText holds now.
		 */
		protected void onPostExecute(Void params) {
			mProgressDialog.dismiss();
			mAddressText.setText(mAddress);
		}
	}

	/**
	 * Loads a place for the edit form. doInBackground stores it in mEditPoi and returns true only
	 * for a response without an error status. The subclass in setupSceneryEdit fills the form
	 * after this onPostExecute runs.
	 */
	private class LoadEditPoiTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;
		private String mId;
		private Poi item;

		public LoadEditPoiTask(String id) {
			mId = id;
		}

		protected void onPreExecute() {
			mDialog = new ProgressDialog(DefaultLayoutWithMapActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mLoading = false;
					cancel = true;
				}
			});
		}

		protected Boolean doInBackground(Void... param) {
			mLoading = true;
			List<BasicNameValuePair> params = APIUtils.setupAPIParams(DefaultLayoutWithMapActivity.this);
			params.add(new BasicNameValuePair("poiId", mId));
			while ((item == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number))) {
				item = GsonObjectLoader.loadObject(Poi.class, "GetPOIDetail", params);
				mRetry++;
			}
			// mEditPoi is set from the background thread, before onPostExecute in
			// setupSceneryEdit reads it.
			if ((item != null) && (!item.getStatus().equals("error"))) {
				mEditPoi = item;
				return true;
			}
			return false;
		}

		/**
		 * Reports failures only; filling the form on success is left to the subclass.
		 */
		protected void onPostExecute(Boolean result) {
			mLoading = false;
			mDialog.dismiss();
			if (!cancel)
				if (item == null)
					setupNoDataDialog();
				else if (item.getStatus().equals("error"))
					PopupDialog.displayServerErrorToast(DefaultLayoutWithMapActivity.this);
		}

		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(DefaultLayoutWithMapActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
			CustomButton retryButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn));
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					new LoadEditPoiTask(mId).execute();
					dialog.dismiss();
				}
			});
			CustomButton cancelButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn));
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
			dialog.show();
		}
	}

	protected boolean FROM_ART_DISCOUNT = false;

	/**
	 * Deletes one of the user's places by id, with the shared progress, retry and error handling;
	 * success shows a finished-delete message.
	 */
	public class DeletePoiTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;
		private BasicInstance mResponse;
		private String mPoiId;

		public DeletePoiTask(String poiId) {
			mPoiId = poiId;
		}

		protected void onPreExecute() {
			mDialog = new ProgressDialog(DefaultLayoutWithMapActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mLoading = false;
					cancel = true;
				}
			});
		}

		protected Boolean doInBackground(Void... param) {
			mLoading = true;
			List<BasicNameValuePair> params = APIUtils.setupAPIParams(DefaultLayoutWithMapActivity.this);

			params.add(new BasicNameValuePair("poiId", mPoiId));
			while ((mResponse == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number))) {
				mResponse = GsonObjectLoader.loadObject(BasicInstance.class, "DeleteMyPoi", params);
				mRetry++;
			}
			return (mResponse != null) && (!mResponse.getStatus().equals("error")) ? true : false;
		}

		protected void onPostExecute(Boolean result) {
			mLoading = false;
			mDialog.dismiss();
			if (!cancel)
				if (mResponse == null)
					setupNoDataDialog();
				else if (mResponse.getStatus().equals("error"))
					PopupDialog.displayServerErrorToast(DefaultLayoutWithMapActivity.this);
				else
					PopupDialog.createCustomToast(DefaultLayoutWithMapActivity.this, getResources().getString(R.string.btnFinish), getResources().getString(R.string.finishDelete));
		}

		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(DefaultLayoutWithMapActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
			CustomButton retryButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn));
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					new DeletePoiTask(mPoiId).execute();
					dialog.dismiss();
				}
			});
			CustomButton cancelButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn));
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
			dialog.show();
		}
	}

	/**
	 * Adds a trip to the user's trips with the shared progress, retry and error handling; success
	 * shows the collect-complete message.
	 */
	public class AddToMyTripTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;
		private BasicInstance mResponse;
		private String mTripId;

		public AddToMyTripTask(String tripId) {
			mTripId = tripId;
		}

		protected void onPreExecute() {
			mDialog = new ProgressDialog(DefaultLayoutWithMapActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mLoading = false;
					cancel = true;
				}
			});
		}

		protected Boolean doInBackground(Void... param) {
			mLoading = true;
			List<BasicNameValuePair> params = APIUtils.setupAPIParams(DefaultLayoutWithMapActivity.this);

			params.add(new BasicNameValuePair("tripId", mTripId));
			while ((mResponse == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number))) {
				mResponse = GsonObjectLoader.loadObject(BasicInstance.class, "AddToMyTrip", params);
				mRetry++;
			}
			return (mResponse != null) && (!mResponse.getStatus().equals("error")) ? true : false;
		}

		protected void onPostExecute(Boolean result) {
			mLoading = false;
			mDialog.dismiss();
			if (!cancel)
				if (mResponse == null)
					setupNoDataDialog();
				else if (mResponse.getStatus().equals("error"))
					PopupDialog.displayServerErrorToast(DefaultLayoutWithMapActivity.this);
				else
					PopupDialog.createCustomToast(DefaultLayoutWithMapActivity.this, getString(R.string.complete), getString(R.string.collectComplete));
		}

		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(DefaultLayoutWithMapActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
			CustomButton retryButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn));
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					new AddToMyTripTask(mTripId).execute();
					dialog.dismiss();
				}
			});
			CustomButton cancelButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn));
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
			dialog.show();
		}
	}

	/**
	 * Removes a trip from the user's trips with the shared progress, retry and error handling;
	 * success shows the finished-delete message.
	 */
	public class DeleteFromMyTripTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mDialog;
		private boolean cancel = false;
		private int mRetry = 0;
		private BasicInstance mResponse;
		private String mTripId;

		public DeleteFromMyTripTask(String tripId) {
			mTripId = tripId;
		}

		protected void onPreExecute() {
			mDialog = new ProgressDialog(DefaultLayoutWithMapActivity.this);
			mDialog.setTitle(getResources().getString(R.string.loadingTitle));
			mDialog.setMessage(getResources().getString(R.string.loadingContent));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.show();
			mDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mLoading = false;
					cancel = true;
				}
			});
		}

		protected Boolean doInBackground(Void... param) {
			mLoading = true;
			List<BasicNameValuePair> params = APIUtils.setupAPIParams(DefaultLayoutWithMapActivity.this);

			params.add(new BasicNameValuePair("tripId", mTripId));
			while ((mResponse == null) && (mRetry < getResources().getInteger(R.integer.max_retry_number))) {
				mResponse = GsonObjectLoader.loadObject(BasicInstance.class, "DeleteFromMyTrip", params);
				mRetry++;
			}
			return (mResponse != null) && (!mResponse.getStatus().equals("error")) ? true : false;
		}

		protected void onPostExecute(Boolean result) {
			mLoading = false;
			mDialog.dismiss();
			if (!cancel)
				if (mResponse == null)
					setupNoDataDialog();
				else if (mResponse.getStatus().equals("error"))
					PopupDialog.displayServerErrorToast(DefaultLayoutWithMapActivity.this);
				else
					PopupDialog.createCustomToast(DefaultLayoutWithMapActivity.this, getResources().getString(R.string.btnFinish), getResources().getString(R.string.finishDelete));
		}

		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(DefaultLayoutWithMapActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.exit_warning_dialog_layout);
			dialog.setCancelable(false);
			((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
			CustomButton retryButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn));
			retryButton.setText(R.string.ecofootprint_upload_retry);
			retryButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					new DeleteFromMyTripTask(mTripId).execute();
					dialog.dismiss();
				}
			});
			CustomButton cancelButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn));
			cancelButton.setText(R.string.btnConfirm);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
			dialog.show();
		}
	}

	/**
	 * Moves the map layout from the current stack to stack index and shows it, leaving a
	 * placeholder behind so the current stack keeps its page count.
	 */
	protected void removeAndAddMap(int index) {
		holdMapPosition(mChildViewFlipper);
		addViewAndDisplay(mMapViewLayout, index);
	}

	/**
	 * An empty placeholder takes the map's position in parent, if it is there, so the other pages
	 * keep their indices while the map moves elsewhere.
	 */
	private void holdMapPosition(ViewGroup parent) {
		int position = parent.indexOfChild(mMapViewLayout);
		if (position != -1) {
			LinearLayout mMapViewHolder = new LinearLayout(this);
			mMapViewHolder.setTag("MapViewHolder");
			parent.removeViewAt(position);
			parent.addView(mMapViewHolder, position);
		}
	}

	/**
	 * Replaces the current stack's top page with the map layout, for example the placeholder. The
	 * map layout must have no parent by then, or addView throws.
	 */
	protected void insertMapBack() {
		mChildViewFlipper.removeViewAt(mChildViewFlipper.getChildCount() - 1);
		mChildViewFlipper.addView(mMapViewLayout);
	}

	/**
	 * Re-creates a camera dialog that was on screen before the pause, dismissing the hidden old
	 * one first so only one remains.
	 */
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		UserInfo.setForeground(true);
		Log.i(TAG, Boolean.toString(IS_DISPLAY_CAMERA));
		if (IS_DISPLAY_CAMERA && mCameraDialog != null) {
			Log.i(TAG, "Camera Restored");
			mCameraDialog.dismiss();
			setupCamera();
		}
	}

	/**
	 * hide keeps the dialog object, so onResume can find it through mCameraDialog.
	 */
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPaused");

		UserInfo.setForeground(false);
		Log.i(TAG, Boolean.toString(IS_DISPLAY_CAMERA));
		if (IS_DISPLAY_CAMERA && mCameraDialog != null) {
			Log.i(TAG, "Camera Dismissed");
			mCameraDialog.hide();
		}

	}

	protected void onStop() {
		super.onStop();
		if (!UserInfo.isForeground()) {
			UserInfo.setForeground(false);
		}
	}

	/**
	 * Overlay from the older map API that lets the user drag a marker to a new place. Each drop
	 * stores the new point in mEditLocation and shows the coordinates in the text view passed in.
	 */
	private class SitesOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> items = new ArrayList<OverlayItem>();
		private Drawable marker = null;
		private OverlayItem inDrag = null;
		private ImageView dragImage = null;
		private int xDragImageOffset = 0;
		private int yDragImageOffset = 0;
		private int xDragTouchOffset = 0;
		private int yDragTouchOffset = 0;
		private TextView mDisplayText = null;

		public SitesOverlay(Drawable marker, TextView text) {
			super(marker);
			this.marker = marker;
			mDisplayText = text;
			// The drag image comes from the activity layout with id drag and is shown only while a
			// drag is in progress.
			dragImage = (ImageView) findViewById(R.id.drag);
		}

		public void addOverlay(OverlayItem overlay) {
			items.add(overlay);
			// populate must follow every change to items, because the older map API reads items
			// through size and createItem only when populate is called.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			boundCenterBottom(marker);
		}

		public int size() {
			return items.size();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			final int action = event.getAction();
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			boolean result = false;
			if (action == MotionEvent.ACTION_DOWN) {
				for (OverlayItem item : items) {
					GeoPoint itemPoint = item.getPoint();
					LatLng targetPoint = new LatLng(itemPoint.getLatitudeE6() / 1E6, itemPoint.getLongitudeE6() / 1E6);
					Point p = new Point(0, 0);
					mMapView.getProjection().toScreenLocation(targetPoint);
					if (hitTest(item, marker, x - p.x, y - p.y)) {
						result = true;
						inDrag = item;
						items.remove(inDrag);
						populate();
						xDragTouchOffset = 0;
						yDragTouchOffset = 0;
						setDragImagePosition(p.x, p.y);
						dragImage.setVisibility(View.VISIBLE);
						xDragTouchOffset = x - p.x;
						yDragTouchOffset = y - p.y;
						break;
					}
				}
			} else if (action == MotionEvent.ACTION_MOVE && inDrag != null) {
				setDragImagePosition(x, y);
				Point fp = new Point(x - xDragTouchOffset, y - yDragTouchOffset);
				LatLng pt = mMapView.getProjection().fromScreenLocation(fp);
				mDisplayText.setText(MessageFormat.format(getString(R.string.displayLocation), pt.latitude, pt.longitude));
				result = true;
			} else if (action == MotionEvent.ACTION_UP && inDrag != null) {
				Point fp = new Point(x - xDragTouchOffset, y - yDragTouchOffset);
				dragImage.setVisibility(View.GONE);
				LatLng pt = mMapView.getProjection().fromScreenLocation(fp);
				// Degrees go back to integer microdegrees: 24.5 becomes 24500000, with any
				// remaining fraction cut off.
				GeoPoint gp = new GeoPoint((int) (pt.latitude * 1E6), (int) (pt.longitude * 1E6));
				mEditLocation = gp;
				OverlayItem toDrop = new OverlayItem(gp, inDrag.getTitle(), inDrag.getSnippet());
				items.add(toDrop);
				populate();
				inDrag = null;
				result = true;
			}
			return result || super.onTouchEvent(event, mapView);
		}

		/**
		 * Positions the drag image through its top and left margins, minus both the image and
		 * touch offsets, so the image stays put under the finger.
		 */
		private void setDragImagePosition(int x, int y) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dragImage.getLayoutParams();
			lp.setMargins(x - xDragImageOffset - xDragTouchOffset, y - yDragImageOffset - yDragTouchOffset, 0, 0);
			dragImage.setLayoutParams(lp);
		}
	}
}
