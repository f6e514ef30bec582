/*
 * Plain serializable data holder for a place: identifying codes, administrative parts, coordinates
 * kept as strings, and the groups found there. Group and User each hold an Address, and Address
 * holds a list of Group, so an object graph built from these can loop back on itself. Setters
 * store references as given, with no copying or checks.
 */
package com.calnotia.modules.hessian.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 地址（位置、群所在地点）
 */
public class Address implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = Address.class.getName();

	private String code;
	private String name;
	private String type;
	private String isHave;
	private String province;
	/**
	 * RoamActivity shows this city as the current place and keeps its default text when the
	 * Address or the city is null.
	 */
	private String city;
	private String street;
	private String descr;
	/**
	 * Longitude and latitude are strings here, while Message keeps its coordinates as doubles, so
	 * values moved between them must be converted.
	 */
	private String longitude;
	private String latitude;
	private String dist;
	/**
	 * Null until set; getGroups returns the stored list itself, so a caller that changes it
	 * changes this Address.
	 */
	private List<Group> groups;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIsHave() {
		return isHave;
	}

	public void setIsHave(String isHave) {
		this.isHave = isHave;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getDist() {
		return dist;
	}

	public void setDist(String dist) {
		this.dist = dist;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}
}
