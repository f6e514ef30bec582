/*
 * Stand-in for AMap's place details (com.amap.api.services.poisearch.PoiItemDetail): the search
 * listener's other callback takes it, but no caller asks for details, so none is made.
 */
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
