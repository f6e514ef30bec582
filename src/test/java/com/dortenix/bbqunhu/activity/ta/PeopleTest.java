package com.dortenix.bbqunhu.activity.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.User;
import com.calnotia.modules.hessian.server.HessianService;
import com.dortenix.bbqunhu.AppTestBase;
import com.dortenix.bbqunhu.AppTestRunner;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.MainActivity;
import com.dortenix.bbqunhu.activity.MeActivity;
import com.dortenix.bbqunhu.activity.RoamActivity;
import com.dortenix.bbqunhu.activity.TaActivity;
import com.dortenix.bbqunhu.service.MService;
import com.example.pulltorefresh.PullToRefreshView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** People: nearby, filter and search, a user's homepage, my info. */
@RunWith(AppTestRunner.class)
public class PeopleTest extends AppTestBase {

	private MainActivity main;

	/** An account with a head portrait, as registration makes it, at the given place. */
	private User person(String phone, String name, String gender, int age, double lng, double lat) {
		User u = newUser(phone, "secret", name, gender, (Calendar.getInstance().get(Calendar.YEAR) - age) + "-01-01",
				lng, lat);
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		Image portrait = new Image();
		portrait.setType(0);
		portrait.setSort("1");
		portrait.setData(png.toByteArray());
		u.setImages(new ArrayList<Image>(Collections.singletonList(portrait)));
		HessianService service = server.getService();
		synchronized (service) {
			return (User) service.modifyUserInfo(u).getResult();
		}
	}

	/** The app's user logged in on the main tabs, the given tab showing. */
	private Activity tab(String tag) {
		startServices();
		login("13800000001", "secret");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getTabHost().setCurrentTabByTag(tag);
		return main.getCurrentActivity();
	}

