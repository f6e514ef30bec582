/*
 * Turns a User with sign, token, profile fields and one image into a UserBean and stores it. It
 * then changes the messageWarm column with an update on row id 1, reads row 1 back and converts it
 * to a User again. The asserts check that the identity fields and the image path survive both
 * conversions, that gender, level and status are kept on the bean, and that the update landed.
 */
package com.dortenix.bbqunhu.bean;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.User;
import com.dortenix.bbqunhu.core.BaseDataBase;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The logged-in user as MService keeps it: userToUserBean, row 1, userBeanToUser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserBeanTest {

	@Test
	public void loggedInUserComesBackFromRowOne() throws Exception {
		User user = new User();
		user.setUserNum("10086");
		user.setUserSign("sign-1");
		user.setUserToken("token-1");
		user.setName("张三");
		user.setGender("1");
		user.setLevel("3");
		user.setStatus("0");
		List<Image> images = new ArrayList<Image>();
		Image img = new Image();
		img.setPath("http://127.0.0.1/u/10086.jpg");
		images.add(img);
		user.setImages(images);

		Dao<UserBean, Integer> dao = new BaseDataBase(RuntimeEnvironment.getApplication()).getUserDao();
		// MService.setUser -> setUb
		dao.createOrUpdate(UserBean.userToUserBean(user));
		// MessageWarnActivity: the reminder setting is written on row 1
		UpdateBuilder<UserBean, Integer> builder = dao.updateBuilder();
		// Only messageWarm is changed, and only on the row with id 1, which is the id the bean
		// just stored is expected to have.
		builder.updateColumnValue("messageWarm", "2");
		builder.where().eq("id", 1);
		// A count of 1 proves that the stored bean got id 1, which the queryForId(1) below also
		// depends on.
		assertEquals(1, dao.update(builder.prepare()));

		// MService.getCurrentUser -> queryUserBean
		UserBean ub = dao.queryForId(1);
		User back = UserBean.userBeanToUser(ub);
		assertEquals("10086", back.getUserNum());
		assertEquals("sign-1", back.getUserSign());
		assertEquals("token-1", back.getUserToken());
		assertEquals("张三", back.getName());
		// The one image path comes back, so the image list is carried through userToUserBean, the
		// stored row and userBeanToUser.
		assertEquals("http://127.0.0.1/u/10086.jpg", back.getImages().get(0).getPath());
		// These three fields are checked on the bean itself, not on the converted User.
		assertEquals("1", ub.getGender());
		assertEquals("3", ub.getLevel());
		assertEquals("0", ub.getStatus());
		assertEquals("2", ub.getMessageWarm());
		// a user who never chose one has the sound reminder, which SettingsActivity reads
		assertEquals("0", UserBean.userToUserBean(user).getMessageWarm());
	}
}
