/*
 * Stand-in for AMap's marker image (com.amap.api.maps.model.BitmapDescriptor): the drawable
 * resource it names; no bitmap is loaded, so recycling frees nothing.
 */
package com.amap.api.maps.model;

public class BitmapDescriptor {

	private int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void recycle() {
	}
}
