/*
 * Serializable picture descriptor: identifying and location strings, an int type code and optional
 * raw bytes. The data array is stored and returned as the same reference, so changing it after
 * setData also changes this Image.
 */
package com.calnotia.modules.hessian.entity;

import java.io.Serializable;

/**
 * 图片：type 0 新上传（data 为内容），1 保留，2 删除
 */
public class Image implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = Image.class.getName();

	private String imgCode;
	private String name;
	private String path;
	private String size;
	private String sort;
	/**
	 * type is a primitive int, so an Image whose type is never set reads 0, the new-upload code.
	 */
	private int type;
	private byte[] data;

	public String getImgCode() {
		return imgCode;
	}

	public void setImgCode(String imgCode) {
		this.imgCode = imgCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
