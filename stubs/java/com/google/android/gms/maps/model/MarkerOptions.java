/*
 * Stand-in for Google Maps' marker options (com.google.android.gms.maps.model.MarkerOptions): the
 * position and image of a marker that the map keeps.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
