/*
 * ORMLite row for a message category, keyed by pId. The conversation list shows pName as the title
 * and loads pUrl as the icon. The exception is the category whose pId equals MApplication.POLY_ID,
 * which gets a bundled icon.
 */
package com.dortenix.bbqunhu.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 消息分类表
 */
@DatabaseTable(tableName = "poly")
public class MessagePolyBean implements Serializable {
	private static final long serialVersionUID = 7394082165317283610L;

	/**
	 * Primary key; the pId column of the message table holds this value.
	 */
	@DatabaseField(id = true)
	private String pId;//分类Id
	@DatabaseField
	private String pName;//分类名称
	@DatabaseField
	private String pUrl;//分类图标

	public String getpId() {
		return pId;
	}
	public void setpId(String pId) {
		this.pId = pId;
	}
	public String getpName() {
		return pName;
	}
	public void setpName(String pName) {
		this.pName = pName;
	}
	public String getpUrl() {
		return pUrl;
	}
	public void setpUrl(String pUrl) {
		this.pUrl = pUrl;
	}
}
