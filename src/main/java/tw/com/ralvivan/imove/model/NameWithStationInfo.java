package tw.com.ralvivan.imove.model;

/**
 * A station or airport; lat and lng are kept as the server sends them. Sorted by id.
 */
public class NameWithStationInfo extends Name implements Comparable<NameWithStationInfo> {
	private String lat;
	private String lng;

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	@Override
	public int compareTo(NameWithStationInfo another) {
		// Ids compare as text, so "10" sorts before "9". A null id throws.
		return getId().compareTo(another.getId());
	}
}
