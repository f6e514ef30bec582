/*
 * Stand-in for AMap's reverse geocoding query (com.amap.api.services.geocoder.RegeocodeQuery).
 * Android's Geocoder answers for the point itself, so the radius and coordinate type are not kept.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

	private LatLonPoint point;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}

	public LatLonPoint getPoint() {
		return point;
	}
}
