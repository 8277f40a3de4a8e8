// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps): the support-v4
// fragment that a layout's <fragment> places; its view is a plain view and getMap gives the
// one GoogleMap that keeps what the app puts on the map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	/**
	 * Unlike Google Maps, never gives null here.
	 */
	public final GoogleMap getMap() {
		if (mMap == null) {
			mMap = new GoogleMap(this);
		}
		return mMap;
	}
}
