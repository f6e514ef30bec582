/*
 * Stand-in for AMap's place (com.amap.api.services.core.PoiItem): one place that PoiSearch made
 * from an Address of Android's Geocoder, with its distance from the search's centre.
 */
package com.amap.api.services.core;

public class PoiItem {

	private String title;
	private String snippet;
	private LatLonPoint latLonPoint;
	private String provinceName;
	private String cityName;
	private int distance;

	public PoiItem(String title, String snippet, LatLonPoint latLonPoint,
			String provinceName, String cityName, int distance) {
		this.title = title;
		this.snippet = snippet;
		this.latLonPoint = latLonPoint;
		this.provinceName = provinceName;
		this.cityName = cityName;
		this.distance = distance;
	}

	public String getTitle() {
		return title;
	}

	/** The address of the place. */
	public String getSnippet() {
		return snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return latLonPoint;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public String getCityName() {
		return cityName;
	}

	/** Metres from the centre of the search. */
	public int getDistance() {
		return distance;
	}
}
