// Stand-in for Google Maps Android API v1 (com.google.android.maps): turns a point into pixels
// of its map view by a plain linear mapping of the whole world (longitude -180..180 across the
// view's width, latitude 90..-90 down its height).
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final int mWidth;
	private final int mHeight;

	Projection(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.x = (int) ((in.getLongitudeE6() / 1E6 + 180) / 360 * mWidth);
		out.y = (int) ((90 - in.getLatitudeE6() / 1E6) / 180 * mHeight);
		return out;
	}
}
