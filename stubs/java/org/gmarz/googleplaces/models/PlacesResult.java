/*
 * Stand-in for the Google Places client's nearby search answer
 * (org.gmarz.googleplaces.models.PlacesResult): one page of places and the token of the next
 * page, null after the last.
 */
package org.gmarz.googleplaces.models;

import java.util.List;

public class PlacesResult extends Result {

	private List<Place> places;
	private String nextPageToken;

	public PlacesResult(StatusCode statusCode, List<Place> places, String nextPageToken) {
		super(statusCode);
		this.places = places;
		this.nextPageToken = nextPageToken;
	}

	public List<Place> getPlaces() {
		return places;
	}

	public String getNextPageToken() {
		return nextPageToken;
	}
}
