/*
 * Drives the group tab and its screens under Robolectric, against the server and helpers that
 * AppTestBase supplies. Groups are made straight on the server through the service, always while
 * holding the service's monitor, before the app is started and logged in by groupTab. The host
 * Geocoder shadow is fed through the static HostGeocoder.places list, which the place-picking
 * screens then read. Each test waits on the UI with waitFor instead of assuming that a request has
 * finished. Pages hold twenty items, as the counts asserted in the paging tests show.
 */
package com.dortenix.bbqunhu.activity.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Geocoder;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.services.core.PoiItem;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.GroupTag;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.User;
import com.calnotia.modules.hessian.server.HessianService;
import com.dortenix.bbqunhu.AppTestBase;
import com.dortenix.bbqunhu.AppTestRunner;
import com.dortenix.bbqunhu.HostGeocoder;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.GroupActivity;
import com.dortenix.bbqunhu.activity.MainActivity;
import com.dortenix.bbqunhu.activity.RoamActivity;
import com.dortenix.bbqunhu.bean.CityBean;
import com.dortenix.bbqunhu.bean.UserBean;
import com.dortenix.bbqunhu.core.BaseDataBase;
import com.dortenix.bbqunhu.service.MService;
import com.example.pulltorefresh.PullToRefreshView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import org.gmarz.googleplaces.models.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The group tab: nearby groups, roaming, searching and creating a group. */
@RunWith(AppTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class GroupsTest extends AppTestBase {

	/**
	 * Creator of every group made by group(); made lazily on the first call, so its location is
	 * that call's coordinates, and withoutPictures needs it set.
	 */
	private User owner;

	/** The app's user logged in, MainActivity up and the group tab shown. */
	private GroupActivity groupTab() throws Exception {
		// The user is also written to the local database, so the app's helper is queried after the
		// services are started and the login is done.
		User me = newUser("13800000001", "secret1", "Ann", "0", "1990-01-01", LNG, LAT);
		startServices();
		login("13800000001", "secret1");
		BaseDataBase db = MService.getMServiceInstance().getHelper();
		db.getUserDao().createOrUpdate(UserBean.userToUserBean(me));
		// setup() drives the activity through create, start and resume, so the tab host exists
		// before a tab is picked by its tag.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getTabHost().setCurrentTabByTag("group");
		return (GroupActivity) main.getCurrentActivity();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.lsComposer);
	}

	/** A group of another user's at a place of (lng, lat), made on the server. */
	private Group group(String name, String intro, double lng, double lat) {
		// Each group made here gets a place name of its own, so groups made by this overload never
		// share a place; only the five-argument form can put two groups at one place.
		return group(name, intro, name + " 所在地", lng, lat);
	}

	private Group group(String name, String intro, String place, double lng, double lat) {
		HessianService service = server.getService();
		// Every call on the service holds its monitor, so these calls never interleave with other
		// code that locks the same object.
		synchronized (service) {
			if (owner == null) {
				owner = newUser("13800000009", "secret9", "Bob", "1", "1988-05-05", lng, lat);
			}
			Address a = new Address();
			a.setName(place);
			a.setLongitude(String.valueOf(lng));
			a.setLatitude(String.valueOf(lat));
			// The Address carries its coordinates as strings; the result is cast to Group on the
			// expectation that creation succeeds.
			return (Group) service.createGroup(a, owner.getUserNum(), name, intro, "1", null).getResult();
		}
	}

	private static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every item must be a Group; an adapter of places would throw a ClassCastException
			// here.
			names.add(((Group) adapter.getItem(i)).getName());
		}
		return names;
	}

	/** The adapter of a screen's list once the server's answer has filled it. */
	private ListAdapter listed(final Activity screen, final int id) {
		// This waits only until an adapter is set, not for a given count, so callers assert counts
		// themselves or wait again.
		waitFor("the list", new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) screen.findViewById(id)).getAdapter() != null;
			}
		});
		return ((ListView) screen.findViewById(id)).getAdapter();
	}

	/** Step one of creating a group, from the group tab. */
	private CreateGroup_1_Activity createGroupStep1() throws Exception {
		// Goes through a freshly logged-in group tab, so each call also creates the test user and
		// starts the services.
		groupTab().findViewById(R.id.createGroup).performClick();
		return next(CreateGroup_1_Activity.class);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void nameShown(final Activity assign) {
		waitFor("the point's name", new Callable<Boolean>() {
			public Boolean call() {
				// The name layout becoming visible marks the end of the reverse lookup; once it is
				// shown it stays shown, so this only detects the first lookup on a screen.
				return assign.findViewById(R.id.addressNameLayout).getVisibility() == View.VISIBLE;
			}
		});
	}

	/** Places the host's Geocoder knows around the device, all in one postal area. */
	private void hostPlaces() {
		// Two places share postal code 100006; passing a null code instead sends the create flow
		// to the Google screens, as withoutACityCodeGooglesScreensPickThePlace shows.
		hostPlaces("100006", "天安门", "故宫");
	}

	private void hostPlaces(String postalCode, String... names) {
		List<android.location.Address> places = new ArrayList<android.location.Address>();
		for (int i = 0; i < names.length; i++) {
			android.location.Address a = new android.location.Address(Locale.CHINA);
			a.setFeatureName(names[i]);
			a.setAddressLine(0, "北京市东城区" + names[i]);
			a.setAdminArea("北京市");
			a.setLocality("北京市");
			a.setPostalCode(postalCode);
			// The places step north by 0.00005 each at one longitude, so list order is index
			// order; with 45 names the last lies at LAT + 0.0022.
			a.setLatitude(LAT + 0.00005 * i);
			a.setLongitude(LNG + 0.001);
			places.add(a);
		}
		// Replaces the static list the HostGeocoder shadow serves; tests later clear it to make a
		// point unknown to the lookup.
		HostGeocoder.places = places;
	}

	/** The group's creator takes all of its pictures away. */
	private void withoutPictures(Group g) {
		HessianService service = server.getService();
		synchronized (service) {
			Group in = new Group();
			// The number, name and intro are carried over unchanged with an empty image list, so
			// only the pictures differ; owner must already exist.
			in.setGroupNumber(g.getGroupNumber());
			in.setName(g.getName());
			in.setIntroduce(g.getIntroduce());
			in.setImages(new ArrayList<Image>());
			// Result code "1" is the success the test requires before going on.
			assertEquals("1", service.modifyGroupInfo(in, owner.getUserNum(), owner.getUserToken()).getResultCode());
		}
	}


	/** Pulls a list's footer up as a finger does, and waits until it stops spinning. */
	private void pullUp(final PullToRefreshView pull) {
		// Calls the view's private footerRefreshing by reflection, which starts the same load a
		// finger's pull-up would.
		ReflectionHelpers.callInstanceMethod(pull, "footerRefreshing");
		waitFor("the footer done", new Callable<Boolean>() {
			public Boolean call() {
				// Done means the footer's progress view is no longer visible, which must hold
				// after a failed load as well as after a successful one.
				return pull.findViewById(R.id.pull_to_load_progress).getVisibility() != View.VISIBLE;
			}
		});
	}

	/** A failed pull-up on a list of 20 groups, then one that loads the rest. */
	private void pagesAfterAFailedPull(Activity screen, int all) {
		ListAdapter adapter = listed(screen, R.id.searchResultListView);
		// A first page of twenty; the offline pull must fail and stop spinning, and the online
		// pull must ask for that same page, so the count ends at all and not at 20.
		assertEquals(20, adapter.getCount());
		PullToRefreshView pull = (PullToRefreshView) screen.findViewById(R.id.main_pull_refresh_view);
		offline(true);
		pullUp(pull);
		offline(false);
		pullUp(pull);
		assertEquals(all, adapter.getCount());
	}

	/** Filters a list of places P0, P1 ... by "P1", loads its next page meanwhile and clears the filter. */
	private void pagedWhileFiltered(Activity screen, int all) {
		final ListAdapter adapter = listed(screen, R.id.placeListView);
		EditText keyword = (EditText) screen.findViewById(R.id.keyword);
		// "P1" matches P1 and P10 to P19, which gives 11 whatever the first page's size, as long
		// as it reaches P19.
		keyword.setText("P1");
		assertEquals(11, adapter.getCount());
		((PullToRefreshView.OnFooterRefreshListener) screen).onFooterRefresh(
				(PullToRefreshView) screen.findViewById(R.id.main_pull_refresh_view));
		waitFor("the next page", new Callable<Boolean>() {
			public Boolean call() {
				// 31 is the 11 matches plus the next page's twenty places, added to the shown list
				// without passing through the filter.
				return adapter.getCount() == 31;
			}
		});
		keyword.setText("");
		// Clearing the filter must show everything loaded so far: 45 on the nearby screen and 40
		// on Google's, as the callers pass.
		assertEquals(all, adapter.getCount());
	}

	private static void typeAndClear(Activity places) {
		EditText keyword = (EditText) places.findViewById(R.id.keyword);
		// Typing and then clearing runs the keyword's handling on both a non-empty and an empty
		// text, with whatever the list holds.
		keyword.setText("天");
		keyword.setText("");
	}

	private static String[] numbered(int n) {
		String[] names = new String[n];
		for (int i = 0; i < n; i++) {
			// Names P0, P1 ... P(n-1), so that pagedWhileFiltered's "P1" filter picks out a known
			// set.
			names[i] = "P" + i;
		}
		return names;
	}

	@Test
	public void nearbyGroupsComeInDistanceOrderAndPageOnPull() throws Exception {
		// Groups are made farthest first (G24 at LNG + 0.24 down to G0 at LNG), so creation order
		// is the reverse of distance order and a list in distance order cannot come from creation
		// order.
		for (int i = 24; i >= 0; i--) {
			group("G" + i, "near", LNG + i * 0.01, LAT);
		}
		final GroupActivity tab = groupTab();
		final ListAdapter adapter = listed(tab, R.id.lsComposer);
		List<String> expected = new ArrayList<String>();
		// The first page must be the twenty nearest, G0 to G19.
		for (int i = 0; i < 20; i++) {
			expected.add("G" + i);
		}
		assertEquals(expected, names(adapter));

		// a pull with no network fails; the next one asks that page again
		PullToRefreshView pull = (PullToRefreshView) tab.findViewById(R.id.main_pull_refresh_view);
		offline(true);
		pullUp(pull);
		offline(false);
		// The offline pull-up fails; the direct call must then fetch page 2 (G20 to G24) with none
		// skipped or repeated.
		tab.onFooterRefresh(pull);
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

	@Test
	public void roamingToACityListsItsGroupsAndEndingItReturnsHome() throws Exception {
		group("Home", "near", LNG + 0.01, LAT);
		// Coordinates in the city chosen below, far from the device, so Bund only tops the list
		// while roaming.
		group("Bund", "far", 121.47, 31.23);
		final GroupActivity tab = groupTab();
		final ListAdapter adapter = listed(tab, R.id.lsComposer);
		assertEquals("Home", names(adapter).get(0));

		tab.findViewById(R.id.roam).performClick();
		RoamActivity roam = next(RoamActivity.class);
		ListView hot = (ListView) roam.findViewById(R.id.hotCities);
		// The hot-city list's second row must be 上海; that row is clicked next.
		assertEquals("上海", ((CityBean) hot.getAdapter().getItem(1)).getName());
		shadowOf(hot).performItemClick(1);
		waitFor("Shanghai's groups", new Callable<Boolean>() {
			public Boolean call() {
				return names(adapter).get(0).equals("Bund");
			}
		});
		assertEquals("上海", text(tab, R.id.cityName));

		tab.findViewById(R.id.roam).performClick();
		// Choosing the current place ends roaming; the list returns to nearby groups and the city
		// bar is hidden.
		next(RoamActivity.class).findViewById(R.id.currentPlaceLayout).performClick();
		waitFor("home", new Callable<Boolean>() {
			public Boolean call() {
				return names(adapter).get(0).equals("Home");
			}
		});
		assertEquals(View.GONE, tab.findViewById(R.id.cityLayout).getVisibility());
	}

	@Test
	public void aKeywordSearchAndATagSearchFindTheirGroups() throws Exception {
		group("Foodies", "城里的美食一起吃", LNG + 0.01, LAT);
		Group runners = group("Runners", "每周末一起跑步", LNG + 0.02, LAT);
		group("Readers", "读书会", LNG + 0.03, LAT);
		GroupActivity tab = groupTab();
		listed(tab, R.id.lsComposer);
		// a group without pictures still has its row
		withoutPictures(runners);
		tab.findViewById(R.id.searchGroup).performClick();
		SearchGroupActivity search = next(SearchGroupActivity.class);
		ListView classes = (ListView) search.findViewById(R.id.primaryClassificationListView);
		listed(search, R.id.primaryClassificationListView);

		search.findViewById(R.id.findGroupLayout).performClick();
		SearchGroupResultActivity byKeyword = next(SearchGroupResultActivity.class);
		((EditText) byKeyword.findViewById(R.id.keyword)).setText("Run");
		byKeyword.findViewById(R.id.search).performClick();
		assertEquals(Arrays.asList("Runners"), names(listed(byKeyword, R.id.searchResultListView)));
		ListView results = (ListView) byKeyword.findViewById(R.id.searchResultListView);
		// Builds the row with no recycled view, so a group with no images must still render its
		// name.
		View runnersRow = results.getAdapter().getView(0, null, results);
		assertEquals("Runners", ((TextView) runnersRow.findViewById(R.id.name)).getText().toString());

		// the first class's first tag, 美食
		View row = classes.getAdapter().getView(0, null, classes);
		// Each classification row holds a grid of tag buttons; the first button of the first row
		// is the tag under test.
		GridView tags = (GridView) row.findViewById(R.id.listview_item_gridview);
		TextView tag = (TextView) tags.getAdapter().getView(0, null, tags).findViewById(R.id.gridview_item_button);
		assertEquals("美食", tag.getText().toString());
		tag.performClick();
		SearchGroupResultActivity byTag = next(SearchGroupResultActivity.class);
		assertEquals("美食", ((EditText) byTag.findViewById(R.id.keyword)).getText().toString());
		// The tag opens the result screen with the tag typed in; Foodies is the only group whose
		// intro contains it.
		assertEquals(Arrays.asList("Foodies"), names(listed(byTag, R.id.searchResultListView)));
	}

	@Test
	public void aGroupsPlaceListsTheOtherGroupsThere() throws Exception {
		// Cafe and Chess share the place name Corner at one spot; Far has a place of its own.
		group("Cafe", "coffee", "Corner", LNG + 0.01, LAT);
		group("Chess", "chess", "Corner", LNG + 0.01, LAT);
		group("Far", "far", LNG + 0.05, LAT);
		GroupActivity tab = groupTab();
		ListView groups = list(tab);
		assertEquals(Arrays.asList("Cafe", "Chess", "Far"), names(listed(tab, R.id.lsComposer)));
		// Opens Cafe, the first row; the tie with Chess is settled by the list order asserted
		// above.
		groups.performItemClick(null, 0, 0);
		final GroupHomepageActivity home = next(GroupHomepageActivity.class);
		waitFor("the group's page", new Callable<Boolean>() {
			public Boolean call() {
				return home.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE;
			}
		});
		home.findViewById(R.id.placeLayout).performClick();
		PlaceSearchGroupActivity place = next(PlaceSearchGroupActivity.class);
		assertEquals("Corner", text(place, R.id.placeName));
		// The place screen lists the other groups at Corner only: Chess, with Cafe itself left out
		// and Far at another place.
		assertEquals(Arrays.asList("Chess"), names(listed(place, R.id.searchResultListView)));
	}

	@Test
	public void aGroupWithANameAndALogoIsFoundNearbyAndAmongItsCreatorsGroups() throws Exception {
		hostPlaces();
		// Made first so that the owner exists and the tab has a group; it is the only group on the
		// server until the creation succeeds.
		group("Other", "far", LNG + 0.05, LAT);
		final GroupActivity tab = groupTab();
		listed(tab, R.id.lsComposer);
		tab.findViewById(R.id.createGroup).performClick();
		CreateGroup_1_Activity step1 = next(CreateGroup_1_Activity.class);
		step1.findViewById(R.id.nearbyGroupPlaceLayout).performClick();
		NearbyGroupPlaceActivity places = next(NearbyGroupPlaceActivity.class);
		ListView placeList = (ListView) places.findViewById(R.id.placeListView);
		// 天安门 is index 0 of the host places and is expected first.
		assertEquals("天安门", ((PoiItem) listed(places, R.id.placeListView).getItem(0)).getTitle());
		placeList.performItemClick(null, 0, 0);
		// idle lets the picked place travel back to step one before its text is read.
		idle();
		assertEquals("天安门", text(step1, R.id.nearbyGroupPlaceed));
		step1.findViewById(R.id.nextLayout).performClick();
		CreateGroup_2_Activity step2 = next(CreateGroup_2_Activity.class);

		// a logo from the gallery, cropped
		((GridView) step2.findViewById(R.id.photoWall)).performItemClick(null, 0, 0);
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content)).getChildAt(1).performClick();
		File picked = new File(app.getCacheDir(), "picked.jpg");
		FileOutputStream out = new FileOutputStream(picked);
		// A real 64 by 64 JPEG is written so that the picked file can be decoded as an image.
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The first result returns the picked file; the second, empty one answers the crop that
		// follows, after which the logo is set.
		shadowOf(step2).receiveResult(shadowOf(step2).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		shadowOf(step2).receiveResult(shadowOf(step2).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent());
		((EditText) step2.findViewById(R.id.introduce)).setText("一个在天安门附近的群，大家周末一起出来走走，看看升旗，聊聊天，交个朋友，欢迎加入我们");

		step2.findViewById(R.id.createGroupLayout).performClick();
		// With no name, the create click only shows the groupName prompt and leaves the server
		// with the single group made earlier.
		assertEquals(step2.getString(R.string.groupName), lastToast());
		synchronized (server.getService()) {
			assertEquals("no group made", 1, ((List<?>) server.getService().queryGroupBySearch("", null, null, 1).getResult()).size());
		}

		((EditText) step2.findViewById(R.id.name)).setText("Flag");
		step2.findViewById(R.id.createGroupLayout).performClick();
		waitFor("the new group nearby", new Callable<Boolean>() {
			public Boolean call() {
				return names(list(tab).getAdapter()).contains("Flag");
			}
		});
		// Flag sits at LNG + 0.001, nearer than Other at LNG + 0.05, so it must be first.
		assertEquals("Flag", names(list(tab).getAdapter()).get(0));
		next(AddGroupFriendActivity.class);
		Group created;
		synchronized (server.getService()) {
			String me = MService.getMServiceInstance().getCurrentUser().getUserNum();
			// The user's first group must be the new one, with the picked place and exactly one
			// stored image.
			created = ((List<Group>) server.getService().queryUserGroups(me, 1).getResult()).get(0);
		}
		assertEquals("Flag", created.getName());
		assertEquals("天安门", created.getAddress().getName());
		assertEquals(1, created.getImages().size());
		assertTrue(created.getImages().get(0).getPath() != null);
	}

	@Test
	public void aPointOnTheMapIsReverseGeocodedIntoThePlacesName() throws Exception {
		hostPlaces();
		CreateGroup_1_Activity step1 = createGroupStep1();
		step1.findViewById(R.id.assignGroupPlaceLayout).performClick();
		AssignGroupPlaceActivity assign = next(AssignGroupPlaceActivity.class);
		((MapView) assign.findViewById(R.id.map)).getMap().getOnMapLongClickListener()
				.onMapLongClick(new com.amap.api.maps.model.LatLng(LAT + 0.002, LNG + 0.001));
		nameShown(assign);
		// The expected name is the first host place's address line with its leading 北京市 removed.
		assertEquals("东城区天安门", text(assign, R.id.addressName));
		// a second point that the lookup knows nothing of, named by hand
		HostGeocoder.places.clear();
		((MapView) assign.findViewById(R.id.map)).getMap().getOnMapLongClickListener()
				.onMapLongClick(new com.amap.api.maps.model.LatLng(LAT + 0.004, LNG + 0.002));
		nameShown(assign);
		((EditText) assign.findViewById(R.id.addressName)).setText("Gate");
		assign.findViewById(R.id.confirmLayout).performClick();
		idle();
		assertEquals("Gate", text(step1, R.id.assignGroupPlaceed));
		step1.findViewById(R.id.nextLayout).performClick();
		Address saved = (Address) next(CreateGroup_2_Activity.class).getIntent().getSerializableExtra(Address.TAG);
		// The saved latitude is the second point's, LAT + 0.004, as a string; with no place found
		// the province stays null.
		assertEquals(String.valueOf(LAT + 0.004), saved.getLatitude());
		assertNull(saved.getProvince());
	}

	@Test
	public void withoutACityCodeGooglesScreensPickThePlace() throws Exception {
		// A null postal code sends the flow to the Google screens instead.
		hostPlaces(null, "天安门", "故宫");
		CreateGroup_1_Activity step1 = createGroupStep1();
		step1.findViewById(R.id.nearbyGroupPlaceLayout).performClick();
		GoogleNearbyGroupPlaceActivity places = next(GoogleNearbyGroupPlaceActivity.class);
		assertEquals(2, listed(places, R.id.placeListView).getCount());
		((ListView) places.findViewById(R.id.placeListView)).performItemClick(null, 1, 1);
		idle();
		assertEquals("故宫", text(step1, R.id.nearbyGroupPlaceed));

		step1.findViewById(R.id.assignGroupPlaceLayout).performClick();
		GoogleAssignGroupPlaceActivity assign = next(GoogleAssignGroupPlaceActivity.class);
		GoogleMap map = ((SupportMapFragment) assign.getSupportFragmentManager().findFragmentById(R.id.googleMap)).getMap();
		map.getOnMapLongClickListener().onMapLongClick(new LatLng(LAT + 0.002, LNG + 0.001));
		// the lookup runs while its loading dialog shows
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		nameShown(assign);
		// a second point that the lookup knows nothing of, named by hand
		HostGeocoder.places.clear();
		map.getOnMapLongClickListener().onMapLongClick(new LatLng(LAT + 0.004, LNG + 0.002));
		// The name layout is still visible from the first point, so nameShown would pass at once;
		// waiting for this dialog to close is what marks the second lookup's end.
		final android.app.Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the lookup's end", new Callable<Boolean>() {
			public Boolean call() {
				return !loading.isShowing();
			}
		});
		((EditText) assign.findViewById(R.id.addressName)).setText("Gate");
		assign.findViewById(R.id.confirmLayout).performClick();
		idle();
		assertEquals("Gate", text(step1, R.id.assignGroupPlaceed));
		// Assigning a point clears the place picked from the nearby list.
		assertEquals("", text(step1, R.id.nearbyGroupPlaceed));
		step1.findViewById(R.id.nextLayout).performClick();
		Address saved = (Address) next(CreateGroup_2_Activity.class).getIntent().getSerializableExtra(Address.TAG);
		assertEquals(String.valueOf(LAT + 0.004), saved.getLatitude());
		assertNull(saved.getProvince());
	}

	@Test
	public void pullingGooglesPlacesDownReloadsTheirFirstPage() throws Exception {
		String[] names = new String[45];
		for (int i = 0; i < names.length; i++) {
			names[i] = "P" + i;
		}
		hostPlaces(null, names);
		createGroupStep1().findViewById(R.id.nearbyGroupPlaceLayout).performClick();
		GoogleNearbyGroupPlaceActivity places = next(GoogleNearbyGroupPlaceActivity.class);
		final ListAdapter adapter = listed(places, R.id.placeListView);
		PullToRefreshView pull = (PullToRefreshView) places.findViewById(R.id.main_pull_refresh_view);
		// Forty of the 45 places are loaded by the second page; the header refresh must drop back
		// to the first twenty, starting at P0.
		places.onFooterRefresh(pull);
		waitFor("page 2", new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() == 40;
			}
		});
		places.onHeaderRefresh(pull);
		waitFor("page 1 again", new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() < 40;
			}
		});
		assertEquals(20, adapter.getCount());
		assertEquals("P0", ((Place) adapter.getItem(0)).getName());
	}

	@Test
	public void placesPagedInWhileAKeywordFiltersShowWhenItIsCleared() throws Exception {
		hostPlaces("100006", numbered(45));
		createGroupStep1().findViewById(R.id.nearbyGroupPlaceLayout).performClick();
		pagedWhileFiltered(next(NearbyGroupPlaceActivity.class), 45);

		// Google's screen is built directly, because with postal code 100006 step one opens the
		// other screen.
		ActivityController<GoogleNearbyGroupPlaceActivity> google = Robolectric.buildActivity(
				GoogleNearbyGroupPlaceActivity.class).setup();
		pagedWhileFiltered(google.get(), 40);
		// closed by the system, not by its back key, the screen stops asking for places
		Thread req = ReflectionHelpers.getField(google.get(), "req");
		// destroy without a back press must still end the request thread within the five-second
		// join.
		google.pause().stop().destroy();
		req.join(5000);
		assertFalse(req.isAlive());
	}

	@Test
	public void aFailedPullUpOnTheSearchListsStopsSpinningAndTheNextAsksThatPageAgain() throws Exception {
		// All 25 groups share Corner and the intro "near", so a tag search finds all 25 and the
		// place search 24, the first group being left out of its own place's list.
		Group first = group("G0", "near", "Corner", LNG + 0.01, LAT);
		for (int i = 1; i < 25; i++) {
			group("G" + i, "near", "Corner", LNG + 0.01, LAT);
		}
		// The services start without a login; the screens are built from intents and do not pass
		// through the tab.
		startServices();
		Intent byTag = new Intent(app, SearchGroupResultActivity.class).putExtra(GroupTag.TAG, "near");
		pagesAfterAFailedPull(Robolectric.buildActivity(SearchGroupResultActivity.class, byTag).setup().get(), 25);
		Intent place = new Intent(app, PlaceSearchGroupActivity.class).putExtra(Group.TAG, first);
		pagesAfterAFailedPull(Robolectric.buildActivity(PlaceSearchGroupActivity.class, place).setup().get(), 24);
	}

	@Test
	public void leavingAGroupFromItsSettingsShowsOnTheGroupTab() throws Exception {
		Group walk = group("Walk", "near", LNG + 0.01, LAT);
		final GroupActivity tab = groupTab();
		listed(tab, R.id.lsComposer);
		synchronized (server.getService()) {
			// The test user joins through the server behind the app's back, so the tab needs a
			// header refresh to show two members.
			server.getService().joinGroup(walk.getGroupNumber(), MService.getMServiceInstance().getCurrentUser().getUserNum());
		}
		tab.onHeaderRefresh((PullToRefreshView) tab.findViewById(R.id.main_pull_refresh_view));
		members(tab, "2");
		list(tab).performItemClick(null, 0, 0);
		final GroupHomepageActivity home = next(GroupHomepageActivity.class);
		waitFor("the group's page", new Callable<Boolean>() {
			public Boolean call() {
				return home.findViewById(R.id.settingsLayout).isShown();
			}
		});
		home.findViewById(R.id.settingsLayout).performClick();
		GroupSettingsActivity settings = next(GroupSettingsActivity.class);
		settings.findViewById(R.id.loginOutGroupLayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		// Leaving from the settings must update the tab's count to one without any refresh from
		// the test.
		members(tab, "1");
	}

	private void members(final GroupActivity tab, final String count) {
		waitFor(count + " members", new Callable<Boolean>() {
			public Boolean call() {
				// The member count is compared as the string the Group holds, for the first row
				// only.
				return count.equals(((Group) list(tab).getAdapter().getItem(0)).getMemberNum());
			}
		});
	}

	@Test
	public void withoutTheServiceThePlaceScreensOpenAndTheirKeywordClears() throws Exception {
		// No service instance exists here, because this test never calls startServices.
		assertNull(MService.getMServiceInstance());
		CreateGroup_1_Activity step1 = Robolectric.buildActivity(CreateGroup_1_Activity.class).setup().get();
		step1.findViewById(R.id.nearbyGroupPlaceLayout).performClick();
		typeAndClear(next(NearbyGroupPlaceActivity.class));
		typeAndClear(Robolectric.buildActivity(GoogleNearbyGroupPlaceActivity.class).setup().get());
		step1.findViewById(R.id.assignGroupPlaceLayout).performClick();
		next(AssignGroupPlaceActivity.class);
		// The Google map screen cannot get a location and must report it with a toast, whose text
		// must equal the one asserted.
		Robolectric.buildActivity(GoogleAssignGroupPlaceActivity.class).setup();
		assertEquals("获取位置失败,请检查定位设置", lastToast());
	}
}
