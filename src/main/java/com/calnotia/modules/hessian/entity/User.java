/*
 * Serializable user profile and credentials holder: account identifiers, login fields, many
 * profile strings, an Address, lists of Image, Record and Group, and a UI flag. ShowActivity.login
 * fills only userNum, password and deviceInfo before sending the User in a HessianDataBean, so
 * most fields stay null on that path. Every setter stores its argument as given, and the lists are
 * shared by reference.
 */
package com.calnotia.modules.hessian.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 用户
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = User.class.getName();

	/**
	 * Holds what the login screen typed as the account, either a phone number or a BB number,
	 * after trimming.
	 */
	private String userNum;
	private String userSign;
	private String userToken;
	/**
	 * On the login path ShowActivity stores BFMD5Util.Md5 of the entered password here, not the
	 * typed text; this class does no hashing itself.
	 */
	private String password;
	private String phoneNumber;
	private String email;
	/**
	 * A plain string, not the DeviceInfo entity. ShowActivity copies it from the DeviceBean row
	 * with id 1 and passes null when that row is missing or the query fails.
	 */
	private String deviceInfo;
	private String name;
	private String gender;
	/**
	 * age, level and the date fields are strings, so sorting or arithmetic on them must parse the
	 * values and cope with null.
	 */
	private String age;
	private String birthday;
	private String constellation;
	private String professional;
	private String position;
	private String company;
	private String school;
	private String hometown;
	private String interests;
	private String emotion;
	private String signature;
	private String note;
	private String commonGroup;
	private String level;
	private String status;
	private String dist;
	private String updateDate;
	private String registDate;
	private String relations;
	private String identity;
	private String groupNumber;
	private Address address;
	/**
	 * Record holds a User and Group holds User lists, so graphs reached through records or groups
	 * can lead back to this user; a recursive walk needs a visited set.
	 */
	private List<Image> images;
	private List<Record> records;
	private List<Group> groups;
	/**
	 * A primitive boolean, so a new User reads false; it is not transient, so Java serialization
	 * writes it along with the data fields.
	 */
	private boolean clicked;

	public String getUserNum() {
		return userNum;
	}

	public void setUserNum(String userNum) {
		this.userNum = userNum;
	}

	public String getUserSign() {
		return userSign;
	}

	public void setUserSign(String userSign) {
		this.userSign = userSign;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getConstellation() {
		return constellation;
	}

	public void setConstellation(String constellation) {
		this.constellation = constellation;
	}

	public String getProfessional() {
		return professional;
	}

	public void setProfessional(String professional) {
		this.professional = professional;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public String getHometown() {
		return hometown;
	}

	public void setHometown(String hometown) {
		this.hometown = hometown;
	}

	public String getInterests() {
		return interests;
	}

	public void setInterests(String interests) {
		this.interests = interests;
	}

	public String getEmotion() {
		return emotion;
	}

	public void setEmotion(String emotion) {
		this.emotion = emotion;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getCommonGroup() {
		return commonGroup;
	}

	public void setCommonGroup(String commonGroup) {
		this.commonGroup = commonGroup;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDist() {
		return dist;
	}

	public void setDist(String dist) {
		this.dist = dist;
	}

	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public String getRegistDate() {
		return registDate;
	}

	public void setRegistDate(String registDate) {
		this.registDate = registDate;
	}

	public String getRelations() {
		return relations;
	}

	public void setRelations(String relations) {
		this.relations = relations;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getGroupNumber() {
		return groupNumber;
	}

	public void setGroupNumber(String groupNumber) {
		this.groupNumber = groupNumber;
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

	public List<Record> getRecords() {
		return records;
	}

	public void setRecords(List<Record> records) {
		this.records = records;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}

	/**
	 * Named isClicked, not getClicked, following the JavaBeans rule for primitive boolean
	 * properties.
	 */
	public boolean isClicked() {
		return clicked;
	}

	public void setClicked(boolean clicked) {
		this.clicked = clicked;
	}
}
