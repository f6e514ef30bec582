/*
 * Stand-in for AMap's reverse geocoded address (com.amap.api.services.geocoder.RegeocodeAddress),
 * read from an android.location.Address: the first address line, province (admin area, "" when
 * unknown), city (locality), district (sub-locality). Android's Address has no township.
 */
package com.amap.api.services.geocoder;

import android.location.Address;

public class RegeocodeAddress {

	private String formatAddress;
	private String province;
	private String city;
	private String district;

	RegeocodeAddress(Address address) {
		formatAddress = address.getAddressLine(0);
		province = address.getAdminArea() == null ? "" : address.getAdminArea();
		city = address.getLocality();
		district = address.getSubLocality();
	}

	public String getFormatAddress() {
		return formatAddress;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getTownship() {
		return null;
	}
}
