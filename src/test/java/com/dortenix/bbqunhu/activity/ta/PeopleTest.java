/*
 * Tests the nearby-people tab, its filter search, other users' homepages and the user's own info
 * screen against the in-process server. Accounts are created on the server before the app's user
 * logs in. tab() starts the services, logs in 13800000001 and builds MainActivity, which it keeps
 * in main for later tab switches and lookups. Lists are read through their adapters, not the drawn
 * rows. Lists and homepages fill from background replies, so helpers poll with waitFor, and
 * Picasso images also need the main looper idled with a delay. Direct server calls hold the
 * HessianService instance's monitor.
 */
package com.dortenix.bbqunhu.activity.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.dortenix.bbqunhu.activity.MainActivity;
import com.dortenix.bbqunhu.activity.MeActivity;
import com.dortenix.bbqunhu.activity.RoamActivity;
import com.dortenix.bbqunhu.activity.TaActivity;
import com.dortenix.bbqunhu.activity.message.MessageBaseActivity;
import com.dortenix.bbqunhu.bean.CityBean;
import com.dortenix.bbqunhu.service.MService;
import com.example.pulltorefresh.PullToRefreshView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** People: nearby, filter and search, a user's homepage, my info. */
@RunWith(AppTestRunner.class)
public class PeopleTest extends AppTestBase {
	/**
	 * Fixed when the class loads; person() subtracts an age from it, so age 24 becomes a birthday
	 * on 1 January of YEAR - 24.
	 */
	private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

	/**
	 * Set by tab(); tests use it to switch tabs and to reach whichever tab activity is current.
	 */
	private MainActivity main;

	/** An account as registration makes it, born on 1 January age years ago. */
	private User person(String phone, String name, String gender, int age, double lng, double lat) {
		// A birthday on 1 January means the person has already turned the given age on any day of
		// YEAR, so age-range checks do not depend on today's date. Every account uses the password
		// secret, which tab() logs in with.
		return newUser(phone, "secret", name, gender, (YEAR - age) + "-01-01", lng, lat);
	}


	/**
	 * The PNG is size by size pixels, so the file length depends on size; the wall test writes 32
	 * for the picked picture and 16 for the cropped one.
	 */
	private static File picture(File file, int size) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** The user's own edit of their info (u as the server gave it to them), made on the server. */
	private User edit(User u) {
		HessianService service = server.getService();
		synchronized (service) {
			// The updated user comes back as the call's result.
			return (User) service.modifyUserInfo(u).getResult();
		}
	}

	/** The app's user (13800000001) logged in, on the main tabs with the given tab showing. */
	private Activity tab(String tag) {
		startServices();
		// 13800000001 must already exist on the server, so tests create it with person() before
		// calling this.
		login("13800000001", "secret");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Switching by tag creates that tab's activity, which getCurrentActivity then returns.
		main.getTabHost().setCurrentTabByTag(tag);
		return main.getCurrentActivity();
	}

