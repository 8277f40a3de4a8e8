package tw.com.ralvivan.imove.component.group;

import android.content.Context;

import java.util.List;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.IMoveApplication;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.model.Expire;

/**
 * Timer task that reports location with groupId while doSendLocation is true and stops itself once
 * the server answers that the share has expired.
 */
public class ReportLocationTimerTask extends TimerTask {
	private boolean doSendLocation = false;
	private Context mContext;
	private List<BasicNameValuePair> http_params;
	private boolean lastStatus = false;
	private String groupId = "";
	Expire expireCheck = null;
	/**
	 * Counts attempts within one run; after max_retry_number failures, the run gives up until the
	 * next run.
	 */
	private int mRetry = 0;

    @Override
	public void run() {
		
		if(doSendLocation){
    		// The null check picks the parameter builder; the retry loop below reads its bound
    		// from the application's resources either way.
    		if(mContext == null)
    			http_params = APIUtils.setupAPIParams();
    		else
    			http_params = APIUtils.setupAPIParamsWithLocation(mContext); 
    		
    		http_params.add(new BasicNameValuePair("groupId", groupId));
    		
    		// expireCheck and mRetry are cleared each run, so every run makes a fresh request.
    		expireCheck = null;
    		mRetry = 0;
    		while (expireCheck == null && mRetry < IMoveApplication.getInstance().getResources().getInteger(R.integer.max_retry_number)) {
				expireCheck = GsonObjectLoader.loadObject(Expire.class, "UpdateMyLocation", http_params);
				mRetry++;	
            } 
    		
    		if(expireCheck != null && expireCheck.isExpire()){
    			// 若 api 回報狀態 isExpire ,設定 doSendLocation = false
    			 doSendLocation = false;
    		}
    		
    		
		}
	}
	
	public void setContext(Context context){
		mContext = context;
    }
    
    public void setSendLocation(boolean doSend){
    	doSendLocation = doSend;
    }
    
    public void setGroupId(String groupId){
    	this.groupId = groupId;
    }
    
    /**
     * saveStatus and restoreStatus pair up to hold sending across a pause; a restore with no
     * earlier save sets it to false.
     */
    public void saveStatus(){
    	lastStatus = doSendLocation;
    }
    
    public void restoreStatus(){
    	doSendLocation = lastStatus;
    }

}
