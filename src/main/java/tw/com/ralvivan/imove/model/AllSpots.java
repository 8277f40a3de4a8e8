/*
 * Holds a spots list of Name entries, kept by reference without copying.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class AllSpots extends Basic {
	private List<Name> spots;

	public void setSpots(List<Name> spots) {
		this.spots = spots;
	}

	public List<Name> getSpots() {
		return spots;
	}
}
