/*
 * ORMLite row holding a group's display data, keyed by its group number. The conversation list
 * shows name as the title. It uses imgCode "1", "2" or "3" to pick a bundled icon, and otherwise
 * loads images as a URL resized to the 48 dimension pair.
 */
package com.dortenix.bbqunhu.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 群组表
 */
@DatabaseTable(tableName = "groups")
public class MessageGroupBean implements Serializable {
	private static final long serialVersionUID = -4810735328853146093L;

	/**
	 * Primary key; the groupNumber column of the message table holds this value.
	 */
	@DatabaseField(id = true)
	private String groupNumber;//群Number
	@DatabaseField
	private String name;//群名称
	@DatabaseField
	private String images;//群头像
	@DatabaseField
	private String imgCode;//头像类型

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
	public String getImages() {
		return images;
	}
	public void setImages(String images) {
		this.images = images;
	}
	public String getImgCode() {
		return imgCode;
	}
	public void setImgCode(String imgCode) {
		this.imgCode = imgCode;
	}
}
