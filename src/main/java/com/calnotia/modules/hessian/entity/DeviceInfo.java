/*
 * Serializable holder for a single userNum string, with a getter and setter and no other state.
 */
package com.calnotia.modules.hessian.entity;

import java.io.Serializable;

/**
 * 设备信息
 */
public class DeviceInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = DeviceInfo.class.getName();

	private String userNum;

	public String getUserNum() {
		return userNum;
	}

	public void setUserNum(String userNum) {
		this.userNum = userNum;
	}
}
