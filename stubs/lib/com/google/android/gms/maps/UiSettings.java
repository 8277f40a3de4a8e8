// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps): the map's own controls;
// keeps whether the zoom buttons are shown.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mZoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}
}
