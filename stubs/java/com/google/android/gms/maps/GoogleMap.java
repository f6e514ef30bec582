/*
 * Stand-in for Google Maps' map (com.google.android.gms.maps.GoogleMap), which is not rebuilt
 * here: it draws nothing, keeps the camera, markers and listener that are set and hands them
 * back; animating the camera moves it at once. With a location source set, enabling my location
 * activates it and the position it gives is the map's own; disabling deactivates it.
 */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
	private List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private LocationSource locationSource;
	private Location myLocation;
	private OnMapLongClickListener onMapLongClickListener;

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public List<MarkerOptions> getMarkers() {
		return markers;
	}

	/** Removes the markers. */
	public void clear() {
		markers.clear();
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.applyTo(cameraPosition);
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void setLocationSource(LocationSource locationSource) {
		this.locationSource = locationSource;
	}

	public void setMyLocationEnabled(boolean enabled) {
		// With no location source this does nothing, unlike Google Maps, which then uses its own
		// location provider.
		if (locationSource == null) {
			return;
		}
		if (enabled) {
			locationSource.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					myLocation = location;
				}
			});
		} else {
			locationSource.deactivate();
		}
	}

	/** The last position the location source gave, or null. */
	public Location getMyLocation() {
		// Kept after disabling, whereas Google Maps gives null while my location is off.
		return myLocation;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	public OnMapLongClickListener getOnMapLongClickListener() {
		return onMapLongClickListener;
	}
}
