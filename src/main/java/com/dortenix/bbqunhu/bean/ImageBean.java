/*
 * One photo-wall cell whose type string decides which other field matters. Server pictures use img
 * and index, new local pictures use path, and bundled pictures use resId; the add button uses none
 * of them.
 */
package com.dortenix.bbqunhu.bean;

import com.calnotia.modules.hessian.entity.Image;

import java.io.Serializable;

/**
 * 照片墙中的一张图片
 */
public class ImageBean implements Serializable {
	private static final long serialVersionUID = -8113907394451257640L;

	private String type;//0-服务器图片, 1-本地新图片, 2-添加按钮, 3-内置图片
	private String path;//图片路径
	private int resId;//内置图片资源
	private int index;//服务器图片在原列表中的位置
	private Image img;//服务器图片

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public int getResId() {
		return resId;
	}
	public void setResId(int resId) {
		this.resId = resId;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public Image getImg() {
		return img;
	}
	public void setImg(Image img) {
		this.img = img;
	}
}
