/*
 * Keeps a static registry of module-menu entries, each identified by its drawable resource id, and
 * turns a tapped id into an action. A static initializer wraps every id from getMaxModule in a
 * Module and stores it in mapping, which getModule searches by id. action checks the network, then
 * starts an in-app activity, launches another installed app by package name, or, for customer
 * service, uploads the location on a background thread and then places a phone call.
 * getModulectionName maps the same ids to label strings, and the other arrays give the full,
 * per-user and default slot lists. The loading dialog and the last upload result are kept in
 * static fields that all callers share.
 */
package tw.com.ralvivan.imove.modulemenu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.Network;
import tw.com.ralvivan.imove.common.SystemLocation;
import tw.com.ralvivan.imove.component.art.ArtEventActivity;
import tw.com.ralvivan.imove.component.assistant.AppListActivity;
import tw.com.ralvivan.imove.component.constellation.ConstellationActivity;
import tw.com.ralvivan.imove.component.favorite.SceneryCollectionActivity;
import tw.com.ralvivan.imove.component.footprint.FootPrintActivity;
import tw.com.ralvivan.imove.component.group.GroupActivity;
import tw.com.ralvivan.imove.component.lunar.CalendarActivity;
import tw.com.ralvivan.imove.component.message.MessageActivity;
import tw.com.ralvivan.imove.component.mycar.MyCarActivity;
import tw.com.ralvivan.imove.component.news.InstantNewsActivity;
import tw.com.ralvivan.imove.component.place.SearchPlaceActivity2;
import tw.com.ralvivan.imove.component.social.SocialNetworkActivity;
import tw.com.ralvivan.imove.component.traffic.RealTimeTrafficActivity;
import tw.com.ralvivan.imove.component.weather.WeatherListActivity;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.model.BasicInstance;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class ModuleFunction {
	
	/**
	 * Set from the passed context on each action call, and used only there to look up launch
	 * intents for external apps.
	 */
	private static PackageManager pm;	
	/**
	 * Package-visible and mutable: getModules hands out this same list, so a caller that edits it
	 * changes what getModule finds.
	 */
	static List<Module> mapping = new ArrayList<Module>();
	/**
	 * Result of the most recent location upload, written by the upload thread before it posts the
	 * runnable that reads it.
	 */
	private static BasicInstance mBasic;
	/**
	 * Holds only the most recent dialog from showLoadingDialog; each call replaces the reference,
	 * so dismissDialog closes only that latest one.
	 */
	private static ProgressDialog		mProgressDialog;
	
	static {
		
		// initialize module mapping
		
		Integer[] maxModule = getMaxModule();
		// Runs once at class load, so mapping holds 28 entries in getMaxModule order, the trailing
		// empty id included.
		for (int module : maxModule) {
			// The drawable id is passed as both constructor arguments, in the same way that
			// getEmptyModule uses the empty drawable for both its id and its normal image.
			Module m = new Module(module, module);
			mapping.add(m);
		}
	}
	
	/**
	 * Does nothing when no dialog has been created yet or the current one is already hidden.
	 */
	public static void dismissDialog(){
		if(mProgressDialog != null){
			if(mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
		}
	}
	private final static Handler	handler			= new Handler(){
		@Override
		public void handleMessage(Message msg) {
					
			mProgressDialog.show();

		}
	};
	
	public static List<Module> getModules() {
		return mapping;
	}
	
	/**
	 * Linear scan by id in which the first match wins; an unknown id such as 0 yields a fresh
	 * empty module rather than null.
	 */
	public static Module getModule(int location) {
		for (int i = 0; i < mapping.size(); i++) {
			if (mapping.get(i).getId() == location) {
				return mapping.get(i); 
			}
		}
		return getEmptyModule();
	}
	
	/**
	 * Builds a new instance on every call, so empty modules must be compared by id, as
	 * ModuleImageView.isEmpty does, not by reference.
	 */
	public static Module getEmptyModule() {
		Module module = new Module();
		module.setId(R.drawable.ic_module_menu_empty);
		module.setNormal(R.drawable.ic_module_menu_empty);
		return module;
	}
	/**
	 * The context must be an Activity, or the cast throws ClassCastException. The dialog is built
	 * and shown on the UI thread, so this may be called from any thread, but the static field
	 * changes only when that runnable runs.
	 */
	public static void showLoadingDialog(final Context context) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run () {
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setTitle(context.getResources().getString(R.string.loadingTitle));
				mProgressDialog.setMessage(context.getResources().getString(R.string.loadingContent));
				mProgressDialog.show();
			}
		});
			
	}
	
	/**
	 * The network is checked first for every module, including the ones that only open local
	 * screens, and a missing connection ends with an error toast. Ids listed in getMaxModule that
	 * have no case here (travel, sale, book, eco driving and public transportation) fall to
	 * default and show the functionDeveloping toast.
	 */
	public static void action(final Context context, int module) {
		if (!Network.haveNetworkConnection(context)) {
			PopupDialog.createCustomToast(context, context.getString(R.string.error), context.getString(R.string.network_error));
			return;
		}
		
		pm = context.getPackageManager();
		Intent intent = new Intent();
		// CLEAR_TOP applies to the in-app activity cases; each external-app case replaces this
		// intent with the package's launch intent, which does not carry the flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		String packageName;
		
		switch (module) {
			case R.drawable.ic_module_menu_aquarium: // 愛車魚缸
				packageName = "com.answerstek.LuxgenFishTank3D";
				// Null means the package has no launchable activity on this device, which leads to
				// the not-installed toast; every external-app case below repeats this pattern with
				// its own package name.
				intent = pm.getLaunchIntentForPackage(packageName);
				if (intent != null) {
					context.startActivity(intent);
				} else {
					String strContent = context.getResources().getString(R.string.appNotInstalled);
					PopupDialog.createCustomToast(context, "", strContent);
				}
				break;
				
			case R.drawable.ic_module_menu_art: // 藝文活動
				intent.setClass(context, ArtEventActivity.class);
				context.startActivity(intent);
				break;
			
			case R.drawable.ic_module_menu_calendar: // 行事曆
				packageName = "com.htc.calendar";
				intent = pm.getLaunchIntentForPackage(packageName);
				if (intent != null) {
					context.startActivity(intent);
				} else {
					String strContent = context.getResources().getString(R.string.appNotInstalled);
					PopupDialog.createCustomToast(context, "", strContent);
				}
				break;
				
			case R.drawable.ic_module_menu_car: // 愛車管家
				// The loading dialog is shown before the activity starts and is not dismissed in
				// this method.
				showLoadingDialog(context);
				intent.setClass(context, MyCarActivity.class);
				context.startActivity(intent);
				break;
			
			case R.drawable.ic_module_menu_constellation: // 本周星座運勢
				intent.setClass(context, ConstellationActivity.class);
				context.startActivity(intent);
				break;
			case R.drawable.ic_module_menu_customer_service:
				// Without a known location nothing is uploaded and no call is placed; only the
				// location error toast appears.
				GeoPoint location = SystemLocation.getInstance(context).getLocation();
				if(location == null){
					PopupDialog.createCustomToast(context, context.getResources().getString(R.string.error)
							,context.getResources().getString(R.string.location_error));
					break;
				}
				showLoadingDialog(context);
		
				// Local Handler bound to the calling thread's looper, so action must run on a
				// thread with a Looper, normally the main thread; it shadows the static field of
				// the same name.
				final Handler handler = new Handler();
		        final Runnable uploadLoc = new Runnable() {
		            @Override
		            public void run() {
			        	// Runs on the handler's thread after the upload: the dialog is closed,
			        	// then the CALL intent dials the serverPhone string, which requires the
			        	// call-phone permission.
			        	dismissDialog();
			        	if (mBasic != null && !mBasic.getStatus().equals("error")) {
			        	}
			        	context.startActivity(new Intent(
			    				"android.intent.action.CALL",
			    				Uri.parse("tel:"
			    						+ context.getResources().getString(R.string.serverPhone))));
		            }
		        };
		        
		        // upload the current location, then place the call
		        Thread uploadThread = new Thread() {
	    			// The network request runs off the calling thread; mBasic is written before
	    			// the runnable is posted, so the runnable runs after this upload has finished.
	    			public void run() {
	    				List<BasicNameValuePair> params;
	    				// The request parameters are built from the device location by APIUtils.
	    				params = APIUtils.setupAPIParamsWithLocation(context);
	    				mBasic = GsonObjectLoader.loadObject(BasicInstance.class, "UploadLngLat", params);
	    				handler.post(uploadLoc);
	    			}
		        };
		        // action returns right after starting the thread; the dialog stays up until the
		        // posted runnable dismisses it.
		        uploadThread.start();
		        
				break;
			
			case R.drawable.ic_module_menu_farmer_calendar: // 農民曆
				intent.setClass(context, CalendarActivity.class);
				context.startActivity(intent);
				break;
				
			case R.drawable.ic_module_menu_favor: // 收藏景點
				intent.setClass(context, SceneryCollectionActivity.class);
				context.startActivity(intent);
				break;
			
			case R.drawable.ic_module_menu_footprint: // 我的足跡
				intent.setClass(context, FootPrintActivity.class);
				context.startActivity(intent);
				break;
			
			case R.drawable.ic_module_menu_group: // 行車群組
				showLoadingDialog(context);
				intent.setClass(context, GroupActivity.class);
				context.startActivity(intent);
				break;
				
			case R.drawable.ic_module_menu_mail: // 電子郵件
				packageName = "com.htc.android.mail";
				intent = pm.getLaunchIntentForPackage(packageName);
				if (intent != null) {
					context.startActivity(intent);
				} else {
					String strContent = context.getResources().getString(R.string.appNotInstalled);
					PopupDialog.createCustomToast(context, "", strContent);
				}
				break;
				
			case R.drawable.ic_module_menu_message:	// 我的訊息
				showLoadingDialog(context);
				intent.setClass(context, MessageActivity.class);
				context.startActivity(intent);
				break;
				
			case R.drawable.ic_module_menu_music:	// 音樂
				packageName = "com.skysoft.kkbox.android";
				intent = pm.getLaunchIntentForPackage(packageName);
				if (intent != null) {
					context.startActivity(intent);
				} else {
					String strContent = context.getResources().getString(R.string.appNotInstalled);
					PopupDialog.createCustomToast(context, "", strContent);
				}
				break;
				
			case R.drawable.ic_module_menu_myapp:
				intent.setClass(context, AppListActivity.class);
				context.startActivity(intent);
				break;
				
			case R.drawable.ic_module_menu_news: // 即時新聞
				intent.setClass(context, InstantNewsActivity.class);
				context.startActivity(intent);
				break;

			case R.drawable.ic_module_menu_photo: // 照片
				packageName = "larry.zou.colorfullife";
				intent = pm.getLaunchIntentForPackage(packageName);
				if (intent != null) {
					context.startActivity(intent);
				} else {
					String strContent = context.getResources().getString(R.string.appNotInstalled);
					PopupDialog.createCustomToast(context, "", strContent);
				}
				break;
				
			case R.drawable.ic_module_menu_radio: // 線上收音機
				packageName = "com.aupeo.AupeoNextGen";
				intent = pm.getLaunchIntentForPackage(packageName);
				if (intent != null) {
					context.startActivity(intent);
				} else {
					String strContent = context.getResources().getString(R.string.appNotInstalled);
					PopupDialog.createCustomToast(context, "", strContent);
				}
				break;
				
			case R.drawable.ic_module_menu_road: // 即時路況
				showLoadingDialog(context);
				intent.setClass(context, RealTimeTrafficActivity.class);
				context.startActivity(intent);
				break;
				
			case R.drawable.ic_module_menu_search:	// 搜尋
				showLoadingDialog(context);				
				intent.setClass(context, SearchPlaceActivity2.class);
				context.startActivity(intent);
				break;
			
			case R.drawable.ic_module_menu_social_network:	// 社群分享
				showLoadingDialog(context);		
				intent.setClass(context, SocialNetworkActivity.class);
				context.startActivity(intent);
				break;
				
			case R.drawable.ic_module_menu_stock: // 股票
				packageName = "com.htc.android.Stock";
				intent = pm.getLaunchIntentForPackage(packageName);
				if (intent != null) {
					context.startActivity(intent);
				} else {
					String strContent = context.getResources().getString(R.string.appNotInstalled);
					PopupDialog.createCustomToast(context, "", strContent);
				}
				break;

			case R.drawable.ic_module_menu_weather:	// 天氣
				intent.setClass(context, WeatherListActivity.class);
				context.startActivity(intent);
				break;
			
			// The empty slot deliberately does nothing, and, unlike the default branch, shows no
			// toast.
			case R.drawable.ic_module_menu_empty:
				break;
			
			default:
				String strContent = context.getResources().getString(R.string.functionDeveloping);
				PopupDialog.createCustomToast(context, "", strContent);
				break;
			
		}
	}
	
	/**
	 * Chained comparisons map a drawable id to its label string id; the empty drawable and any
	 * unknown value fall back to homeEmpty. Every non-empty id in getMaxModule has a label here,
	 * including those that action does not handle.
	 */
	public static int getModulectionName(int code) {
		return 
			(code == R.drawable.ic_module_menu_search)				? R.string.homeSearch				:
			(code == R.drawable.ic_module_menu_road)				? R.string.homeRoad					:

			(code == R.drawable.ic_module_menu_weather)				? R.string.homeWeather				:
			(code == R.drawable.ic_module_menu_travel)				? R.string.homeTravel				:
			(code == R.drawable.ic_module_menu_sale)				? R.string.homeSale					:
			(code == R.drawable.ic_module_menu_art)					? R.string.homeArt					:
			(code == R.drawable.ic_module_menu_favor)				? R.string.homeFavor				:
			(code == R.drawable.ic_module_menu_footprint)			? R.string.homeFootprint			:
			(code == R.drawable.ic_module_menu_social_network)		? R.string.homeSocialNetwork		:
			(code == R.drawable.ic_module_menu_group)				? R.string.homeGroup				:
			(code == R.drawable.ic_module_menu_message)				? R.string.homeMessage				:
			
			(code == R.drawable.ic_module_menu_car)					? R.string.homeCar					:
			(code == R.drawable.ic_module_menu_eco_driving)			? R.string.homeEcoDriving			:
			(code == R.drawable.ic_module_menu_public_transportation) ? R.string.homePublicTransportation :

			(code == R.drawable.ic_module_menu_calendar)			? R.string.homeCalendar				:
			(code == R.drawable.ic_module_menu_customer_service)	? R.string.homeCustomerService		:
			(code == R.drawable.ic_module_menu_book)				? R.string.homeBook					:
			(code == R.drawable.ic_module_menu_constellation)		? R.string.homeConstellation		:
			(code == R.drawable.ic_module_menu_music)				? R.string.homeMusic				:
			(code == R.drawable.ic_module_menu_radio)				? R.string.homeRadio				:
			(code == R.drawable.ic_module_menu_farmer_calendar)		? R.string.homeFarmerCalendar		:
			(code == R.drawable.ic_module_menu_mail)				? R.string.homeMail					:
			(code == R.drawable.ic_module_menu_news)				? R.string.homeNews					:
			(code == R.drawable.ic_module_menu_photo)				? R.string.homePhoto				:
			(code == R.drawable.ic_module_menu_stock)				? R.string.homeStock				:
			(code == R.drawable.ic_module_menu_myapp)				? R.string.homeMyApp				:
			(code == R.drawable.ic_module_menu_aquarium)			? R.string.homeAquarium				: R.string.homeEmpty;	
		
	}
	
	/**
	 * Four comma-separated entries, one per slot, the same count as getDefaultFunctions; the
	 * entries are fixed literals rather than R references.
	 */
	public static String getEmptyString() {
		return "2130837826,2130837826,2130837826,2130837826";
	}
	
	/**
	 * Four slots, search and road first, the other two empty.
	 */
	public static Integer[] getDefaultFunctions() {
		return new Integer[] {
					R.drawable.ic_module_menu_search,
					R.drawable.ic_module_menu_road,
					R.drawable.ic_module_menu_empty,
					R.drawable.ic_module_menu_empty};
	}
	
	/**
	 * Every module the menu knows, ending with the empty id; mapping is built from this array, so
	 * an id must appear here for getModule to find it.
	 */
	public static Integer[] getMaxModule() {
		return new Integer[] {
				R.drawable.ic_module_menu_search,
				R.drawable.ic_module_menu_road,
				// functions
				R.drawable.ic_module_menu_weather,
				R.drawable.ic_module_menu_travel,
				R.drawable.ic_module_menu_aquarium,
				R.drawable.ic_module_menu_art,
				R.drawable.ic_module_menu_favor,

				// social mobile
				R.drawable.ic_module_menu_myapp,
				R.drawable.ic_module_menu_social_network,
				R.drawable.ic_module_menu_group,
				R.drawable.ic_module_menu_message,
				// drive
				R.drawable.ic_module_menu_car,
				R.drawable.ic_module_menu_eco_driving,
				R.drawable.ic_module_menu_public_transportation,

				// other modulections
				R.drawable.ic_module_menu_calendar,
				R.drawable.ic_module_menu_customer_service,
				R.drawable.ic_module_menu_farmer_calendar,
				R.drawable.ic_module_menu_constellation,
				R.drawable.ic_module_menu_music,
				R.drawable.ic_module_menu_photo,
				R.drawable.ic_module_menu_book,
				R.drawable.ic_module_menu_news,
				R.drawable.ic_module_menu_mail,
				R.drawable.ic_module_menu_stock,
				R.drawable.ic_module_menu_footprint,
				R.drawable.ic_module_menu_sale,
				R.drawable.ic_module_menu_radio,

				// tail
				R.drawable.ic_module_menu_empty	
		};
	}
	
	/**
	 * user must be non-null. Car members get getMaxModule's order without the trailing empty id,
	 * 27 entries in all.
	 */
	public static Integer[] getModule(UserInfo user) {
		if (user.isCarMember()) {
			return new Integer[] {
					// top bar //
					R.drawable.ic_module_menu_search,
					R.drawable.ic_module_menu_road,

					// functions
					R.drawable.ic_module_menu_weather,
					R.drawable.ic_module_menu_travel,
					R.drawable.ic_module_menu_aquarium,
					R.drawable.ic_module_menu_art,
					R.drawable.ic_module_menu_favor,

					// social mobile
					R.drawable.ic_module_menu_myapp,
					R.drawable.ic_module_menu_social_network,
					R.drawable.ic_module_menu_group,
					R.drawable.ic_module_menu_message,
					// drive
					R.drawable.ic_module_menu_car,
					R.drawable.ic_module_menu_eco_driving,
					R.drawable.ic_module_menu_public_transportation,

					// other modulections
					R.drawable.ic_module_menu_calendar,
					R.drawable.ic_module_menu_customer_service,
					R.drawable.ic_module_menu_farmer_calendar,
					R.drawable.ic_module_menu_constellation,
					R.drawable.ic_module_menu_music,
					R.drawable.ic_module_menu_photo,
					R.drawable.ic_module_menu_book,
					R.drawable.ic_module_menu_news,
					R.drawable.ic_module_menu_mail,
					R.drawable.ic_module_menu_stock,
					R.drawable.ic_module_menu_footprint,
					R.drawable.ic_module_menu_sale,
					R.drawable.ic_module_menu_radio
			};
		}
		
		// Non-members get 24 entries: car, eco driving and customer service are left out, and the
		// other entries keep the same order.
		return new Integer[] {
				// top bar //
				R.drawable.ic_module_menu_search,
				R.drawable.ic_module_menu_road,
				// functions
				R.drawable.ic_module_menu_weather,
				R.drawable.ic_module_menu_travel,
				R.drawable.ic_module_menu_aquarium,
				R.drawable.ic_module_menu_art,
				R.drawable.ic_module_menu_favor,
				
				// social mobile
				R.drawable.ic_module_menu_myapp,
				R.drawable.ic_module_menu_social_network,
				R.drawable.ic_module_menu_group,
				R.drawable.ic_module_menu_message,
				
				// drive
				R.drawable.ic_module_menu_public_transportation,
				
				// other modulections
				R.drawable.ic_module_menu_calendar,
				R.drawable.ic_module_menu_farmer_calendar,
				R.drawable.ic_module_menu_constellation,
				R.drawable.ic_module_menu_music,
				R.drawable.ic_module_menu_photo,
				R.drawable.ic_module_menu_book,
				R.drawable.ic_module_menu_news,
				R.drawable.ic_module_menu_mail,
				R.drawable.ic_module_menu_stock,
				R.drawable.ic_module_menu_footprint,
				R.drawable.ic_module_menu_sale,
				R.drawable.ic_module_menu_radio
		};
	}
}
