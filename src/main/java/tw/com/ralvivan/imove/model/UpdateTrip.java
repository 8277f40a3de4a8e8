/*
 * Wraps a list of UpdateTripItem records; the setter keeps the caller's list itself, not a copy.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class UpdateTrip {

	private List<UpdateTripItem> records;

	public void setRecords(List<UpdateTripItem> records) {
		this.records = records;
	}

	public List<UpdateTripItem> getRecords() {
		return records;
	}
	
}
