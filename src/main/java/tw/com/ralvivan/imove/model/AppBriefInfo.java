/*
 * Holds a list of NameWithAppInfo entries plus a nextPageNo string, and setAppTypes fills the same
 * list that getApps returns.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class AppBriefInfo extends Basic {
    private List<NameWithAppInfo> apps;
    /**
     * Kept as a String, so an empty or non-numeric page value passes through unchecked.
     */
    private String nextPageNo;

    public List<NameWithAppInfo> getApps() {
        return apps;
    }

    public void setAppTypes(List<NameWithAppInfo> apps) {
        this.apps = apps;
    }

    public String getNextPageNo() {
        return nextPageNo;
    }

    public void setNextPageNo(String nextPageNo) {
        this.nextPageNo = nextPageNo;
    }
}
