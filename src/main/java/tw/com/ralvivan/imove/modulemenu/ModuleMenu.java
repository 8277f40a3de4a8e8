/*
 * Full-screen activity that shows the module ids returned for the current user as pages of eight
 * in a horizontally scrolling ScrollMenuLayout. Prev and next buttons and a numerator/denominator
 * page indicator are kept in step through the layout's screen-change callback. onCreate wires the
 * drag view first, because both the page menus and the shortcut bar are handed that same view,
 * then builds the pages and starts a background location upload. Extras from the starting intent,
 * or from a later intent delivered to onNewIntent, are routed by their CALLER and ACTION values.
 * Depending on those values, the code opens another activity or registers a CANMesgManager
 * listener that reports changed values to the server.
 */
package tw.com.ralvivan.imove.modulemenu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.CANMesgManager;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.SystemLocation;
import tw.com.ralvivan.imove.component.IDismissDialog;
import tw.com.ralvivan.imove.component.ProgressDialogHandler;
import tw.com.ralvivan.imove.component.message.MessageActivity;
import tw.com.ralvivan.imove.component.mycar.MyCarActivity;
import tw.com.ralvivan.imove.login.LoginActivity2;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.model.BasicInstance;

/**
 * Implements IDismissDialog through dismissDialog, which closes the static progress dialog.
 */
public class ModuleMenu extends Activity implements IDismissDialog {
	public static final String PREFERENCES = "MAIN_MENU";
	public static final String MENU_KEY = "selectMenu";
	/**
	 * Static, so all instances see the same IndexMenu pages; createMenus clears and refills it,
	 * and the page buttons call init on every entry after each page change.
	 */
	public static List<IndexMenu> mMenus = new ArrayList<IndexMenu>();
	protected static final String TAG = "ModuleMenu";

	/**
	 * Item count kept as a BigDecimal so createMenus can divide it with round-up into mPages.
	 */
	private BigDecimal mIdLength;
	private ViewGroup mRootView;
	/**
	 * Set by createMenus and read by the page buttons and the screen-change listener, so it must
	 * be set before any of them fire.
	 */
	private int mPages;
	private ScrollMenuLayout mScrollLayout;
	private ModuleImageView mDragBtn;
	private ShortcutBar mShortcutBar;
	private TextView mNumerator, mDenominator;
	private ImageButton mPrevBtn, mNextBtn;
	
	private ProgressDialogHandler mProgressDialogHandler = new ProgressDialogHandler();
	/**
	 * Static, so dismissDialog closes the dialog last shown by any instance.
	 */
	private static ProgressDialog mProgressDialog = null;
	
	@Override
	public void dismissDialog() {
		// The null check covers the case where showLoadingDialog never ran, and isShowing skips a
		// dialog that is already closed.
		if ( mProgressDialog != null && mProgressDialog.isShowing() ) {
	        mProgressDialog.dismiss();
	    }
	}
	
