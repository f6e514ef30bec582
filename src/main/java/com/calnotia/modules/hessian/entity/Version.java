/*
 * Serializable update notice: a status code, an update URL, and a title and body to show. status
 * is a string, so compare it with "0" or "1" as strings rather than parsing it; all four fields
 * are null until set.
 */
package com.calnotia.modules.hessian.entity;

import java.io.Serializable;

/**
 * 版本：status 0 可选更新，1 强制更新
 */
public class Version implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = Version.class.getName();

	private String status;
	private String updateUrl;
	private String notifyTitle;
	private String notifyContent;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public String getNotifyTitle() {
		return notifyTitle;
	}

	public void setNotifyTitle(String notifyTitle) {
		this.notifyTitle = notifyTitle;
	}

	public String getNotifyContent() {
		return notifyContent;
	}

	public void setNotifyContent(String notifyContent) {
		this.notifyContent = notifyContent;
	}
}
