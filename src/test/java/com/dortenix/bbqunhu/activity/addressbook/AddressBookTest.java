/*
 * Tests the address book tab against the test server. Users, follows and groups are created
 * directly on the server's HessianService while holding its lock; then the app logs in,
 * MainActivity is built, and the lists are read back through their adapters. openAddressBook
 * clicks the address book tab and returns the embedded AddRessBookActivity. list switches the
 * inner tab by tag and waits for its list view, names reads each item's name whatever its type,
 * and click performs an item click with a freshly built row. Further tests cover the second page
 * after a failed footer pull, and a group whose pictures were removed.
 */
package com.dortenix.bbqunhu.activity.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.User;
import com.calnotia.modules.hessian.server.HessianService;
import com.dortenix.bbqunhu.AppTestBase;
import com.dortenix.bbqunhu.AppTestRunner;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.AddRessBookActivity;
import com.dortenix.bbqunhu.activity.MainActivity;
import com.dortenix.bbqunhu.activity.group.GroupHomepageActivity;
import com.dortenix.bbqunhu.activity.ta.HomepageActivity;
import com.dortenix.bbqunhu.bean.GroupIndexBean;
import com.example.pulltorefresh.PullToRefreshView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The address book tab: my groups, close friends and friends as the server holds them. */
@RunWith(AppTestRunner.class)
public class AddressBookTest extends AppTestBase {

