/*
 * Describes one day of a trip: its sequence key, its display name and the NearPoi entries for that
 * day, as read by TripDetail.toString.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class TripSchedule extends Basic{

	private String daySeq;
	private String daySeqName;
	private List<NearPoi> pois;
	
	public void setDaySeq(String daySeq) {
		this.daySeq = daySeq;
	}

	public String getDaySeq() {
		return daySeq;
	}

	public void setPois(List<NearPoi> pois) {
		this.pois = pois;
	}

	public List<NearPoi> getPois() {
		return pois;
	}

	public void setDaySeqName(String daySeqName) {
		this.daySeqName = daySeqName;
	}

	public String getDaySeqName() {
		return daySeqName;
	}
}