	private ListView shown(final Activity a, final int listId) {
		waitFor("a list", new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) a.findViewById(listId);
				return list != null && list.getAdapter() != null;
			}
		});
		return (ListView) a.findViewById(listId);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((User) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private void sheetItem(String text) {
		Dialog sheet = ShadowDialog.getLatestDialog();
		ViewGroup items = (ViewGroup) sheet.findViewById(R.id.lLayout_content);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (text.equals(((TextView) items.getChildAt(i)).getText().toString())) {
				items.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	private void waitToast(final String text) {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(lastToast());
			}
		});
	}

	/** A finger pulling the view down from its top, far past the header. */
	private void pullDown(PullToRefreshView view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 1100; y += 50) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1100, 0));
		idle();
	}

	private HomepageActivity homepage() {
		final HomepageActivity home = next(HomepageActivity.class);
		waitFor("homepage", new Callable<Boolean>() {
			public Boolean call() {
				return home.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE;
			}
		});
		return home;
	}

	@Test
	public void nearbyUsersComeInDistanceOrderRoamToACityAndOpenAHomepage() {
		person("13800000001", "Ann", "0", 30, LNG, LAT);
		person("13800000003", "Far", "1", 30, LNG + 0.05, LAT);
		person("13800000002", "Near", "0", 30, LNG + 0.001, LAT);
		person("13800000004", "Mid", "1", 30, LNG + 0.01, LAT);
		person("13800000005", "Shanghai", "1", 30, 121.47, 31.23);
		TaActivity ta = (TaActivity) tab("ta");
		ListView list = shown(ta, R.id.taListView);
		assertEquals(Arrays.asList("Near", "Mid", "Far", "Shanghai"), names(list));

		ta.findViewById(R.id.roam).performClick();
		RoamActivity roam = next(RoamActivity.class);
		ListView cities = (ListView) roam.findViewById(R.id.hotCities);
		cities.performItemClick(cities.getAdapter().getView(1, null, cities), 1, 1);
		waitFor("Shanghai first", new Callable<Boolean>() {
			public Boolean call() {
				ListView l = (ListView) main.getCurrentActivity().findViewById(R.id.taListView);
				return l.getAdapter().getCount() > 0 && "Shanghai".equals(((User) l.getAdapter().getItem(0)).getName());
			}
		});
		list = (ListView) ta.findViewById(R.id.taListView);
		assertEquals("上海", ((TextView) ta.findViewById(R.id.cityName)).getText().toString());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		HomepageActivity home = homepage();
		assertEquals("Shanghai", ((TextView) home.findViewById(R.id.userName)).getText().toString());
	}

	@Test
	public void aSearchBySexAndAgeFindsJustTheMatchingUsers() {
		person("13800000001", "Ann", "0", 30, LNG, LAT);
		person("13800000002", "Amy", "0", 24, LNG + 0.01, LAT);
		person("13800000003", "Bea", "0", 30, LNG + 0.01, LAT);
		person("13800000004", "Carl", "1", 24, LNG + 0.01, LAT);
		person("13800000005", "Dot", "0", 25, LNG + 0.02, LAT);
		TaActivity ta = (TaActivity) tab("ta");
		shown(ta, R.id.taListView);
		ta.findViewById(R.id.filter).performClick();
		SearchActivity search = next(SearchActivity.class);
		search.findViewById(R.id.womanLayout).performClick();
		search.findViewById(R.id.ageLayout).performClick();
		sheetItem("23-26");
		search.findViewById(R.id.confirmLayout).performClick();
		SearchTaResultActivity result = next(SearchTaResultActivity.class);
		assertEquals(Arrays.asList("Amy", "Dot"), names(shown(result, R.id.taListView)));
	}

	@Test
	public void followingAUserMakesThemAFriendAndBlacklistingHidesThemFromNearby() {
		User me = person("13800000001", "Ann", "0", 30, LNG, LAT);
		person("13800000002", "Bob", "1", 30, LNG + 0.01, LAT);
		person("13800000003", "Cid", "1", 30, LNG + 0.02, LAT);
		final TaActivity ta = (TaActivity) tab("ta");
		ListView list = shown(ta, R.id.taListView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		HomepageActivity home = homepage();
		home.findViewById(R.id.attentionLayout).performClick();
		waitToast("成为朋友");
		// the address book's friends (AB2Friend: "queryUserFrients2", type 3) as the server answers them
		HessianService service = server.getService();
		synchronized (service) {
			List<User> friends = (List<User>) service.queryUserFrients(me.getUserNum(), String.valueOf(LNG),
					String.valueOf(LAT), 1, 3, null).getResult();
			assertEquals(1, friends.size());
			assertEquals("Bob", friends.get(0).getName());
		}

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		home = homepage();
		home.findViewById(R.id.blackLayout).performClick();
		waitToast("添加到黑名单中");
		pullDown((PullToRefreshView) ta.findViewById(R.id.main_pull_refresh_view));
		waitFor("Cid gone", new Callable<Boolean>() {
			public Boolean call() {
				return names((ListView) ta.findViewById(R.id.taListView)).equals(Arrays.asList("Bob"));
			}
		});
	}

	@Test
	public void anEditedNameAndProfessionComeBackFromTheServer() {
		person("13800000001", "Ann", "0", 30, LNG, LAT);
		MeActivity me = (MeActivity) tab("me");
		me.findViewById(R.id.userInfoLayout).performClick();
		HomepageActivity home = homepage();
		home.findViewById(R.id.settingsLayout).performClick();
		InfoActivity info = next(InfoActivity.class);
		((EditText) info.findViewById(R.id.userName)).setText("Anna");
		info.findViewById(R.id.professionalLayout).performClick();
		PPActivity pp = next(PPActivity.class);
		ListView pps = (ListView) pp.findViewById(R.id.listView);
		pps.performItemClick(pps.getAdapter().getView(3, null, pps), 3, 3);
		((EditText) pp.findViewById(R.id.position)).setText("Chef");
		pp.findViewById(R.id.back).performClick();
		idle();
		info.findViewById(R.id.saveLayout).performClick();
		final HomepageActivity h = home;
		waitFor("new name", new Callable<Boolean>() {
			public Boolean call() {
				return "Anna".equals(((TextView) h.findViewById(R.id.userName)).getText().toString());
			}
		});
		assertEquals("Chef", ((TextView) home.findViewById(R.id.position)).getText().toString());
		assertEquals("Anna", MService.getMServiceInstance().getUser_2().getName());
	}
}
