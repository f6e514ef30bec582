/*
 * Local copy of the logged-in user, with converters to and from the server User. userToUserBean
 * always writes id 1 and keeps only the first image path, so saving its result replaces the single
 * local row. userBeanToUser rebuilds a one-item image list from that path. messageWarm is a local
 * setting that neither converter copies, so a bean built from a server user starts at "0".
 */
package com.dortenix.bbqunhu.bean;

import com.j256.ormlite.field.DatabaseField;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地用户表: 登录用户固定保存在id为1的一行
 */
public class UserBean implements Serializable {
	private static final long serialVersionUID = -6044287652283468231L;
	public static final String TAG = UserBean.class.getName();

	@DatabaseField(id = true)
	private int id;
	@DatabaseField
	private String userNum;//BBID
	@DatabaseField
	private String userSign;
	@DatabaseField
	private String userToken;//登录令牌, 注销时清空
	@DatabaseField
	private String name;
	@DatabaseField
	private String images;//头像路径(第一张图片)
	@DatabaseField
	private String gender;
	@DatabaseField
	private String level;
	@DatabaseField
	private String status;//隐身模式
	@DatabaseField
	private String messageWarm = "0";//消息提醒: 0-声音, 1-无声, 2-关闭通知

	/**
	 * 服务器用户转为本地用户, id为1
	 */
	public static UserBean userToUserBean(User user) {
		UserBean ub = new UserBean();
		ub.id = 1;
		ub.userNum = user.getUserNum();
		ub.userSign = user.getUserSign();
		ub.userToken = user.getUserToken();
		ub.name = user.getName();
		// A null or empty image list leaves images null.
		if (user.getImages() != null && user.getImages().size() > 0) {
			ub.images = user.getImages().get(0).getPath();
		}
		ub.gender = user.getGender();
		ub.level = user.getLevel();
		ub.status = user.getStatus();
		return ub;
	}

	/**
	 * 本地用户转为服务器用户, 头像为图片列表的第一张
	 */
	public static User userBeanToUser(UserBean ub) {
		User user = new User();
		user.setUserNum(ub.userNum);
		user.setUserSign(ub.userSign);
		user.setUserToken(ub.userToken);
		user.setName(ub.name);
		List<Image> images = new ArrayList<Image>();
		// With no stored avatar the user gets an empty list, not null; otherwise the list holds a
		// single Image with imgCode "0" and the saved path.
		if (ub.images != null) {
			Image img = new Image();
			img.setImgCode("0");
			img.setPath(ub.images);
			images.add(img);
		}
		user.setImages(images);
		user.setGender(ub.gender);
		user.setLevel(ub.level);
		user.setStatus(ub.status);
		return user;
	}

	public String getUserNum() {
		return userNum;
	}
	public String getUserSign() {
		return userSign;
	}
	public String getUserToken() {
		return userToken;
	}
	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}
	public String getName() {
		return name;
	}
	public String getImages() {
		return images;
	}
	public String getGender() {
		return gender;
	}
	public String getLevel() {
		return level;
	}
	public String getStatus() {
		return status;
	}
	public String getMessageWarm() {
		return messageWarm;
	}
	public void setMessageWarm(String messageWarm) {
		this.messageWarm = messageWarm;
	}
}
