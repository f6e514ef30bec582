/*
 * Stand-in for Google Maps' marker image (com.google.android.gms.maps.model.BitmapDescriptor):
 * the drawable resource it names; no bitmap is loaded.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

	private int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
