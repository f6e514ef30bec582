/*
 * Stores a poly, a group and a user through the BaseDataBase DAOs, then a message that points at
 * all three. It then checks that a query filtering on the message's un, groupById, pId and
 * userNumber columns, ordered by timeStamp, finds exactly that message, and that the poly's and
 * group's fields can be read from it.
 */
package com.dortenix.bbqunhu.bean;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dortenix.bbqunhu.core.BaseDataBase;
import com.j256.ormlite.stmt.QueryBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** A message stored as Receiver stores a poly message is found by MessageBaseActivity's query. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageTablesTest {

	@Test
	public void storedPolyMessageIsFoundWithItsGroupAndPoly() throws Exception {
		BaseDataBase helper = new BaseDataBase(RuntimeEnvironment.getApplication());
		MessagePolyBean poly = new MessagePolyBean();
		poly.setpId("10000001");
		poly.setpName("陌生人打招呼");
		// The poly, group and user are stored before the message, so the references the message
		// holds match rows already in their tables.
		helper.getMessagePolyBeanDao().createOrUpdate(poly);
		MessageGroupBean group = new MessageGroupBean();
		group.setGroupNumber("2001");
		group.setName("群");
		group.setImgCode("1");
		helper.getMessageGroupBeanDao().createOrUpdate(group);
		MessageUserBean user = new MessageUserBean();
		user.setUserNumber("3001");
		helper.getMessageUserBeanDao().createOrUpdate(user);
		MessageBean message = new MessageBean();
		message.setUn("10086");
		// groupById is the poly's pId with a leading P, the same string the query matches below.
		message.setGroupById("P10000001");
		message.setPoly(poly);
		message.setGroup(group);
		message.setUser(user);
		message.setState("0");
		message.setTimeStamp("20240101120000");
		helper.getMessageDao().create(message);

		QueryBuilder<MessageBean, Integer> qb = helper.getMessageDao().queryBuilder();
		// pId and userNumber are compared with the ids of the poly and the user, so the row is
		// found only if the message stored those ids in these columns.
		qb.where().eq("un", "10086").and().eq("groupById", "P10000001")
			.and().eq("pId", "10000001").and().eq("userNumber", "3001");
		qb.orderBy("timeStamp", true);
		List<MessageBean> found = helper.getMessageDao().query(qb.prepare());
		assertEquals(1, found.size());
		// This passes only if the poly loaded with the message carries its name and not just its
		// id; the two group checks below ask the same of the group.
		assertEquals("陌生人打招呼", found.get(0).getPoly().getpName());
		assertEquals("群", found.get(0).getGroup().getName());
		assertEquals("1", found.get(0).getGroup().getImgCode());
	}
}
