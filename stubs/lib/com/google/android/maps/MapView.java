// Stand-in for Google Maps Android API v1 (com.google.android.maps): a plain view group in
// place of the map, whose projection maps points onto its own size; overlays may put views
// (balloons) in it.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Projection getProjection() {
		return new Projection(getWidth(), getHeight());
	}
}
