package com.dortenix.bbqunhu.service;

import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.DeviceInfo;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Message;
import com.calnotia.modules.hessian.entity.User;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 请求参数：界面填入，Sender 按请求的 key 取出传给远程方法
 */
public class HessianDataBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = HessianDataBean.class.getName();

	private int type;
	private int page;
	private User user;
	private String validateCode;
	private String mobileNumber;
	private boolean email;
	private String oldPassword;
	private String newPassword;
	private String userToken;
	private String deviceInfo;
	private DeviceInfo dinfo;
	private String oauthToken;
	private String uriPath;
	private List<String> uriPaths;
	private Address address;
	private String addressCode;
	private String content;
	private String userBBNumber;
	private String groupBBNumber;
	private String groupName;
	private String introduce;
	private String imgCode;
	private Group group;
	private Message message;
	private List<String> bbids;
	private Map<String, String> conditions;
	private List<byte[]> datas;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getValidateCode() {
		return validateCode;
	}

	public void setValidateCode(String validateCode) {
		this.validateCode = validateCode;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public boolean isEmail() {
		return email;
	}

	public void setEmail(boolean email) {
		this.email = email;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public DeviceInfo getDinfo() {
		return dinfo;
	}

	public void setDinfo(DeviceInfo dinfo) {
		this.dinfo = dinfo;
	}

	public String getOauthToken() {
		return oauthToken;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}

	public String getUriPath() {
		return uriPath;
	}

	public void setUriPath(String uriPath) {
		this.uriPath = uriPath;
	}

	public List<String> getUriPaths() {
		return uriPaths;
	}

	public void setUriPaths(List<String> uriPaths) {
		this.uriPaths = uriPaths;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getAddressCode() {
		return addressCode;
	}

	public void setAddressCode(String addressCode) {
		this.addressCode = addressCode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUserBBNumber() {
		return userBBNumber;
	}

	public void setUserBBNumber(String userBBNumber) {
		this.userBBNumber = userBBNumber;
	}

	public String getGroupBBNumber() {
		return groupBBNumber;
	}

	public void setGroupBBNumber(String groupBBNumber) {
		this.groupBBNumber = groupBBNumber;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public String getImgCode() {
		return imgCode;
	}

	public void setImgCode(String imgCode) {
		this.imgCode = imgCode;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public List<String> getBbids() {
		return bbids;
	}

	public void setBbids(List<String> bbids) {
		this.bbids = bbids;
	}

	public Map<String, String> getConditions() {
		return conditions;
	}

	public void setConditions(Map<String, String> conditions) {
		this.conditions = conditions;
	}

	public List<byte[]> getDatas() {
		return datas;
	}

	public void setDatas(List<byte[]> datas) {
		this.datas = datas;
	}
}
