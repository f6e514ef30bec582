/*
 * Serializable carrier for a picture viewer: the image list, plus position, which is the index in
 * that list of the tapped picture and so must lie between 0 and size minus 1.
 */
package com.dortenix.bbqunhu.bean;

import com.calnotia.modules.hessian.entity.Image;

import java.io.Serializable;
import java.util.List;

/**
 * 查看大图时传递的图片列表及点击的位置
 */
public class PhotosBean implements Serializable {
	private static final long serialVersionUID = 4471203655912385427L;
	public static final String TAG = PhotosBean.class.getName();

	private int position;
	private List<Image> images;

	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public List<Image> getImages() {
		return images;
	}
	public void setImages(List<Image> images) {
		this.images = images;
	}
}
