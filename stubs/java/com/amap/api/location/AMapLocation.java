/*
 * Stand-in for AMap's location fix (com.amap.api.location.AMapLocation), which is not rebuilt
 * here. An android.location.Location with the address parts that MService and the place screens
 * read; LocationManagerProxy fills them from Android's Geocoder, else they stay null.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private AMapException aMapException = new AMapException(0);// fixes of LocationManager are good
	private String province;
	private String city;
	private String cityCode;
	private String street;

	public AMapLocation(String provider) {
		super(provider);
	}

	/** Copies a fix of Android's LocationManager. */
	public AMapLocation(Location location) {
		super(location);
	}

	/** Error code 0: a good fix. */
	public AMapException getAMapException() {
		return aMapException;
	}

	public String getProvince() {
		return province;
	}

	void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	void setCity(String city) {
		this.city = city;
	}

	public String getCityCode() {
		return cityCode;
	}

	void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	/** Android's Geocoder gives no administrative division code. */
	public String getAdCode() {
		return null;
	}

	public String getStreet() {
		return street;
	}

	void setStreet(String street) {
		this.street = street;
	}
}
