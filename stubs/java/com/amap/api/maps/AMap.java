/*
 * Stand-in for AMap's map (com.amap.api.maps.AMap), which is not rebuilt here: it draws nothing
 * (no style, no type, no controls), keeps the markers and listeners that are set and hands them
 * back. With a location source set, enabling my location activates it and the position it gives
 * is the map's own; disabling deactivates it.
 */
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	/** My location: locate once. */
	public static final int LOCATION_TYPE_LOCATE = 1;

	private UiSettings uiSettings = new UiSettings();
	private List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private LocationSource locationSource;
	private Location myLocation;
	private OnMapClickListener onMapClickListener;
	private OnMapLongClickListener onMapLongClickListener;
	private OnCameraChangeListener onCameraChangeListener;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * This only keeps the options and returns nothing; AMap's addMarker draws the marker and
	 * returns a Marker for it.
	 */
	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public List<MarkerOptions> getMarkers() {
		return markers;
	}

	/** Removes the markers. */
	public void clear() {
		// Only the kept markers are removed; AMap's clear removes every overlay from the map.
		markers.clear();
	}

	public void setLocationSource(LocationSource locationSource) {
		this.locationSource = locationSource;
	}

	public void setMyLocationEnabled(boolean enabled) {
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
		return myLocation;
	}

	/**
	 * Empty here, as is setMyLocationStyle; in AMap these set how the my-location point is shown
	 * and followed.
	 */
	public void setMyLocationType(int type) {
	}

	public void setMyLocationStyle(MyLocationStyle style) {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public OnMapClickListener getOnMapClickListener() {
		return onMapClickListener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	public OnMapLongClickListener getOnMapLongClickListener() {
		return onMapLongClickListener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public OnCameraChangeListener getOnCameraChangeListener() {
		return onCameraChangeListener;
	}
}