	/**
	 * The server data must be in place first, because both the log-in and the tab read it.
	 * Clicking addressBook switches MainActivity's tab, so getCurrentActivity returns the address
	 * book.
	 */
	private AddRessBookActivity openAddressBook(String phone) {
		startServices();
		login(phone, "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.addressBook).performClick();
		return (AddRessBookActivity) main.getCurrentActivity();
	}

	/** The list of the address book's tab, once the server's answer has built it. */
	private ListView list(final AddRessBookActivity book, String tab, final int listId) {
		// The inner tab's activity builds its list only after the server answers, so the view is
		// polled for rather than read at once.
		book.getTabHost().setCurrentTabByTag(tab);
		waitFor(tab, new Callable<Boolean>() {
			public Boolean call() {
				return book.getCurrentActivity().findViewById(listId) != null;
			}
		});
		return (ListView) book.getCurrentActivity().findViewById(listId);
	}

	private List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// Items are Users on the friend tabs and Groups on the group tab; an item of any other
		// type would throw ClassCastException.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			names.add(item instanceof User ? ((User) item).getName() : ((Group) item).getName());
		}
		return names;
	}

	private void click(ListView list, int position) {
		// Builds the row view for the position and passes the position as the id, which is what
		// the list's item click listener receives.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void groupsCloseFriendsAndFriendsListWhatTheServerHoldsAndOpenTheirHomepages() {
		User ann = newUser("13800000001", "secret1", "Ann", "0", "1990-01-01", LNG, LAT);
		User bob = newUser("13800000002", "secret2", "Bob", "1", "1991-02-02", LNG, LAT);
		User carl = newUser("13800000003", "secret3", "Carl", "1", "1992-03-03", LNG, LAT);
		User dan = newUser("13800000004", "secret4", "Dan", "1", "1993-04-04", LNG, LAT);
		newUser("13800000005", "secret5", "Eve", "0", "1994-05-05", LNG, LAT);
		HessianService service = server.getService();
		// Holds the service's lock while changing its data, the same lock every other direct use
		// of the service here takes.
		synchronized (service) {
			// Ann and Bob follow each other, Ann follows Carl, and Dan follows Ann. The checks
			// below expect Bob alone as a close friend and Carl and Dan as friends, so a mutual
			// follow lands in 1friend and a one-way follow, in either direction, in 2friend.
			service.attentionUser(ann.getUserNum(), ann.getUserToken(), bob.getUserNum(), 0);
			service.attentionUser(bob.getUserNum(), bob.getUserToken(), ann.getUserNum(), 0);
			service.attentionUser(ann.getUserNum(), ann.getUserToken(), carl.getUserNum(), 0);
			service.attentionUser(dan.getUserNum(), dan.getUserToken(), ann.getUserNum(), 0);
			// Bob owns Hikers and Ann joins it. Carl's Cooks has no tie to Ann and must not be
			// listed.
			Group hikers = group(bob, "Hikers", "up hills", "1");
			service.joinGroup(hikers.getGroupNumber(), ann.getUserNum());
			group(carl, "Cooks", "pots", "2");
		}
		AddRessBookActivity book = openAddressBook("13800000001");

		ListView groups = list(book, "group", R.id.groupListView);
		assertEquals(Arrays.asList("Hikers"), names(groups));
		// The group homepage receives the clicked group inside a GroupIndexBean extra.
		click(groups, 0);
		Activity home = next(GroupHomepageActivity.class);
		assertEquals("Hikers", ((GroupIndexBean) home.getIntent().getSerializableExtra(GroupIndexBean.TAG)).getGroup()
				.getName());

		ListView closeFriends = list(book, "1friend", R.id.userListView);
		assertEquals(Arrays.asList("Bob"), names(closeFriends));
		click(closeFriends, 0);
		assertEquals("Bob", ((User) next(HomepageActivity.class).getIntent().getSerializableExtra(User.TAG)).getName());

		ListView friends = list(book, "2friend", R.id.userListView);
		assertEquals(Arrays.asList("Carl", "Dan"), names(friends));
		// laid out on the screen with both rows showing
		idle();
		assertTrue(friends.getHeight() > 0);
		assertEquals(2, friends.getChildCount());
		click(friends, 1);
		assertEquals("Dan", ((User) next(HomepageActivity.class).getIntent().getSerializableExtra(User.TAG)).getName());
	}

	@Test
	public void aFailedPullForMoreCloseFriendsIsAskedAgainByTheNext() {
		User ann = newUser("13800000001", "secret1", "Ann", "0", "1990-01-01", LNG, LAT);
		HessianService service = server.getService();
		// Makes 21 mutual follows, one more than the first page of 20 checked below, so page 2
		// holds exactly one user. The phone numbers run from 13900000010 to 13900000030.
		for (int i = 0; i < 21; i++) {
			User u = newUser("139000000" + (10 + i), "secret", "U" + i, "1", "1991-02-02", LNG, LAT);
			synchronized (service) {
				service.attentionUser(ann.getUserNum(), ann.getUserToken(), u.getUserNum(), 0);
				service.attentionUser(u.getUserNum(), u.getUserToken(), ann.getUserNum(), 0);
			}
		}
		AddRessBookActivity book = openAddressBook("13800000001");
		final ListView closeFriends = list(book, "1friend", R.id.userListView);
		assertEquals(20, closeFriends.getAdapter().getCount());
		final AB1Friend tab = (AB1Friend) book.getCurrentActivity();
		PullToRefreshView pull = (PullToRefreshView) tab.findViewById(R.id.main_pull_refresh_view);
		// The first footer pull runs offline and must end with the netFail toast. The next pull,
		// back online, must still fetch page 2 and bring the count to 21, so the failure did not
		// move the page on.
		offline(true);
		tab.onFooterRefresh(pull);
		waitFor("failure", new Callable<Boolean>() {
			public Boolean call() {
				return tab.getString(R.string.netFail).equals(lastToast());
			}
		});
		offline(false);
		tab.onFooterRefresh(pull);
		waitFor("page 2", new Callable<Boolean>() {
			public Boolean call() {
				return closeFriends.getAdapter().getCount() == 21;
			}
		});
	}


	/** A group of owner's at the park here, made on the server. */
	private Group group(User owner, String name, String intro, String type) {
		// The place uses the shared LNG and LAT as strings, and null is passed as the picture
		// list.
		Address place = new Address();
		place.setName("Park");
		place.setLongitude(String.valueOf(LNG));
		place.setLatitude(String.valueOf(LAT));
		return (Group) server.getService().createGroup(place, owner.getUserNum(), name, intro, type, null).getResult();
	}

	@Test
	public void aGroupWithoutPicturesShowsOnTheGroupTab() {
		newUser("13800000001", "secret1", "Ann", "0", "1990-01-01", LNG, LAT);
		User bob = newUser("13800000002", "secret2", "Bob", "1", "1991-02-02", LNG, LAT);
		HessianService service = server.getService();
		synchronized (service) {
			// Bob's Hikers is created, its image list is emptied, and the change is sent back with
			// Bob's token, so the server holds a group with no images.
			Group hikers = group(bob, "Hikers", "up hills", "1");
			// its owner takes its pictures off
			hikers.setImages(new ArrayList<Image>());
			service.modifyGroupInfo(hikers, bob.getUserNum(), bob.getUserToken());
		}
		startServices();
		login("13800000001", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This is MainActivity's own group tab, not the address book's, and its list is
		// lsComposer.
		main.getTabHost().setCurrentTabByTag("group");
		final Activity tab = main.getCurrentActivity();
		waitFor("groups", new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is unset until the answer arrives, hence the null check before
				// counting.
				ListView list = (ListView) tab.findViewById(R.id.lsComposer);
				return list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		});
		ListView list = (ListView) tab.findViewById(R.id.lsComposer);
		// A fresh row view is built from the adapter, so the name can be checked without waiting
		// for layout.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Hikers", ((TextView) row.findViewById(R.id.name)).getText().toString());
	}
}
