/*
 * Reply with Basic's status fields plus two lists: weather entries and hourly weather readings.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class AllWeathers extends Basic {
	private List<Weathers> weathers;
	private List<HourWeather> hourWeather;

	public List<Weathers> getWeathers() {
		return weathers;
	}

	public List<HourWeather> getHourWeather() {
		return hourWeather;
	}
}
