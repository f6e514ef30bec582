/*
 * Stand-in for AMap's style of the own-position layer (com.amap.api.maps.model.MyLocationStyle):
 * the stand-in map draws no layer, so the style keeps nothing.
 */
package com.amap.api.maps.model;

public class MyLocationStyle {

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		return this;
	}

	public MyLocationStyle strokeColor(int color) {
		return this;
	}

	public MyLocationStyle radiusFillColor(int color) {
		return this;
	}

	public MyLocationStyle strokeWidth(float width) {
		return this;
	}
}
