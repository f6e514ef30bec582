/*
 * Stand-in for Google Maps' camera move factory (com.google.android.gms.maps.CameraUpdateFactory).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

	public static CameraUpdate newLatLng(LatLng latLng) {
		// Unlike Google Maps, which throws until Maps is initialized, this never fails.
		return new CameraUpdate(latLng, null);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}
}
