/*
 * Holder that mirrors one eco_record_detail row, with every column kept as a String; the
 * constructor copies its seven arguments into the fields of the same names.
 */
package tw.com.ralvivan.imove.component.ecodriving;

public class EcoRecordDetail {
	public String id;
	public String recordId;
    public String lng;
    public String lat;
    public String recordTime;
    public String fuelConsuming;
    public String speed;
	
    public EcoRecordDetail(String pId, String pRecordId, String pLng, String pLat, String pRecordTime, String pFuelConsuming, String pSpeed) {
    	id = pId;
    	recordId = pRecordId;
    	lng = pLng;
    	lat = pLat;
    	recordTime = pRecordTime;
        fuelConsuming = pFuelConsuming;
        speed = pSpeed;
    }
}
