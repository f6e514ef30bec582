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

/**
 * Remote service contract. Calls are matched by method name, parameter order and types, so a
 * change here must match the server side. Adding an overload under an existing name also changes
 * what the server receives.
 */
public interface HessianInterface {
	void test1(String key, String uid);

	Result queryInfo(String key, Map<String, Object> condition);

	Result login(String phone, String password, String deviceId, String lat, String lng);

	Result validateMobilePhone(String phone, int type);

	Result srcLogin(String phone, String code, String deviceId, String lat, String lng);

	/**
	 * Takes login's parameters plus a trailing token. login and login2 are separate names in the
	 * contract.
	 */
	Result login2(String phone, String password, String deviceId, String lat, String lng, String token);

	Result srcLogin2(String phone, String code, String deviceId, String lat, String lng, String token);

	Result sendMsm(String phone, int type);

	Result validateCode(String phone, String code, int type);

	Result resetPassword(String phone, String code, String newPassword);

	/**
	 * Sends the image inline as raw bytes together with its file name.
	 */
	Result registBB(User user, String imageFileName, byte[] bdataBuffer);

	/**
	 * Still part of the contract while deprecated. Removing it changes the interface seen by the
	 * server.
	 */
	@Deprecated
	Result registBB2(User user, String imageFileName, byte[] bdataBuffer, DeviceInfo deviceInfo);

	/**
	 * Takes a phone string where registBB2 takes DeviceInfo.
	 */
	Result registBB3(User user, String imageFileName, byte[] bdataBuffer, String phone);

	Result modifyUserInfo(User user);

	Result modifyUserInfo2(User user);

	Result modifyPassword(String key, String oldPassword, String newPassword);

	Result queryUsersByPage(String key, String position, String para, int page);

	Result queryUsersBySearch(String key, String position, String keyword, Map<String, String> auth, int page);

	Result queryUserInfo(String key, String position, String para, String deviceId);

	Result queryBlackList(String key, int page);

	Result pullBlack(String key, String position, String para, int isAdd);

	Result stealthUser(String key, String position, String para);

	Result attentionUser(String key, String position, String para, int isAdd);

	Result checkAndLoginSrc(String phone, String code, String password, String deviceId, String lat, String lng);

	Result checkSrc(String phone, String code);

	Result sendMessage(Message message);

	Result sendMessage2(Message message, String fcmToken, String apnsToken);

	Result queryMessage(String key, String position, String para);

	Result queryMessage2(String key, String position, String para, String deviceId);

	Result collectNumbers(String key, List<String> numbers);

	Result queryUserFrients(String key, String position, String para, int sequenceFlag, int number, String deviceId);

	Result loginByToken(String key, String position, Address address);

	Result loginByToken2(String key, String position, Address address, String apnsToken);

	Result queryVersion(String key, String para, DeviceInfo deviceInfo);

	/**
	 * Logos travel as a list of byte arrays in the same call. createGroup2 adds a trailing contact
	 * list.
	 */
	Result createGroup(Address position, String key, String name, String info, String labels, List<byte[]> logos);

	Result createGroup2(Address position, String key, String name, String info, String labels, List<byte[]> logos,
			List<String> contactList);

	/**
	 * Unlike most calls, this one and queryUserRecoreComments, queryGroupRecoreComments and
	 * queryGroupTags take no key.
	 */
	Result queryUserGroups(String para, int page);

	Result queryGroupInfo(String key, String para, String position, String deviceId);

	Result disbandGroup(String key, String para, String position);

	Result queryGroupsByPage(String key, String position, int page);

	Result queryGroupByAddress(String key, int label, String address);

	Result queryGroupBySearch(String key, String keyword, String position, int page);

	Result applyJoinGroup(String key, String para, String position);

	Result auditGroupApply(String key, String para, String applicant, String isPass, String auditor);

	Result queryGroupMembers(String key, String para, String position);

	Result removeUser(String key, String para, String position, String target);

	Result exitGroup(String key, String para, String position);

	Result stealthGroup(String key, String para, String position, int isAdd);

	Result changeRemind(String key, String para, int isRemind);

	Result joinGroup(String key, String para);

	Result setManager(String key, String para, String position, String target, String role);

	Result inviteJoinGroup(String key, String para, List<String> parameter, String inviter);

	Result modifyGroupInfo(Group group, String key, String position);

	Result modifyGroupInfo2(Group group, String key, String position);

	Result releaseUserComment(String key, String para, String position, String content, String responseId);

	Result delUserComment(String key, String para, String position);

	Result queryUserRecoreComments(String para, int page);

	/**
	 * Every image in bdataBuffers is sent in one request, so the request grows with each attached
	 * image.
	 */
	Result releaseRecord(String key, String para, String content, String tag, String imageFileName,
			List<byte[]> bdataBuffers);

	Result queryUserRecores(String key, String para, String position, int page);

	Result delRecord(String key, String para, String position);

	Result queryGroupRecords(String key, String para, String position, int page);

	Result delGroupRecord(String key, String para, String position);

	Result queryGroupRecoreComments(String para, int page);

	Result delGroupComment(String key, String para, String position);

	Result releaseGroupComment(String key, String para, String position, String content, String responseId);

	Result releaseGroupRecord(String key, String para, String position, String content, String tag, String imageFileName,
			List<byte[]> bdataBuffers);

	Result queryGroupTags();

	/**
	 * Returns nothing, so the caller gets no Result to inspect. The same holds for catchException
	 * and report.
	 */
	void feedback(String key, String content);

	/**
	 * Sends a batch of exceptions along with one DeviceInfo for all of them.
	 */
	void catchException(DeviceInfo deviceInfo, List<ExceptionMessage> list);

	Result collectorDeviceInfo(DeviceInfo deviceInfo, String para);

	void report(String which, String who, String reason, String attachment);

	Result test(String para);
}
