/*
 * A lazily created singleton that shares a point of interest with a group through the
 * "ShareMyPoiToGroup" API call. Its parameter list is kept in a field and rebuilt on every call.
 */
package tw.com.ralvivan.imove.component.group;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.model.Expire;

public class RequestHelper {
	private static RequestHelper helper = null;
	private List<BasicNameValuePair> http_params;
	
	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static RequestHelper getInstance(){
		if(helper == null){
			helper = new RequestHelper();
		}
		return helper;
	}
	
	/**
	 * Makes at most 3 attempts and stops at the first non-null response. Nothing is returned, so
	 * callers cannot tell whether it succeeded.
	 */
	public void callSharePoi(String groupId, String poiId){
		
        http_params = APIUtils.setupAPIParams();
        http_params.add(new BasicNameValuePair("groupId", groupId));
        http_params.add(new BasicNameValuePair("poiId", poiId));
        
        int mRetry = 0;
        Expire expire = null;

        while (expire == null && mRetry < 3) {
            expire = GsonObjectLoader.loadObject(Expire.class, "ShareMyPoiToGroup", http_params);
            mRetry++;
        }
	}
}