	private ListView shown(final Activity a) {
		waitFor("a list", new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) a.findViewById(R.id.taListView);
				// The list counts as shown once the view exists and has an adapter.
				return list != null && list.getAdapter() != null;
			}
		});
		return (ListView) a.findViewById(R.id.taListView);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items come from the adapter, so rows outside the visible area count too.
			names.add(((User) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private void waitForNames(final ListView list, final String... names) {
		waitFor(Arrays.toString(names), new Callable<Boolean>() {
			public Boolean call() {
				// The names must match exactly, order included.
				return names(list).equals(Arrays.asList(names));
			}
		});
	}

	/** The head portrait of the list's row for position, bound into convertView. */
	private static Object portrait(ListView list, int position, View convertView) {
		// Passing convertView hands getView a recycled row, as scrolling would, so a test can see
		// what rebinding leaves in the portrait.
		return ((ImageView) list.getAdapter().getView(position, convertView, list).findViewById(R.id.headPortrait))
				.getDrawable();
	}

	private static void tapRow(AbsListView list, int position) {
		// The built row serves as the clicked view and position also serves as the id, so
		// listeners that read either one get the same number.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}



	private void waitForToast(final String text) {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(lastToast());
			}
		});
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The homepage the app opened, once the server's answer shows it. */
	private HomepageActivity homepage() {
		final HomepageActivity home = next(HomepageActivity.class);
		waitFor("homepage", new Callable<Boolean>() {
			public Boolean call() {
				// next() returns the activity at once, but its main layout becomes visible only
				// after the user's data arrives.
				return home.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE;
			}
		});
		return home;
	}

	@Test
	public void nearbyUsersComeInDistanceOrderPageOnPullRoamToACityAndOpenAHomepage() {
		// Ann is the app's user at LNG, LAT. The others lie east of her by 0.05, 0.001 and 0.01
		// degrees and are created out of order, so only sorting can put Near, Mid, Far first.
		person("13800000001", "Ann", "0", 30, LNG, LAT);
		person("13800000002", "Far", "1", 30, LNG + 0.05, LAT);
		person("13800000003", "Near", "0", 30, LNG + 0.001, LAT);
		person("13800000004", "Mid", "1", 30, LNG + 0.01, LAT);
		User shanghai = person("13800000005", "Shanghai", "1", 30, 121.47, 31.23);
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
		HessianService service = server.getService();
		// As Shanghai's user, the test creates a group named Bund at that spot and posts one
		// record with a PNG, which the homepage shows later.
		synchronized (service) {
			Address place = new Address();
			place.setLongitude("121.47");
			place.setLatitude("31.23");
			String group = ((Group) service.createGroup(place, shanghai.getUserNum(), "Bund", "by the river", "1", null)
					.getResult()).getGroupNumber();
			service.releaseGroupRecord(shanghai.getUserNum(), shanghai.getUserToken(), group, "121.47", "31.23",
					"Hello from the Bund", Arrays.asList(picture.toByteArray()));
		}
		for (int i = 10; i < 30; i++) {
			// This adds twenty users, Z10 to Z29, each 0.01 degree further east past LNG + 1: Z10
			// sits at LNG + 1.1 and Z29 at LNG + 1.29. The test expects all of them after Far and
			// before Shanghai.
			newUser("138000000" + i, "secret", "Z" + i, "0", "1990-01-01", LNG + 1 + i * 0.01, LAT);
		}
		TaActivity ta = (TaActivity) tab("ta");
		ListView list = shown(ta);
		assertEquals(Arrays.asList("Near", "Mid", "Far"), names(list).subList(0, 3));
		// Page one holds 20 people: Near, Mid, Far and Z10 to Z26. Ann herself is not listed.
		assertEquals(20, list.getAdapter().getCount());

		list.setSelection(19);
		idle();
		// a pull while the network is down fails; the next pull asks page 2 again
		offline(true);
		pull((PullToRefreshView) ta.findViewById(R.id.main_pull_refresh_view), 1000, 100);
		waitForToast(ta.getString(R.string.netFail));
		offline(false);
		pull((PullToRefreshView) ta.findViewById(R.id.main_pull_refresh_view), 1000, 100);
		// The tab activity is looked up again on each poll; page two has arrived once the adapter
		// holds more than 20.
		waitFor("page 2", new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) main.getCurrentActivity().findViewById(R.id.taListView)).getAdapter().getCount() > 20;
			}
		});
		// Page two adds the last four, ending with the distant Shanghai, for 24 in all, so the
		// failed pull added nothing.
		assertEquals(Arrays.asList("Z27", "Z28", "Z29", "Shanghai"), names(list).subList(20, 24));
		assertEquals(24, list.getAdapter().getCount());

		ta.findViewById(R.id.roam).performClick();
		RoamActivity roam = next(RoamActivity.class);
		ListView cities = (ListView) roam.findViewById(R.id.hotCities);
		// Row 1 of the hot cities is Shanghai; tapping it makes the list reload so that Shanghai
		// comes first.
		assertEquals("上海", ((CityBean) cities.getAdapter().getItem(1)).getName());
		tapRow(cities, 1);
		waitFor("Shanghai first", new Callable<Boolean>() {
			public Boolean call() {
				ListView l = (ListView) main.getCurrentActivity().findViewById(R.id.taListView);
				return "Shanghai".equals(((User) l.getAdapter().getItem(0)).getName());
			}
		});
		assertEquals("上海", text(ta, R.id.cityName));

		list = (ListView) ta.findViewById(R.id.taListView);
		tapRow(list, 0);
		HomepageActivity home = homepage();
		assertEquals("Shanghai", text(home, R.id.userName));
		// The wall holds the one picture and the record shown is the one posted in setup.
		assertEquals(1, ((GridView) home.findViewById(R.id.photoWall)).getAdapter().getCount());
		assertEquals("Hello from the Bund", text(home, R.id.recordContent));
		final ImageView recordImage = (ImageView) home.findViewById(R.id.recordImage);
		waitFor("the record's picture", new Callable<Boolean>() {
			public Boolean call() {
				// Picasso hands its results over in batches after a short delay.
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				return recordImage.getDrawable() != null;
			}
		});
		assertEquals("Bund", ((Group) ((ListView) home.findViewById(R.id.groupListView)).getAdapter().getItem(0)).getName());
		// A stranger's message button shows this label; the follow test checks that it changes for
		// a friend.
		assertEquals("打招呼", text(home, R.id.message));
	}

	@Test
	public void aSearchBySexAndAgeFindsJustTheMatchingUsersAndThePickersNarrowIt() {
		// Only the women aged 24 match the later search for women aged 23-26: Amy, Dot and Eve.
		// Bea is 30 and Carl is a man.
		person("13800000001", "Ann", "0", 30, LNG, LAT);
		User amy = person("13800000002", "Amy", "0", 24, LNG + 0.01, LAT);
		person("13800000003", "Bea", "0", 30, LNG + 0.02, LAT);
		person("13800000004", "Carl", "1", 24, LNG + 0.03, LAT);
		User dot = person("13800000005", "Dot", "0", 24, LNG + 0.04, LAT);
		person("13800000006", "Eve", "0", 24, LNG + 0.05, LAT);
		amy.setProfessional("3");
		// The portrait checks below rely on null leaving Amy's images as registered, while the
		// empty list clears Dot's.
		amy.setImages(null);
		edit(amy);
		dot.setProfessional("3");
		// With a birthday on 1 August, 25 years back, Dot is 24 or 25 depending on today, so she
		// stays in range, but her sign is no longer that of 1 January.
		dot.setBirthday((YEAR - 25) + "-08-01");
		dot.setImages(new ArrayList<Image>());
		edit(dot);
		TaActivity ta = (TaActivity) tab("ta");
		shown(ta);
		ta.findViewById(R.id.filter).performClick();
		SearchActivity search = next(SearchActivity.class);
		search.findViewById(R.id.womanLayout).performClick();
		search.findViewById(R.id.ageLayout).performClick();
		sheetItem("23-26");
		search.findViewById(R.id.confirmLayout).performClick();
		SearchTaResultActivity result = next(SearchTaResultActivity.class);
		final ListView found = shown(result);
		// Results keep distance order.
		assertEquals(Arrays.asList("Amy", "Dot", "Eve"), names(found));
		// Dot has no portrait: bound to a row that showed Amy's, the row shows the default
		waitFor("Amy's portrait", new Callable<Boolean>() {
			public Boolean call() {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				// The test first makes sure Amy's row shows her downloaded portrait; only then
				// does reusing that row for Dot prove that the default replaces a stale picture.
				return portrait(found, 0, null) != app.getBigRoundnessBg();
			}
		});
		View amysRow = found.getAdapter().getView(0, null, found);
		assertSame(app.getBigRoundnessBg(), portrait(found, 1, amysRow));

		search.findViewById(R.id.constellationLayout).performClick();
		ConstellationActivity constellations = next(ConstellationActivity.class);
		ListView list = (ListView) constellations.findViewById(R.id.listView);
		// Item 10 is the sign of Amy's 1 January birthday and not of Dot's 1 August one.
		assertEquals("摩羯座", list.getAdapter().getItem(10));
		tapRow(list, 10);
		constellations.findViewById(R.id.back).performClick();
		search.findViewById(R.id.professionLayout).performClick();
		ProfessionActivity professions = next(ProfessionActivity.class);
		// Row 3 is profession 3, whose label is checked below.
		tapRow((ListView) professions.findViewById(R.id.listView), 3);
		professions.findViewById(R.id.back).performClick();
		// idle() delivers the picks made on the two screens that were just closed.
		idle();
		assertEquals("摩羯座", text(search, R.id.constellation));
		assertEquals("商业/服务业/个体经营", text(search, R.id.profession));
		search.findViewById(R.id.confirmLayout).performClick();
		// All conditions together leave only Amy: Dot shares the profession but not the sign.
		assertEquals(Arrays.asList("Amy"), names(shown(next(SearchTaResultActivity.class))));
	}

	@Test
	public void followingMakesAFriendWhoGetsAChatAndBlacklistingHidesFromNearby() {
		User me = person("13800000001", "Ann", "0", 30, LNG, LAT);
		person("13800000002", "Bob", "1", 30, LNG + 0.01, LAT);
		person("13800000003", "Cid", "1", 30, LNG + 0.02, LAT);
		TaActivity ta = (TaActivity) tab("ta");
		ListView list = shown(ta);
		// Row 0 is Bob, the nearest user.
		tapRow(list, 0);
		final HomepageActivity bob = homepage();
		bob.findViewById(R.id.attentionLayout).performClick();
		waitForToast("成为朋友");
		waitFor("the friend's buttons", new Callable<Boolean>() {
			public Boolean call() {
				// The attention label changes only when the follow reply arrives.
				return "取消朋友".equals(text(bob, R.id.attention));
			}
		});
		// the address book's friends (AB2Friend, "queryUserFrients2": type 3) as the server answers them
		HessianService service = server.getService();
		synchronized (service) {
			List<?> friends = (List<?>) service.queryUserFrients(me.getUserNum(), String.valueOf(LNG),
					String.valueOf(LAT), 1, 3, null).getResult();
			assertEquals(1, friends.size());
			assertEquals("Bob", ((User) friends.get(0)).getName());
		}
		// As a friend, Bob's message button now opens a chat.
		assertEquals("发消息", text(bob, R.id.message));
		bob.findViewById(R.id.messageLayout).performClick();
		next(MessageBaseActivity.class);

		// Row 1 of the same list is Cid.
		tapRow(list, 1);
		HomepageActivity cid = homepage();
		cid.findViewById(R.id.blackLayout).performClick();
		waitForToast("添加到黑名单中");
		pull((PullToRefreshView) ta.findViewById(R.id.main_pull_refresh_view), 100, 1100);
		// After a refresh Bob is the only one listed, so the blacklisted Cid is gone from Ann's
		// nearby list.
		waitForNames((ListView) ta.findViewById(R.id.taListView), "Bob");
	}

	@Test
	public void anEditedNameAndProfessionComeBackFromTheServerAndMServiceKeepsThem() {
		person("13800000001", "Ann", "0", 30, LNG, LAT);
		MeActivity me = (MeActivity) tab("me");
		me.findViewById(R.id.userInfoLayout).performClick();
		final HomepageActivity home = homepage();
		home.findViewById(R.id.settingsLayout).performClick();
		InfoActivity info = next(InfoActivity.class);
		((EditText) info.findViewById(R.id.userName)).setText("Anna");
		info.findViewById(R.id.professionalLayout).performClick();
		PPActivity pp = next(PPActivity.class);
		// Profession row 3 and the typed position are set before going back, and idle() hands both
		// to InfoActivity.
		tapRow((ListView) pp.findViewById(R.id.listView), 3);
		((EditText) pp.findViewById(R.id.position)).setText("Chef");
		pp.findViewById(R.id.back).performClick();
		idle();
		info.findViewById(R.id.saveLayout).performClick();
		// The homepage under the info screen shows the new name once the save's reply arrives.
		waitFor("the new name", new Callable<Boolean>() {
			public Boolean call() {
				return "Anna".equals(text(home, R.id.userName));
			}
		});
		assertEquals("商业/服务业/个体经营", text(home, R.id.professionalVal));
		assertEquals("Chef", text(home, R.id.position));
		// MService keeps the new values both in its current user and in what queryUserBean
		// returns.
		User kept = MService.getMServiceInstance().getCurrentUser();
		assertEquals("Anna", kept.getName());
		assertEquals("3", kept.getProfessional());
		assertEquals("Anna", MService.getMServiceInstance().queryUserBean().getName());
	}

	@Test
	public void aNameOverItsLimitAndASearchWithoutConditionsAreRefusedBeforeAnyRequest() {
		User ann = person("13800000001", "Ann", "0", 30, LNG, LAT);
		MeActivity me = (MeActivity) tab("me");
		me.findViewById(R.id.userInfoLayout).performClick();
		homepage().findViewById(R.id.settingsLayout).performClick();
		InfoActivity info = next(InfoActivity.class);
		((EditText) info.findViewById(R.id.userName)).setText("ABCDEFGHIJKLMNOPQRSTU");
		Dialog shown = ShadowDialog.getLatestDialog();
		info.findViewById(R.id.saveLayout).performClick();
		assertEquals(info.getString(R.string.nameMaxLength), lastToast());
		// If this dialog is still the latest after saving, no request dialog was shown.
		assertSame("no request is made", shown, ShadowDialog.getLatestDialog());

		main.getTabHost().setCurrentTabByTag("ta");
		main.getCurrentActivity().findViewById(R.id.filter).performClick();
		SearchActivity search = next(SearchActivity.class);
		// With no condition picked, confirming only toasts and starts nothing.
		search.findViewById(R.id.confirmLayout).performClick();
		assertEquals("请选择条件", lastToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		idle();
		HessianService service = server.getService();
		synchronized (service) {
			// After pending work has run, the server still has the name Ann, so the over-long name
			// never reached it.
			assertEquals("Ann", ((User) service.queryUserInfo(ann.getUserNum(), null, null, null).getResult()).getName());
		}
	}

	@Test
	public void aPhotoPickedForTheWallIsSentAndADeletedOneDropped() throws Exception {
		User ann = person("13800000001", "Ann", "0", 30, LNG, LAT);
		MeActivity me = (MeActivity) tab("me");
		me.findViewById(R.id.userInfoLayout).performClick();
		homepage().findViewById(R.id.settingsLayout).performClick();
		final InfoActivity info = next(InfoActivity.class);
		GridView wall = (GridView) info.findViewById(R.id.photoWall);
		tapRow(wall, 1);
		sheetItem("从相册选择");
		// This 32-pixel picture is what the gallery returns.
		File picked = picture(new File(app.getCacheDir(), "picked.png"), 32);
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		// the crop screen writes the cropped picture where it is asked to
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		// The crop intent's EXTRA_OUTPUT URI names the file to write; a 16-pixel PNG is written
		// there before the crop returns OK.
		File cropped = picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 16);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// The wall now has three cells, one of them the new picture.
		assertEquals(3, wall.getAdapter().getCount());
		tapRow(wall, 1);
		// Confirming the dialog removes a photo from the wall.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		info.findViewById(R.id.saveLayout).performClick();
		// The screen finishes once the save has been answered.
		waitFor("saved", new Callable<Boolean>() {
			public Boolean call() {
				return info.isFinishing();
			}
		});
		HessianService service = server.getService();
		synchronized (service) {
			List<Image> images = ((User) service.queryUserInfo(ann.getUserNum(), null, null, null).getResult()).getImages();
			assertEquals(1, images.size());
			// The single stored image has the cropped file's byte length as its size, so the
			// cropped file is what was uploaded, not the picked one.
			assertEquals(String.valueOf(cropped.length()), images.get(0).getSize());
		}
	}
}
