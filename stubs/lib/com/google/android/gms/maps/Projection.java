// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps): turns points into
// pixels of the map's view and back, linearly around the camera's centre (the view's middle),
// with 256 * 2^zoom pixels for 360 degrees.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final LatLng mCenter;
	private final double mPixelsPerDegree;
	private final int mWidth;
	private final int mHeight;

	Projection(CameraPosition camera, int width, int height) {
		mCenter = camera.target;
		mPixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360;
		mWidth = width;
		mHeight = height;
	}

	public Point toScreenLocation(LatLng location) {
		// Latitude is linear here, unlike the Mercator projection Google Maps uses.
		return new Point((int) Math.round(mWidth / 2 + (location.longitude - mCenter.longitude) * mPixelsPerDegree),
				(int) Math.round(mHeight / 2 - (location.latitude - mCenter.latitude) * mPixelsPerDegree));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(mCenter.latitude - (point.y - mHeight / 2) / mPixelsPerDegree,
				mCenter.longitude + (point.x - mWidth / 2) / mPixelsPerDegree);
	}
}
