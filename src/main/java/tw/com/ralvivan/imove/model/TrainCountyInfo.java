/*
 * Holds a counties list of NameWithOrderId entries, read and written through getCountyInfo and
 * setCountyInfo.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class TrainCountyInfo extends Basic{
    private List<NameWithOrderId> counties;

    public List<NameWithOrderId> getCountyInfo(){
        return counties;
    }

    public void setCountyInfo(List<NameWithOrderId> counties){
        this.counties = counties;
    }
}
