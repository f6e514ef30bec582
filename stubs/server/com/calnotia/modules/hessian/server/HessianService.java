package com.calnotia.modules.hessian.server;

import com.calnotia.modules.hessian.HessianInterface;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.DeviceInfo;
import com.calnotia.modules.hessian.entity.ExceptionMessage;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.GroupClass;
import com.calnotia.modules.hessian.entity.GroupTag;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.Message;
import com.calnotia.modules.hessian.entity.Poly;
import com.calnotia.modules.hessian.entity.Record;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;
import com.calnotia.modules.hessian.entity.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in server (stubs/server, no part of the app): the remote service behind HessianInterface,
 * with its data in memory. Parameters are named as Sender and Receiver pass them. Results: "1"
 * success, "-1" refusal with a description.
 * Validation codes are printed to the log (the stand-in for the SMS and mail gateway).
 */
public class HessianService implements HessianInterface {
	static final int PAGE_SIZE = 20;
	private static final String CAPACITY = "50";
	// 聚合会话：陌生人打招呼（与应用里的 P10000001 一致）、群通知
	private static final String[] GREET = { "10000001", "陌生人打招呼" };
	private static final String[] NOTICE = { "10000002", "群通知" };
	private static final int[] EDGES = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };
	private static final String[] CONSTELLATIONS = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
			"巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座" };

	private final HessianServer server;
	private final int version;
	private final Random random = new Random();

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, double[]> positions = new HashMap<String, double[]>();
	private final Map<String, Long> actives = new HashMap<String, Long>();
	private final Map<String, Set<String>> follows = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> blacks = new HashMap<String, Set<String>>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> platforms = new HashMap<String, String>();
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	// 群号 -> (用户号 -> 身份：2 群主，1 管理员，0 成员)，按加入顺序
	private final Map<String, Map<String, String>> roles = new HashMap<String, Map<String, String>>();
	private final Map<String, Set<String>> applies = new HashMap<String, Set<String>>();
	// 入群需审核的群号
	private final Set<String> closed = new HashSet<String>();
	private final Map<String, List<Record>> records = new HashMap<String, List<Record>>();
	private final Map<Record, String> authors = new HashMap<Record, String>();
	private final Map<String, String> places = new HashMap<String, String>();
	private final Map<String, List<Message>> queues = new HashMap<String, List<Message>>();
	private final List<GroupClass> classes = new ArrayList<GroupClass>();
	// 保存的意见反馈、举报、异常与设备信息
	final List<String> feedbacks = new ArrayList<String>();
	final List<String> reports = new ArrayList<String>();
	final List<ExceptionMessage> exceptions = new ArrayList<ExceptionMessage>();
	final List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
	private int userCount, groupCount;
	private long lastMessageTime;

	HessianService(HessianServer server, int version) {
		this.server = server;
		this.version = version;
		addClass("生活", "美食", "运动", "旅行", "宠物");
		addClass("工作", "互联网", "金融", "创业");
		addClass("学习", "校友", "外语", "读书");
	}

	private void addClass(String name, String... tags) {
		GroupClass gc = new GroupClass();
		gc.setName(name);
		gc.setTags(new ArrayList<GroupTag>());
		for (String t : tags) {
			GroupTag tag = new GroupTag();
			tag.setName(t);
			gc.getTags().add(tag);
		}
		classes.add(gc);
	}

	// ---------------------------------------------------------------- 结果

	private static Result ok(Object o) {
		Result r = new Result();
		r.setResultCode("1");
		r.setResult(o);
		return r;
	}

	private static Result fail(String desc) {
		Result r = new Result();
		r.setResultCode("-1");
		r.setResultDesc(desc);
		return r;
	}

	private static UnsupportedOperationException unused() {
		return new UnsupportedOperationException("not called by the app");
	}

	// ---------------------------------------------------------------- 账号

	public Result test(String para) {
		return ok(null);
	}

	public Result validateMobilePhone(String account, int type) {
		boolean known = find(account) != null;
		if (type == 0 && known) {
			return fail("该账号已注册");
		} else if (type == 1 && !known) {
			return fail("该账号未注册");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(type + "#" + account, code);
		System.out.println("验证码 " + account + " (type " + type + "): " + code);
		return ok(null);
	}

	private boolean checkCode(String account, int type, String code) {
		String key = type + "#" + account;
		if (code == null || !code.equals(codes.get(key))) {
			return false;
		}
		codes.remove(key);
		return true;
	}

	/**
	 * 注册：手机号或邮箱、MD5 密码与资料在 user 中，验证码为 validateMobilePhone(账号, 0) 发出的
	 */
	public Result registBB(User user, String validateCode, byte[] headPortrait) {
		String account = user.getPhoneNumber() != null ? user.getPhoneNumber() : user.getEmail();
		if (account == null || account.equals("")) {
			return fail("请输入手机号或邮箱");
		} else if (find(account) != null) {
			return fail("该账号已注册");
		} else if (!checkCode(account, 0, validateCode)) {
			return fail("验证码错误");
		}
		List<Image> images = new ArrayList<Image>();
		if (headPortrait != null) {
			images.add(store(headPortrait, "0"));
		}
		user.setImages(images);
		return ok(self(create(user)));
	}

	private User create(User u) {
		u.setUserNum(String.valueOf(100001 + userCount++));
		u.setUserSign(newToken());
		u.setUserToken(newToken());
		u.setLevel("1");
		u.setStatus("0");
		u.setRegistDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		birthday(u);
		users.put(u.getUserNum(), u);
		return u;
	}

	public Result login2(String account, String password, String lng, String lat, String deviceInfo,
			String appVersion) {
		User u = find(account);
		if (u == null || password == null || !password.equalsIgnoreCase(u.getPassword())) {
			return fail("账号或密码错误");
		}
		u.setUserToken(newToken());
		return signIn(u, lng, lat, deviceInfo);
	}

	public Result loginByToken2(String userToken, String deviceInfo, Address address, String appVersion) {
		for (User u : users.values()) {
			if (userToken != null && userToken.equals(u.getUserToken())) {
				return signIn(u, address == null ? null : address.getLongitude(),
						address == null ? null : address.getLatitude(), deviceInfo);
			}
		}
		return fail("登录已失效，请重新登录");
	}

	/**
	 * 平台商（如微博）账号登录：首次登录时为该平台账号建一个账号
	 */
	public Result srcLogin2(String type, String oauthToken, String lng, String lat, String deviceInfo,
			String appVersion) {
		String num = platforms.get(type + "#" + oauthToken);
		User u = num == null ? null : users.get(num);
		if (u == null) {
			u = new User();
			u.setImages(new ArrayList<Image>());
			create(u).setName("BB" + u.getUserNum());
			platforms.put(type + "#" + oauthToken, u.getUserNum());
		}
		return signIn(u, lng, lat, deviceInfo);
	}

	public Result checkSrc(String type, String oauthToken) {
		return platforms.containsKey(type + "#" + oauthToken) ? ok(null) : fail("该平台账号未注册");
	}

	private Result signIn(User u, String lng, String lat, String deviceInfo) {
		if (deviceInfo != null) {
			u.setDeviceInfo(deviceInfo);
		}
		touch(u, lng, lat);
		return ok(self(u));
	}

	public Result resetPassword(String account, String validateCode, String newPassword) {
		User u = find(account);
		if (u == null) {
			return fail("该账号未注册");
		} else if (!checkCode(account, 1, validateCode)) {
			return fail("验证码错误");
		}
		u.setPassword(newPassword);
		return ok(null);
	}

	public Result modifyPassword(String userNum, String oldPassword, String newPassword) {
		User u = users.get(userNum);
		if (u == null || oldPassword == null || !oldPassword.equalsIgnoreCase(u.getPassword())) {
			return fail("原密码错误");
		}
		u.setPassword(newPassword);
		return ok(null);
	}

	/**
	 * 修改资料：按 userNum 与 userToken 找到本人；年龄与星座由生日算出
	 */
	public Result modifyUserInfo(User in) {
		User u = auth(in.getUserNum(), in.getUserToken());
		if (u == null) {
			return fail("登录已失效，请重新登录");
		}
		u.setName(in.getName());
		u.setBirthday(in.getBirthday());
		u.setSignature(in.getSignature());
		u.setEmotion(in.getEmotion());
		u.setProfessional(in.getProfessional());
		u.setPosition(in.getPosition());
		u.setCompany(in.getCompany());
		u.setSchool(in.getSchool());
		u.setHometown(in.getHometown());
		u.setInterests(in.getInterests());
		u.setCommonGroup(in.getCommonGroup());
		u.setNote(in.getNote());
		if (in.getImages() != null) {
			u.setImages(merge(u.getImages(), in.getImages()));
		}
		birthday(u);
		return ok(self(u));
	}

	private static void birthday(User u) {
		String b = u.getBirthday();
		if (b == null || !b.matches("\\d{4}-\\d{1,2}-\\d{1,2}.*")) {
			return;
		}
		String[] p = b.split("[- ]");
		int y = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]), d = Integer.parseInt(p[2]);
		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.MONTH) + 1;
		boolean before = month < m || (month == m && now.get(Calendar.DAY_OF_MONTH) < d);
		u.setAge(String.valueOf(now.get(Calendar.YEAR) - y - (before ? 1 : 0)));
		u.setConstellation(CONSTELLATIONS[d < EDGES[m - 1] ? m - 1 : m]);
	}

	public Result stealthUser(String userNum, String userToken, String status) {
		User u = auth(userNum, userToken);
		if (u == null) {
			return fail("登录已失效，请重新登录");
		}
		u.setStatus(status);
		return ok(null);
	}

	// ---------------------------------------------------------------- 用户与关系

	public Result queryUsersByPage(String lng, String lat, String userNum, int page) {
		return ok(page(nearby(userNum, lng, lat, null), page));
	}

	/**
	 * 条件：gender、time（分钟内出现过）、age（"18-22"）、profession、constellation、other（名字、BB号或签名）
	 */
	public Result queryUsersBySearch(String lng, String lat, String userNum, Map<String, String> conditions,
			int page) {
		return ok(page(nearby(userNum, lng, lat, conditions), page));
	}

	private List<User> nearby(String viewer, String lng, String lat, Map<String, String> c) {
		User me = users.get(viewer);
		if (me != null) {
			touch(me, lng, lat);
		}
		double[] from = pos(lng, lat);
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			String r = relation(viewer, u.getUserNum());
			boolean hidden = "1".equals(u.getStatus()) && r.equals("1");
			if (!r.equals("0") && !hidden && Integer.parseInt(r) < 5 && (c == null || matches(u, c))) {
				list.add(view(u, viewer, from));
			}
		}
		sortByDistance(list, from);
		return list;
	}

	private boolean matches(User u, Map<String, String> c) {
		String v = c.get("gender");
		if (v != null && !v.equals("") && !v.equals(u.getGender())) {
			return false;
		}
		v = c.get("time");
		Long active = actives.get(u.getUserNum());
		if (v != null && (active == null || System.currentTimeMillis() - active > Long.parseLong(v) * 60000)) {
			return false;
		}
		v = c.get("age");
		if (v != null) {
			String[] a = v.split("-");
			int age = u.getAge() == null || !u.getAge().matches("\\d+") ? -1 : Integer.parseInt(u.getAge());
			if (age < Integer.parseInt(a[0]) || age > Integer.parseInt(a[1])) {
				return false;
			}
		}
		if (c.get("profession") != null && !c.get("profession").equals(u.getProfessional())) {
			return false;
		}
		if (c.get("constellation") != null && !c.get("constellation").equals(u.getConstellation())) {
			return false;
		}
		v = c.get("other");
		return v == null || v.equals(u.getUserNum()) || contains(u.getName(), v) || contains(u.getSignature(), v);
	}

	public Result queryUserInfo(String target, String viewer, String lng, String lat) {
		User u = users.get(target);
		if (u == null) {
			return fail("该用户不存在");
		}
		User v = view(u, viewer, pos(lng, lat));
		v.setGroups(new ArrayList<Group>());
		for (Group g : groupsOf(target)) {
			v.getGroups().add(view(g, viewer, null));
		}
		List<Record> rs = new ArrayList<Record>();
		for (String num : groups.keySet()) {
			for (Record r : records(num)) {
				if (target.equals(authors.get(r))) {
					rs.add(view(r));
				}
			}
		}
		Collections.sort(rs, new Comparator<Record>() {
			public int compare(Record a, Record b) {
				return b.getCreateDate().compareTo(a.getCreateDate());
			}
		});
		v.setRecords(rs);
		return ok(v);
	}

	/**
	 * type 0 加为朋友，1 取消朋友
	 */
	public Result attentionUser(String userNum, String userToken, String target, int type) {
		return link(follows, userNum, userToken, target, type == 0);
	}

	/**
	 * type 1 拉黑，0 解除黑名单
	 */
	public Result pullBlack(String userNum, String userToken, String target, int type) {
		return link(blacks, userNum, userToken, target, type == 1);
	}

	private Result link(Map<String, Set<String>> links, String userNum, String userToken, String target, boolean add) {
		if (auth(userNum, userToken) == null) {
			return fail("登录已失效，请重新登录");
		} else if (!users.containsKey(target) || target.equals(userNum)) {
			return fail("该用户不存在");
		}
		if (add) {
			set(links, userNum).add(target);
		} else {
			set(links, userNum).remove(target);
		}
		return ok(null);
	}

	public Result queryBlackList(String userNum, int page) {
		List<User> list = new ArrayList<User>();
		for (String num : set(blacks, userNum)) {
			list.add(view(users.get(num), userNum, null));
		}
		return ok(page(list, page));
	}

	/**
	 * type 0 密友（互为朋友），3 朋友（单向），4 可邀请进群号 groupNum 的朋友（不在该群里）
	 */
	public Result queryUserFrients(String userNum, String lng, String lat, int page, int type, String groupNum) {
		double[] from = pos(lng, lat);
		Map<String, String> members = roles.get(groupNum);
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			String r = relation(userNum, u.getUserNum());
			boolean in = type == 0 ? r.equals("4") : type == 3 ? r.equals("2") || r.equals("3")
					: type == 4 && (r.equals("2") || r.equals("3") || r.equals("4"))
							&& (members == null || !members.containsKey(u.getUserNum()));
			if (in) {
				list.add(view(u, userNum, from));
			}
		}
		return ok(page(list, page));
	}

	/**
	 * viewer 看 target 的关系：0 本人，1 陌生人，2 我加的朋友，3 加我的朋友，4 密友，5 我拉黑，6 被拉黑，7 相互拉黑
	 */
	private String relation(String viewer, String target) {
		if (target.equals(viewer)) {
			return "0";
		}
		boolean black = set(blacks, viewer).contains(target), blacked = set(blacks, target).contains(viewer);
		if (black || blacked) {
			return black && blacked ? "7" : black ? "5" : "6";
		}
		boolean follow = set(follows, viewer).contains(target), followed = set(follows, target).contains(viewer);
		return follow && followed ? "4" : follow ? "2" : followed ? "3" : "1";
	}

	// ---------------------------------------------------------------- 群

	public Result createGroup(Address address, String userNum, String name, String introduce, String imgCode,
			List<byte[]> logos) {
		if (!users.containsKey(userNum)) {
			return fail("该用户不存在");
		} else if (address == null) {
			return fail("请选择群地点");
		}
		Group g = new Group();
		g.setGroupNumber(String.valueOf(200001 + groupCount++));
		g.setName(name);
		g.setIntroduce(introduce);
		g.setLevel("1");
		g.setCapacity(CAPACITY);
		g.setStatus("0");
		g.setCreateDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		g.setAddress(place(address));
		// 没有群图时 imgCode 1 至 3 由应用画内置的楼宇图
		g.setImages(new ArrayList<Image>());
		for (byte[] logo : logos == null ? new ArrayList<byte[]>() : logos) {
			g.getImages().add(store(logo, imgCode));
		}
		if (g.getImages().isEmpty()) {
			Image img = new Image();
			img.setImgCode(imgCode);
			g.getImages().add(img);
		}
		groups.put(g.getGroupNumber(), g);
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put(userNum, "2");
		roles.put(g.getGroupNumber(), r);
		return ok(view(g, userNum, null));
	}

	/**
	 * 同名同坐标的地点共用一个地址编码
	 */
	private Address place(Address a) {
		if (a != null && a.getCode() == null) {
			String key = a.getName() + "|" + a.getLongitude() + "|" + a.getLatitude();
			if (!places.containsKey(key)) {
				places.put(key, "A" + (places.size() + 1));
			}
			a.setCode(places.get(key));
		}
		return a;
	}

	public Result modifyGroupInfo(Group in, String userNum, String userToken) {
		Group g = in == null ? null : groups.get(in.getGroupNumber());
		Result refused = manage(g, userNum, userToken, "2");
		if (refused != null) {
			return refused;
		}
		g.setName(in.getName());
		g.setIntroduce(in.getIntroduce());
		if (in.getAddress() != null) {
			g.setAddress(place(in.getAddress()));
		}
		if (in.getImages() != null) {
			g.setImages(merge(g.getImages(), in.getImages()));
		}
		return ok(view(g, userNum, null));
	}

	/**
	 * 检查 userNum 是群 g 里身份为 identities 之一的已登录用户，不是时返回拒绝的结果
	 */
	private Result manage(Group g, String userNum, String userToken, String identities) {
		if (auth(userNum, userToken) == null) {
			return fail("登录已失效，请重新登录");
		} else if (g == null) {
			return fail("该群不存在");
		}
		String identity = roles.get(g.getGroupNumber()).get(userNum);
		return identity != null && identities.contains(identity) ? null : fail("没有权限");
	}

	public Result queryGroupInfo(String groupNum, String userNum, String lng, String lat) {
		Group g = groups.get(groupNum);
		if (g == null) {
			return fail("该群不存在");
		}
		Group v = view(g, userNum, pos(lng, lat));
		v.setUsers(members(g, null));
		List<Record> rs = records(groupNum);
		v.setRecords(new ArrayList<Record>());
		if (!rs.isEmpty()) {
			v.getRecords().add(view(rs.get(0)));
		}
		return ok(v);
	}

	public Result queryGroupMembers(String groupNum, String lng, String lat) {
		Group g = groups.get(groupNum);
		return g == null ? fail("该群不存在") : ok(members(g, pos(lng, lat)));
	}

	/**
	 * 群成员，群主在前，再管理员、成员；identity 为其身份
	 */
	private List<User> members(Group g, double[] from) {
		List<User> list = new ArrayList<User>();
		for (String identity : new String[] { "2", "1", "0" }) {
			for (Map.Entry<String, String> e : roles.get(g.getGroupNumber()).entrySet()) {
				if (e.getValue().equals(identity)) {
					User v = view(users.get(e.getKey()), null, from);
					v.setIdentity(identity);
					list.add(v);
				}
			}
		}
		return list;
	}

	/**
	 * 按距离分页的群，同一地点的群归在一个 Address 下
	 */
	public Result queryGroupsByPage(String lng, String lat, int page) {
		double[] from = pos(lng, lat);
		List<Group> list = visibleGroups(null, null, from);
		Map<String, Address> at = new LinkedHashMap<String, Address>();
		for (Group g : page(list, page)) {
			Address a = at.get(g.getAddress().getCode());
			if (a == null) {
				a = new Address();
				a.setCode(g.getAddress().getCode());
				a.setName(g.getAddress().getName());
				a.setDist(g.getDist());
				a.setGroups(new ArrayList<Group>());
				at.put(a.getCode(), a);
			}
			a.getGroups().add(g);
		}
		return ok(new ArrayList<Address>(at.values()));
	}

	public Result queryGroupBySearch(String keyword, String lng, String lat, int page) {
		return ok(page(visibleGroups(keyword == null ? "" : keyword, null, pos(lng, lat)), page));
	}

	/**
	 * 同一地点（地址编码）的其他群
	 */
	public Result queryGroupByAddress(String addressCode, int page, String groupNum) {
		List<Group> list = visibleGroups(null, addressCode, null);
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).getGroupNumber().equals(groupNum)) {
				list.remove(i);
			}
		}
		return ok(page(list, page));
	}

	private List<Group> visibleGroups(String keyword, String addressCode, double[] from) {
		List<Group> list = new ArrayList<Group>();
		for (Group g : groups.values()) {
			if (!"1".equals(g.getStatus()) && (keyword == null || contains(g.getName(), keyword)
					|| contains(g.getIntroduce(), keyword))
					&& (addressCode == null || g.getAddress() != null && addressCode.equals(g.getAddress().getCode()))) {
				list.add(view(g, null, from));
			}
		}
		sortByDistance(list, from);
		return list;
	}

	public Result queryUserGroups(String userNum, int page) {
		List<Group> list = new ArrayList<Group>();
		for (Group g : groupsOf(userNum)) {
			list.add(view(g, userNum, null));
		}
		return ok(page(list, page));
	}

	private List<Group> groupsOf(String userNum) {
		List<Group> list = new ArrayList<Group>();
		for (Group g : groups.values()) {
			if (roles.get(g.getGroupNumber()).containsKey(userNum)) {
				list.add(g);
			}
		}
		return list;
	}

	public Result queryGroupTags() {
		return ok(copy(classes));
	}

	/**
	 * 之后加入该群需申请（applyJoinGroup），由群主或管理员审核
	 */
	public void closeGroup(String groupNum) {
		closed.add(groupNum);
	}

	/**
	 * 需审核的群答 "2"：应用转去申请
	 */
	public Result joinGroup(String groupNum, String userNum) {
		Group g = groups.get(groupNum);
		if (g == null || !users.containsKey(userNum)) {
			return fail("该群不存在");
		} else if (closed.contains(groupNum) && !roles.get(groupNum).containsKey(userNum)) {
			Result r = fail("加入该群需要验证");
			r.setResultCode("2");
			return r;
		}
		return addMember(g, userNum) ? ok(null) : fail(full(g) ? "该群已满" : "已是群成员");
	}

	private boolean full(Group g) {
		return roles.get(g.getGroupNumber()).size() >= Integer.parseInt(g.getCapacity());
	}

	private boolean addMember(Group g, String userNum) {
		Map<String, String> r = roles.get(g.getGroupNumber());
		if (r.containsKey(userNum) || full(g)) {
			return false;
		}
		r.put(userNum, "0");
		set(applies, g.getGroupNumber()).remove(userNum);
		return true;
	}

	/**
	 * 申请入群：通知（5.2）群主与管理员，由其审核
	 */
	public Result applyJoinGroup(String groupNum, String userNum, String content) {
		Group g = groups.get(groupNum);
		User u = users.get(userNum);
		if (g == null || u == null) {
			return fail("该群不存在");
		} else if (roles.get(groupNum).containsKey(userNum)) {
			return fail("已是群成员");
		}
		set(applies, groupNum).add(userNum);
		Message m = new Message();
		m.setType("5.2");
		m.setFormat("1");
		m.setTitle("申请加入群");
		m.setContent(content);
		m.setReceiver(groupNum);
		String id = nextMessageId();
		for (Map.Entry<String, String> e : roles.get(groupNum).entrySet()) {
			if (!e.getValue().equals("0")) {
				deliver(e.getKey(), m, id, u, g, NOTICE, positions.get(userNum));
			}
		}
		return ok(null);
	}

	/**
	 * 审核入群申请：pass 为 "0" 时通过
	 */
	public Result auditGroupApply(String groupNum, String userNum, String userToken, String applicant, String pass) {
		Group g = groups.get(groupNum);
		Result refused = manage(g, userNum, userToken, "21");
		if (refused != null) {
			return refused;
		} else if (!set(applies, groupNum).remove(applicant)) {
			return fail("该申请已处理");
		} else if ("0".equals(pass) && !addMember(g, applicant)) {
			return fail("该群已满");
		}
		return ok(null);
	}

	public Result inviteJoinGroup(String userNum, String userToken, List<String> userNums, String groupNum) {
		Group g = groups.get(groupNum);
		Result refused = manage(g, userNum, userToken, "210");
		if (refused != null) {
			return refused;
		}
		for (String num : userNums) {
			if (users.containsKey(num)) {
				addMember(g, num);
			}
		}
		return ok(null);
	}

	public Result removeUser(String userNum, String userToken, String groupNum, String target) {
		Group g = groups.get(groupNum);
		Result refused = manage(g, userNum, userToken, "21");
		if (refused != null) {
			return refused;
		}
		Map<String, String> r = roles.get(groupNum);
		String identity = r.get(target);
		// 群主可移除管理员与成员，管理员只可移除成员
		if (identity == null || identity.equals("2") || (identity.equals("1") && !r.get(userNum).equals("2"))) {
			return fail("没有权限");
		}
		r.remove(target);
		return ok(null);
	}

	public Result exitGroup(String userNum, String userToken, String groupNum) {
		Group g = groups.get(groupNum);
		Result refused = manage(g, userNum, userToken, "210");
		if (refused != null) {
			return refused;
		} else if (roles.get(groupNum).get(userNum).equals("2")) {
			return fail("群主不能退群，可解散该群");
		}
		roles.get(groupNum).remove(userNum);
		return ok(null);
	}

	public Result disbandGroup(String userNum, String userToken, String groupNum) {
		Result refused = manage(groups.get(groupNum), userNum, userToken, "2");
		if (refused != null) {
			return refused;
		}
		groups.remove(groupNum);
		roles.remove(groupNum);
		applies.remove(groupNum);
		records.remove(groupNum);
		closed.remove(groupNum);
		return ok(null);
	}

	/**
	 * type 0 设为隐身，1 取消隐身
	 */
	public Result stealthGroup(String userNum, String userToken, String groupNum, int type) {
		Group g = groups.get(groupNum);
		Result refused = manage(g, userNum, userToken, "2");
		if (refused != null) {
			return refused;
		}
		g.setStatus(type == 0 ? "1" : "0");
		return ok(null);
	}

	/**
	 * role "1" 设为管理员，"0" 撤销管理员
	 */
	public Result setManager(String target, String groupNum, String userNum, String userToken, String role) {
		Group g = groups.get(groupNum);
		Result refused = manage(g, userNum, userToken, "2");
		if (refused != null) {
			return refused;
		}
		Map<String, String> r = roles.get(groupNum);
		if (!r.containsKey(target) || r.get(target).equals("2") || !(role.equals("0") || role.equals("1"))) {
			return fail("没有权限");
		}
		r.put(target, role);
		return ok(null);
	}

	// ---------------------------------------------------------------- 群记录

	public Result releaseGroupRecord(String userNum, String userToken, String groupNum, String lng, String lat,
			String content, List<byte[]> pictures) {
		Result refused = manage(groups.get(groupNum), userNum, userToken, "210");
		if (refused != null) {
			return refused;
		}
		Record r = new Record();
		r.setContent(content);
		r.setCreateDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		r.setCommentNumber("0");
		r.setImages(new ArrayList<Image>());
		for (byte[] p : pictures == null ? new ArrayList<byte[]>() : pictures) {
			r.getImages().add(store(p, "0"));
		}
		authors.put(r, userNum);
		records(groupNum).add(0, r);
		return ok(null);
	}

	public Result queryGroupRecords(String groupNum, String lng, String lat, int page) {
		List<Record> list = new ArrayList<Record>();
		for (Record r : records(groupNum)) {
			list.add(view(r));
		}
		return ok(page(list, page));
	}

	private List<Record> records(String groupNum) {
		List<Record> list = records.get(groupNum);
		if (list == null) {
			list = new ArrayList<Record>();
			records.put(groupNum, list);
		}
		return list;
	}

	private Record view(Record r) {
		Record v = copy(r);
		v.setUser(view(users.get(authors.get(r)), null, null));
		return v;
	}

	// ---------------------------------------------------------------- 消息

	/**
	 * 单聊（1）、打招呼（3）发给 receiver（对方的 userSign），群聊（2）发给群号为 receiver 的群的每个其他成员；
	 * 图片、语音的内容存为文件，收到的消息 data 为其下载地址。结果为消息号（yyyyMMddHHmmssSSS）。
	 */
	public Result sendMessage(Message message) {
		User from = bySign(message.getSenderSign());
		if (from == null) {
			return fail("发送者不存在");
		}
		List<String> to = new ArrayList<String>();
		Group group = null;
		if ("2".equals(message.getType())) {
			group = groups.get(message.getReceiver());
			if (group == null || !roles.get(group.getGroupNumber()).containsKey(from.getUserNum())) {
				return fail("你不是该群成员");
			}
			to.addAll(roles.get(group.getGroupNumber()).keySet());
			to.remove(from.getUserNum());
		} else {
			User u = bySign(message.getReceiver());
			if (u == null) {
				return fail("该用户不存在");
			} else if (relation(u.getUserNum(), from.getUserNum()).matches("[57]")) {
				return fail("对方已将你拉黑");
			}
			to.add(u.getUserNum());
		}
		if (message.getData() != null) {
			message.setData(server.putFile(message.getData()).getBytes());
		}
		String id = nextMessageId();
		double[] at = { message.getLongitude(), message.getLatitude() };
		for (String num : to) {
			deliver(num, message, id, from, group, "3".equals(message.getType()) ? GREET : null, at);
		}
		return ok(id);
	}

	private void deliver(String userNum, Message m, String id, User from, Group group, String[] poly, double[] at) {
		Message d = copy(m);
		d.setMessageId(id);
		try {
			d.setTimeStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
					.format(new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(id)));
		} catch (java.text.ParseException e) {
			throw new IllegalStateException(e);
		}
		Group sender = group == null ? new Group() : view(group, userNum, null);
		sender.setUsers(new ArrayList<User>(Arrays.asList(view(from, userNum, null))));
		d.setSender(sender);
		if (poly != null) {
			Poly p = new Poly();
			p.setpId(poly[0]);
			p.setpName(poly[1]);
			d.setPoly(p);
		}
		double[] here = positions.get(userNum);
		d.setDist(at != null && here != null ? String.valueOf(meters(at, here)) : null);
		List<Message> q = queues.get(userNum);
		if (q == null) {
			q = new ArrayList<Message>();
			queues.put(userNum, q);
		}
		q.add(d);
	}

	private String nextMessageId() {
		lastMessageTime = Math.max(System.currentTimeMillis(), lastMessageTime + 1);
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(lastMessageTime));
	}

	/**
	 * 交出 userSign 的用户排队的消息（每条只交一次），并记下其位置
	 */
	public Result queryMessage(String userSign, String lng, String lat) {
		User u = bySign(userSign);
		if (u == null) {
			return fail("该用户不存在");
		}
		touch(u, lng, lat);
		List<Message> q = queues.remove(u.getUserNum());
		return ok(q == null ? new ArrayList<Message>() : q);
	}

	/**
	 * 同 queryMessage；账号已在另一台设备登录时结果为 "2"
	 */
	public Result queryMessage2(String userSign, String lng, String lat, String deviceInfo) {
		User u = bySign(userSign);
		if (u != null && u.getDeviceInfo() != null && deviceInfo != null && !deviceInfo.equals(u.getDeviceInfo())) {
			Result r = new Result();
			r.setResultCode("2");
			r.setResultDesc("您的账号已在其他设备登录");
			return r;
		}
		return queryMessage(userSign, lng, lat);
	}

	// ---------------------------------------------------------------- 版本、反馈与收集

	/**
	 * 服务器启动时给定的版本比应用的版本 appVersion 新时返回 Version，否则结果为 null
	 */
	public Result queryVersion(String appVersion, String channel, DeviceInfo deviceInfo) {
		if (version <= Integer.parseInt(appVersion)) {
			return ok(null);
		}
		Version v = new Version();
		v.setStatus("0");
		v.setNotifyTitle("发现新版本 " + version);
		v.setNotifyContent("新版本 " + version + " 已发布，是否更新？");
		v.setUpdateUrl(server.getUrl().replace("/hessian", "/download/" + channel + "/" + version));
		return ok(v);
	}

	public void feedback(String userNum, String content) {
		feedbacks.add(userNum + ": " + content);
		System.out.println("feedback " + userNum + ": " + content);
	}

	public void report(String userNum, String groupNum, String reason, String content) {
		reports.add(userNum + " -> " + groupNum + " (" + reason + "): " + content);
		System.out.println("report " + userNum + " -> " + groupNum + " (" + reason + "): " + content);
	}

	public void catchException(DeviceInfo deviceInfo, List<ExceptionMessage> list) {
		exceptions.addAll(list);
		System.out.println("exceptions from " + (deviceInfo == null ? null : deviceInfo.getUserNum()) + ": " + list.size());
	}

	public Result collectorDeviceInfo(DeviceInfo deviceInfo, String userNum) {
		devices.add(deviceInfo);
		return ok(null);
	}

	// ---------------------------------------------------------------- 工具

	private User find(String account) {
		for (User u : users.values()) {
			if (account != null && (account.equals(u.getUserNum()) || account.equals(u.getPhoneNumber())
					|| account.equals(u.getEmail()))) {
				return u;
			}
		}
		return null;
	}

	private User bySign(String userSign) {
		for (User u : users.values()) {
			if (u.getUserSign().equals(userSign)) {
				return u;
			}
		}
		return null;
	}

	private User auth(String userNum, String userToken) {
		User u = userNum == null ? null : users.get(userNum);
		return u != null && u.getUserToken().equals(userToken) ? u : null;
	}

	private void touch(User u, String lng, String lat) {
		double[] p = pos(lng, lat);
		if (p != null) {
			positions.put(u.getUserNum(), p);
		}
		actives.put(u.getUserNum(), System.currentTimeMillis());
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static Set<String> set(Map<String, Set<String>> map, String key) {
		Set<String> s = map.get(key);
		if (s == null) {
			s = new HashSet<String>();
			map.put(key, s);
		}
		return s;
	}

	private static boolean contains(String text, String part) {
		return text != null && text.contains(part);
	}

	/**
	 * 本人看到的自己：带令牌
	 */
	private User self(User u) {
		User v = view(u, u.getUserNum(), null);
		v.setUserToken(u.getUserToken());
		return v;
	}

	/**
	 * viewer 看到的用户 u：与 viewer 的关系，离 from 的距离（米；对 viewer 隐身的没有），所在群数，最近出现时间
	 */
	private User view(User u, String viewer, double[] from) {
		User v = copy(u);
		v.setPassword(null);
		v.setUserToken(null);
		v.setDeviceInfo(null);
		if (!u.getUserNum().equals(viewer)) {
			v.setPhoneNumber(null);
			v.setEmail(null);
		}
		v.setRelations(viewer == null ? null : relation(viewer, u.getUserNum()));
		v.setGroupNumber(String.valueOf(groupsOf(u.getUserNum()).size()));
		double[] at = positions.get(u.getUserNum());
		// hidden mode 1 hides the distance from strangers only: friends (relations 2, 3, 4) keep it
		boolean seen = "0".equals(u.getStatus()) || "1".equals(u.getStatus()) && String.valueOf(v.getRelations()).matches("[234]");
		v.setDist(from != null && at != null && seen ? String.valueOf(meters(from, at)) : null);
		Long active = actives.get(u.getUserNum());
		if (active != null) {
			long minutes = (System.currentTimeMillis() - active) / 60000;
			v.setUpdateDate(minutes < 1 ? "刚刚" : minutes < 60 ? minutes + "分钟前"
					: minutes < 1440 ? minutes / 60 + "小时前" : minutes / 1440 + "天前");
		}
		return v;
	}

	/**
	 * viewer 看到的群：成员数、记录数、viewer 的身份（0 成员，1 管理员，2 群主，3 未加入，4 申请中）、离 from 的距离
	 */
	private Group view(Group g, String viewer, double[] from) {
		Group v = copy(g);
		Map<String, String> r = roles.get(g.getGroupNumber());
		v.setMemberNum(String.valueOf(r.size()));
		v.setRecordNum(String.valueOf(records(g.getGroupNumber()).size()));
		if (viewer != null) {
			v.setRelations(r.containsKey(viewer) ? r.get(viewer)
					: set(applies, g.getGroupNumber()).contains(viewer) ? "4" : "3");
		}
		double[] at = g.getAddress() == null ? null : pos(g.getAddress().getLongitude(), g.getAddress().getLatitude());
		v.setDist(from != null && at != null ? String.valueOf(meters(from, at)) : null);
		return v;
	}

	private Image store(byte[] data, String imgCode) {
		Image img = new Image();
		img.setPath(server.putFile(data));
		img.setName(img.getPath().substring(img.getPath().lastIndexOf('/') + 1) + ".jpg");
		img.setSize(String.valueOf(data.length));
		img.setImgCode(imgCode);
		return img;
	}

	/**
	 * 按应用送来的图片列表更新：type 0 新图（data），1 保留原图，2 删除；按 sort 排列
	 */
	private List<Image> merge(List<Image> old, List<Image> in) {
		List<Image> list = new ArrayList<Image>();
		for (Image img : in) {
			if (img.getType() == 0 && img.getData() != null) {
				Image n = store(img.getData(), "0");
				n.setSort(img.getSort());
				list.add(n);
			} else if (img.getType() == 1) {
				for (Image o : old) {
					if (o.getPath() != null && o.getPath().equals(img.getPath())) {
						o.setSort(img.getSort());
						list.add(o);
					}
				}
			}
		}
		Collections.sort(list, new Comparator<Image>() {
			public int compare(Image a, Image b) {
				return Integer.parseInt(a.getSort()) - Integer.parseInt(b.getSort());
			}
		});
		return list;
	}

	private static double[] pos(String lng, String lat) {
		try {
			return new double[] { Double.parseDouble(lng), Double.parseDouble(lat) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * 两点（经度、纬度）间的距离，米
	 */
	static long meters(double[] a, double[] b) {
		double dLat = Math.toRadians(b[1] - a[1]), dLng = Math.toRadians(b[0] - a[0]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[1]))
				* Math.cos(Math.toRadians(b[1])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
	}

	private static <T> void sortByDistance(List<T> list, double[] from) {
		if (from == null) {
			return;
		}
		Collections.sort(list, new Comparator<T>() {
			public int compare(T a, T b) {
				return Long.compare(dist(a), dist(b));
			}

			private long dist(T o) {
				String d = o instanceof User ? ((User) o).getDist() : ((Group) o).getDist();
				return d == null ? Long.MAX_VALUE : Long.parseLong(d);
			}
		});
	}

	private static <T> List<T> page(List<T> list, int page) {
		int from = Math.max(page - 1, 0) * PAGE_SIZE;
		return new ArrayList<T>(list.subList(Math.min(from, list.size()), Math.min(from + PAGE_SIZE, list.size())));
	}

	@SuppressWarnings("unchecked")
	private static <T> T copy(T o) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(o);
			out.close();
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- 应用不调用的方法

	public void test1(String key, String uid) {
		throw unused();
	}

	public Result queryInfo(String key, Map<String, Object> condition) {
		throw unused();
	}

	public Result login(String phone, String password, String deviceId, String lat, String lng) {
		throw unused();
	}

	public Result srcLogin(String phone, String code, String deviceId, String lat, String lng) {
		throw unused();
	}

	public Result sendMsm(String phone, int type) {
		throw unused();
	}

	public Result validateCode(String phone, String code, int type) {
		throw unused();
	}

	public Result registBB2(User user, String imageFileName, byte[] bdataBuffer, DeviceInfo deviceInfo) {
		throw unused();
	}

	public Result registBB3(User user, String imageFileName, byte[] bdataBuffer, String phone) {
		throw unused();
	}

	public Result modifyUserInfo2(User user) {
		throw unused();
	}

	public Result checkAndLoginSrc(String phone, String code, String password, String deviceId, String lat,
			String lng) {
		throw unused();
	}

	public Result sendMessage2(Message message, String fcmToken, String apnsToken) {
		throw unused();
	}

	public Result collectNumbers(String key, List<String> numbers) {
		throw unused();
	}

	public Result loginByToken(String key, String position, Address address) {
		throw unused();
	}

	public Result createGroup2(Address position, String key, String name, String info, String labels,
			List<byte[]> logos, List<String> contactList) {
		throw unused();
	}

	public Result changeRemind(String key, String para, int isRemind) {
		throw unused();
	}

	public Result modifyGroupInfo2(Group group, String key, String position) {
		throw unused();
	}

	public Result releaseUserComment(String key, String para, String position, String content, String responseId) {
		throw unused();
	}

	public Result delUserComment(String key, String para, String position) {
		throw unused();
	}

	public Result queryUserRecoreComments(String para, int page) {
		throw unused();
	}

	public Result releaseRecord(String key, String para, String content, String tag, String imageFileName,
			List<byte[]> bdataBuffers) {
		throw unused();
	}

	public Result queryUserRecores(String key, String para, String position, int page) {
		throw unused();
	}

	public Result delRecord(String key, String para, String position) {
		throw unused();
	}

	public Result delGroupRecord(String key, String para, String position) {
		throw unused();
	}

	public Result queryGroupRecoreComments(String para, int page) {
		throw unused();
	}

	public Result delGroupComment(String key, String para, String position) {
		throw unused();
	}

	public Result releaseGroupComment(String key, String para, String position, String content, String responseId) {
		throw unused();
	}
}
