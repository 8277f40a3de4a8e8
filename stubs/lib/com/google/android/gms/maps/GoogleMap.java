// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps): a map that draws
// nothing but keeps what the app puts on it and sets (markers, camera, traffic layer, marker
// click listener, zoom buttons) so that the app's code runs and tests can read it.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final SupportMapFragment mFragment;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private int mNextMarkerId = 0;
	private CameraPosition mCamera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
	private boolean mTrafficEnabled;
	private OnMarkerClickListener mOnMarkerClickListener;

	GoogleMap(SupportMapFragment fragment) {
		mFragment = fragment;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public Projection getProjection() {
		View view = mFragment.getView();
		return new Projection(mCamera, view != null ? view.getWidth() : 0, view != null ? view.getHeight() : 0);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + mNextMarkerId++, options, mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	/**
	 * The markers now on the map, in the order they were added.
	 */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
	}

	public void clear() {
		mMarkers.clear();
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.apply(mCamera);
	}

	/**
	 * Nothing is drawn, so the camera is where it goes at once.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			// Called at once; Google Maps calls it when the animation ends.
			callback.onFinish();
		}
	}

	public void setTrafficEnabled(boolean enabled) {
		mTrafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return mTrafficEnabled;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	/**
	 * Where a tap on a marker ends: the listener the app set gets the marker.
	 */
	public boolean performMarkerClick(Marker marker) {
		// On false, Google Maps centres the camera on the marker; this stub does nothing.
		return mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
	}
}
