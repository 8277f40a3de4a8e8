/*
 * Keeps reporting the device's location to the "UpdateMyLocation" API. The first start command
 * launches one worker thread. Every 8000 ms it rebuilds request parameters and retries the call
 * until it gets a non-null response or reaches max_retry_number. onDestroy clears doSendLocation,
 * which ends the loop after its current pass. Responses are not otherwise used.
 */
package tw.com.ralvivan.imove.component.group;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.model.BasicInstance;

public class ReportLocationService extends Service {

    public static final String TAG = "ReportLocationService";
	public static final String ACTION_START = "ACTION_START";
    public static final String ACTION_STOP = "ACTION_STOP";
    public static final String ACTION_ERROR = "ACTION_ERROR";
    /**
     * This is the worker's loop condition and also the guard against starting a second thread.
     */
    private boolean doSendLocation = false;
    private boolean doSendStatus;
    /**
     * Set to the service itself before the thread starts, so the loop builds location-bearing
     * parameters.
     */
    private Context mContext;
    private List<BasicNameValuePair> http_params;
    private IntentFilter matcher;
	private final int sendFrequency = 8000;

    @Override
    public IBinder onBind(Intent arg0) {
	return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command ends up here, but startSendLocation ignores repeats while a thread
		// is running.
		handleCommand(intent);
        doSendStatus = doSendLocation;
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
    	stopSendLocation();
    }

	private void handleCommand(Intent intent) {
		mContext = this;
		startSendLocation();	
	}
	
	private void startSendLocation() {
		if(!doSendLocation){
			doSendLocation = true;
			new Thread(new Runnable(){

				@Override
				public void run() {
					while(doSendLocation){
						try {
							// The sleep comes first, so the first report goes out about 8 s after
							// start.
							Thread.sleep(sendFrequency);
		                } catch (InterruptedException e) {
		                    e.printStackTrace();
		                }
						
			    		// Parameters are rebuilt on each pass so each report carries the current
			    		// location.
			    		if(mContext == null)
			    			http_params = APIUtils.setupAPIParams();
			    		else
			    			http_params = APIUtils.setupAPIParamsWithLocation(mContext); 
			    		
			    		int mRetry = 0;
			    		BasicInstance mBasicInstance = null;
			    		
			    		// The retry count resets each pass. The response only ends the retry loop.
			    		while (mBasicInstance == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
							mBasicInstance = GsonObjectLoader.loadObject(BasicInstance.class, "UpdateMyLocation", http_params);
							mRetry++;	
			            }
					}
				}
				
			}).start();
		}
		
	}
	
	private void stopSendLocation() {
		doSendLocation = false;
	}
}
