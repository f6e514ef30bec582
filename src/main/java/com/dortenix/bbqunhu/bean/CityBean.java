/*
 * City name and coordinates filled from JSON assets. The class has only getters, so the parser
 * sets the fields, and the coordinates stay strings that callers must parse.
 */
package com.dortenix.bbqunhu.bean;

import java.io.Serializable;

/**
 * 城市, 由assets的city.json和province.json读出
 */
public class CityBean implements Serializable {
	private static final long serialVersionUID = 3081675592381765113L;
	public static final String TAG = CityBean.class.getName();

	private String name;//城市名称
	private String longitude;//经度
	private String latitude;//纬度

	public String getName() {
		return name;
	}
	public String getLongitude() {
		return longitude;
	}
	public String getLatitude() {
		return latitude;
	}
}
