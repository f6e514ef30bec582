/*
 * A province with its cities, filled by a JSON parser, since the class has only getters.
 */
package com.dortenix.bbqunhu.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 省份及其城市, 由assets的province.json读出
 */
public class ProvinceBean implements Serializable {
	private static final long serialVersionUID = -2254081929464780471L;

	private String name;//省份名称
	private List<CityBean> citys;//城市

	public String getName() {
		return name;
	}
	public List<CityBean> getCitys() {
		return citys;
	}
}
