/*
 * Starts a HessianServer before each test, points the app's Hessian client at its URL and calls
 * the server through the HessianInterface proxy, as the app does. While a test runs, System.out
 * goes to an in-memory log, because the only way to learn a validation code is to find the line
 * the server printed for that phone. register chains validateMobilePhone, registBB with that code
 * and login2, so the later tests start from logged-in users. The tests cover registration and
 * login checks, group message delivery, and the distance order and paging of nearby groups and
 * users.
 */
package com.dortenix.bbqunhu.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnotia.modules.hessian.HessianInterface;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Message;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;
import com.calnotia.modules.hessian.server.HessianServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stand-in server's rules, over real HTTP through the app's own Hessian class. */
public class HessianServerTest {
	private HessianServer server;
	private HessianInterface api;
	private PrintStream out;
	/**
	 * Collects everything printed to System.out while a test runs; code() searches it.
	 */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@Before
	public void start() throws Exception {
		out = System.out;
		// Redirected before the server is made, so every line it prints, including each validation
		// code, ends up in log.
		System.setOut(new PrintStream(log, true, "UTF-8"));
		server = new HessianServer(0, 100);
		// The URL is set before the Hessian instance is built, so the proxy it returns talks to
		// this test's server.
		Hessian.setUrl(server.getUrl());
		api = new Hessian(getClass().getClassLoader()).getServiceHessianInstance();
	}

	@After
	public void stop() {
		server.stop();
		// System.out is restored only after the server stops, so anything printed while it shuts
		// down still goes to log and not to the console.
		System.setOut(out);
	}

