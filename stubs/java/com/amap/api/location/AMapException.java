/*
 * Stand-in for the error that AMap's location fix carries (AMapLocation.getAMapException()):
 * only its code, 0 for a good fix.
 */
package com.amap.api.location;

public class AMapException {

	private int errorCode;

	public AMapException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
