package tw.com.ralvivan.imove.model;

import java.util.List;

/**
 * Holds a list of Trip records on top of Basic; the list can be read or replaced.
 */
public class Trips extends Basic {
	private List<Trip> trips;

	public List<Trip> getTrips() {
		return trips;
	}

	public void setTrips(List<Trip> trips) {
		this.trips = trips;
	}
}
