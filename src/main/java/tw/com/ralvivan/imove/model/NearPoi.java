package tw.com.ralvivan.imove.model;

/**
 * A place in a list. lat and lng are microdegree strings, except in keyword search replies,
 * which give degrees. isDay is "true" on the day rows of a trip list, else null.
 */
public class NearPoi {
	private String id;
	private String name;
	private String addr;
	private String categoryId;
	private String categoryName;
	private String distance;
	/**
	 * The capitalised name matches the reply key.
	 */
	private String OESDistance;
	private String img;
	private String intro;
	/**
	 * Read lat and lng by source: degrees 25.03 and microdegrees "25030000" mean the same point.
	 */
	private String lat;
	private String lng;
	private String parking;
	/**
	 * Test with "true".equals(isDay()), since this is a string and null on rows that are not days.
	 */
	private String isDay;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddr() {
		return addr;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getOESDistance() {
		return OESDistance;
	}

	public String getImg() {
		return img;
	}

	public String getIntro() {
		return intro;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getParking() {
		return parking;
	}

	/**
	 * Returns a String, not a boolean, despite the is prefix.
	 */
	public String isDay() {
		return isDay;
	}

	public void setDay(String isDay) {
		this.isDay = isDay;
	}
}
