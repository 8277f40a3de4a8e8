/*
 * Places one point of interest in a trip by its id, its day sequence and its sequence within that
 * day, all held as strings.
 */
package tw.com.ralvivan.imove.model;

public class UpdateTripItem {

	private String poiId;
	private String daySeq;
	private String poiSeq;
	
	public String getPoiId() {
		return poiId;
	}
	public void setPoiId(String poiId) {
		this.poiId = poiId;
	}
	public String getDaySeq() {
		return daySeq;
	}
	public void setDaySeq(String daySeq) {
		this.daySeq = daySeq;
	}
	public String getPoiSeq() {
		return poiSeq;
	}
	public void setPoiSeq(String poiSeq) {
		this.poiSeq = poiSeq;
	}
	
}
