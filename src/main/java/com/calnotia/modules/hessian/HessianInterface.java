/*
 * Declares the remote calls a client makes for accounts, user search and relations, messaging,
 * groups, posted records with their comments, and device or error reports. Every call except
 * test1, feedback, catchException and report returns a Result. Position is passed in several
 * shapes: separate lng and lat strings, an Address, or a position string. Argument order is not
 * uniform, so check each signature before calling.
 */
package com.calnotia.modules.hessian;

import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.DeviceInfo;
import com.calnotia.modules.hessian.entity.ExceptionMessage;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Message;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;

import java.util.List;
import java.util.Map;

public interface HessianInterface {
	void test1(String key, String uid);

	/**
	 * The condition map takes Object values, unlike queryUsersBySearch, whose conditions map is
	 * String to String.
	 */
	Result queryInfo(String key, Map<String, Object> condition);

	/**
	 * Coordinates come as lat then lng here, the reverse of login2 and srcLogin2.
	 */
	Result login(String phone, String password, String deviceId, String lat, String lng);

	Result validateMobilePhone(String phone, int type);

	Result srcLogin(String phone, String code, String deviceId, String lat, String lng);

	/**
	 * Takes login's five parameters plus a trailing platform#version code. login and login2 are
	 * separate names in the contract.
	 */
	Result login2(String account, String password, String lng, String lat, String deviceInfo, String pvCode);

	/**
	 * Takes lng then lat, like login2, not the lat, lng order of srcLogin.
	 */
	Result srcLogin2(String type, String oauthToken, String lng, String lat, String deviceInfo, String pvCode);

	Result sendMsm(String phone, int type);

	Result validateCode(String phone, String code, int type);

	Result resetPassword(String phone, String code, String newPassword);

	/**
	 * Sends the head portrait inline as raw bytes together with the validation code.
	 */
	Result registBB(User user, String validateCode, byte[] headPortrait);

	/**
	 * Of the three registration calls, only this one takes a DeviceInfo; registBB takes a
	 * validation code and registBB3 a phone.
	 */
	@Deprecated
	Result registBB2(User user, String imageFileName, byte[] bdataBuffer, DeviceInfo deviceInfo);

	/**
	 * Sends the image as a file name plus a byte buffer, as registBB2 does, where registBB sends
	 * bytes alone.
	 */
	Result registBB3(User user, String imageFileName, byte[] bdataBuffer, String phone);

	Result modifyUserInfo(User user);

	Result modifyUserInfo2(User user);

	Result modifyPassword(String userNum, String oldPassword, String newPassword);

	/**
	 * Unlike the login calls, lng comes before lat here.
	 */
	Result queryUsersByPage(String lng, String lat, String userNum, int page);

	Result queryUsersBySearch(String lng, String lat, String userNum, Map<String, String> conditions, int page);

	Result queryUserInfo(String target, String viewer, String lng, String lat);

	Result queryBlackList(String userNum, int page);

	/**
	 * pullBlack, attentionUser and stealthGroup take isAdd as an int, while stealthUser takes a
	 * String status.
	 */
	Result pullBlack(String userNum, String userToken, String target, int isAdd);

	Result stealthUser(String userNum, String userToken, String status);

	Result attentionUser(String userNum, String userToken, String target, int isAdd);

	/**
	 * Keeps the lat, lng order of login and srcLogin.
	 */
	Result checkAndLoginSrc(String phone, String code, String password, String deviceId, String lat, String lng);

	Result checkSrc(String type, String oauthToken);

	Result sendMessage(Message message);

	/**
	 * Same message as sendMessage, with two push tokens passed alongside it.
	 */
	Result sendMessage2(Message message, String fcmToken, String apnsToken);

	Result queryMessage(String userSign, String lng, String lat);

	Result queryMessage2(String userSign, String lng, String lat, String deviceInfo);

	Result collectNumbers(String key, List<String> numbers);

	Result queryUserFrients(String userNum, String lng, String lat, int page, int type, String groupNumber);

	Result loginByToken(String key, String position, Address address);

	/**
	 * Identifies the caller by userToken alone, with no userNum, unlike the other calls that take
	 * a token.
	 */
	Result loginByToken2(String userToken, String deviceInfo, Address address, String pvCode);

	Result queryVersion(String key, String para, DeviceInfo deviceInfo);

	Result createGroup(Address address, String userNum, String name, String introduce, String imgCode, List<byte[]> logos);

	/**
	 * Adds a contact list and a labels string to what createGroup sends, and identifies the caller
	 * by key rather than userNum.
	 */
	Result createGroup2(Address position, String key, String name, String info, String labels, List<byte[]> logos,
			List<String> contactList);

	Result queryUserGroups(String userNum, int page);

	Result queryGroupInfo(String groupNumber, String userNum, String lng, String lat);

	Result disbandGroup(String userNum, String userToken, String groupNumber);

	Result queryGroupsByPage(String lng, String lat, int page);

	Result queryGroupByAddress(String addressCode, int page, String groupNumber);

	Result queryGroupBySearch(String keyword, String lng, String lat, int page);

	Result applyJoinGroup(String groupNumber, String userNum, String content);

	/**
	 * The pass decision is a String here, not an int flag.
	 */
	Result auditGroupApply(String groupNumber, String userNum, String userToken, String applicant, String isPass);

	Result queryGroupMembers(String groupNumber, String lng, String lat);

	Result removeUser(String userNum, String userToken, String groupNumber, String target);

	Result exitGroup(String userNum, String userToken, String groupNumber);

	Result stealthGroup(String userNum, String userToken, String groupNumber, int isAdd);

	Result changeRemind(String key, String para, int isRemind);

	Result joinGroup(String groupNumber, String userNum);

	Result setManager(String target, String groupNumber, String userNum, String userToken, String role);

	Result inviteJoinGroup(String userNum, String userToken, List<String> userNums, String groupNumber);

	Result modifyGroupInfo(Group group, String userNum, String userToken);

	Result modifyGroupInfo2(Group group, String key, String position);

	Result releaseUserComment(String key, String para, String position, String content, String responseId);

	Result delUserComment(String key, String para, String position);

	Result queryUserRecoreComments(String para, int page);

	/**
	 * A single imageFileName accompanies the whole list of image buffers.
	 */
	Result releaseRecord(String key, String para, String content, String tag, String imageFileName,
			List<byte[]> bdataBuffers);

	Result queryUserRecores(String key, String para, String position, int page);

	Result delRecord(String key, String para, String position);

	Result queryGroupRecords(String groupNumber, String lng, String lat, int page);

	Result delGroupRecord(String key, String para, String position);

	Result queryGroupRecoreComments(String para, int page);

	Result delGroupComment(String key, String para, String position);

	Result releaseGroupComment(String key, String para, String position, String content, String responseId);

	/**
	 * Pictures go as raw byte arrays with no file name, unlike releaseRecord.
	 */
	Result releaseGroupRecord(String userNum, String userToken, String groupNumber, String lng, String lat, String content,
			List<byte[]> pictures);

	Result queryGroupTags();

	void feedback(String userNum, String content);

	/**
	 * One DeviceInfo covers the whole batch of exceptions, and the call returns nothing.
	 */
	void catchException(DeviceInfo deviceInfo, List<ExceptionMessage> list);

	Result collectorDeviceInfo(DeviceInfo deviceInfo, String userNum);

	void report(String userNum, String groupNumber, String reason, String content);

	Result test(String para);
}
