package com.dortenix.bbqunhu.activity.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Message;
import com.calnotia.modules.hessian.entity.User;
import com.calnotia.modules.hessian.server.HessianService;
import com.dortenix.bbqunhu.AppTestBase;
import com.dortenix.bbqunhu.AppTestRunner;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.GroupIndexBean;
import com.dortenix.bbqunhu.service.MService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** A group's own pages: homepage, join, info, members, settings, records, photos, invite. */
@RunWith(AppTestRunner.class)
public class GroupPagesTest extends AppTestBase {
	private static final String INTRODUCE = "一个在广场边上一起散步、聊天、看升旗的群，欢迎附近的朋友们来玩，也欢迎路过的游客加入我们。";

	private User owner, me;

	/** Another user on the server, and the app's user logged in (me, with its token). */
	private void people() {
		owner = newUser("13800000001", "secret1", "Olga", "1", "1985-05-05", LNG, LAT);
		startServices();
		newUser("13800000002", "secret2", "Ming", "0", "1990-01-01", LNG, LAT);
		me = login("13800000002", "secret2");
	}

	private User other(String phone, String name) {
		return newUser(phone, "secret9", name, "0", "1992-02-02", LNG, LAT);
	}

	private Group createGroup(User creator, String name, List<byte[]> logos, User... members) {
		HessianService service = server.getService();
		synchronized (service) {
			Address a = new Address();
			a.setName("天安门广场");
			a.setLongitude(String.valueOf(LNG));
			a.setLatitude(String.valueOf(LAT));
			a.setIsHave("0");
			Group g = (Group) service.createGroup(a, creator.getUserNum(), name, INTRODUCE, "1", logos).getResult();
			for (User m : members) {
				service.joinGroup(g.getGroupNumber(), m.getUserNum());
			}
			return g;
		}
	}

	/** The members' numbers and roles ("2" creator, "1" manager, "0" member) on the server. */
	private String roles(Group group) {
		HessianService service = server.getService();
		synchronized (service) {
			@SuppressWarnings("unchecked")
			List<User> users = (List<User>) service.queryGroupMembers(group.getGroupNumber(), null, null).getResult();
			StringBuilder s = new StringBuilder();
			for (User u : users == null ? new ArrayList<User>() : users) {
				s.append(u.getName()).append(':').append(u.getIdentity()).append(' ');
			}
			return s.toString().trim();
		}
	}

	/** The group's homepage as the group list opens it, once the server's answer shows. */
	private GroupHomepageActivity open(Group group) {
		GroupIndexBean bean = new GroupIndexBean();
		bean.setPosition(0);
		bean.setGroup(group);
		Intent intent = new Intent(app, GroupHomepageActivity.class);
		intent.putExtra(GroupIndexBean.TAG, bean);
		GroupHomepageActivity home = Robolectric.buildActivity(GroupHomepageActivity.class, intent).setup().get();
		waitShown(home, R.id.mainLayout);
		return home;
	}

	private GroupSettingsActivity settings(GroupHomepageActivity home) {
		waitShown(home, R.id.settingsLayout);
		home.findViewById(R.id.settingsLayout).performClick();
		return next(GroupSettingsActivity.class);
	}

	private void waitShown(final Activity activity, final int id) {
		waitFor(activity.getResources().getResourceEntryName(id), new Callable<Boolean>() {
			public Boolean call() {
				View v = activity.findViewById(id);
				return v != null && v.isShown();
			}
		});
	}

