/*
 * Stand-in for AMap's location listener (com.amap.api.location.AMapLocationListener): an
 * android.location.LocationListener that LocationManagerProxy also hands AMapLocation fixes.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation aMapLocation);
}
