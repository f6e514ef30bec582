/*
 * Holds one selectable permission category as an id, a name and an in-memory checked flag. It has
 * no ORMLite annotations, and BaseDataBase creates no table for it.
 */
package com.dortenix.bbqunhu.bean;

import java.io.Serializable;

/**
 * 用户权限分类
 * 
 */
public class PPBean implements Serializable{
	private static final long serialVersionUID = -1985158235688330093L;
	public static final String TAG = PPBean.class.getName();
	
	private int pId; 
	private String spName;
	private boolean isCheked;//是否选择
	
	public int getpId() {
		return pId;
	}
	public void setpId(int pId) {
		this.pId = pId;
	}
	public String getSpName() {
		return spName;
	}
	public void setSpName(String spName) {
		this.spName = spName;
	}
	public boolean isCheked() {
		return isCheked;
	}
	public void setCheked(boolean isCheked) {
		this.isCheked = isCheked;
	}
}
