package com.dortenix.bbqunhu.service;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.dao.Dao;
import com.dortenix.bbqunhu.bean.MessageBean;
import com.dortenix.bbqunhu.bean.MessageGroupBean;
import com.dortenix.bbqunhu.bean.MessagePolyBean;
import com.dortenix.bbqunhu.bean.MessageUserBean;
import com.dortenix.bbqunhu.cache.ACache;
import com.dortenix.bbqunhu.util.BFBroadcastUtil;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFObjectAndByteUtil;
import com.calnotia.modules.hessian.HessianInterface;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.DeviceInfo;
import com.calnotia.modules.hessian.entity.ExceptionMessage;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Message;
import com.calnotia.modules.hessian.entity.Poly;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;

import java.util.List;

/**
 * Polling loop that asks the server for unread messages and stores each one locally with its
 * sender, group and poly rows. It then broadcasts so listeners can refresh. It runs until stop()
 * is called.
 */
public class Receiver implements Runnable {
	public static final String TAG = Receiver.class.getName();

	/**
	 * Prefixes for MessageBean.groupById, followed by the id of the sender the message is grouped
	 * under. For example, "G" plus group number 1001 gives "G1001".
	 */
	public static final String GROUPBYID_U = "U";
	public static final String GROUPBYID_G = "G";
	public static final String GROUPBYID_P = "P";

	private MService service;
	private Context context;
	private Hessian hessian;
	private HessianInterface webService;
	private volatile boolean stopped;
	private String deviceInfo;
	private Dao<MessageBean, Integer> messageDao;
	private Dao<MessageUserBean, Integer> messageUserBeanDao;
	private Dao<MessageGroupBean, Integer> messageGroupBeanDao;
	private Dao<MessagePolyBean, Integer> messagePolyBeanDao;

	/**
	 * Replaces the service used for user, address, network type and the database helper. DAOs
	 * already fetched are kept.
	 */
	public void setMService(MService service) {
		this.service = service;
	}

	public Receiver(MService service, Context context, Hessian hessian,
			String deviceInfo) {
		BaseLog.log(TAG, "Receiver()");
		this.service = service;
		this.context = context;
		this.hessian = hessian;
		this.deviceInfo = deviceInfo;
	}

	/**
	 * Fetches each DAO only while it is still null, so later batches reuse the ones already
	 * obtained.
	 */
	private void initDao() {
		try {
			if (messageDao == null) {
				messageDao = service.getHelper().getMessageDao();
			}
			if (messageUserBeanDao == null) {
				messageUserBeanDao = service.getHelper().getMessageUserBeanDao();
			}
			if (messageGroupBeanDao == null) {
				messageGroupBeanDao = service.getHelper().getMessageGroupBeanDao();
			}
			if (messagePolyBeanDao == null) {
				messagePolyBeanDao = service.getHelper().getMessagePolyBeanDao();
			}

		} catch (Exception e) {
		}
	}

