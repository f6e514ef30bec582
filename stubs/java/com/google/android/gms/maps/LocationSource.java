/*
 * Stand-in for Google Maps' location source (com.google.android.gms.maps.LocationSource): the map
 * activates it with a listener that takes the own position.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	public interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