	/** The validation code the server printed to its log (its SMS gateway) for the account. */
	private String code(String account) throws Exception {
		// Each match overwrites the last, so the newest code printed for the account wins, and
		// null comes back when none was printed; after two validateMobilePhone calls for one
		// phone, the second code is returned.
		Matcher m = Pattern.compile("验证码 " + account + " .*: (\\d{6})").matcher(log.toString("UTF-8"));
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	private User register(String phone, double lng, double lat) throws Exception {
		// Throughout these tests, result code "1" means success and "-1" means refusal.
		assertEquals("1", api.validateMobilePhone(phone, 0).getResultCode());
		User u = new User();
		u.setPhoneNumber(phone);
		u.setPassword("e14fcd72fc01736928c70c08a0328de5");
		u.setName("u" + phone);
		assertEquals("1", api.registBB(u, code(phone), new byte[] { 1 }).getResultCode());
		// The coordinates are sent as strings; the User that comes back carries the number, sign
		// and token that the other calls need.
		return (User) api.login2(phone, u.getPassword(), String.valueOf(lng), String.valueOf(lat), "d", "r1#100").getResult();
	}

	@Test
	public void accountsCheckTheCodeAndThePassword() throws Exception {
		api.validateMobilePhone("13800000001", 0);
		User u = new User();
		u.setPhoneNumber("13800000001");
		u.setPassword("e14fcd72fc01736928c70c08a0328de5");
		// Picks a six-digit code that differs from the real one: if the server printed 000000 the
		// test uses 000001, otherwise 000000.
		String wrong = code("13800000001").equals("000000") ? "000001" : "000000";
		Result r = api.registBB(u, wrong, null);
		assertEquals("-1", r.getResultCode());
		assertEquals("1", api.registBB(u, code("13800000001"), null).getResultCode());
		// A phone that is already registered is refused a new code.
		assertEquals("-1", api.validateMobilePhone("13800000001", 0).getResultCode());

		// The same phone with another password value fails to log in.
		assertEquals("-1", api.login2("13800000001", "0123456789abcdef0123456789abcdef", "0", "0", "d", "r1#100").getResultCode());
		User in = (User) api.login2("13800000001", u.getPassword(), "0", "0", "d", "r1#100").getResult();
		// The token from the first login signs in again and leads to the same user number.
		User again = (User) api.loginByToken2(in.getUserToken(), "d", new Address(), "r1#100").getResult();
		assertEquals(in.getUserNum(), again.getUserNum());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aGroupMessageReachesEveryOtherMemberOnce() throws Exception {
		// All three stand at 0,0; a creates the group and then invites b and c.
		User a = register("13800000001", 0, 0), b = register("13800000002", 0, 0), c = register("13800000003", 0, 0);
		Address place = new Address();
		place.setName("here");
		place.setLongitude("0");
		place.setLatitude("0");
		Group g = (Group) api.createGroup(place, a.getUserNum(), "g", "", "0", Collections.singletonList(new byte[] { 1 })).getResult();
		api.inviteJoinGroup(a.getUserNum(), a.getUserToken(), Arrays.asList(b.getUserNum(), c.getUserNum()), g.getGroupNumber());

		Message m = new Message();
		m.setType("2");
		m.setFormat("1");
		m.setContent("hi");
		m.setReceiver(g.getGroupNumber());
		m.setSenderSign(a.getUserSign());
		// sendMessage answers with the message id, which each receiver must then see.
		String id = (String) api.sendMessage(m).getResult();

		for (User u : new User[] { b, c }) {
			List<Message> got = (List<Message>) api.queryMessage(u.getUserSign(), "0", "0").getResult();
			assertEquals(1, got.size());
			assertEquals(id, got.get(0).getMessageId());
			assertEquals(a.getUserNum(), got.get(0).getSender().getUsers().get(0).getUserNum());
			// A second query returns nothing, so each message is handed to a receiver only once.
			assertEquals(0, ((List<Message>) api.queryMessage(u.getUserSign(), "0", "0").getResult()).size());
		}
		// The sender is not sent its own group message.
		assertEquals(0, ((List<Message>) api.queryMessage(a.getUserSign(), "0", "0").getResult()).size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void groupsNearbyComeByDistanceOnePageAtATime() throws Exception {
		User a = register("13800000001", 0, 0);
		List<Integer> steps = new ArrayList<Integer>();
		// 21 groups at latitudes 0.001 to 0.021, created in shuffled order, so the page order can
		// only come from their distance to 0,0 and not from when they were created.
		for (int i = 1; i <= 21; i++) {
			steps.add(i);
		}
		Collections.shuffle(steps);
		for (int i : steps) {
			Address place = new Address();
			place.setName("p" + i);
			place.setLongitude("0");
			place.setLatitude(String.valueOf(i / 1000.0));
			api.createGroup(place, a.getUserNum(), "g" + i, "", "0", null);
		}
		List<String> names = new ArrayList<String>();
		for (int page = 1; page <= 3; page++) {
			for (Address at : (List<Address>) api.queryGroupsByPage("0", "0", page).getResult()) {
				for (Group g : at.getGroups()) {
					names.add(g.getName());
				}
			}
			// Pages hold 20: after page 1 there are 20 names, after page 2 all 21, and page 3 adds
			// none.
			assertEquals(Math.min(20 * page, 21), names.size());
		}
		for (int i = 1; i <= 21; i++) {
			// Nearest first: g1 at 0.001 leads the list and g21 at 0.021 ends it.
			assertEquals("g" + i, names.get(i - 1));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void peopleNearbyComeByDistanceWithoutMe() throws Exception {
		User me = register("13800000001", 0, 0);
		// The farther user is registered first, so an order by creation would put the one at 0.03
		// ahead.
		register("13800000003", 0, 0.03);
		register("13800000002", 0, 0.02);
		// Asked from latitude 0.01 with me's number: me is 0.01 away but must be left out, while
		// u13800000002 is 0.01 away and u13800000003 is 0.02 away.
		List<User> users = (List<User>) api.queryUsersByPage("0", "0.01", me.getUserNum(), 1).getResult();
		assertEquals(2, users.size());
		assertEquals("u13800000002", users.get(0).getName());
		// dist comes back as a whole-number string and must grow with distance.
		assertTrue(Long.parseLong(users.get(0).getDist()) < Long.parseLong(users.get(1).getDist()));
	}
}
