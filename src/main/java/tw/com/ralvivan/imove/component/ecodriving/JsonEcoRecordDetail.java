/*
 * Holds one recorded point's longitude, latitude, record time and fuel value as strings in public
 * fields.
 */
package tw.com.ralvivan.imove.component.ecodriving;

public class JsonEcoRecordDetail {
    public String lng;
    public String lat;
    public String recordTime;
    public String fuel;

    public JsonEcoRecordDetail(String pLng, String pLat, String pRecordTime, String pFuelConsuming, String pSpeed) {
        lng = pLng;
        lat = pLat;
        recordTime = pRecordTime;
        fuel = pFuelConsuming;
    }
}
