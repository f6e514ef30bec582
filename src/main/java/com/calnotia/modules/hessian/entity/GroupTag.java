/*
 * Serializable holder for a single name string, listed under GroupClass tags.
 */
package com.calnotia.modules.hessian.entity;

import java.io.Serializable;

/**
 * 群标签
 */
public class GroupTag implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = GroupTag.class.getName();

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
