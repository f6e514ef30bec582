/*
 * Tests a group's pages against the test server. people() creates the owner Olga and logs in Ming
 * as me. createGroup makes groups on the server with two generated JPEG pictures and any members.
 * open builds GroupHomepageActivity from a GroupIndexBean intent and waits until it shows that
 * group's number, and settings clicks through to GroupSettingsActivity. Server state is read back
 * under the service's lock by roles and photos as compact strings and lists. Since answers arrive
 * asynchronously, the UI is reached through waitFor helpers that wait for a view shown, a toast or
 * a list row.
 */
package com.dortenix.bbqunhu.activity.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.User;
import com.calnotia.modules.hessian.server.HessianService;
import com.dortenix.bbqunhu.AppTestBase;
import com.dortenix.bbqunhu.AppTestRunner;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.GroupIndexBean;
import com.dortenix.bbqunhu.service.MService;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.example.pulltorefresh.PullToRefreshView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** A group's own pages: homepage, join, info, members, settings, records, photos, invite. */
@RunWith(AppTestRunner.class)
public class GroupPagesTest extends AppTestBase {
	/**
	 * Long enough to pass the app's introduction length check; it is used when creating groups and
	 * to replace the too-short text in the edit test.
	 */
	private static final String INTRODUCE = "一个在广场边上一起散步、聊天、看升旗的群，欢迎附近的朋友们来玩，也欢迎路过的游客加入我们。";

	/**
	 * Set by people(): owner is Olga, and me is Ming as login returns him, carrying his token.
	 */
	private User owner, me;

	/** Another user on the server, and the app's user logged in (me, with its token). */
	private void people() {
		// Olga exists before the services start and Ming after; every person shares the password
		// secret1 that login uses.
		owner = person("13800000001", "Olga");
		startServices();
		person("13800000002", "Ming");
		me = login("13800000002", "secret1");
	}

	private User person(String phone, String name) {
		return newUser(phone, "secret1", name, "0", "1990-01-01", LNG, LAT);
	}

	/**
	 * A 16x16 bitmap compressed to JPEG at quality 90, giving real image bytes for uploads and for
	 * the camera's output file.
	 */
	private static byte[] picture() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A group as CreateGroup_2_Activity makes one: photos uploaded (imgCode "0"). */
	private Group createGroup(User creator, String name, User... members) {
		HessianService service = server.getService();
		// Creating the group and adding the members happen under one lock, so no other use of the
		// service runs between them.
		synchronized (service) {
			Address a = new Address();
			a.setName("天安门广场");
			a.setLongitude(String.valueOf(LNG));
			a.setLatitude(String.valueOf(LAT));
			a.setIsHave("0");
			// Type "0" with two pictures; each member joins as a plain member, so roles() shows
			// the creator as 2 and the members as 0.
			Group g = (Group) service.createGroup(a, creator.getUserNum(), name, INTRODUCE, "0",
					new ArrayList<byte[]>(Arrays.asList(picture(), picture()))).getResult();
			for (User m : members) {
				service.joinGroup(g.getGroupNumber(), m.getUserNum());
			}
			return g;
		}
	}

	/** The members' names and roles ("2" creator, "1" manager, "0" member) on the server. */
	private String roles(Group group) {
		HessianService service = server.getService();
		synchronized (service) {
			@SuppressWarnings("unchecked")
			List<User> users = (List<User>) service.queryGroupMembers(group.getGroupNumber(), null, null).getResult();
			StringBuilder s = new StringBuilder();
			// A null result counts as no members, so a disbanded group gives "".
			for (User u : users == null ? new ArrayList<User>() : users) {
				s.append(u.getName()).append(':').append(u.getIdentity()).append(' ');
			}
			// trim drops the final space, e.g. "Olga:2 Ming:0 " becomes "Olga:2 Ming:0".
			return s.toString().trim();
		}
	}

