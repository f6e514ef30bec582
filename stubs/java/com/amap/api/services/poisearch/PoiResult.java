/*
 * Stand-in for AMap's place search result (com.amap.api.services.poisearch.PoiResult): one page
 * of places, empty when none were found.
 */
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiResult {

	private ArrayList<PoiItem> pois;

	PoiResult(ArrayList<PoiItem> pois) {
		this.pois = pois;
	}

	public ArrayList<PoiItem> getPois() {
		return pois;
	}
}
