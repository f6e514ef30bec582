/*
 * Stores one user as an ORMLite row in table "user", keyed by userNumber, so each user number has
 * at most one row. ORMLite fills msg with the messages whose user column points at this row.
 * Nothing in the annotation asks for eager loading, so the collection is lazy and reads from the
 * database when it is iterated.
 */
package com.dortenix.bbqunhu.bean;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 用户表
 */
@DatabaseTable(tableName = "user")
public class MessageUserBean implements Serializable {
	private static final long serialVersionUID = -3061421841802242849L;
	
	public static final String TAG = MessageUserBean.class.getName();
	
	@DatabaseField(id = true)
	private String userNumber;//用户Number
	@DatabaseField
	private String name;//用户名称
	@DatabaseField
	private String images;//用户头像
	@DatabaseField
	private String userSign;//用户标签
	@DatabaseField
	private String relations; //关系
	
	/**
	 * A lazy collection runs a query on each iteration, so it also sees messages added after this
	 * user was loaded.
	 */
	@ForeignCollectionField
    private ForeignCollection<MessageBean> msg;
	
	public String getUserNumber() {
		return userNumber;
	}
	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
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
	public String getUserSign() {
		return userSign;
	}
	public void setUserSign(String userSign) {
		this.userSign = userSign;
	}
	public ForeignCollection<MessageBean> getMsg() {
		return msg;
	}
	public void setMsg(ForeignCollection<MessageBean> msg) {
		this.msg = msg;
	}
	public String getRelations() {
		return relations;
	}
	public void setRelations(String relations) {
		this.relations = relations;
	}
}
