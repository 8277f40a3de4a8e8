package tw.com.ralvivan.imove.model;

/**
 * Read-only record of a trip's id, name and duration, each kept as a plain string with no parsing.
 */
public class Trip {
	private String tripId;
	private String tripName;
	private String duration;

	public String getTripId() {
		return tripId;
	}

	public String getTripName() {
		return tripName;
	}

	public String getDuration() {
		return duration;
	}
}
