/*
 * Stand-in for AMap's camera position (com.amap.api.maps.model.CameraPosition), which the camera
 * listeners take; the stand-in map has no camera that moves, so it hands none out.
 */
package com.amap.api.maps.model;

public class CameraPosition {
}
