/*
 * Stand-in for AMap's place search (com.amap.api.services.poisearch.PoiSearch), which needs
 * AMap's servers and is not rebuilt here. A search around a bound is answered by Android's
 * Geocoder: the addresses it gives for the bound's centre that lie within the radius, one page of
 * the query at a time. Geocoder knows no keywords, categories or city codes, so the query's are
 * not used. The answer goes to the listener on the main thread, with code 0, or 1 when Geocoder
 * failed; an empty result when it has nothing.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

	private Context context;
	private Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	/** What to search: keyword, category codes, city; and which page of how many places. */
	public static class Query {

		private int pageSize = 20;
		private int pageNum = 0;

		public Query(String keyword, String type, String city) {
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		/** Pages count from 0. */
		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}
	}

	/** A circle: centre and radius in metres. */
	public static class SearchBound {

		private LatLonPoint center;
		private int radius;

		public SearchBound(LatLonPoint center, int radius, boolean isDistanceSort) {
			this.center = center;
			this.radius = radius;
		}
	}

	public PoiSearch(Context context, Query query) {
		this.context = context;
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void searchPOIAsyn() {
		ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
		int code = 0;
		if (bound != null && Geocoder.isPresent()) {
			try {
				pois = search();
			} catch (IOException e) {
				e.printStackTrace();
				code = 1;
			}
		}
		final PoiResult result = new PoiResult(pois);
		final int rCode = code;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPoiSearched(result, rCode);
				}
			}
		});
	}

	private ArrayList<PoiItem> search() throws IOException {
		int from = query.pageNum * query.pageSize;
		double lat = bound.center.getLatitude();
		double lon = bound.center.getLongitude();
		List<Address> list = new Geocoder(context).getFromLocation(lat, lon,
				from + query.pageSize);
		ArrayList<PoiItem> found = new ArrayList<PoiItem>();
		if (list == null) {
			return found;
		}
		float[] distance = new float[1];
		for (Address a : list) {
			if (!a.hasLatitude() || !a.hasLongitude()) {
				continue;
			}
			Location.distanceBetween(lat, lon, a.getLatitude(), a.getLongitude(), distance);
			if (distance[0] <= bound.radius) {
				String title = a.getFeatureName() != null ? a.getFeatureName() : a.getAddressLine(0);
				found.add(new PoiItem(title, a.getAddressLine(0), new LatLonPoint(
						a.getLatitude(), a.getLongitude()), a.getAdminArea(),
						a.getLocality(), Math.round(distance[0])));
			}
		}
		ArrayList<PoiItem> page = new ArrayList<PoiItem>();
		for (int i = from; i < found.size() && i < from + query.pageSize; i++) {
			page.add(found.get(i));
		}
		return page;
	}
}
