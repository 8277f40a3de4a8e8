/*
 * Read-only holder for a traffic event's type, place, description, update time, position and
 * distance, every value a string. Callers must parse updateTime and distance themselves.
 */
package tw.com.ralvivan.imove.model;

/**
 * A traffic event; lat and lng are microdegree strings.
 */
public class Event {
	private String type;
	private String location;
	private String desc;
	private String updateTime;
	private String lat;
	private String lng;
	private String distance;

	public String getType() {
		return type;
	}

	public String getLocation() {
		return location;
	}

	public String getDesc() {
		return desc;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getDistance() {
		return distance;
	}
}
