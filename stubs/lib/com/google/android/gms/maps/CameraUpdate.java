// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps): a change of the map's
// camera (a new centre, a new zoom level or a step of zoom), made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	private final LatLng mTarget;
	private final Float mZoom;
	private final float mZoomBy;

	/**
	 * target and zoom replace the camera's when not null; zoomBy is then added to the zoom.
	 */
	CameraUpdate(LatLng target, Float zoom, float zoomBy) {
		mTarget = target;
		mZoom = zoom;
		mZoomBy = zoomBy;
	}

	CameraPosition apply(CameraPosition camera) {
		LatLng target = mTarget != null ? mTarget : camera.target;
		// Not clamped to zoom limits, unlike Google Maps.
		float zoom = (mZoom != null ? mZoom : camera.zoom) + mZoomBy;
		return new CameraPosition.Builder().target(target).zoom(zoom).build();
	}
}
