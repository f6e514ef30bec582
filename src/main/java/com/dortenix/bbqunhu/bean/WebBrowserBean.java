/*
 * Serializable carrier for a page opened in the in-app browser: a title, the URL and the type flag
 * that decides how links are handled. Nothing checks the fields, so url stays null until it is
 * set.
 */
package com.dortenix.bbqunhu.bean;

import java.io.Serializable;

/**
 * 内置浏览器打开的网页
 */
public class WebBrowserBean implements Serializable {
	private static final long serialVersionUID = -6519320471820839157L;
	public static final String TAG = WebBrowserBean.class.getName();

	private String title;
	private String url;
	/**
	 * "0": links open inside the browser screen; any other value hands them on. Only the apps page
	 * sets another value.
	 */
	private String type = "0";

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
