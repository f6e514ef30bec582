/*
 * Serializable entry in a record list: text, a creation date and a comment count as strings, plus
 * the author User and an Image list. Group and User both hold lists of Record, and Record points
 * back to a User, so object graphs can loop.
 */
package com.calnotia.modules.hessian.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 群记录（动态）
 */
public class Record implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = Record.class.getName();

	private String content;
	private String createDate;
	/**
	 * commentNumber is a string; parse it before doing arithmetic.
	 */
	private String commentNumber;
	private User user;
	private List<Image> images;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getCommentNumber() {
		return commentNumber;
	}

	public void setCommentNumber(String commentNumber) {
		this.commentNumber = commentNumber;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<Image> getImages() {
		return images;
	}

	public void setImages(List<Image> images) {
		this.images = images;
	}
}
