/*
 * Stand-in for AMap's location manager (com.amap.api.location.LocationManagerProxy), which is not
 * rebuilt here. It is fed by Android's LocationManager: each android.location.Location becomes an
 * AMapLocation for the AMapLocationListener; province, city, city code and street come from
 * Android's Geocoder where it answers, else they stay null.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

	/** AMap's provider of network fixes. */
	private static final String LBS = "lbs";

	private Context context;
	private LocationManager locationManager;
	private boolean gpsEnable;
	private Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/** A proxy over the context's LocationManager. */
	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** When enabled, GPS fixes are asked for as well. */
	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	/**
	 * Registers with LocationManager: "lbs" asks the network provider, any other name is a
	 * LocationManager provider. A negative minTime asks as often as the provider gives.
	 */
	public void requestLocationData(String provider, long minTime,
			float minDistance, final AMapLocationListener listener) {
		LocationListener l = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(toAMapLocation(location));
			}
		};
		listeners.put(listener, l);
		// A negative minTime becomes 0 here, so updates keep coming; AMap's own proxy takes -1 to
		// mean a single fix.
		long time = minTime < 0 ? 0 : minTime;
		locationManager.requestLocationUpdates(
				LBS.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider,
				time, minDistance, l);
		if (gpsEnable && !LocationManager.GPS_PROVIDER.equals(provider)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					time, minDistance, l);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener l = listeners.remove(listener);
		if (l != null) {
			locationManager.removeUpdates(l);
		}
	}

	private AMapLocation toAMapLocation(Location location) {
		AMapLocation aMapLocation = new AMapLocation(location);
		Bundle extras = location.getExtras() == null ? new Bundle()
				: new Bundle(location.getExtras());
		if (Geocoder.isPresent()) {
			try {
				List<Address> list = new Geocoder(context).getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if (list != null && list.size() > 0) {
					Address address = list.get(0);
					aMapLocation.setProvince(address.getAdminArea());
					aMapLocation.setCity(address.getLocality() != null ? address
							.getLocality() : address.getSubAdminArea());
					// the postal code is the one code of the area that Geocoder gives
					aMapLocation.setCityCode(address.getPostalCode());
					aMapLocation.setStreet(address.getThoroughfare());
					extras.putString("citycode", address.getPostalCode());
					extras.putString("desc", address.getAddressLine(0));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		aMapLocation.setExtras(extras);
		return aMapLocation;
	}
}
