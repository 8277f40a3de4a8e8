/*
 * One hourly reading: hour, temperature and an image URL, all stored as strings.
 */
package tw.com.ralvivan.imove.model;

public class HourWeather {
	private String hour;
	private String temp;
	private String imageUrl;

	public String getHour() {
		return hour;
	}

	public String getTemp() {
		return temp;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
