/*
 * Stand-in for Google Maps' camera position (com.google.android.gms.maps.model.CameraPosition):
 * where the camera looks and its zoom level.
 */
package com.google.android.gms.maps.model;

public class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		// Google Maps rejects a null target; this does not.
		this.target = target;
		this.zoom = zoom;
	}
}