	private void waitToast(final String text) {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(lastToast());
			}
		});
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the item of the open action sheet that reads text. */
	private void sheet(String text) {
		ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (((TextView) items.getChildAt(i)).getText().toString().equals(text)) {
				items.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no sheet item " + text);
	}

	private void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
	}

	/** The row of a list of users that shows name, scrolled to once the list has it. */
	private View row(final AbsListView list, final String name) {
		final View[] found = new View[1];
		waitFor("row " + name, new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					if (name.equals(((User) list.getAdapter().getItem(i)).getName())) {
						list.setSelection(i);
						idle();
						found[0] = list.getChildAt(i - list.getFirstVisiblePosition());
						return found[0] != null;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	@Test
	public void anOpenGroupIsJoinedAndAClosedOneAppliedTo() {
		people();
		Group open = createGroup(owner, "散步群", null);
		GroupHomepageActivity home = open(open);
		home.findViewById(R.id.joinGroupLayout).performClick();
		waitShown(home, R.id.groupTalkLayout);
		assertEquals("加入群成功", lastToast());
		assertEquals("Olga:2 Ming:0", roles(open));

		Group closed = createGroup(owner, "读书会", null);
		synchronized (server.getService()) {
			server.getService().closeGroup(closed.getGroupNumber());
		}
		home = open(closed);
		home.findViewById(R.id.joinGroupLayout).performClick();
		waitFor("the application", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		JoinGroupActivity join = next(JoinGroupActivity.class);
		join.findViewById(R.id.submitLayout).performClick();
		assertEquals(join.getString(R.string.mustGroupValidate), lastToast());
		((EditText) join.findViewById(R.id.content)).setText("我也爱读书");
		join.findViewById(R.id.submitLayout).performClick();
		waitShown(home, R.id.waitValidateLayout);
		assertTrue(join.isFinishing());
		assertEquals("Olga:2", roles(closed));
		home = open(closed);
		assertTrue(home.findViewById(R.id.waitValidateLayout).isShown());
	}

	@Test
	public void aChangedGroupNameShowsOnTheHomepage() {
		people();
		Group group = createGroup(me, "散步群", null);
		GroupHomepageActivity home = open(group);
		settings(home).findViewById(R.id.editGroupInfoLayout).performClick();
		GroupInfoActivity info = next(GroupInfoActivity.class);
		((EditText) info.findViewById(R.id.name)).setText("晨跑群");
		((EditText) info.findViewById(R.id.introduce)).setText("太短了");
		info.findViewById(R.id.saveLayout).performClick();
		assertEquals(info.getString(R.string.groupIntroduceMinMax), lastToast());
		((EditText) info.findViewById(R.id.introduce)).setText(INTRODUCE);
		info.findViewById(R.id.saveLayout).performClick();
		waitFor("the new name", new Callable<Boolean>() {
			public Boolean call() {
				return "晨跑群".equals(text(home, R.id.groupName));
			}
		});
		assertTrue(info.isFinishing());
	}

	@Test
	public void theCreatorSetsAManagerAndRemovesAMember() {
		people();
		User ann = other("13800000003", "Ann"), bob = other("13800000004", "Bob");
		Group group = createGroup(me, "散步群", null, ann, bob);
		GroupSettingsActivity settings = settings(open(group));
		settings.findViewById(R.id.manageGroupMemberLayout).performClick();
		GroupMemberActivity members = next(GroupMemberActivity.class);
		AbsListView list = (AbsListView) members.findViewById(R.id.lsComposer);

		row(list, "Ann").findViewById(R.id.moreLayout).performClick();
		idle();
		sheet("设为管理员");
		waitToast(members.getString(R.string.doSucceed));
		assertEquals("Ming:2 Ann:1 Bob:0", roles(group));

		row(list, "Bob").findViewById(R.id.moreLayout).performClick();
		idle();
		sheet("移除");
		waitFor("Bob gone", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		assertEquals("Ming:2 Ann:1", roles(group));
		assertEquals(View.GONE, row(list, "Ming").findViewById(R.id.moreLayout).getVisibility());
	}

	@Test
	public void aMemberCannotManageMembersAndAManagerNotOtherManagers() {
		people();
		User ann = other("13800000003", "Ann"), bob = other("13800000004", "Bob");
		Group group = createGroup(owner, "散步群", null, me, ann, bob);
		GroupHomepageActivity home = open(group);
		GroupSettingsActivity settings = settings(home);
		assertFalse(settings.findViewById(R.id.manageGroupMemberLayout).isShown());
		assertFalse(settings.findViewById(R.id.editGroupInfoLayout) != null);
		home.findViewById(R.id.groupMemberArrow).performClick();
		GroupMemberActivity members = next(GroupMemberActivity.class);
		AbsListView list = (AbsListView) members.findViewById(R.id.lsComposer);
		View bobRow = row(list, "Bob");
		assertEquals(View.GONE, bobRow.findViewById(R.id.moreLayout).getVisibility());
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, bobRow, list.getPositionForView(bobRow), 0));
		assertSame(shown, ShadowDialog.getLatestDialog());

		synchronized (server.getService()) {
			server.getService().setManager(me.getUserNum(), group.getGroupNumber(), owner.getUserNum(),
					owner.getUserToken(), "1");
			server.getService().setManager(ann.getUserNum(), group.getGroupNumber(), owner.getUserNum(),
					owner.getUserToken(), "1");
		}
		settings(open(group)).findViewById(R.id.manageGroupMemberLayout).performClick();
		list = (AbsListView) next(GroupMemberActivity.class).findViewById(R.id.lsComposer);
		assertEquals(View.GONE, row(list, "Ann").findViewById(R.id.moreLayout).getVisibility());
		row(list, "Bob").findViewById(R.id.moreLayout).performClick();
		idle();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals(1, ((ViewGroup) sheet.findViewById(R.id.lLayout_content)).getChildCount());
	}
}
