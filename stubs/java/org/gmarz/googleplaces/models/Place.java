/*
 * Stand-in for the Google Places client's place (org.gmarz.googleplaces.models.Place): name,
 * address and position of a place.
 */
package org.gmarz.googleplaces.models;

import android.location.Location;

public class Place {

	private String name;
	private String address;
	private double latitude;
	private double longitude;

	public Place(String name, String address, double latitude, double longitude) {
		this.name = name;
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Metres from the place to the given location. */
	public float getDistanceTo(Location location) {
		float[] distance = new float[1];
		Location.distanceBetween(latitude, longitude, location.getLatitude(),
				location.getLongitude(), distance);
		return distance[0];
	}
}
