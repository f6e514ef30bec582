/*
 * Stand-in for Google Maps' marker image factory
 * (com.google.android.gms.maps.model.BitmapDescriptorFactory).
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		// Needs no initialized Maps, unlike Google Maps.
		return new BitmapDescriptor(resourceId);
	}
}
