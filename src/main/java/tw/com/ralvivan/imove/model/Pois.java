/*
 * Holds a page of NearPoi entries together with an int nextPageNo.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class Pois extends Basic {
    private List<NearPoi> pois;
    /**
     * A primitive int, so it reads 0 until set and is never null, unlike the String page number in
     * AppBriefInfo.
     */
    private int nextPageNo;

    public List<NearPoi> getPois() {
        return pois;
    }

    public void setPois(List<NearPoi> pois) {
        this.pois = pois;
    }

    public void setNextPageNo(int nextPageNo){
        this.nextPageNo = nextPageNo;
    }

    public int getNextPageNo(){
        return this.nextPageNo;
    }
}
