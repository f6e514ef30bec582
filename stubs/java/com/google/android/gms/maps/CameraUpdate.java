/*
 * Stand-in for Google Maps' camera move (com.google.android.gms.maps.CameraUpdate): a new target,
 * or a new zoom, or both; what it leaves out stays as the camera has it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

	private LatLng target;
	private Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition position) {
		return new CameraPosition(target != null ? target : position.target,
				zoom != null ? zoom : position.zoom);
	}
}
