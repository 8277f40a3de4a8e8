// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model): names the image
// of a marker (a drawable resource).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}
}
