/*
 * One titled group of members for a member list: id is the role value, name the heading and users
 * the members with that role. setUsers keeps the list it is given rather than a copy.
 */
package com.dortenix.bbqunhu.bean;

import com.calnotia.modules.hessian.entity.User;

import java.io.Serializable;
import java.util.List;

/**
 * 群成员分组: 群主(2), 管理员(1), 成员(0)
 */
public class UserType implements Serializable {
	private static final long serialVersionUID = 5836102297364019421L;

	private int id;
	private String name;
	private List<User> users;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<User> getUsers() {
		return users;
	}
	public void setUsers(List<User> users) {
		this.users = users;
	}
}
