/*
 * Stand-in for AMap's geocoding result (com.amap.api.services.geocoder.GeocodeResult): the
 * listener's other callback takes it, but no caller asks for geocoding, so none is made.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
