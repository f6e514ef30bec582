/*
 * Stand-in for AMap's location source (com.amap.api.maps.LocationSource): the map activates it
 * with a listener that takes the own position.
 */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	public interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
