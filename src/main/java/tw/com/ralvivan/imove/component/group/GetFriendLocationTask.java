/*
 * A timer task that, while sending is on, posts the location and group id to the UpdateMyLocation
 * API on each run, retrying up to a resource-defined limit. An expired answer turns sending off,
 * so later runs do nothing until setSendLocation(true) or restoreStatus turns it on again.
 */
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

public class GetFriendLocationTask extends TimerTask {


    private boolean doSendLocation = false;
    /**
     * One saved copy of the sending flag; a second saveStatus overwrites the first.
     */
    private boolean lastStatus = false;
    private String groupId;
    private Context mContext;
    private List<BasicNameValuePair> http_params;
    Expire expireCheck = null;
    private int mRetry = 0;

    public GetFriendLocationTask(){
        // Empty by default, so the groupId parameter is sent even before setGroupId.
        groupId = "";
    }

    public void run() {
        if (doSendLocation) {
            if (mContext == null) {
                // When no context is set, the params carry no location; the retry bound below is
                // read from the application's resources either way.
                http_params = APIUtils.setupAPIParams();
            } else {
                http_params = APIUtils.setupAPIParamsWithLocation(mContext);
            }
            // Added after the base parameters are built, since each run rebuilds the list.
            http_params.add(new BasicNameValuePair("groupId",groupId));

            // mRetry and expireCheck are reset on each run, so every run sends with its own retries.
            expireCheck = null;
            mRetry = 0;
            while(expireCheck == null && mRetry < IMoveApplication.getInstance().getResources().getInteger(R.integer.max_retry_number)) {
                expireCheck = GsonObjectLoader.loadObject(Expire.class, "UpdateMyLocation", http_params);
                mRetry++;
            }
            // If every try returns null, sending stays on and the next run tries again.
            if(expireCheck != null) {
                if (expireCheck.isExpire()) {
                    doSendLocation = false;
                }
            }
        }
    }

    public void setContext(Context context){
        mContext = context;
    }

    public void setSendLocation(boolean doSend) {
        this.doSendLocation = doSend;
    }

    public void setGroupId(String groupId){
        this.groupId = groupId;
    }

    public void saveStatus(){
        lastStatus = doSendLocation;
    }

    public void restoreStatus(){
        doSendLocation = lastStatus;
    }
}
