/*
 * Gson holder for one eco_record header whose detail list starts empty and is written under the
 * JSON key "records"; every other field is a String.
 */
package tw.com.ralvivan.imove.component.ecodriving;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EcoRecord {
    public String recordId;
    public String startTime;
    public String endTime;
    @SerializedName("records") public ArrayList<EcoRecordDetail> aryRecordDetail;
	
    public EcoRecord(String pRecordId, String pStartTime, String pEndTime) {
    	recordId = pRecordId;
    	startTime = pStartTime;
        endTime = pEndTime;
    	aryRecordDetail = new ArrayList<EcoRecordDetail>();
    }
}
