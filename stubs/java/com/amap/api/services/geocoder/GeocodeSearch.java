/*
 * Stand-in for AMap's geocoding search (com.amap.api.services.geocoder.GeocodeSearch), which needs
 * AMap's servers and is not rebuilt here. A reverse geocoding query is answered by Android's
 * Geocoder for the query's point; when Geocoder has nothing the result holds no address. The
 * answer goes to the listener on the main thread, with code 0, or 1 when Geocoder failed.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.List;

public class GeocodeSearch {

	/** Points in AMap's coordinates. */
	public static final String AMAP = "amap";

	private Context context;
	private OnGeocodeSearchListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/** Reverse geocoding: the address at the query's point. */
	public void getFromLocationAsyn(RegeocodeQuery query) {
		RegeocodeAddress address = null;
		int code = 0;
		if (Geocoder.isPresent()) {
			try {
				LatLonPoint point = query.getPoint();
				List<Address> list = new Geocoder(context).getFromLocation(
						point.getLatitude(), point.getLongitude(), 1);
				if (list != null && list.size() > 0) {
					address = new RegeocodeAddress(list.get(0));
				}
			} catch (IOException e) {
				e.printStackTrace();
				code = 1;
			}
		}
		final RegeocodeResult result = new RegeocodeResult(address);
		final int rCode = code;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRegeocodeSearched(result, rCode);
				}
			}
		});
	}
}
