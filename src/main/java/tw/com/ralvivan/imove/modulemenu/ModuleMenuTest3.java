/*
 * Main menu screen of the app. On creation it starts a background service, goes fullscreen with
 * the screen kept on, picks a layout by display size, and wires six tiles whose image and label
 * both send clicks to the static action dispatcher, keyed by the tile's drawable resource id. Each
 * tile click and each resume runs CheckNetworkTask, which shows the no-network dialog or chains
 * into CheckGPSTask. Intent extras from onCreate or onNewIntent go through processBundle, which
 * forwards notification taps to a target screen or registers CAN message listeners that report
 * changes to a server. Static fields hold the shared progress dialog that action opens and the
 * dismiss methods close.
 */
package tw.com.ralvivan.imove.modulemenu;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilaren.MobileManager.MMService;
import com.google.android.maps.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.BuildValues;
import tw.com.ralvivan.imove.C2DMDialog;
import tw.com.ralvivan.imove.IMoveApplication;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.CANMesgManager;
import tw.com.ralvivan.imove.common.CANMesgManager.CANMesgManagerUpdateListener;
import tw.com.ralvivan.imove.common.GPSchecker;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.Network;
import tw.com.ralvivan.imove.common.SystemLocation;
import tw.com.ralvivan.imove.component.IDismissDialog;
import tw.com.ralvivan.imove.component.art.ArtEventActivity2;
import tw.com.ralvivan.imove.component.assistant.AppListActivity2;
import tw.com.ralvivan.imove.component.constellation.ConstellationActivity;
import tw.com.ralvivan.imove.component.discount.DiscountInfoActivity3;
import tw.com.ralvivan.imove.component.favorite.SceneryCollectionActivity;
import tw.com.ralvivan.imove.component.footprint.FootPrintActivity;
import tw.com.ralvivan.imove.component.group.GroupActivity;
import tw.com.ralvivan.imove.component.lunar.CalendarActivity;
import tw.com.ralvivan.imove.component.message.MessageActivity;
import tw.com.ralvivan.imove.component.mycar.MyCarActivity;
import tw.com.ralvivan.imove.component.news.InstantNewsActivity;
import tw.com.ralvivan.imove.component.place.SearchPlaceActivity2;
import tw.com.ralvivan.imove.component.public_transportation.PublicTransportationActivity2;
import tw.com.ralvivan.imove.component.social.SocialNetworkActivity;
import tw.com.ralvivan.imove.component.stock.StockWebViewActivity;
import tw.com.ralvivan.imove.component.traffic.RealTimeTrafficActivity;
import tw.com.ralvivan.imove.component.traffic.SpeedInfoAroundActivity;
import tw.com.ralvivan.imove.component.weather.WeatherListActivity;
import tw.com.ralvivan.imove.login.LoginActivity2;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.model.BasicInstance;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

/**
 * Implements IDismissDialog so that dismissDialog closes the shared static progress dialog.
 */
public class ModuleMenuTest3 extends Activity implements IDismissDialog
{
	private ImageButton logoutButton;
	private UserInfo aUserInfo;
	
	private Set<String> appCheckList;	
	private Context mContext;
	
	private Dialog mCheckNetworkDialog; 
	private Dialog mTransitionDialog ;
    /**
     * Both animations are built in initAnimation: showAni fades a view to darkAplha and dismissAni
     * fades it back to full opacity.
     */
    private static AlphaAnimation showAni;
    private static AlphaAnimation dismissAni;
    /**
     * Built by setupColorFilter: cf uses saturation 0 (grayscale) and cf2 uses saturation 1
     * (colors unchanged).
     */
    private static ColorFilter cf;
    private static ColorFilter cf2;
    private View curr_btn;
    /**
     * Static, so it is shared by every instance and by the static action method. Each
     * showLoadingDialog call replaces it, so only the most recently created dialog can be
     * dismissed through it.
     */
    private static ProgressDialog mProgressDialog;
    /**
     * Receives the UploadLngLat response when the customer service tile is tapped.
     */
    private static BasicInstance mBasic;
        
    private ArrayList<ImageView> view_arr;
    private ArrayList<TextView> label_arr;
    /**
     * Sequential tag for each tile image and label, incremented in addButton. The six setup calls
     * give tags 0 to 5. Every later checkBtn05Status call, on resume or logout, adds another tag
     * and another entry to both lists.
     */
    private int menu_count = 0;
    /**
     * Target alpha for showAni. duration is the fade length in milliseconds for both animations.
     */
    private float darkAplha = 0.2f;
    private int duration = 300;
    
    /**
     * Set once the GPS reminder toast has shown, so CheckGPSTask shows it at most once per
     * activity instance.
     */
    private boolean isCheckGPSToast = false;
    /**
     * When true, showNoNetworkSelectionDialog shows the GPS variant. CheckNetworkTask sets it to
     * false before showing the dialog for a missing network.
     */
    private boolean isCheckGPSDialog = false;
    /**
     * Package manager cached by action to look up launch intents of external apps.
     */
    private static PackageManager pm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		aUserInfo = UserInfo.getUser(this);

