/*
 * Watches which app is in the foreground and broadcasts a pause intent whenever it is not on a
 * server-supplied whitelist of package names. onCreate loads the user's info and starts one worker
 * thread. Every 2000 ms, while isRunning is true, that thread checks connectivity, starts
 * GetAppInfoTask when a connection appears, empties the whitelist while offline, and compares the
 * top process or package against it. GetAppInfoTask stores its result in the shared UserInfo,
 * which the loop reads on later passes. onDestroy clears the flag so the loop ends after its
 * current sleep.
 */
package tw.com.ralvivan.imove.component.group;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.Network;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.model.AppBean;
import tw.com.ralvivan.imove.model.JsonAppBean;

public class MonitorApps extends Service {

	/**
	 * Set by the service and read by the worker thread as its loop condition; it also stops
	 * startSendLocation from starting a second thread.
	 */
	private boolean isRunning = false;
	private UserInfo aUserInfo;
	private final int sendFrequency = 2000;
	/**
	 * Holds the connectivity seen on the previous pass. Because it starts false, the first pass
	 * that finds a connection fetches the whitelist.
	 */
	private boolean netWorkStatusChange = false;
	
	public MonitorApps() {
		super();
	}
	
    @Override
    public IBinder onBind(Intent arg0) {
	return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { 
    	// The monitoring loop starts in onCreate, not here, so repeated start commands never add
    	// threads.
    	return START_STICKY;
    }
    
    @Override
    public void onCreate() {
    	aUserInfo = UserInfo.getUser(this);
    	startSendLocation();
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// This only clears the flag, so the worker exits after its current sleep, up to 2 s later.
    	stopSendLocation();
    }

	private void startSendLocation() {
		if(!isRunning){
			isRunning = true;
			
			new Thread(new Runnable(){

				@Override
				public void run() {
					while(isRunning){
						 // The fetch runs only on an offline-to-online change. For example,
						 // previous pass false and now true gives true && (false != true), so it
						 // fetches; online on both passes gives true != true, so it does not.
						 if( Network.haveNetworkConnection(MonitorApps.this) && (netWorkStatusChange!=Network.haveNetworkConnection(MonitorApps.this))){
							Log.i("MonitorApps","*網路開啟 或 LifeGo+重啟,則更新APP白名單");
							// The task is asynchronous, so the whitelist is replaced later in
							// onPostExecute; this pass still checks the old set.
							new GetAppInfoTask().execute();//每次網路連線更新APP名單
						 
						 }
						 
						 netWorkStatusChange = Network.haveNetworkConnection(MonitorApps.this);
						 
						 if(!netWorkStatusChange){ //網路關閉的話,清空白名單
							Log.i("MonitorApps","*網路狀態關閉,白名單設為LifeGo+ and Navi+");
							// With an empty set nothing can match, so every offline pass ends in a
							// pause broadcast.
							aUserInfo.setAppCheckSet(new HashSet<String>());
						 }
												 
						 Set<String> checkSet = aUserInfo.getAppCheckSet();//取得白名單
						 boolean status = false;
						 
						 // This can be null. equals(null) is false for every entry, so a null
						 // result counts as not whitelisted.
						 String topActivityName = getProcess();//目前 top activity
						 
						 //確認 APP 是否在前景
						 for(String app : checkSet){
							 if(app.equals(topActivityName)){
								 status = true;
								 break;
							 }   
						 } 
						 
						 // The broadcast repeats on every pass, about every 2 s, for as long as no
						 // whitelisted app is on top.
						 if(!status){
							 // 送 LifeGo+ 暫停訊息到 mobile manager
							 Log.i("MonitorApps","都在背景,回報mobile manager LifeGo+已關閉");
							 sendBroadcast(new Intent("com.caltazo.action.lifego_pause"));
						 }else{
							 if("tw.com.ralvivan.imove".equals(topActivityName))
								 Log.i("MonitorApps","LifeGo+:在前景");
							 else
								 Log.i("MonitorApps",topActivityName+":在前景");
						 }
						 
						 try {
							 // An interrupt only logs; the loop keeps running until isRunning is
							 // false.
							 Thread.sleep(sendFrequency);
						 } catch (InterruptedException e) {
							 e.printStackTrace();
						 }
					}
				}
				
			}).start();
		}
		
	}
	
	private void stopSendLocation() {
		isRunning = false;
		Log.i("MonitorApps","MonitorApps 停止");
	}
	
    /*
     * 取得目前 top activity
     * 
     */
	@SuppressWarnings("deprecation")
	private String getProcess(){
		// Stays null when no foreground entry is found.
		String processName = null;
		ActivityManager activityManager = 
				(ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Lollipop and above read the first foreground process; older versions read the top task's
		// package, which needs the deprecated getRunningTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningAppProcessInfo> tasks =
            		activityManager.getRunningAppProcesses();
            	// A null or empty list, or one with no foreground process, leaves processName null
            	// rather than throwing.
            	if(tasks != null)
            		for(ActivityManager.RunningAppProcessInfo task : tasks){
            			if(task.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
            				processName = task.processName;
            				break;
            			}
            		}
        } else {
            List<ActivityManager.RunningTaskInfo> runningTasks =
            		activityManager.getRunningTasks(Integer.MAX_VALUE);
            	// Index 0 is the most recently active task.
            	if(runningTasks.size()>0)
            		processName = runningTasks.get(0).topActivity.getPackageName();
        }
		
		return processName;
		
	}
	
	/**
	 * Fetches the whitelist off the main thread and replaces the stored set only on a successful
	 * response.
	 */
	private class GetAppInfoTask extends AsyncTask<Void, Void, JsonAppBean> {
	
		/**
		 * This is a field so the retry condition can see the last result. Each task instance
		 * executes once.
		 */
		JsonAppBean jsonAppBean = null;
		private int mRetry = 0;

		@Override
		protected JsonAppBean doInBackground(Void... param) {
			List<BasicNameValuePair> params = APIUtils
					.setupAPIParams(getBaseContext());
			params.add(new BasicNameValuePair("appTypeId", "1"));
			params.add(new BasicNameValuePair("pageNo", "1"));
			params.add(new BasicNameValuePair("title", ""));

			// Stops at the first non-null result or after max_retry_number attempts. With a limit
			// of 3 and three failures, it returns null.
			while (jsonAppBean == null
					&& mRetry < getResources()
							.getInteger(R.integer.max_retry_number)) {
				
				Log.i("MonitorApps","*取得APP白名單中...");
				
				jsonAppBean = GsonObjectLoader.loadObject(JsonAppBean.class,
						"SearchApp", params);
				mRetry++;
			}

			return jsonAppBean;
		}

		@Override
		protected void onPostExecute(JsonAppBean jsonAppBean) {

			// A null response or a non-"success" status keeps the previously stored set.
			if (jsonAppBean != null
					&& "success".equals(jsonAppBean.getStatus())) {

				List<AppBean> list = jsonAppBean.getApps();
				Set<String> checkSet = new HashSet<String>();

				// 加入 LifeGo+
				checkSet.add("tw.com.ralvivan.imove");

				for (AppBean app : list) {
					checkSet.add(app.getPackageName());
				}

				// The whole set is replaced, not merged with the old one.
				aUserInfo.setAppCheckSet(checkSet);
				
				Log.i("MonitorApps","*取得APP白名單成功");
			} else {
				
				Log.i("MonitorApps","*取得APP白名單失敗,沿用最後取得的APP白名單");
			}

		}

	}
		
}
