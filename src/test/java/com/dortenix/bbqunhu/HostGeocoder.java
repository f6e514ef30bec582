/*
 * Shadows Geocoder so that any coordinates get the leading entries of one static list that tests
 * fill, and it always reports itself present.
 */
package com.dortenix.bbqunhu;

import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's Geocoder, for the tests that name it in @Config: it answers the places a test gives
 * it, in that order, whatever point it is asked about. Robolectric's own keeps its answers per
 * Geocoder object, and the app and the stand-ins make a new one for each question.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
	/**
	 * The list is static, so every Geocoder object shares it, and it keeps its contents from one
	 * test to the next unless changed.
	 */
	public static List<android.location.Address> places = new ArrayList<android.location.Address>();

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
		// Returns a new list of at most max entries, e.g. max 5 with 3 places gives all 3, and max
		// 0 gives an empty list; the static list itself is never handed out.
		return new ArrayList<android.location.Address>(places.subList(0, Math.min(max, places.size())));
	}
}