	/** The group's homepage as the group list opens it, once the server's answer shows. */
	private GroupHomepageActivity open(Group group) {
		// Position 0 and the group itself stand for what the group list would pass.
		GroupIndexBean bean = new GroupIndexBean();
		bean.setPosition(0);
		bean.setGroup(group);
		Intent intent = new Intent(app, GroupHomepageActivity.class);
		intent.putExtra(GroupIndexBean.TAG, bean);
		final GroupHomepageActivity home = Robolectric.buildActivity(GroupHomepageActivity.class, intent).setup().get();
		// Homepages still open take each other's answers too (one action name): wait for this one's.
		final String number = group.getGroupNumber();
		waitFor("the group", new Callable<Boolean>() {
			public Boolean call() {
				TextView shown = (TextView) home.findViewById(R.id.groupNumber);
				// A shown layout alone could belong to another group's answer, so the group number
				// must match too.
				return home.findViewById(R.id.mainLayout).isShown() && number.equals(shown.getText().toString());
			}
		});
		return home;
	}

	private GroupSettingsActivity settings(GroupHomepageActivity home) {
		// The settings entry shows only once the homepage has its data, so the click waits for it.
		waitShown(home, R.id.settingsLayout);
		home.findViewById(R.id.settingsLayout).performClick();
		return next(GroupSettingsActivity.class);
	}

