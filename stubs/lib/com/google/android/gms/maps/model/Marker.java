// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model): a marker placed
// on a map, with the id the map gave it ("m0", "m1", ...), its position and snippet.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final String mId;
	private final LatLng mPosition;
	private final String mSnippet;
	private final List<Marker> mMapMarkers;

	/**
	 * Made by GoogleMap.addMarker; mapMarkers is the map's list of markers, which holds this one
	 * until it is removed.
	 */
	public Marker(String id, MarkerOptions options, List<Marker> mapMarkers) {
		mId = id;
		mPosition = options.getPosition();
		mSnippet = options.getSnippet();
		mMapMarkers = mapMarkers;
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void remove() {
		mMapMarkers.remove(this);
	}
}
