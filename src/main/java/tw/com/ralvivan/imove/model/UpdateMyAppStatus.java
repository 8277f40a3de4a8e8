/*
 * Wraps a list of UpdateMyAppItem records, kept and returned as the same list reference.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class UpdateMyAppStatus {
	private List<UpdateMyAppItem> records;

	public List<UpdateMyAppItem> getRecords() {
		return records;
	}

	public void setRecords(List<UpdateMyAppItem> records) {
		this.records = records;
	}
}
