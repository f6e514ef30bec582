/*
 * One ORMLite row of device data keyed by id, built through getDeviceBean. The first flag has no
 * getter in this class, so it is stored but not read here.
 */
package com.dortenix.bbqunhu.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 设备表: 引导页看完后保存id为1的一行
 */
@DatabaseTable(tableName = "device")
public class DeviceBean implements Serializable {
	private static final long serialVersionUID = 2637164861096451822L;

	@DatabaseField(id = true)
	private int id;
	@DatabaseField
	private boolean first;	//是否第一次启动
	@DatabaseField
	private String info;	//设备信息,接收消息时上报

	public static DeviceBean getDeviceBean(int id, boolean first, String info) {
		DeviceBean d = new DeviceBean();
		d.id = id;
		d.first = first;
		d.info = info;
		return d;
	}

	public String getInfo() {
		return info;
	}
}
