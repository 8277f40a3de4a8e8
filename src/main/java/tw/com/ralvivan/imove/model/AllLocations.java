/*
 * Reply with Basic's status fields plus a list of Location entries.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class AllLocations extends Basic {
	private List<Location> locations;

	public List<Location> getLocations() {
		return locations;
	}
}
