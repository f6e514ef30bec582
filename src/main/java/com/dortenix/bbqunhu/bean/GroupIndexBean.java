/*
 * Serializable carrier for a group and for how its screen was opened; serializing it also
 * serializes the Group it holds. position can be set but has no getter in this class.
 */
package com.dortenix.bbqunhu.bean;

import com.calnotia.modules.hessian.entity.Group;

import java.io.Serializable;

/**
 * 打开群主页/群成员时传递的群信息
 */
public class GroupIndexBean implements Serializable {
	private static final long serialVersionUID = -1617372805950412235L;
	public static final String TAG = GroupIndexBean.class.getName();

	private Group group;
	private int position;//在群列表中的位置, 不是从列表打开时为-1
	private int type;//群成员页面: 0-群主页打开, 1-群设置打开

	public Group getGroup() {
		return group;
	}
	public void setGroup(Group group) {
		this.group = group;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