		// start service
		Intent in = new Intent(this, MMService.class);
		// The action string tells MMService which command to run.
		in.setAction("Create");
		this.startService(in);
        
		//隱藏系統頂端Bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title feature request and these window flags come before setMenuContentView, because
		// window features must be requested before content is set.
		this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		//避免螢幕進入休眠
		this.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        //設置主畫面Layout
        setMenuContentView();
        
        // Must be assigned before setupButton, because checkBtn05Status and the tile listeners
        // read mContext.
        mContext = this;
        
        // The lists must exist before setupButton, because each addButton call appends to them.
        view_arr = new ArrayList<ImageView>();
        label_arr = new ArrayList<TextView>();
        initAnimation();
        setupButton();
        new CheckNetworkTask().execute();
        
        //Local instance
        SystemLocation.getInstance(this);
        //Upload local instance to server
        uploadLocationToServer();
        
        //timing test start mechanism
          if(UserInfo.getUser(this).isUsbConnected() && !BuildValues.DEBUG) {
        	  // The timer starts only when the user info reports a USB connection and the build is
        	  // not a debug build.
        	  IMoveApplication.startTimer();
          }
          
          // Extras from the launching intent are handled here. Extras delivered later to this same
          // instance arrive through onNewIntent.
          Bundle bundle = getIntent().getExtras();
  		if(bundle != null){
  			this.processBundle(bundle);
  		}
          
	}
	
	/**
	 * 沒網路的話  要跳出來的Dialog
	 */
	private void showNoNetworkSelectionDialog(final UserInfo aUserInfo)
	{
		// The dialog is created once and reused. The listeners below are rebound on every call, so
		// they capture the current phone number.
		if(mCheckNetworkDialog == null) {
			mCheckNetworkDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			mCheckNetworkDialog.setContentView(R.layout.login_no_network_dialog_layout);
			mCheckNetworkDialog.setCancelable(true);		
		}
		
		// The sales phone for the car button. An empty string shows an error toast instead of
		// dialing.
		final String nanny = aUserInfo.getSalesPhone();
		
		// The GPS variant retitles the dialog and relabels the wifi button so it opens location
		// settings. The network variant makes the same button open wifi settings.
		if(isCheckGPSDialog) {
			((TextView)mCheckNetworkDialog.findViewById(R.id.login_no_network_dialog_body_title_txt)).setText(R.string.login_no_gps_detected);
			((Button)mCheckNetworkDialog.findViewById(R.id.login_no_network_dialog_wifi_btn)).setText(R.string.gps_setup);
    		((Button)mCheckNetworkDialog.findViewById(R.id.login_no_network_dialog_wifi_btn)).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					mCheckNetworkDialog.dismiss();
				}
			});
    	} else {
    		((Button)mCheckNetworkDialog.findViewById(R.id.login_no_network_dialog_wifi_btn)).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)); 
					mCheckNetworkDialog.dismiss();
				}
			});
    	}
		((Button)mCheckNetworkDialog.findViewById(R.id.login_no_network_dialog_customer_service_btn)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dials the service number from string resources with a direct call intent.
				startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:"+getResources().getString(R.string.serverPhone))));
			}
		});
		((Button)mCheckNetworkDialog.findViewById(R.id.login_no_network_dialog_car_btn)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(nanny.equals("")){
					PopupDialog.createCustomToast(ModuleMenuTest3.this, getString(R.string.error), getString(R.string.no_babysitter_info));
				}else{
					startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:"+nanny)));
				}
			}
		});
		((Button)mCheckNetworkDialog.findViewById(R.id.login_no_network_dialog_finish_btn)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mCheckNetworkDialog.dismiss();
				// Closes the dialog, then finishes the menu activity itself.
				finish();
			}
		});		
		((Button)mCheckNetworkDialog.findViewById(R.id.login_no_network_dialog_close_btn)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mCheckNetworkDialog.dismiss();
			}
		});
		
		// Shows the dialog only when it is not already visible, so repeated network checks do not
		// show it twice.
		if(mCheckNetworkDialog!=null && !mCheckNetworkDialog.isShowing()) {
			mCheckNetworkDialog.show();
		}
		
	}
	
	
	/**
	 * 設置主頁背景圖
	 */
	private void setMenuContentView() {
	    // Chooses a layout from the current display size. For example, 1280x720 gets the 1280
	    // layout because height is at least 720, exactly 960x540 gets the 960 layout, and 800x480
	    // falls through to the default layout.
	    Display display = getWindowManager().getDefaultDisplay(); 
	    int screenWidth = display.getWidth(); 
	    int screenHeight = display.getHeight(); 
    	
	    if (screenHeight >= 720) {
	    	setContentView(R.layout.module_menu_test_1280);
		} else if (screenHeight == 540 && screenWidth == 960) {
			setContentView(R.layout.module_menu_test_960);
		} else {
			setContentView(R.layout.module_menu_test);
		}
		
	}
	
	private void setupColorFilter() {
		// Saturation 0 removes all color. The saturation 1 matrix below leaves colors as they are.
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		cf = new ColorMatrixColorFilter(cm);

		ColorMatrix cm2 = new ColorMatrix();
		cm2.setSaturation(1);
		cf2 = new ColorMatrixColorFilter(cm2);
	}
	
	private void initAnimation() {
		setupColorFilter();
		// Fades from opaque to 0.2 over 300 ms. setFillAfter keeps the final alpha after the
		// animation ends.
		showAni = new AlphaAnimation(1,darkAplha);
		showAni.setDuration(duration);
		showAni.setFillAfter(true);
		dismissAni = new AlphaAnimation(darkAplha,1);
		dismissAni.setDuration(duration);
		dismissAni.setFillAfter(true);
	}
	
	
	/**
	 * The btn05 tile depends on registration. A registered user gets the car icon and a visible
	 * logout button. Otherwise the tile shows the car_off icon and the logout button is hidden.
	 * Because action switches on the drawable id, swapping the icon also swaps where the tile
	 * leads: MyCarActivity or LoginActivity2.
	 */
	private void checkBtn05Status() {
		UserInfo aUserInfo = UserInfo.getUser(mContext); 
		if (aUserInfo.isRegisterStatus()){
       	 addButton(R.id.btn05, R.id.label05, R.string.homeCar, R.drawable.ic_module_menu_car);
       	 logoutButton.setVisibility(ImageButton.VISIBLE);
        }else{
       	 addButton(R.id.btn05, R.id.label05, R.string.homeCar, R.drawable.ic_module_menu_car_off);
       	 logoutButton.setVisibility(ImageButton.INVISIBLE);
        }
	}
	
	private void setupButton()
	{
		
		// Must be looked up before checkBtn05Status runs, because that method sets its visibility.
		logoutButton = (ImageButton)findViewById(R.id.logout_img_btn);
		logoutButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				showRemindDialog();
			}
		});
		
        // The order of these calls sets the tags 0 to 5 on the tiles.
        addButton(R.id.btn01, R.id.label01, R.string.speedInfoAround, R.drawable.ic_module_menu_search);
        addButton(R.id.btn02, R.id.label02, R.string.homeRoad, R.drawable.ic_module_menu_road_new);
        addButton(R.id.btn03, R.id.label03, R.string.homeWeather, R.drawable.ic_module_menu_weather);
        addButton(R.id.btn04, R.id.label04, R.string.homeDirectService, R.drawable.ic_module_menu_customer_service);
        
        checkBtn05Status();
        
        addButton(R.id.btn06, R.id.label06, R.string.myAppLuxgenRecommend, R.drawable.ic_module_menu_myapp_new);
	}
	
	/**
	 * imgSrcId is both the image shown and the key that action switches on, so a tile's
	 * destination follows its drawable. Image and label get the same tag and the same click
	 * behavior.
	 */
	private void addButton(int btnId, int labelId, int stringId, final int imgSrcId){
		ImageView btn = (ImageView)findViewById(btnId);
        btn.setImageResource(imgSrcId);
        btn.setTag(menu_count);
        TextView label = (TextView)findViewById(labelId);
        label.setText(stringId);
        label.setTag(menu_count);
        menu_count++;
        btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Starts an asynchronous network check and dispatches right away without waiting
				// for the result. action makes its own synchronous connectivity check.
				new CheckNetworkTask().execute();
				ModuleMenuTest3.action(mContext, imgSrcId);
			}
		});
        label.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new CheckNetworkTask().execute();
				ModuleMenuTest3.action(mContext, imgSrcId);
			}
		});
        view_arr.add(btn);
        label_arr.add(label);
	}

	/**
	 * Posts to the UI thread, so callers on other threads can use it. The context must be an
	 * Activity because of the cast. Each call creates a new dialog.
	 */
	public static void showLoadingDialog(final Context context) {
		((Activity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mProgressDialog=new ProgressDialog(context);
				mProgressDialog.setTitle(context.getResources().getString(R.string.loadingTitle));
				mProgressDialog.setMessage(context.getResources().getString(R.string.loadingContent));
				mProgressDialog.show();
			}
		});
		
	}
	
	/**
	 * Runs only when a network is connected or when the id is the registered car icon. The car
	 * case handles the offline state itself. Any other id with no network does nothing.
	 */
	public static void action(final Context context, int id)
	{
		if (Network.haveNetworkConnection(context) || id == R.drawable.ic_module_menu_car)
		{
			pm = context.getPackageManager();
			Intent intent = new Intent();
			// CLEAR_TOP applies only to the setClass cases. The external app cases replace this
			// intent with the launch intent, which drops the flag.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			switch (id)
			{
				case R.drawable.ic_module_menu_music:
					// getLaunchIntentForPackage returns null when the package is not installed, so
					// that case shows the not-installed toast instead of starting anything.
					intent = pm.getLaunchIntentForPackage("com.skysoft.kkbox.android");
					if(intent!=null){
						context.startActivity(intent);
					}else{
						String strContent = context.getResources().getString(R.string.appNotInstalled);
						PopupDialog.createCustomToast(context, "", strContent);
					}
					break;

				case R.drawable.ic_module_menu_constellation:
					intent.setClass(context, ConstellationActivity.class);
					context.startActivity(intent);
					break;

				case R.drawable.ic_module_menu_mail:
					intent = pm.getLaunchIntentForPackage("com.htc.android.mail");
					if(intent!=null){
						context.startActivity(intent);
					}else{
						String strContent = context.getResources().getString(R.string.appNotInstalled);
						PopupDialog.createCustomToast(context, "", strContent);
					}
					break;

				case R.drawable.ic_module_menu_radio:
					intent = pm.getLaunchIntentForPackage("com.aupeo.AupeoNextGen");
					if(intent!=null){
						context.startActivity(intent);
					}else{
						String strContent = context.getResources().getString(R.string.appNotInstalled);
						PopupDialog.createCustomToast(context, "", strContent);
					}
					break;

				case R.drawable.ic_module_menu_calendar:
					intent = pm.getLaunchIntentForPackage("com.htc.calendar");
					if(intent!=null){
						context.startActivity(intent);
					}else{
						String strContent = context.getResources().getString(R.string.appNotInstalled);
						PopupDialog.createCustomToast(context, "", strContent);
					}
					break;

				case R.drawable.ic_module_menu_farmer_calendar:
					intent.setClass(context, CalendarActivity.class);
					context.startActivity(intent);
					break;

				case R.drawable.ic_module_menu_aquarium:
					intent = pm.getLaunchIntentForPackage("com.answerstek.LuxgenFishTank3D");
					if(intent!=null){
						context.startActivity(intent);
					}else{
						String strContent = context.getResources().getString(R.string.appNotInstalled);
						PopupDialog.createCustomToast(context, "", strContent);
					}
					break;

				case R.drawable.ic_module_menu_photo:
					intent = pm.getLaunchIntentForPackage("example.dev.colorfullife");
					if(intent!=null){
						context.startActivity(intent);
					}else{
						String strContent = context.getResources().getString(R.string.appNotInstalled);
						PopupDialog.createCustomToast(context, "", strContent);
					}
					break;

				// Opens the app list screen and records an analytics event under the given key.
				case R.drawable.ic_module_menu_myapp_new:
					intent.setClass(context, AppListActivity2.class);
					context.startActivity(intent);
					APIUtils.doAnalyze(context, "main.run.myApp", "");
					break;

				case R.drawable.ic_module_menu_favor:
					intent.setClass(context, SceneryCollectionActivity.class);
					context.startActivity(intent);
					break;

				case R.drawable.ic_module_menu_footprint:
					intent.setClass(context, FootPrintActivity.class);
					context.startActivity(intent);
					break;
					
				case R.drawable.ic_module_menu_search:
					// Shows the loading dialog before opening the screen. onResume dismisses it
					// when the menu comes back to the front.
					showLoadingDialog(context);
					intent.setClass(context, SpeedInfoAroundActivity.class);
					context.startActivity(intent);
					break;
					
				case R.drawable.ic_module_menu_road_new:
					showLoadingDialog(context);
					intent.setClass(context, RealTimeTrafficActivity.class);
					context.startActivity(intent);
					break;
					
				case R.drawable.ic_module_menu_social_network_new:
					showLoadingDialog(context);
					intent.setClass(context, SocialNetworkActivity.class);
					context.startActivity(intent);
					APIUtils.doAnalyze(context, "main.run.social", "");
					break;	
					
				case R.drawable.ic_module_menu_group:
					showLoadingDialog(context);
					intent.setClass(context, GroupActivity.class);
					context.startActivity(intent);
					break;	
					
				case R.drawable.ic_module_menu_sale:
					intent.setClass(context, DiscountInfoActivity3.class);
					context.startActivity(intent);
					break;
					
				case R.drawable.ic_module_menu_weather:
					intent.setClass(context, WeatherListActivity.class);
					context.startActivity(intent);
					break;
					
				case R.drawable.ic_module_menu_service:
					intent.setClass(context, MessageActivity.class);
					context.startActivity(intent);
					
					break;
					
				// Reachable offline because of the guard at the top. With no network it builds a
				// new dialog on each tap, not the reused activity dialog, with wifi, service call,
				// sales call, finish and close buttons. With a network it opens MyCarActivity.
				case R.drawable.ic_module_menu_car:
					
					UserInfo aUserInfo = UserInfo.getUser(context);
					if(!Network.haveNetworkConnection(context)) {
						final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				        dialog.setContentView(R.layout.login_no_network_dialog_layout);
						dialog.setCancelable(true);
						
						final String nanny =  aUserInfo.getSalesPhone();
						
						
							((Button)dialog.findViewById(R.id.login_no_network_dialog_wifi_btn)).setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									context.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)); 
									dialog.dismiss();
								}
							});
					
						((Button)dialog.findViewById(R.id.login_no_network_dialog_customer_service_btn)).setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								context.startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:"+ context.getResources().getString(R.string.serverPhone))));
							}
						});
						((Button)dialog.findViewById(R.id.login_no_network_dialog_car_btn)).setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if(nanny.equals("")){
									PopupDialog.createCustomToast((Context)context, context.getString(R.string.error), context.getString(R.string.no_babysitter_info));
								}else{
									context.startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:"+nanny)));
								}
							}
						});
						((Button)dialog.findViewById(R.id.login_no_network_dialog_finish_btn)).setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								((Activity)context).finish();
							}
						});		
						((Button)dialog.findViewById(R.id.login_no_network_dialog_close_btn)).setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								dialog.dismiss();
							}
						});						
						
						dialog.show();
						
					} else {
						intent.setClass(context, MyCarActivity.class);
						context.startActivity(intent);
					}
					
					break;
					
				// 未登入下的車主專區
				case R.drawable.ic_module_menu_car_off:
					// The car_off icon, shown when the user is not registered, leads to the login
					// screen.
					intent.setClass(context, LoginActivity2.class);
					context.startActivity(intent);
					break;
					
				case R.drawable.ic_module_menu_stock:
					intent.setClass(context, StockWebViewActivity.class);
					context.startActivity(intent);
					APIUtils.doAnalyze(context, "main.run.stocks", "");
					break;
				
				case R.drawable.ic_module_menu_art:
					intent.setClass(context, ArtEventActivity2.class);
					context.startActivity(intent);
					break;
					
				case R.drawable.ic_module_menu_public_transportation:
					intent.setClass(context, PublicTransportationActivity2.class);
					context.startActivity(intent);
					break;
					
				case R.drawable.ic_module_menu_news:
					intent.setClass(context, InstantNewsActivity.class);
					context.startActivity(intent);
					break;
					
				case R.drawable.ic_module_menu_customer_service:
					
					// Calling customer service first needs a known location. A null location shows
					// an error toast and places no call.
					GeoPoint currentLocation = SystemLocation.getInstance(context).getLocation();
					if(currentLocation==null) {
						PopupDialog.createCustomToast((Context)context, ((Context)context).getResources().getString(R.string.error), 
								((Context)context).getResources().getString(R.string.location_error));						
					} else {
						// The Handler is bound to the calling thread's looper, here the UI thread
						// of a click. The worker thread uploads the location, then posts the
						// callback, which closes the loading dialog and places the call. So the
						// call happens only after the upload request returns.
						showLoadingDialog(context);
						final Handler handler = new Handler();
						final Runnable callback = new Runnable() {
							@Override
							public void run() {
								localDismissDialog();
								context.startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:"+ context.getResources().getString(R.string.serverPhone))));
								APIUtils.doAnalyze(context, "main.dial.csc", "");
							}
						};
						
						Thread thread = new Thread()
						{
							@Override
							public void run()
							{									
								List<BasicNameValuePair> params=APIUtils.setupAPIParamsWithLocation(context);
								mBasic = GsonObjectLoader.loadObject(BasicInstance.class, "UploadLngLat", params);
								handler.post(callback);
							}
						};
						thread.start();
					}
					
					break;
					
					// The empty tile does nothing. Any id without a case shows the "function
					// developing" toast.
					case R.drawable.ic_module_menu_empty:
						break;
					default:
						String strContent = context.getResources().getString(R.string.functionDeveloping);
						PopupDialog.createCustomToast(context, "", strContent);
					break;
			}
		}
	}
	
	/**
	 * Handles extras of intents delivered to this existing instance, in the same way as onCreate.
	 */
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			this.processBundle(bundle);
		}
	}
	
	@Override
	public void dismissDialog()
	{
		// Same check as localDismissDialog. This instance method serves the interface, and the
		// static method serves the handler callback in action.
		if(mProgressDialog!=null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();		
	}
	
	public static void localDismissDialog()
	{
		if(mProgressDialog!=null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();		
	}
	
	/**
	 * Two independent checks follow. A Notification caller starts a target screen, and the other
	 * caller id registers a CAN listener.
	 */
	private void processBundle(Bundle bundle){
		String strCaller = bundle.getString("CALLER");
		String strAction = bundle.getString("ACTION");
		Log.i("ModuleMenu", "Bundle Caller=" +strCaller);
		Log.i("ModuleMenu", "Bundle =" +strAction);
		if(strCaller != null &&
				strCaller.equals("Notification"))
		{
			String subAction = bundle.getString("subAction");
			Log.i("test", "ModuleMainMenu subAction========" +subAction);
			Intent intent = new Intent();
			// NEW_TASK, SINGLE_TOP and CLEAR_TOP are combined so the target reuses an existing
			// instance at the top, or clears the screens above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			
			
			// Copies the notification fields into a new bundle. Several keys are renamed, for
			// example mainCatId becomes mMainCategoryId and freewayId becomes runFreeWayId. A key
			// missing from the source is stored as null.
			Bundle bundleNotification = new Bundle();
			bundleNotification.putString("ACTION", "OpenMessage");
			bundleNotification.putString("subAction", bundle.getString("subAction"));
			bundleNotification.putString("poiName", bundle.getString("poiName"));
			Log.i("NewIntent", bundle.getString("msgId") + "----------------------msgId222");
			bundleNotification.putString("msgId", bundle.getString("msgId"));
			bundleNotification.putString("lat", bundle.getString("lat"));
			bundleNotification.putString("lng", bundle.getString("lng"));
			bundleNotification.putString("mMainCategoryId", bundle.getString("mainCatId"));
			bundleNotification.putString("mSubCategoryId", bundle.getString("subCatId"));
			bundleNotification.putString("mKeyword", bundle.getString("keyword"));
			bundleNotification.putString("runFreeWayId", bundle.getString("freewayId"));
			bundleNotification.putString("runFreeWayRouteId", bundle.getString("freewayRouteId"));
			bundleNotification.putString("runDirection", bundle.getString("direction"));
			bundleNotification.putString("runCountyId", bundle.getString("countyId"));
			bundleNotification.putString("runSpotId", bundle.getString("spotId"));    		    	

			// Chooses the target from subAction. 5 and 6 go to place search, 8 or 9 to freeway
			// traffic, 10 to speed info, 11 to 13 to the weather list, and show_dialog to
			// C2DMDialog. Any other value, including null, opens MessageActivity. Putting the
			// literal first keeps a null subAction from throwing.
			if("5".equals(subAction))
			{
				bundleNotification.putBoolean("fromImoveCscSearchCategory",true);
				intent.setClass(this, SearchPlaceActivity2.class);
				Log.i("ModuleMenu", "Bundle =" +subAction);
			}
			else if("6".equals(subAction))
			{
				bundleNotification.putBoolean("fromImoveCscSearchKeyWord",true);
				intent.setClass(this, SearchPlaceActivity2.class);
				Log.i("ModuleMenu", "Bundle =" +subAction);
			}
			else if("8".equals(subAction) || "9".equals(subAction))
			{
				bundleNotification.putBoolean("fromImoveCscFreeway",true);
				intent.setClass(this, RealTimeTrafficActivity.class);
				Log.i("ModuleMenu", "Bundle =" +subAction);
			}
			else if("10".equals(subAction))
			{
				Log.i("test", "----------------------action_id3===" +subAction );
				bundleNotification.putBoolean("fromImoveCscTrafficSpeed",true);
				intent.setClass(this, SpeedInfoAroundActivity.class);
				Log.i("ModuleMenu", "Bundle =" +subAction);
			}
			else if("11".equals(subAction))
			{
				intent.setClass(this, WeatherListActivity.class);
				Log.i("ModuleMenu", "Bundle =" +subAction);
			}
			else if("12".equals(subAction))
			{
				bundleNotification.putBoolean("fromImoveCscCountyWeather",true);
				intent.setClass(this, WeatherListActivity.class);
				Log.i("ModuleMenu", "Bundle =" +subAction);
			}
			else if("13".equals(subAction))
			{
				bundleNotification.putBoolean("fromImoveCscSpotWeather",true);
				intent.setClass(this, WeatherListActivity.class);
				Log.i("ModuleMenu", "Bundle =" +subAction);
			}
			else if("show_dialog".equals(subAction)){
				// Passes the package name on to the dialog. The description is one of two fixed
				// messages, chosen by whether the package equals the navigation package named
				// here.
				bundleNotification.putString("packageName", bundle.getString("packageName"));           		
				bundleNotification.putString("Title", "");
				if ("com.caltazo.navi".equals(bundle.getString("packageName"))){
					bundleNotification.putString("Description", "您無安裝導航APP");
				}else{
					bundleNotification.putString("Description", "您無安裝此APP");
				}           		
				intent.setClass(this, C2DMDialog.class);
			}
			else
			{
				intent.setClass(this, MessageActivity.class);
				Log.i("ModuleMenu", "Bundle =" +subAction);
			}
			intent.putExtras(bundleNotification);
			startActivity(intent);
		}
		
		// Applies to this caller id, except for the 24H_ShortCut and MAIN actions, which register
		// nothing.
		if(strCaller != null &&
				strCaller.equals("com.htc.android.ralvivan") &&
				!strAction.equals("24H_ShortCut") &&
				!strAction.equals("MAIN") )
		{
			//CAN的資訊通知
			int canMessage = -1;
			// Maps each recognised action to its CAN message code. An unrecognised action leaves
			// canMessage at -1, so no listener is registered.
			if(strAction.equals("24H_ABS_FAILED"))
			{
				canMessage = 8532480;
			}
			else if(strAction.equals("24H_OILPRESSURELED"))
			{
				canMessage = 8532481;
			}
			else if(strAction.equals("24H_CHARGE"))
			{
				canMessage = 8532482;
			}
			else if(strAction.equals("24H_SRSLED"))
			{
				canMessage = 8532483;
			}
			else if(strAction.equals("24H_LOWBRAKEFLUID_STA"))
			{
				canMessage = 8532484;
			}
			else if(strAction.equals("24H_CAN_ETCU_SVL"))
			{
				canMessage = 8532485;
			}
			
			if(canMessage != -1)
			{
				// The CAN manager calls onUpdate with the current value and the code it was
				// registered for.
				CANMesgManagerUpdateListener updateListener = new CANMesgManagerUpdateListener()
				{
					@Override
					public void onUpdate(String value, int canMsg)
					{
						Log.i("LoginActivity.CANMesgManager", "Value=" + value);
						sendOBUmessage(value,canMsg);
					}	
					
					private void sendOBUmessage(String value, int canMessage)
					{
						UserInfo aUserInfo = UserInfo.getUser(getBaseContext());
						// A value of "0" is only stored. Any other value is compared with the
						// saved value for that code. The server is told only when the saved value
						// was "0" or empty. For example, saved "0" with update "1" sends a report
						// and saves "1". A second "1" finds "1" saved and sends nothing.
						if(value.equals("0"))
						{
							//目前狀態0 無藍燈
							saveCanMessage(value, canMessage, aUserInfo);
						}
						else		// 若上來的 value == CANMesg_XXXX
						{
							// Starts empty, so a code without a case counts as a previous off
							// state.
							String savedMsgValue = "";
							switch(canMessage)
							{
							case 8532480:
								savedMsgValue = aUserInfo.getObuABSFailed();
								break;
							case 8532481:
								savedMsgValue = aUserInfo.getObuOilPressureLED();
								break;
							case 8532482:
								savedMsgValue = aUserInfo.getObuCharge();
								break;
							case 8532483:
								savedMsgValue = aUserInfo.getObuSRSLED();
								break;
							case 8532484:
								savedMsgValue = aUserInfo.getObuLowerBreakFluidSTA();
								break;
							case 8532485:
								savedMsgValue = aUserInfo.getObuCanETCUSVL();
								break;
							}
							
							// 若前一次的藍燈狀態是沒藍燈
							if(savedMsgValue.equals("0") || savedMsgValue.equals(""))
							{
								// The server request runs on a new thread, so the update callback
								// does not wait for the network.
								new Thread() { public void run() { sendOBUMessageToServer(canMessage); } }.start();
							}
							saveCanMessage(value, canMessage, aUserInfo);
						}
					}
					
					// Writes the value into the user info field for the code. Codes without a case
					// are ignored.
					private void saveCanMessage(String value, int canMessage, UserInfo aUserInfo)
					{
						switch(canMessage)
						{
						case 8532480:
							aUserInfo.setObuABSFailed(value);
							break;
						case 8532481:
							aUserInfo.setObuOilPressureLED(value);
							break;
						case 8532482:
							aUserInfo.setObuCharge(value);
							break;
						case 8532483:
							aUserInfo.setObuSRSLED(value);
							break;
						case 8532484:
							aUserInfo.setObuLowerBreakFluidSTA(value);
							break;
						case 8532485:
							aUserInfo.setObuCanETCUSVL(value);
							break;
						}
					}
					
					private void sendOBUMessageToServer(int canMessage)
					{
						// The request carries the base API parameters plus catId 1, a subCatId and
						// the send time.
						List<BasicNameValuePair> http_params=APIUtils.setupAPIParams(ModuleMenuTest3.this.getBaseContext());
						
						http_params.add(new BasicNameValuePair("catId", "1"));
						
						String subCateId="";
						// The six codes map in ascending order to subCatId 1 through 6. Any other
						// code sends an empty subCatId.
						switch (canMessage) {
						case 8532480:
							subCateId = "1";
							break;
						case 8532481:
							subCateId = "2";
							break;
						case 8532482:
							subCateId = "3";
							break;
						case 8532483:
							subCateId = "4";
							break;
						case 8532484:
							subCateId = "5";
							break;
						case 8532485:
							subCateId = "6";
							break;
						}
						http_params.add(new BasicNameValuePair("subCatId", subCateId));
						// The kk pattern gives hours 1 to 24, so half past midnight is formatted
						// as 24:30:00 on that date.
						SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
						Date localDateEnd = new Date();
						String sendTime = String.valueOf(localSimpleDateFormat.format(localDateEnd));
						
						http_params.add(new BasicNameValuePair("sendTime", sendTime));
						
						BasicInstance object= GsonObjectLoader.loadObject(BasicInstance.class, "SendOBUMsg", http_params);
						Log.i("LoginActivity", "SendOBUMsg=" + object.getStatus());				
					}
				};
				
				// Each matching bundle creates a new manager, set up with this listener and the
				// single code.
				CANMesgManager aCANMesgManager = new CANMesgManager();
				aCANMesgManager.init(updateListener, canMessage);
			}
		}
	}
	
	/**
	 * Uploads the location on a worker thread only when SystemLocation already has one. The
	 * response is not used here.
	 */
	private void uploadLocationToServer() {
		Context context = getBaseContext();
		GeoPoint currentLocation = SystemLocation.getInstance(context).getLocation();
		if(currentLocation!=null) {
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{									
					List<BasicNameValuePair> params=APIUtils.setupAPIParamsWithLocation(context);
					BasicInstance instance = GsonObjectLoader.loadObject(BasicInstance.class, "UploadLngLat", params);
				}
			};
			thread.start();			
		}
	}
	
	/**
	 * Logout clears the stored user info, which turns the btn05 tile back to its unregistered
	 * state.
	 */
	private void clearUserInfo()
	{
		UserInfo aUserInfo = UserInfo.getUser(this.getBaseContext());
		aUserInfo.clearUserInfo();
	}
	
	/**
	 * Runs processBundle off the UI thread, with the loading dialog shown before it and dismissed
	 * after.
	 */
	private class ProcessBundleTask extends AsyncTask<Void, Void, Void>{
		private Bundle bundle;
		public ProcessBundleTask(Bundle bundle) {
			this.bundle = bundle;
		}
		@Override
		protected void onPreExecute() {
			showLoadingDialog(mContext);
		}
		
		
		@Override
		protected Void doInBackground(Void... params) {
			processBundle(bundle);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialog();
		}
	}
	
	/**
	 * Checks connectivity in the background. onPostExecute then runs on the UI thread, where
	 * showing dialogs and starting the next task is allowed.
	 */
	private class CheckNetworkTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = Network.haveNetworkConnection(ModuleMenuTest3.this);
			
			return result;
		}


		@Override
		protected void onPostExecute(Boolean result) {
			
			UserInfo aUserInfo = UserInfo.getUser(ModuleMenuTest3.this);
			UserInfo.setForeground(true);
			
        	Log.w("NetWorkStatus", result + "====result");
        	if(!result)
        	{
        		// Resets the dialog to its network variant before showing it.
        		isCheckGPSDialog = false;
        		
        		showNoNetworkSelectionDialog(aUserInfo);	
        	}
        	else		// 網路ok 才要預設一定都要開GPS
        	{
        		// The GPS check runs only after the network check succeeds.
        		new CheckGPSTask().execute();
        	}
		}		
	}
	
	private class CheckGPSTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = GPSchecker.haveGPSenable(ModuleMenuTest3.this);
			
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			UserInfo aUserInfo = UserInfo.getUser(ModuleMenuTest3.this);
			UserInfo.setForeground(true);
			
			// Shows the GPS reminder only when GPS is off and it has not been shown yet. The flag
			// is set here and not reset in this class.
			if(!result && !isCheckGPSToast) {
				isCheckGPSToast = true;
				PopupDialog.createCustomToast(ModuleMenuTest3.this, getString(R.string.remind), getString(R.string.gps_error));
			}
		}		
	}
	
	/**
	 * Closes any loading dialog left by action, and refreshes btn05 because login or logout may
	 * have changed registration. Then it marks the app as in the foreground and checks the network
	 * again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		dismissDialog();
		checkBtn05Status();
		UserInfo.setForeground(true);
		new CheckNetworkTask().execute();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		UserInfo.setForeground(false);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Announces by broadcast that the app has come to the front, and counts this activity as
		// started.
		sendBroadcast(new Intent("com.caltazo.action.lifego_resume"));
		IMoveApplication.activityStarted();
	}
	
	@Override
	protected void onStop() {
		// The stop is counted before the check, so the pause broadcast goes out only when the app
		// as a whole is in the background.
		IMoveApplication.activityStopped();
		if(IMoveApplication.isApplicationOnBackground()) {
			Log.i("MonitorApps", "LifeGO+ 已在背景");
			sendBroadcast(new Intent("com.caltazo.action.lifego_pause"));
		}		
		
		super.onStop();
		if(!UserInfo.isForeground()) {
			UserInfo.setForeground(false);
		}
	}
	
	/**
	 * Builds a logout confirmation that cannot be cancelled with the back key. The left button
	 * logs out, the middle button cancels, and the right button is hidden.
	 */
	private void showRemindDialog(){
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.exit_warning_dialog_layout);
		dialog.setCancelable(false);
		
		((TextView)dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.logout_message);
		CustomButton exitButton = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_left_btn);
		exitButton.setText(R.string.logout);
		exitButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Clears the user first, so that checkBtn05Status then shows the car_off tile and
				// hides the logout button.
				clearUserInfo();
				checkBtn05Status();
				dialog.dismiss();
			}
		});
		
		CustomButton cancelButton = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		CustomButton closeButton = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_right_btn);
		closeButton.setVisibility(View.GONE);
		
		dialog.show();
	}
}