	@Override
	public void run() {
		BaseLog.log(TAG, "run()");
		// The web service is obtained once per run and reused on every pass.
		webService = hessian.getServiceHessianInstance();
		ACache cache = ACache.get(context.getApplicationContext());
		// The flag is read only here, so after stop() the current pass finishes first, including
		// its sleep.
		while (!stopped) {
			try {
				User user = service.getCurrentUser();
				Address address = service.getAddress();
				if (user != null) {
					if (user.getUserToken() != null && !user.getUserToken().equals("")) {
						if (address != null) {
							Result result = null;
							// 执行网络请求，查询哪些信息未读
							if (deviceInfo == null || deviceInfo.equals("")) {
								// A null or empty deviceInfo selects the query without device
								// details.
								result = webService.queryMessage(
										user.getUserSign(),
										address.getLongitude(),
										address.getLatitude());
							} else {
								result = webService.queryMessage2(
										user.getUserSign(),
										address.getLongitude(),
										address.getLatitude(), deviceInfo);
							}

							String code = result.getResultCode();
							List<Message> messages = (List<Message>) result.getResult();

							// Result "1" with a non-empty list means new messages. "2" forwards
							// the server's description as a device error. Any other code stores
							// nothing.
							if (code.equals("1") && messages != null
									&& messages.size() > 0) {
								BaseLog.log(TAG, "hava new message:"
										+ messages.size());
								Intent intent = new Intent();
								Message webMessage = null;
								String w_type = null;
								MessageBean localMessage = null;
								User w_user = null;
								MessageUserBean localUser = null;
								Poly w_poly = null;
								MessagePolyBean localPoly = null;
								Group w_group = null;
								MessageGroupBean localGroup = null;

								// 本地数据库操作
								initDao();
								// Each message gets exactly one groupById, because only the first
								// fill call for its type passes true. Type 1 is grouped by the
								// user, 2.x by the group, and 3 and 5.x by the poly. Other types
								// are stored without user, group, poly or groupById.
								for (int i = 0; i < messages.size(); i++) {
									webMessage = messages.get(i);
									w_type = webMessage.getType();
									BaseLog.log(TAG, "w_type:" + w_type);
									localMessage = new MessageBean();
									if (w_type.equals("1")) {
										// The first user in the sender's list becomes the
										// message's user, so the list must not be empty.
										w_user = webMessage.getSender()
												.getUsers().get(0);
										localUser = new MessageUserBean();
										fillUser(w_user, webMessage,
												localMessage, true, localUser);
										messageUserBeanDao
												.createOrUpdate(localUser);
									} else if (w_type.equals("2")
											|| w_type.equals("2.1")
											|| w_type.equals("2.2")) {
										w_group = webMessage.getSender();
										localGroup = new MessageGroupBean();
										fillGroup(w_group, webMessage,
												localMessage, true, localGroup);
										messageGroupBeanDao
												.createOrUpdate(localGroup);
										w_user = webMessage.getSender()
												.getUsers().get(0);
										localUser = new MessageUserBean();
										fillUser(w_user, webMessage,
												localMessage, false, localUser);
										messageUserBeanDao
												.createOrUpdate(localUser);
									} else if (w_type.equals("3")) {
										w_poly = webMessage.getPoly();
										localPoly = new MessagePolyBean();
										fillPoly(w_poly, webMessage,
												localMessage, true, localPoly);
										messagePolyBeanDao
												.createOrUpdate(localPoly);
										w_user = webMessage.getSender()
												.getUsers().get(0);
										localUser = new MessageUserBean();
										fillUser(w_user, webMessage,
												localMessage, false, localUser);
										messageUserBeanDao
												.createOrUpdate(localUser);
									} else if (w_type.equals("5")
											|| w_type.equals("5.1")
											|| w_type.equals("5.2")
											|| w_type.equals("5.3")
											|| w_type.equals("5.4")
											|| w_type.equals("5.5")
											|| w_type.equals("5.6")
											|| w_type.equals("5.7")
											|| w_type.equals("5.8")
											|| w_type.equals("5.9")) {
										// -------------poly
										w_poly = webMessage.getPoly();
										localPoly = new MessagePolyBean();
										fillPoly(w_poly, webMessage,
												localMessage, true, localPoly);
										messagePolyBeanDao
												.createOrUpdate(localPoly);
										// ------------group
										w_group = webMessage.getSender();
										localGroup = new MessageGroupBean();
										fillGroup(w_group, webMessage,
												localMessage, false, localGroup);
										messageGroupBeanDao
												.createOrUpdate(localGroup);
										// ----------user
										w_user = webMessage.getSender()
												.getUsers().get(0);
										localUser = new MessageUserBean();
										fillUser(w_user, webMessage,
												localMessage, false, localUser);
										messageUserBeanDao
												.createOrUpdate(localUser);
									}

									localMessage.setUn(user.getUserNum());
									localMessage.setMessageId(webMessage
											.getMessageId());
									localMessage
											.setReceiver(webMessage
													.getReceiver());
									localMessage.setType(w_type);
									// Only type "2" itself triggers the group reminder, not "2.1"
									// or "2.2". fillGroup above has already set the group read
									// here.
									if (w_type.equals("2")) {
										BaseLog.log(TAG, "----remind----");
										BFBroadcastUtil.sendBroadcast(context,
												MService.REMIND_GROUP,
												"groupNumber",
												localMessage.getGroup()
														.getGroupNumber());
									} else if (w_type.equals("1")
											|| w_type.equals("3")) {
										BFBroadcastUtil
												.sendBroadcast(context,
														MService.REMIND_PEOPLE);
									}
									localMessage.setFormat(webMessage
											.getFormat());
									localMessage.setTitle(webMessage.getTitle());
									// Null or empty content is stored as it is, since the face
									// replacement needs a non-null string.
									if (webMessage.getContent() == null
											|| webMessage.getContent().equals(
													"")) {
										localMessage.setContent(webMessage
												.getContent());
									} else {
										localMessage
												.setContent(replaceIOSFace(webMessage
														.getContent()));
									}
									// New rows start as unread ("0") with send state 0.
									localMessage.setState("0");
									localMessage.setTimeStamp(webMessage
											.getTimeStamp());
									localMessage.setSendState(0);
									localMessage.setDist(webMessage.getDist());
									// 把byte转换成成String
									byte[] data = webMessage.getData();
									BaseLog.log(TAG, "data:" + data);
									String file = null;
									String fileReadState = null;
									if (data != null) {
										// Decoded with the platform default charset. fileReadState
										// is "0" only when data is present; otherwise file and
										// fileReadState both stay null.
										file = new String(data);
										BaseLog.log(TAG, "file:" + file);
										fileReadState = "0";
									}
									localMessage.setFile(file);
									localMessage.setFileReadState(fileReadState);
									messageDao.create(localMessage);
								}

								// One "add" broadcast and one notification cover the whole batch,
								// sent only after every message is created. An exception mid-batch
								// skips both, while rows already created stay.
								intent.setAction(Message.TAG);
								intent.putExtra("type", "add");// 应用程序广播.

								context.sendBroadcast(intent);
								BFBroadcastUtil.sendBroadcast(context,
										MService.NOTIFICATION);
							} else if (code.equals("2")) {
								BFBroadcastUtil.sendBroadcast(context,
										MService.DEVICE_ERROR, "DESC",
										result.getResultDesc());
							}

						}

						// Cached exception reports are uploaded with this device's info. The cache
						// entry is removed only after catchException returns, so a failed upload
						// is retried on the next pass.
						byte[] data = cache
								.getAsBinary(ExceptionMessage.TAG);
						if (data != null) {
							List<ExceptionMessage> ems = (List<ExceptionMessage>) BFObjectAndByteUtil
									.toObject(data);
							DeviceInfo dInfo = BFDeviceUtil.getDeviceInfo(null,
									context);
							dInfo.setUserNum(user.getUserNum());
							webService.catchException(dInfo, ems);
							BaseLog.log(TAG, "发送异常信息至服务器");
							cache.remove(ExceptionMessage.TAG);
						}
					}
				}

				// 休眠
				int sleep = 30 * 1000;
				// Net type 2 polls every 15 s; type 1 and any other value poll every 30 s.
				if (service.getNetType() == 1) {
					sleep = 30 * 1000;
				} else if (service.getNetType() == 2) {
					sleep = 15 * 1000;
				}
				Thread.sleep(sleep);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 替换ios的表情字符串
	 */
	private String replaceIOSFace(String content) {
		// Every tag is bracketed at both ends, so no tag matches inside another ("[亲亲]" is not
		// found in "[亲亲亲]"). The replacements contain no brackets, so reordering these lines does
		// not change the result.
		content = content.replace("[得意]", "<df_001.png>");
		content = content.replace("[小害羞]", "<df_002.png>");
		content = content.replace("[汗]", "<df_003.png>");
		content = content.replace("[奸笑]", "<df_004.png>");
		content = content.replace("[惊呆了]", "<df_005.png>");
		content = content.replace("[开心]", "<df_006.png>");
		content = content.replace("[哭]", "<df_007.png>");
		content = content.replace("[呕吐]", "<df_008.png>");
		content = content.replace("[亲亲亲]", "<df_009.png>");
		content = content.replace("[色眯眯]", "<df_010.png>");
		content = content.replace("[生病]", "<df_011.png>");
		content = content.replace("[生气了]", "<df_012.png>");
		content = content.replace("[委屈]", "<df_013.png>");
		content = content.replace("[严肃]", "<df_014.png>");
		content = content.replace("[疑问]", "<df_015.png>");
		content = content.replace("[晕]", "<df_016.png>");
		content = content.replace("[可爱]", "<df_017.png>");
		content = content.replace("[囧]", "<df_018.png>");
		content = content.replace("[小斜眼]", "<df_019.png>");
		content = content.replace("[菜刀]", "<df_020.png>");
		content = content.replace("[呲牙]", "<df_021.png>");
		content = content.replace("[流泪]", "<df_022.png>");
		content = content.replace("[悲剧]", "<df_023.png>");
		content = content.replace("[色]", "<df_024.png>");
		content = content.replace("[无奈]", "<df_025.png>");
		content = content.replace("[鄙视]", "<df_026.png>");
		content = content.replace("[斜眼]", "<df_027.png>");
		content = content.replace("[傻笑]", "<df_028.png>");
		content = content.replace("[酷]", "<df_029.png>");
		content = content.replace("[不好意思]", "<df_030.png>");
		content = content.replace("[愤怒]", "<df_031.png>");
		content = content.replace("[憨笑]", "<df_032.png>");
		content = content.replace("[惊讶]", "<df_033.png>");
		content = content.replace("[小恶魔]", "<df_034.png>");
		content = content.replace("[冷汗]", "<df_035.png>");
		content = content.replace("[闭眼]", "<df_036.png>");
		content = content.replace("[大疑问]", "<df_037.png>");
		content = content.replace("[发火]", "<df_038.png>");
		content = content.replace("[爱]", "<df_039.png>");
		content = content.replace("[加油]", "<df_040.png>");
		content = content.replace("[睡觉]", "<df_041.png>");
		content = content.replace("[吐]", "<df_042.png>");
		content = content.replace("[苦瓜脸]", "<df_043.png>");
		content = content.replace("[大哭]", "<df_044.png>");
		content = content.replace("[欠揍]", "<df_045.png>");
		content = content.replace("[火]", "<df_046.png>");
		content = content.replace("[微笑]", "<df_047.png>");
		content = content.replace("[吃惊]", "<df_048.png>");
		content = content.replace("[小鄙视]", "<df_049.png>");
		content = content.replace("[生气]", "<df_050.png>");
		content = content.replace("[嗤笑]", "<df_051.png>");
		content = content.replace("[被铅球砸到]", "<df_052.png>");
		content = content.replace("[流汗]", "<df_053.png>");
		content = content.replace("[亲亲]", "<df_054.png>");
		content = content.replace("[傲慢]", "<df_055.png>");
		content = content.replace("[害羞]", "<df_056.png>");
		content = content.replace("[可怜兮兮]", "<df_057.png>");
		content = content.replace("[傻了]", "<df_058.png>");
		return content;
	}

	/**
	 * 把服务器的Poly信息填入本地Poly对象
	 */
	public void fillPoly(Poly poly,
			Message webMessage,
			MessageBean localMessage, boolean isGroupById,
			MessagePolyBean localPoly) {
		// With isGroupById the message is grouped under "P" plus the poly id.
		if (isGroupById) {
			localMessage.setGroupById(GROUPBYID_P + poly.getpId());
		}
		// --------------poly
		localPoly.setpId(poly.getpId());
		localPoly.setpName(poly.getpName());
		localPoly.setpUrl(poly.getpUrl());
		localMessage.setPoly(localPoly);
	}

	/**
	 * 把服务器的群组信息填入本地群组对象
	 */
	private void fillGroup(Group group,
			Message webMessage,
			MessageBean localMessage, boolean isGroupById,
			MessageGroupBean localGroup) {
		if (isGroupById) {
			localMessage.setGroupById(GROUPBYID_G + group.getGroupNumber());
		}
		// ---------------group
		localGroup.setGroupNumber(group.getGroupNumber());
		localGroup.setName(group.getName());
		// Only the first image is used, so the group must have at least one. Its path goes through
		// getSmallImage, and its imgCode is kept alongside.
		String path = BFFileUtil.getSmallImage(group.getImages().get(0)
				.getPath());
		BaseLog.log(TAG, "path:" + path);
		localGroup.setImages(path);
		localGroup.setImgCode(group.getImages().get(0).getImgCode());
		localMessage.setGroup(localGroup);
	}

	/**
	 * 把服务器的用户信息填入本地用户对象
	 */
	private void fillUser(
			User user,
			Message webMessage,
			MessageBean localMessage, boolean isGroupById,
			MessageUserBean localUser) {
		if (isGroupById) {
			localMessage.setGroupById(GROUPBYID_U + user.getUserNum());
		}
		// ----------------user
		localUser.setUserNumber(user.getUserNum());
		localUser.setName(user.getName());
		// Only the user's first image is used, stored as a small-image path, so the list must not
		// be empty.
		String path = BFFileUtil.getSmallImage(user.getImages().get(0)
				.getPath());
		localUser.setImages(path);
		localUser.setUserSign(user.getUserSign());
		localUser.setRelations(user.getRelations());
		localMessage.setUser(localUser);
	}

	/**
	 * 停止接收循环
	 */
	public void stop() {
		// Read by the loop in run() before each pass.
		stopped = true;
	}
}
