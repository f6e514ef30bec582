/*
 * Stand-in for the Google Places client (org.gmarz.googleplaces.GooglePlaces), which needs
 * Google's servers and is not rebuilt here; the key is not used. A nearby search is answered by
 * Android's Geocoder: the addresses it gives for the point that lie within the radius, PAGE_SIZE
 * at a time, the page token being the index of the page's first place. Geocoder knows no place
 * types, so every type is asked for and none is filtered. When Geocoder has nothing, or there is
 * no application to make one with, the answer is OK with no places.
 */
package org.gmarz.googleplaces;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.gmarz.googleplaces.models.Place;
import org.gmarz.googleplaces.models.PlacesResult;
import org.gmarz.googleplaces.models.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GooglePlaces {

	private static final int PAGE_SIZE = 20;

	public GooglePlaces(String apiKey) {
	}

	/** Geocoder knows no types: the empty list stands for all of them. */
	public List<String> getAllTypes() {
		return new ArrayList<String>();
	}

	public PlacesResult getPlaces(List<String> types, int radius, double lat,
			double lon, String pageToken) throws IOException {
		// A token from the Places web service only works after a short delay, while this stub's
		// index token works at once.
		int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
		List<Place> places = new ArrayList<Place>();
		Context context = application();
		if (context == null || !Geocoder.isPresent()) {
			return new PlacesResult(Result.StatusCode.OK, places, null);
		}
		// one more than the page, to tell whether a next page follows
		List<Address> list = new Geocoder(context).getFromLocation(lat, lon,
				from + PAGE_SIZE + 1);
		List<Place> found = new ArrayList<Place>();
		float[] distance = new float[1];
		for (int i = 0; list != null && i < list.size(); i++) {
			Address a = list.get(i);
			if (!a.hasLatitude() || !a.hasLongitude()) {
				continue;
			}
			Location.distanceBetween(lat, lon, a.getLatitude(), a.getLongitude(), distance);
			if (distance[0] <= radius) {
				String name = a.getFeatureName() != null ? a.getFeatureName() : a.getAddressLine(0);
				found.add(new Place(name, a.getAddressLine(0), a.getLatitude(), a.getLongitude()));
			}
		}
		for (int i = from; i < found.size() && i < from + PAGE_SIZE; i++) {
			places.add(found.get(i));
		}
		// The Places web service stops after three pages of 20, 60 places in all, but this stub
		// keeps giving a next token while Geocoder returns more addresses.
		String next = found.size() > from + PAGE_SIZE ? String.valueOf(from + PAGE_SIZE) : null;
		return new PlacesResult(Result.StatusCode.OK, places, next);
	}

	/**
	 * Geocoder needs a Context and the client is made with its key alone: the process's
	 * application, from the framework's ActivityThread.
	 */
	private static Context application() {
		try {
			return (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
