/*
 * Stand-in for AMap's reverse geocoding result (com.amap.api.services.geocoder.RegeocodeResult):
 * the address found, or null when Geocoder had none.
 */
package com.amap.api.services.geocoder;

public class RegeocodeResult {

	private RegeocodeAddress regeocodeAddress;

	RegeocodeResult(RegeocodeAddress regeocodeAddress) {
		this.regeocodeAddress = regeocodeAddress;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return regeocodeAddress;
	}
}
