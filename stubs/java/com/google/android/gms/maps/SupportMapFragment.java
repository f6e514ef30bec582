/*
 * Stand-in for Google Maps' map fragment (com.google.android.gms.maps.SupportMapFragment), which
 * is not rebuilt here: a support Fragment whose view is a plain FrameLayout that draws no map,
 * holding one GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap googleMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public GoogleMap getMap() {
		// Google Maps gives null until the map is ready; this always makes one.
		if (googleMap == null) {
			googleMap = new GoogleMap();
		}
		return googleMap;
	}
}
