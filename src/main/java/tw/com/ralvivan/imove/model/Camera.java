/*
 * Plain holder for a camera entry, with all fields kept as strings. Id, name, location, url,
 * format and isMyCamera have setters so callers can fill or change them. Lat, lng and distance
 * have getters only.
 */
package tw.com.ralvivan.imove.model;

/**
 * A traffic camera; lat and lng are microdegree strings.
 */
public class Camera {
	private String id;
	private String name;
	private String location;
	private String url;
	private String format;
	/**
	 * A string flag, not a boolean: compare its text instead of testing it as true or false.
	 */
	private String isMyCamera;
	private String lat;
	private String lng;
	/**
	 * Kept as text; callers must parse it before sorting or calculating by distance.
	 */
	private String distance;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getIsMyCamera() {
		return isMyCamera;
	}

	public void setIsMyCamera(String isMyCamera) {
		this.isMyCamera = isMyCamera;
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
