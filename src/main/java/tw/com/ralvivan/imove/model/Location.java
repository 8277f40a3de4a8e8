package tw.com.ralvivan.imove.model;

/**
 * A place on the group map; lat and lng are microdegree strings.
 */
public class Location {
	private String poiId;
	private String name;
	private String type;
	/**
	 * In microdegrees, 25.1 degrees arrives as "25100000".
	 */
	private String lat;
	private String lng;

	public String getPoiId() {
		return poiId;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}
}
