/*
 * Serializable data holder for a group: descriptive and counter fields kept as strings, a
 * reference to its Address, and lists of Image, User and Record. Every setter stores the given
 * reference directly, and every list getter returns that same list, so the lists are shared rather
 * than copied. The lists and the address stay null until they are set.
 */
package com.calnotia.modules.hessian.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 群
 */
public class Group implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = Group.class.getName();

	private String groupNumber;
	private String name;
	private String introduce;
	private String level;
	/**
	 * capacity, memberNum and recordNum are strings, so any numeric comparison must parse them
	 * first and handle null.
	 */
	private String capacity;
	private String memberNum;
	private String recordNum;
	private String createDate;
	private String dist;
	private String relations;
	private String status;
	/**
	 * Address in turn lists Group objects, so walking address and groups recursively can arrive
	 * back at this group.
	 */
	private Address address;
	private List<Image> images;
	/**
	 * User also lists Group and Record, and Record holds a User, so nested graphs can point back
	 * here; a recursive walk needs a visited set.
	 */
	private List<User> users;
	private List<Record> records;

	public String getGroupNumber() {
		return groupNumber;
	}

	public void setGroupNumber(String groupNumber) {
		this.groupNumber = groupNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getCapacity() {
		return capacity;
	}

	public void setCapacity(String capacity) {
		this.capacity = capacity;
	}

	public String getMemberNum() {
		return memberNum;
	}

	public void setMemberNum(String memberNum) {
		this.memberNum = memberNum;
	}

	public String getRecordNum() {
		return recordNum;
	}

	public void setRecordNum(String recordNum) {
		this.recordNum = recordNum;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getDist() {
		return dist;
	}

	public void setDist(String dist) {
		this.dist = dist;
	}

	public String getRelations() {
		return relations;
	}

	public void setRelations(String relations) {
		this.relations = relations;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public List<Image> getImages() {
		return images;
	}

	public void setImages(List<Image> images) {
		this.images = images;
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public List<Record> getRecords() {
		return records;
	}

	public void setRecords(List<Record> records) {
		this.records = records;
	}
}
