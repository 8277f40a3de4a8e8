// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model): makes a marker's
// image from a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
