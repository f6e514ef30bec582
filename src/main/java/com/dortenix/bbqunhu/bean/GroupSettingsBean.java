/*
 * Stores one reminder-type setting per group as an ORMLite row. Because groupNumber is the primary
 * key, saving the same group number again addresses the same row.
 */
package com.dortenix.bbqunhu.bean;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * 群提醒类型表
 * 
 */
public class GroupSettingsBean implements Serializable{
	private static final long serialVersionUID = -2892655895068336073L;
	/**
	 * 群Number
	 */
	@DatabaseField(id = true)
	private String groupNumber; 
	/**
	 * 提醒类型
	 */
	@DatabaseField
	private int remindType;
	
	public String getGroupNumber() {
		return groupNumber;
	}
	public void setGroupNumber(String groupNumber) {
		this.groupNumber = groupNumber;
	}
	public int getRemindType() {
		return remindType;
	}
	public void setRemindType(int remindType) {
		this.remindType = remindType;
	}
}
