// Stand-in for Google Maps Android API v1 (com.google.android.maps): a point with a title, a
// snippet and an optional marker of its own, as the app's overlays keep them.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private static final int ITEM_STATE_PRESSED_MASK = 1;
	private static final int ITEM_STATE_SELECTED_MASK = 2;
	private static final int ITEM_STATE_FOCUSED_MASK = 4;

	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;
	private Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/**
	 * The item's own marker in the given state, or null when the overlay's default marker is drawn.
	 */
	public Drawable getMarker(int stateBitset) {
		if (mMarker != null) {
			setState(mMarker, stateBitset);
		}
		return mMarker;
	}

	/**
	 * Sets the drawable's pressed, selected and focused states from the bits of stateBitset.
	 */
	public static void setState(Drawable drawable, int stateBitset) {
		int[] states = new int[3];
		int n = 0;
		if ((stateBitset & ITEM_STATE_PRESSED_MASK) != 0) {
			states[n++] = android.R.attr.state_pressed;
		}
		if ((stateBitset & ITEM_STATE_SELECTED_MASK) != 0) {
			states[n++] = android.R.attr.state_selected;
		}
		if ((stateBitset & ITEM_STATE_FOCUSED_MASK) != 0) {
			states[n++] = android.R.attr.state_focused;
		}
		int[] set = new int[n];
		System.arraycopy(states, 0, set, 0, n);
		drawable.setState(set);
	}
}