	private void waitShown(final Activity activity, final int id) {
		// The view's resource entry name labels the wait, so a timeout names the view.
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


	private void confirm() {
		// Clicks confirm in the latest dialog; with no dialog shown, getLatestDialog returns null
		// and this throws.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
	}

	/** The row of a list of users that shows name, scrolled to once the list has it. */
	private View row(final AbsListView list, final String name) {
		// A one-element array lets the anonymous Callable hand the found view back.
		final View[] found = new View[1];
		waitFor("row " + name, new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					if (name.equals(((User) list.getAdapter().getItem(i)).getName())) {
						// Selecting scrolls the position into view and idle() lays it out. The
						// child index is then the position minus the first visible one, e.g.
						// position 12 with 9 first visible is child 3.
						list.setSelection(i);
						idle();
						found[0] = list.getChildAt(i - list.getFirstVisiblePosition());
						return found[0] != null;
					}
				}
				// Keeps polling while the adapter is unset or does not yet hold the name; every
				// item is cast to User.
				return false;
			}
		});
		return found[0];
	}

	@Test
	public void anOpenGroupIsJoinedAndAClosedOneAppliedTo() {
		people();
		Group open = createGroup(owner, "散步群");
		GroupHomepageActivity home = open(open);
		// An open group is joined at once: the talk layout appears, the success toast shows, and
		// Ming joins as member 0.
		home.findViewById(R.id.joinGroupLayout).performClick();
		waitShown(home, R.id.groupTalkLayout);
		assertEquals("加入群成功", lastToast());
		assertEquals("Olga:2 Ming:0", roles(open));
		GridView members = (GridView) home.findViewById(R.id.groupMember);
		int portraits = 0;
		// Only cells with a shown portrait count, as the grid can hold more cells than members;
		// two members give 2.
		for (int i = 0; i < members.getChildCount(); i++) {
			portraits += members.getChildAt(i).findViewById(R.id.headportrait).isShown() ? 1 : 0;
		}
		assertEquals(2, portraits);

		Group closed = createGroup(owner, "读书会");
		// Closing the group on the server means joining needs an application, so the same click
		// now opens JoinGroupActivity.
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
		// An empty application is refused with a toast before anything is sent.
		join.findViewById(R.id.submitLayout).performClick();
		assertEquals(join.getString(R.string.mustGroupValidate), lastToast());
		((EditText) join.findViewById(R.id.content)).setText("我也爱读书");
		join.findViewById(R.id.submitLayout).performClick();
		// Once sent, the homepage shows the waiting-for-validation layout and the join page
		// finishes, while the server's members stay unchanged. Reopening the group shows the same
		// state, so it comes from the server.
		waitShown(home, R.id.waitValidateLayout);
		assertTrue(join.isFinishing());
		assertEquals("Olga:2", roles(closed));
		home = open(closed);
		assertTrue(home.findViewById(R.id.waitValidateLayout).isShown());
	}

	/** The group's photos on the server, by path. */
	private List<String> photos(Group group) {
		List<String> paths = new ArrayList<String>();
		synchronized (server.getService()) {
			// The paths are returned in the order of the group's image list, which the photo test
			// compares by index.
			Group g = (Group) server.getService().queryGroupInfo(group.getGroupNumber(), null, null, null).getResult();
			for (Image img : g.getImages()) {
				paths.add(img.getPath());
			}
		}
		return paths;
	}

	@Test
	public void aChangedGroupNameAndPhotosShowOnTheHomepage() throws Exception {
		people();
		Group group = createGroup(me, "散步群");
		List<String> before = photos(group);
		final GroupHomepageActivity home = open(group);
		settings(home).findViewById(R.id.editGroupInfoLayout).performClick();
		GroupInfoActivity info = next(GroupInfoActivity.class);
		((EditText) info.findViewById(R.id.name)).setText("晨跑群");
		((EditText) info.findViewById(R.id.introduce)).setText("太短了");
		// An introduction that is too short is refused with the groupIntroduceMinMax toast before
		// anything is saved.
		info.findViewById(R.id.saveLayout).performClick();
		assertEquals(info.getString(R.string.groupIntroduceMinMax), lastToast());
		((EditText) info.findViewById(R.id.introduce)).setText(INTRODUCE);

		// the first photo removed, one taken with the camera and cropped
		GridView wall = (GridView) info.findViewById(R.id.photoWall);
		// idle() lays out the photo wall so its cells exist. The first cell is removed through a
		// click and confirm; after layout, a click on cell 1 opens the sheet offering 拍照.
		idle();
		wall.performItemClick(wall.getChildAt(0), 0, 0);
		confirm();
		idle();
		wall.performItemClick(wall.getChildAt(1), 1, 1);
		sheetItem("拍照");
		// The camera intent's EXTRA_OUTPUT names the file to fill. The test writes a JPEG there
		// and answers RESULT_OK, then answers the next activity started for a result, the crop,
		// with RESULT_OK too.
		Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
		Uri file = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		java.nio.file.Files.write(new File(file.getPath()).toPath(), picture());
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

		info.findViewById(R.id.saveLayout).performClick();
		waitFor("the new name", new Callable<Boolean>() {
			public Boolean call() {
				return "晨跑群".equals(text(home, R.id.groupName));
			}
		});
		// Saving renames the group on the homepage and finishes the info page. On the server there
		// are still two photos: the first has a new path and the second is unchanged.
		assertTrue(info.isFinishing());
		List<String> after = photos(group);
		assertEquals(2, after.size());
		assertFalse(before.contains(after.get(0)));
		assertEquals(before.get(1), after.get(1));
	}

	@Test
	public void theCreatorSetsAManagerAndRemovesAMember() {
		people();
		User ann = person("13800000003", "Ann"), bob = person("13800000004", "Bob"), zed = person("13800000005", "Zed");
		// Zed has taken his photos down
		zed.setImages(new ArrayList<Image>());
		// Zed's emptied image list is saved on the server, so his row has no portrait to load.
		synchronized (server.getService()) {
			server.getService().modifyUserInfo(zed);
		}
		Group group = createGroup(me, "散步群", ann, bob, zed);
		GroupSettingsActivity settings = settings(open(group));
		// the homepage's member row is padded to five; the group handed on keeps its four
		assertEquals(4, ((Group) settings.getIntent().getSerializableExtra(Group.TAG)).getUsers().size());
		settings.findViewById(R.id.manageGroupMemberLayout).performClick();
		GroupMemberActivity members = next(GroupMemberActivity.class);
		final AbsListView list = (AbsListView) members.findViewById(R.id.lsComposer);

		// a long press that opens the sheet is consumed: the row's click (her homepage) does not follow
		View annRow = row(list, "Ann");
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, annRow, list.getPositionForView(annRow), 0));
		idle();
		// Making Ann a manager shows on the server as Ming 2, Ann 1, Bob 0 and Zed 0.
		sheetItem("设为管理员");
		waitToast(members.getString(R.string.doSucceed));
		assertEquals("Ming:2 Ann:1 Bob:0 Zed:0", roles(group));

		// Waits until Bob's portrait is loaded, meaning it is no longer the default round
		// background, idling the looper 100 ms per poll so the loaded image is delivered.
		final ImageView bobPortrait = (ImageView) row(list, "Bob").findViewById(R.id.headPortrait);
		waitFor("Bob's portrait", new Callable<Boolean>() {
			public Boolean call() {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				return bobPortrait.getDrawable() != null && bobPortrait.getDrawable() != app.getBigRoundnessBg();
			}
		});
		// Bob is then removed through his row's more button, and the list falls to 3.
		row(list, "Bob").findViewById(R.id.moreLayout).performClick();
		idle();
		sheetItem("移除");
		waitFor("Bob gone", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 3;
			}
		});
		assertEquals("Ming:2 Ann:1 Zed:0", roles(group));
		// The creator's own row shows no more button.
		assertEquals(View.GONE, row(list, "Ming").findViewById(R.id.moreLayout).getVisibility());
		// Zed, in the row that showed Bob, shows no picture of Bob's
		assertSame(app.getBigRoundnessBg(), ((ImageView) row(list, "Zed").findViewById(R.id.headPortrait)).getDrawable());
	}

	@Test
	public void aMemberCannotManageMembersAndAManagerNotOtherManagers() {
		people();
		User ann = person("13800000003", "Ann"), bob = person("13800000004", "Bob");
		Group group = createGroup(owner, "散步群", me, ann, bob);
		GroupHomepageActivity home = open(group);
		GroupSettingsActivity settings = settings(home);
		// As a plain member Ming sees no manage entry, and the edit view does not exist at all.
		assertFalse(settings.findViewById(R.id.manageGroupMemberLayout).isShown());
		assertNull(settings.findViewById(R.id.editGroupInfoLayout));
		home.findViewById(R.id.groupMemberArrow).performClick();
		GroupMemberActivity members = next(GroupMemberActivity.class);
		AbsListView list = (AbsListView) members.findViewById(R.id.lsComposer);
		View bobRow = row(list, "Bob");
		assertEquals(View.GONE, bobRow.findViewById(R.id.moreLayout).getVisibility());
		// The long press is consumed yet opens no dialog: the latest dialog stays the same object.
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, bobRow, list.getPositionForView(bobRow), 0));
		assertSame(shown, ShadowDialog.getLatestDialog());

		// The owner makes Ming and Ann managers on the server, and the reopened homepage reads the
		// new roles.
		synchronized (server.getService()) {
			server.getService().setManager(me.getUserNum(), group.getGroupNumber(), owner.getUserNum(),
					owner.getUserToken(), "1");
			server.getService().setManager(ann.getUserNum(), group.getGroupNumber(), owner.getUserNum(),
					owner.getUserToken(), "1");
		}
		settings(open(group)).findViewById(R.id.manageGroupMemberLayout).performClick();
		list = (AbsListView) next(GroupMemberActivity.class).findViewById(R.id.lsComposer);
		// A manager gets no more button on another manager; on a plain member the sheet offers one
		// item.
		assertEquals(View.GONE, row(list, "Ann").findViewById(R.id.moreLayout).getVisibility());
		row(list, "Bob").findViewById(R.id.moreLayout).performClick();
		idle();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals(1, ((ViewGroup) sheet.findViewById(R.id.lLayout_content)).getChildCount());
	}

	@Test
	public void exitAndDisbandEndMembership() {
		people();
		Group walk = createGroup(owner, "散步群", me);
		GroupHomepageActivity home = open(walk);
		GroupSettingsActivity settings = settings(home);
		// The report picks 欺诈消息 and waits for its toast. Exiting then needs a confirm, after which
		// the homepage offers joining again, the settings page finishes and the server lists Olga
		// alone.
		settings.findViewById(R.id.reportGroupLayout).performClick();
		sheetItem("欺诈消息");
		waitToast("举报成功,马上处理");
		settings.findViewById(R.id.loginOutGroupLayout).performClick();
		confirm();
		waitShown(home, R.id.joinGroupLayout);
		assertTrue(settings.isFinishing());
		assertEquals("Olga:2", roles(walk));

		Group run = createGroup(me, "晨跑群", owner);
		home = open(run);
		settings = settings(home);
		// As creator Ming has no exit entry. Hiding and then disbanding, each confirmed, finishes
		// the homepage and leaves no members on the server.
		assertFalse(settings.findViewById(R.id.loginOutGroupLayout).isShown());
		settings.findViewById(R.id.groupHidden).performClick();
		confirm();
		waitToast(settings.getString(R.string.groupHiddenConfirmSucceed));
		settings.findViewById(R.id.dissolveGroupLayout).performClick();
		confirm();
		final GroupHomepageActivity closing = home;
		waitFor("the homepage closed", new Callable<Boolean>() {
			public Boolean call() {
				return closing.isFinishing();
			}
		});
		assertEquals("", roles(run));
	}

	@Test
	public void aPostedRecordShowsInTheGroupsRecords() {
		people();
		Group group = createGroup(owner, "散步群", me);
		// Posting from SendGroupDynamicActivity adds one row with the text and Ming's name, and
		// the send page finishes.
		GroupDynamicActivity records = emptyRecords(group);
		records.findViewById(R.id.sendLayout).performClick();
		SendGroupDynamicActivity send = next(SendGroupDynamicActivity.class);
		((EditText) send.findViewById(R.id.content)).setText("今晚七点广场见");
		send.findViewById(R.id.submitLayout).performClick();
		final AbsListView list = (AbsListView) records.findViewById(R.id.dynamicListView);
		waitFor("the record", new Callable<Boolean>() {
			public Boolean call() {
				// Counts laid-out children, so the new row must actually be on screen.
				return list.getChildCount() == 1;
			}
		});
		assertTrue(send.isFinishing());
		assertEquals("今晚七点广场见", ((TextView) list.getChildAt(0).findViewById(R.id.dynamicContent)).getText().toString());
		assertEquals("Ming", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void aRecordPostedAsTheGroupIsDisbandedLeavesTheRecordsUp() throws Exception {
		people();
		Group group = createGroup(owner, "散步群", me);
		GroupDynamicActivity records = emptyRecords(group);
		records.findViewById(R.id.sendLayout).performClick();
		SendGroupDynamicActivity send = next(SendGroupDynamicActivity.class);
		((EditText) send.findViewById(R.id.content)).setText("今晚七点广场见");
		// emptyRecords already saw a notdata toast, so toasts are cleared; the notdata toast
		// waited for below can then come only from the reload after posting.
		ShadowToast.reset();
		send.findViewById(R.id.submitLayout).performClick();
		// the creator disbands the group once the record is up, before the app hears of it: the
		// reload finds no records
		HessianService service = server.getService();
		// Polls the server every 10 ms for up to 15 seconds and disbands the group as soon as the
		// first record appears. The lock keeps the check and the disband together.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			synchronized (service) {
				if (!((List<?>) service.queryGroupRecords(group.getGroupNumber(), null, null, 1).getResult()).isEmpty()) {
					service.disbandGroup(owner.getUserNum(), owner.getUserToken(), group.getGroupNumber());
					break;
				}
			}
			Thread.sleep(10);
		}
		waitToast(records.getString(R.string.notdata));
		// The records page stays open after the empty reload.
		assertFalse(records.isFinishing());
	}

	/** The group's records, none yet, opened from its homepage. */
	private GroupDynamicActivity emptyRecords(Group group) {
		GroupHomepageActivity home = open(group);
		// notRecord shows when the homepage has no records. Clicking it opens the records page,
		// whose empty list raises the notdata toast.
		waitShown(home, R.id.notRecord);
		home.findViewById(R.id.notRecord).performClick();
		GroupDynamicActivity records = next(GroupDynamicActivity.class);
		waitToast(records.getString(R.string.notdata));
		return records;
	}

	private void waitGone(final View v) {
		waitFor("indicator done", new Callable<Boolean>() {
			public Boolean call() {
				// Passes once the indicator is GONE; a pull that failed must still end its
				// indicator.
				return v.getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void aPullThatFailsEndsItsIndicatorAndItsPageIsAskedAgain() {
		people();
		Group group = createGroup(owner, "散步群", me);
		synchronized (server.getService()) {
			// 21 records, one past a first page of 20, so page 2 holds one.
			for (int i = 0; i < 21; i++) {
				server.getService().releaseGroupRecord(owner.getUserNum(), owner.getUserToken(),
						group.getGroupNumber(), String.valueOf(LNG), String.valueOf(LAT), "记录" + i, null);
			}
		}
		GroupHomepageActivity home = open(group);
		waitShown(home, R.id.recordLayout);
		home.findViewById(R.id.recordLayout).performClick();
		GroupDynamicActivity records = next(GroupDynamicActivity.class);
		final AbsListView list = (AbsListView) records.findViewById(R.id.dynamicListView);
		waitFor("page 1", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 20;
			}
		});
		// Offline, the list is scrolled to its last row and pulled for more. The load indicator
		// must end with the netFail toast, and back online the same pull brings page 2.
		offline(true);
		list.setSelection(19);
		idle();
		PullToRefreshView more = (PullToRefreshView) records.findViewById(R.id.main_pull_refresh_view);
		pull(more, 1000, 100);
		waitGone(more.findViewById(R.id.pull_to_load_progress));
		assertEquals(records.getString(R.string.netFail), lastToast());
		offline(false);
		pull(more, 1000, 100);
		waitFor("page 2", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 21;
			}
		});

		home.findViewById(R.id.groupMemberArrow).performClick();
		GroupMemberActivity members = next(GroupMemberActivity.class);
		// The members page is pulled offline as well; its refresh indicator must end the same way.
		row((AbsListView) members.findViewById(R.id.lsComposer), "Ming");
		offline(true);
		PullToRefreshView refresh = (PullToRefreshView) members.findViewById(R.id.main_pull_refresh_view);
		pull(refresh, 100, 1100);
		waitGone(refresh.findViewById(R.id.pull_to_refresh_progress));
	}

	/** A message from the group's creator to the group; waits until the app has stored it. */
	private void groupMessage(Group group, final int stored) {
		// The owner sends 大家好 to the group as type "2", and pollNow fetches at once. The wait is
		// on the stored count, so successive calls pass 1 and then 2.
		send(owner, group.getGroupNumber(), "2", "大家好");
		pollNow();
		waitFor("the message", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return MService.getMServiceInstance().getHelper().getMessageDao().countOf() == stored;
			}
		});
	}

	@Test
	public void theRemindTypeChosenIsTheOneMServiceReadsWhenAGroupMessageComes() {
		people();
		MService service = MService.getMServiceInstance();
		// MService's gMediaPlayer field is read by reflection, so the test can check whether the
		// tone plays.
		MediaPlayer tone = ReflectionHelpers.getField(service, "gMediaPlayer");
		// The host's part: a device reports the prepared tone on the looper, after onStart.
		shadowOf(tone).invokePreparedListener();
		Group group = createGroup(owner, "散步群", me);
		GroupSettingsActivity settings = settings(open(group));
		// The settings page starts at the reminder with sound.
		assertEquals("开启提醒(有声)", text(settings, R.id.groupMsgSettings));

		settings.findViewById(R.id.groupMsgSettingsLayout).performClick();
		GroupMessageWarnSettingsActivity warn = next(GroupMessageWarnSettingsActivity.class);
		// Choosing silent and going back updates the settings text, and the next group message is
		// stored without the tone playing.
		warn.findViewById(R.id.notSoundLayout).performClick();
		warn.findViewById(R.id.back).performClick();
		idle();
		assertEquals("开启提醒(无声)", text(settings, R.id.groupMsgSettings));
		groupMessage(group, 1);
		assertFalse(tone.isPlaying());

		settings.findViewById(R.id.groupMsgSettingsLayout).performClick();
		warn = next(GroupMessageWarnSettingsActivity.class);
		// Reopened, the silent choice is still checked. Turning the reminder on makes the next
		// message play the tone.
		assertTrue(((android.widget.RadioButton) warn.findViewById(R.id.notSound)).isChecked());
		warn.findViewById(R.id.startWarnLayout).performClick();
		warn.findViewById(R.id.back).performClick();
		groupMessage(group, 2);
		assertTrue(tone.isPlaying());
	}

	@Test
	public void aGroupPhotoIsPagedToAndSaved() {
		people();
		Group group = createGroup(owner, "散步群", me);
		GroupHomepageActivity home = open(group);
		final GridView wall = (GridView) home.findViewById(R.id.photoWall);
		waitFor("the photos", new Callable<Boolean>() {
			public Boolean call() {
				return wall.getChildCount() == 2;
			}
		});
		// Opening the first photo shows 1 of 2, and paging to item 1 shows 2 of 2.
		wall.performItemClick(wall.getChildAt(0), 0, 0);
		final PhotosActivity photos = next(PhotosActivity.class);
		assertEquals("1", text(photos, R.id.current));
		((ViewPager) photos.findViewById(R.id.viewPager)).setCurrentItem(1);
		assertEquals("2", text(photos, R.id.count));
		assertEquals("2", text(photos, R.id.current));
		final View save = photos.findViewById(R.id.save);
		waitFor("the photo", new Callable<Boolean>() {
			public Boolean call() {
				// Picasso hands its results over in batches after a short delay.
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				return save.isShown();
			}
		});
		// Saving writes the photo, under the image's name, into the package's folder on the SD
		// path. Its length must equal the size the server recorded.
		save.performClick();
		waitToast("保存成功");
		Image second;
		synchronized (server.getService()) {
			second = ((Group) server.getService().queryGroupInfo(group.getGroupNumber(), null, null, null).getResult())
					.getImages().get(1);
		}
		File saved = new File(BFFileUtil.getSDPath() + "/" + app.getPackageName(), second.getName());
		assertEquals(Long.parseLong(second.getSize()), saved.length());
	}

	@Test
	public void phoneContactsAreListedWithNoFriendsAndATextNotSentIsNoInvitation() {
		people();
		// Zhang exists only as a phone contact, and Ming follows no one, so the invite list holds
		// only the contact.
		phoneContacts("Zhang", "13900000009");
		Group group = createGroup(owner, "散步群", me);
		open(group).findViewById(R.id.addRroupMemberLayout).performClick();
		AddGroupFriendActivity invite = next(AddGroupFriendActivity.class);
		AbsListView list = (AbsListView) invite.findViewById(R.id.userListView);
		View row = row(list, "Zhang");
		list.performItemClick(row, list.getPositionForView(row), 0);
		// with the network lost no text goes out
		offline(true);
		// Confirming offline gives the netFail toast and leaves the invite page open.
		invite.findViewById(R.id.confirmLayout).performClick();
		waitToast(invite.getString(R.string.netFail));
		assertFalse(invite.isFinishing());
	}

	@Test
	public void aFriendIsInvitedAndAPhoneContactGetsTheInvitationBySms() {
		people();
		User ann = person("13800000003", "Ann");
		synchronized (server.getService()) {
			// Ming follows Ann, so she is listed among those to invite.
			server.getService().attentionUser(me.getUserNum(), me.getUserToken(), ann.getUserNum(), 0);
		}
		phoneContacts("Zhang", "13900000009");
		phoneSendsTexts();
		Group group = createGroup(owner, "散步群", me);
		open(group).findViewById(R.id.addRroupMemberLayout).performClick();
		final AddGroupFriendActivity invite = next(AddGroupFriendActivity.class);
		AbsListView list = (AbsListView) invite.findViewById(R.id.userListView);
		View row = row(list, "Ann");
		list.performItemClick(row, list.getPositionForView(row), 0);
		row = row(list, "Zhang");
		list.performItemClick(row, list.getPositionForView(row), 0);
		// Confirming adds Ann to the group on the server as member 0 and texts Zhang. The last
		// sent SMS goes to his number and names the group in quotes.
		invite.findViewById(R.id.confirmLayout).performClick();
		waitFor("the invitations", new Callable<Boolean>() {
			public Boolean call() {
				return invite.isFinishing() && "邀请成功".equals(lastToast());
			}
		});
		assertEquals("Olga:2 Ming:0 Ann:0", roles(group));
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13900000009", sent.getDestinationAddress());
		assertTrue(sent.getText().contains("“散步群”"));
	}
}