	/**
	 * The context must be an Activity, because it is cast to one to post the dialog creation onto
	 * that activity's UI thread; any other context throws ClassCastException.
	 */
	public void showLoadingDialog(Context context){
		final Context context2 = context;
		((Activity) context).runOnUiThread(new Runnable(){
			@Override
			public void run(){
				Log.i(TAG, "showLoadingDialog");
				// Each call builds a new dialog and overwrites the static reference, so
				// dismissDialog can close only the latest one.
				mProgressDialog = new ProgressDialog(context2);
				mProgressDialog.setTitle(context2.getResources().getString(R.string.loadingTitle));
				mProgressDialog.setMessage(context2.getResources().getString(R.string.loadingContent));
				mProgressDialog.show();
			}
			
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this step has to stay ahead
		// of the layout choice below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Display display = this.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		
		// Only a display reporting exactly 960 wide by 540 high gets the dedicated layout; any
		// other size, including 540 by 960, uses the default one.
		if(height == 540 && width == 960){
			setContentView(R.layout.modulemenu_960);
		}else{
			setContentView(R.layout.modulemenu);
		}

		/* 初始化拖曳的事件 */
		initDragEvent();

		/* 初始化選項 */
		initMenu();

		/* 初始化捷徑列 */
		initShortcutBar();
		
		// Starts an upload only if a location is already known, and onCreate does not wait for it.
		uploadLocationToServer();
		
		// Extras are null when the activity is started without any, and then no caller routing
		// runs.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			/* For processing intent, or menu item */
			processBundle(bundle);
		}
	}

	/**
	 * A notification caller opens MessageActivity, a second caller opens MyCarActivity with the
	 * 24H_ShortCut action, and a third caller registers a CANMesgManager listener when its ACTION
	 * is one of six known values.
	 */
	private void processBundle(Bundle bundle) {
		
		String strCaller = bundle.getString("CALLER") == null ? "" : bundle.getString("CALLER");
		
		String strAction = bundle.getString("ACTION");
		
		Log.i(TAG, "Bundle Caller=" + strCaller);
		Log.i(TAG, "Bundle =" + strAction);
		
		// strCaller falls back to an empty string when "CALLER" is missing, so such a bundle
		// matches no caller; the three caller checks are independent ifs, not else-ifs.
		if (strCaller.equals("Notification")) {
			Intent nextIntent = new Intent();
			
			// SINGLE_TOP together with CLEAR_TOP delivers the intent to an existing
			// MessageActivity and closes the activities above it, instead of stacking a new copy.
			nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			Bundle notificationBundle = new Bundle();
			notificationBundle.putString("ACTION", "OpenMessage");
			// These place values are read from getIntent(), the activity's current intent, not
			// from the bundle passed in.
			notificationBundle.putString("poiName", getIntent().getStringExtra("poiName"));
			notificationBundle.putString("lat", getIntent().getStringExtra("lat"));
			notificationBundle.putString("lng", getIntent().getStringExtra("lng"));
			nextIntent.putExtras(notificationBundle);
			nextIntent.setClass(this, MessageActivity.class);
			
			startActivity(nextIntent);
		}
		
		if(strCaller.equals("com.caltazo.navi")){
			Intent nextIntent = new Intent();
			
			Bundle haitidBundle = new Bundle();
			haitidBundle.putString("ACTION", "24H_ShortCut");
			
			nextIntent.putExtras(haitidBundle);
			nextIntent.setClass(this, MyCarActivity.class);
			
			startActivity(nextIntent);
		}
		
		if(strCaller.equals("com.htc.android.ralvivan") &&
		   !strAction.equals("24H_ShortCut") &&
		   !strAction.equals("MAIN")){
			
			// -1 marks an ACTION with no code, and then nothing is registered.
			int canMessage = -1;
			
			// These six codes are the same ones every switch in the listener below handles, so
			// adding an action means extending each of those switches too.
			if(strAction.equals("24H_ABS_FAILED")){ canMessage = 8532480;
			}else if(strAction.equals("24H_OILPRESSURELED")){ canMessage = 8532481;
			}else if(strAction.equals("24H_CHARGE")){ canMessage = 8532482;
			}else if(strAction.equals("24H_SRSLED")){ canMessage = 8532483;
			}else if(strAction.equals("24H_LOWBRAKEFLUID_STA")){ canMessage = 8532484;
			}else if(strAction.equals("24H_CAN_ETCU_SVL")){ canMessage = 8532485; }
			
			if(canMessage != -1){

				// A value of "0" is only stored. Any other value is sent to the server only if the
				// stored value was "0" or empty, and is then stored. Example: with "0" stored, an
				// update of "1" sends once and stores "1"; a second "1" finds "1" stored and sends
				// nothing.
				CANMesgManager.CANMesgManagerUpdateListener updateListener = new CANMesgManager.CANMesgManagerUpdateListener(){

					@Override
					public void onUpdate(String value, int msg) {
						Log.i("LoginActivity.CANMesgManager", "Value=" + value);
						this.sendOBUmessage(value, msg);
					}
					
					private void sendOBUmessage(String value, int msg){
						UserInfo aUserInfo = UserInfo.getUser(getBaseContext());
						if(value.equals("0")){
							this.saveCanMessage(value, msg, aUserInfo);
						}else{
							String savedMsgValue = "";
							switch (msg){
							case 8532480: savedMsgValue = aUserInfo.getObuABSFailed(); break;
							case 8532481: savedMsgValue = aUserInfo.getObuOilPressureLED(); break;
							case 8532482: savedMsgValue = aUserInfo.getObuCharge(); break;
							case 8532483: savedMsgValue = aUserInfo.getObuSRSLED(); break;
							case 8532484: savedMsgValue = aUserInfo.getObuLowerBreakFluidSTA(); break;
							case 8532485: savedMsgValue = aUserInfo.getObuCanETCUSVL(); break;
							}
							if(savedMsgValue.equals("0") || savedMsgValue.equals("")){
								this.sendOBUMessageToServer(msg);
							}
							this.saveCanMessage(value, msg, aUserInfo);
							
						}
					}
					
					// Writes the value into the UserInfo field for this code; a code outside the
					// six changes nothing.
					private void saveCanMessage(String value, int msg, UserInfo aUserInfo){
						switch (msg){
						case 8532480: aUserInfo.setObuABSFailed(value); break;
						case 8532481: aUserInfo.setObuOilPressureLED(value); break;
						case 8532482: aUserInfo.setObuCharge(value); break;
						case 8532483: aUserInfo.setObuSRSLED(value); break;
						case 8532484: aUserInfo.setObuLowerBreakFluidSTA(value); break;
						case 8532485: aUserInfo.setObuCanETCUSVL(value); break;
						}
					}
					
					// Calls the SendOBUMsg API with catId 1 and a subCatId of 1 to 6 that follows
					// the order of the six codes, for example 8532482 gives subCatId 3.
					private void sendOBUMessageToServer(int msg){
						List<BasicNameValuePair> http_params = APIUtils.setupAPIParams(getBaseContext());
						http_params.add(new BasicNameValuePair("catId", "1"));
						String subCateId = ""; 
						switch (msg){
						case 8532480: subCateId = "1"; break;
						case 8532481: subCateId = "2"; break;
						case 8532482: subCateId = "3"; break;
						case 8532483: subCateId = "4"; break;
						case 8532484: subCateId = "5"; break;
						case 8532485: subCateId = "6"; break;
						}
						http_params.add(new BasicNameValuePair("subCatId", subCateId));
						
						// kk is the 1 to 24 hour field, so midnight is written as 24 rather than
						// 00.
						SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

						Date localDateEnd = new Date();
						String sendTime = String.valueOf(localSimpleDateFormat.format(localDateEnd));
						http_params.add(new BasicNameValuePair("sendTime", sendTime));

						BasicInstance object = GsonObjectLoader.loadObject(BasicInstance.class, "SendOBUMsg", http_params);
						// The response status is only logged here.
						Log.i("LoginActivity", "SendOBUMsg=" + object.getStatus());
					}
				};

				// A new CANMesgManager is created and initialised for every matching bundle that
				// is processed.
				CANMesgManager aCANMesgManager = new CANMesgManager();
				aCANMesgManager.init(updateListener, canMessage);
				
			}
			
		}
	}

	/**
	 * Reads the location from the SystemLocation instance and, only when it is not null, calls the
	 * UploadLngLat API on a new thread so the network call stays off the UI thread.
	 */
	private void uploadLocationToServer(){
		// Declared final so the anonymous thread can use it.
		final Context context = getBaseContext();
		
		GeoPoint locationResult = 
				SystemLocation.getInstance(getBaseContext()).getLocation();		
		if(locationResult!=null){

			Thread uploadLocationThread = new Thread(){    	
				@Override  			    		
				public void run(){  
					List<BasicNameValuePair> http_params =
							APIUtils.setupAPIParamsWithLocation(context);
					BasicInstance object = GsonObjectLoader.loadObject(
							BasicInstance.class, "UploadLngLat", http_params);
	
			    }};
			uploadLocationThread.start();
		}
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
		Log.i(TAG, "onRestart");
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		Log.i(TAG, "onPause");
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		Log.i(TAG, "onStop");
	}
	
	protected void initMenu() {
		/*==== 按鈕事件 ====*/
		mPrevBtn = (ImageButton) findViewById(R.id.module_menu_prev_img_btn);
		// Starts hidden because the indicator starts on page 1.
		mPrevBtn.setVisibility(View.INVISIBLE);
		// These listeners read mNumerator and mScrollLayout, which are assigned further down; that
		// works because they run only when tapped, after initMenu has returned.
		mPrevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The numerator is 1-based while snapToScreen takes a 0-based index: on page 3
				// this snaps to screen 1 (3 - 2) and shows 2. Nothing happens on page 1.
				if (!mNumerator.getText().equals("1")) {
					int nowPage = Integer.valueOf(mNumerator.getText().toString());
					mScrollLayout.snapToScreen(
							nowPage - 2);
					mNumerator.setText(nowPage - 1 + "");
					for (IndexMenu menu : mMenus){
						// By this point snapToScreen has already notified the screen listener
						// below, which also sets the numerator and the button visibility.
						menu.init();
					}
				}
			}
		});
		
		mNextBtn = (ImageButton) findViewById(R.id.module_menu_next_img_btn);
		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves forward only while the shown page is below mPages; from page 2 of 3 it
				// snaps to 0-based screen 2 and shows 3.
				if (Integer.valueOf(mNumerator.getText().toString()) < mPages) {
					int nowPage = Integer.valueOf(mNumerator.getText().toString());
					mScrollLayout.snapToScreen(nowPage);
					mNumerator.setText(nowPage + 1 + "");
					for (IndexMenu menu : mMenus){
						menu.init();
					}
				}
			}
		});

		/*==== Loading Page number ====*/

		mNumerator = (TextView) findViewById(R.id.module_menu_page_numerator);
		mDenominator = (TextView) findViewById(R.id.module_menu_page_denominator);
		
		mScrollLayout = (ScrollMenuLayout) findViewById(R.id.slMain);
		
		mScrollLayout.setOnDragScreenListener(new ScrollMenuLayout.OnDragScreenListener(){

			@Override
			public void onDragOverOtherScreen(int toScreen) {
				
				/*** update Numerator ***/
				if(toScreen<mPages && toScreen>=0){
					// Only in-range screens update the text, shown 1-based, so screen 0 shows 1.
					mNumerator.setText(String.valueOf(toScreen + 1));
				}
				
				if (toScreen == 0) {
					mPrevBtn.setVisibility(View.INVISIBLE);
				} else {
					mPrevBtn.setVisibility(View.VISIBLE);
				}

				// Next is hidden on the last screen: with 3 pages, screen 2 gives 2 + 1 >= 3.
				if (toScreen+1 >= mPages) {
					mNextBtn.setVisibility(View.INVISIBLE);
				} else {
					mNextBtn.setVisibility(View.VISIBLE);
				}
				
			}});
		
		
		/* Loading Modules */
		for(ViewGroup vg : createMenus()){
			// Pages are added in order, so each child index equals its 0-based page index.
			mScrollLayout.addView(vg);
		}
		// The indicator starts on page 1 even when no pages exist, in which case the denominator
		// shows 0.
		mNumerator.setText("1");
		mDenominator.setText(String.valueOf(mPages));
	}

	
	/**
	 * Builds one IndexMenu per page, each given the shared mDragBtn, so initDragEvent must already
	 * have set mDragBtn.
	 */
	public List<ViewGroup> createMenus() {
		UserInfo user = UserInfo.getUser(getBaseContext());
		
		int itemsPerPage = 8;

		/* Creating the menu object */
		Integer itemsId[] = ModuleFunction.getModule(user);
		mIdLength = new BigDecimal(itemsId.length);
		// Scale 0 with rounding mode 0 (BigDecimal.ROUND_UP) rounds any remainder up: 17 ids give
		// 2.125, so 3 pages; 16 ids give 2 pages; 0 ids give 0 pages.
		mPages = mIdLength.divide(new BigDecimal(itemsPerPage), 0, 0)
				.toBigInteger().intValue();

		List<ViewGroup> vgs = new ArrayList<ViewGroup>();
		
		mMenus.clear();
		
		for (int i = 0; i < mPages; i++) {
			List<Integer> ids = new ArrayList<Integer>();
			// The last page is cut at the array length, so with 17 ids the third page holds only
			// index 16.
			int endIdx = (i + 1) * itemsPerPage;
			if(endIdx > itemsId.length)
				endIdx = itemsId.length;
			for (int j = i * itemsPerPage; j < endIdx; j++) {
				ids.add(itemsId[j]);
			}
			IndexMenu im = new IndexMenu(mDragBtn,
					this, ids, 4);

			mMenus.add(im);
			vgs.add(im);
		}
		
		return vgs;
	}

	/**
	 * The single drag view starts hidden and follows the finger. On down it records the touch
	 * offset, on each move it re-lays the view at that offset and calls startDrag, and on up it
	 * calls endDrag.
	 */
	private void initDragEvent() {
		mRootView = (ViewGroup) findViewById(R.id.rootView);
		mDragBtn = (ModuleImageView) findViewById(R.id.dragBtn);
		mDragBtn.setTag("test");
		mDragBtn.changeModule(ModuleFunction.getEmptyModule());
		mDragBtn.setVisibility(View.GONE);

		mDragBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});

		mDragBtn.setOnTouchListener(new View.OnTouchListener() {
			// Touch offset recorded on ACTION_DOWN and reused by every ACTION_MOVE.
			int[] temp = new int[2];

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Brought to the front on each event so it is drawn after the other children of
				// the root view.
				mRootView.bringChildToFront(v);
				int eventAction = event.getAction();

				int x = (int) event.getRawX();
				int y = (int) event.getRawY();

				switch (eventAction) {
				case MotionEvent.ACTION_DOWN:
					temp[0] = (int) event.getX();
					// x is taken relative to the view through getX, while y is raw minus the view
					// top. Example: with top 100 and raw y 130 the offset is 30, and a move to raw
					// y 200 puts the top at 170.
					temp[1] = y - v.getTop();
					break;
				case MotionEvent.ACTION_MOVE:
					/* drag image */
					v.layout(x - temp[0], y - temp[1], x - temp[0]
							+ v.getWidth(), y - temp[1] + v.getHeight());
					v.postInvalidate();

					// Called on every move event, not only the first.
					mDragBtn.startDrag();
					break;
				case MotionEvent.ACTION_UP:
					mDragBtn.endDrag();
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}
		});
	}

	private void initShortcutBar() {
		mShortcutBar = (ShortcutBar) findViewById(R.id.shortcutBar);
		// The shortcut bar is given mDragBtn to watch, which is why initDragEvent has to run
		// first.
		mShortcutBar.init().monitorDragOver(mDragBtn);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		UserInfo user = UserInfo.getUser(getBaseContext());
		MenuInflater inflater = getMenuInflater();
		// Car members get a different menu resource.
		if(user.isCarMember()){
			inflater.inflate(R.menu.modulemenu_option_car, menu);
		}else{
			inflater.inflate(R.menu.modulemenu_option, menu);
		}
		return true;
	}
	
	private void clearUserInfo(){
		UserInfo aUserInfo = UserInfo.getUser(this);
		aUserInfo.clearUserInfo();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.logout:
			// Logout clears the stored user data and turns off auto login before opening the login
			// screen, then finishes this activity so back does not return here.
			clearUserInfo();
			UserInfo.getUser(getBaseContext()).setAutoLogin(false);
			startActivity(new Intent(this, LoginActivity2.class));
			finish();
			break;

		case R.id.service:
			// Uses ACTION_CALL to dial the serverPhone string resource directly, which needs the
			// CALL_PHONE permission.
			startActivity(new Intent("android.intent.action.CALL",Uri.parse("tel:" + this.getResources().getString(R.string.serverPhone))));
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ModuleFunction.dismissDialog();
		Log.i(TAG, "onResume");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	  Log.d("YourActivity", "onNewIntent is called!");
	  super.onNewIntent(intent);
	  // Extras of an intent delivered to this existing instance are handled the same way as in
	  // onCreate.
	  Bundle bundle = intent.getExtras();
	  if (bundle != null) {
		/* For processing intent, or menu item */
		processBundle(bundle);
	  }
	}
	
	@Override
	protected void onDestroy(){
		// Unregisters every listener from the SystemLocation instance before the activity is torn
		// down.
		SystemLocation.getInstance(this).removeAllListener();
		super.onDestroy();
	}

}
