/*
 * Serializable holder pairing a name with a list of GroupTag objects; the list is stored and
 * returned by reference and is null until set.
 */
package com.calnotia.modules.hessian.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 群分类
 */
public class GroupClass implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = GroupClass.class.getName();

	private String name;
	private List<GroupTag> tags;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<GroupTag> getTags() {
		return tags;
	}

	public void setTags(List<GroupTag> tags) {
		this.tags = tags;
	}
}
