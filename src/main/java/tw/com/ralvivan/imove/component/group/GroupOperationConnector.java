/*
 * Sends one group operation for a group to the GroupOperation API, trying until a response parses
 * or three attempts fail.
 */
package tw.com.ralvivan.imove.component.group;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.model.Expire;

public class GroupOperationConnector {
    /**
     * Rebuilt at the start of every request.
     */
    private static List<BasicNameValuePair>http_params;
    /**
     * Codes sent as the operationType parameter.
     */
    public static final String TYPE_ACCEPT_INVITE = "1";
    public static final String TYPE_REJECT_INVITE = "2";
    public static final String TYPE_MEMBER_LEAVE = "3";
    public static final String TYPE_EXTEND_TIME = "4";
    public static final String TYPE_LEADER_LEAVE = "5";
    public static String request(String groupId, String operType){
        String status = "";
        http_params = APIUtils.setupAPIParams();
        http_params.add(new BasicNameValuePair("groupId",groupId));
        http_params.add(new BasicNameValuePair("operationType",operType));
        Expire expire = null;
        int mRetry = 0;
        // A fixed limit of three: e.g. null, null, then a response stops after the third try.
        while(expire == null && mRetry < 3) {
            expire = GsonObjectLoader.loadObject(Expire.class,"GroupOperation",http_params);
            mRetry++;
        }
        return status;
    }
}
