/*
 * Serializable holder of three strings, pId, pName and pUrl, referenced from Message poly. The
 * accessor names keep the lowercase p, as in getpId, so callers must use those exact spellings.
 */
package com.calnotia.modules.hessian.entity;

import java.io.Serializable;

/**
 * 聚合会话（如陌生人打招呼、群通知）
 */
public class Poly implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = Poly.class.getName();

	private String pId;
	private String pName;
	private String pUrl;

	public String getpId() {
		return pId;
	}

	public void setpId(String pId) {
		this.pId = pId;
	}

	public String getpName() {
		return pName;
	}

	public void setpName(String pName) {
		this.pName = pName;
	}

	public String getpUrl() {
		return pUrl;
	}

	public void setpUrl(String pUrl) {
		this.pUrl = pUrl;
	}
}
