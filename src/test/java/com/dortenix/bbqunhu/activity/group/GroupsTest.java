package com.dortenix.bbqunhu.activity.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.User;
import com.calnotia.modules.hessian.server.HessianService;
import com.dortenix.bbqunhu.AppTestBase;
import com.dortenix.bbqunhu.AppTestRunner;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.GroupActivity;
import com.dortenix.bbqunhu.activity.MainActivity;
import com.dortenix.bbqunhu.bean.UserBean;
import com.dortenix.bbqunhu.core.BaseDataBase;
import com.dortenix.bbqunhu.service.MService;
import com.example.pulltorefresh.PullToRefreshView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The group tab: nearby groups, roaming, searching and creating a group. */
@RunWith(AppTestRunner.class)
public class GroupsTest extends AppTestBase {

	private User owner;

	/** The app's user logged in, MainActivity up, the group tab shown and its first page loaded. */
	private GroupActivity groupTab() throws Exception {
		User me = newUser("13800000001", "secret1", "Ann", "0", "1990-01-01", LNG, LAT);
		startServices();
		login("13800000001", "secret1");
		BaseDataBase db = MService.getMServiceInstance().getHelper();
		db.getUserDao().createOrUpdate(UserBean.userToUserBean(me));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getTabHost().setCurrentTabByTag("group");
		final GroupActivity tab = (GroupActivity) main.getCurrentActivity();
		waitFor("the nearby groups", new Callable<Boolean>() {
			public Boolean call() {
				return list(tab).getAdapter() != null;
			}
		});
		return tab;
	}

	private static ListView list(android.app.Activity a) {
		return (ListView) a.findViewById(R.id.lsComposer);
	}

	/** A group of another user's at (lng, lat), made on the server. */
	private Group group(String name, String intro, double lng, double lat) {
		HessianService service = server.getService();
		synchronized (service) {
			if (owner == null) {
				owner = newUser("13800000009", "secret9", "Bob", "1", "1988-05-05", lng, lat);
			}
			Address a = new Address();
			a.setName(name + " 所在地");
			a.setLongitude(String.valueOf(lng));
			a.setLatitude(String.valueOf(lat));
			return (Group) service.createGroup(a, owner.getUserNum(), name, intro, "1", null).getResult();
		}
	}

	private static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((Group) adapter.getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void nearbyGroupsComeInDistanceOrderAndPageOnPull() throws Exception {
		for (int i = 24; i >= 0; i--) {
			group("G" + i, "near", LNG + i * 0.01, LAT);
		}
		final GroupActivity tab = groupTab();
		final ListAdapter adapter = list(tab).getAdapter();
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			expected.add("G" + i);
		}
		assertEquals(expected, names(adapter));

		tab.onFooterRefresh((PullToRefreshView) tab.findViewById(R.id.main_pull_refresh_view));
		waitFor("page 2", new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() > 20;
			}
		});
		for (int i = 20; i < 25; i++) {
			expected.add("G" + i);
		}
		assertEquals(expected, names(adapter));
	}
}
