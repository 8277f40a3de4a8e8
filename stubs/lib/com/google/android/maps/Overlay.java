// Stand-in for Google Maps Android API v1 (com.google.android.maps): the base of what the app
// draws over a map; by itself it draws nothing and takes no touch.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
