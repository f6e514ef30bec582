/*
 * Runs the Me tab and the screens it opens against an in-process Hessian server under Robolectric.
 * Each test first creates users on the server. openMe then logs Ann in on the device and clicks
 * into the tab, and open or next follow each click to the screen it starts. Server state is read
 * and changed only inside synchronized blocks on the HessianService instance, so the test's own
 * calls run one at a time with the requests the app sends to that object. Results that arrive
 * asynchronously are awaited with waitFor, on a toast, a list count or a finishing flag, rather
 * than asserted at once.
 */
package com.dortenix.bbqunhu.activity.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.modules.hessian.entity.User;
import com.calnotia.modules.hessian.server.HessianService;
import com.dortenix.bbqunhu.AppTestBase;
import com.dortenix.bbqunhu.AppTestRunner;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.DeviceErrorActivity;
import com.dortenix.bbqunhu.activity.LaunchActivity;
import com.dortenix.bbqunhu.activity.MWebBrowserActivity;
import com.dortenix.bbqunhu.activity.MainActivity;
import com.dortenix.bbqunhu.activity.MeActivity;
import com.dortenix.bbqunhu.activity.ShowActivity;
import com.dortenix.bbqunhu.activity.ta.HomepageActivity;
import com.dortenix.bbqunhu.activity.ta.UpdatePswdActivity;
import com.dortenix.bbqunhu.bean.DeviceBean;
import com.dortenix.bbqunhu.core.BaseDataBase;
import com.dortenix.bbqunhu.service.MService;
import com.dortenix.bbqunhu.util.BFBroadcastUtil;
import com.dortenix.bbqunhu.util.BFMD5Util;
import com.example.pulltorefresh.PullToRefreshView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The Me tab: the user's own page, settings, blacklist, feedback, hidden mode, warnings, SMS share. */
@RunWith(AppTestRunner.class)
public class MeTest extends AppTestBase {

	/**
	 * The steps run in a fixed order: services, then login, then MainActivity setup. The Me screen
	 * is hosted inside MainActivity, so it is returned as MainActivity's current activity after
	 * the tab click, not taken from a started intent.
	 */
	private MeActivity openMe() {
		startServices();
		login("13800000001", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.me).performClick();
		return (MeActivity) main.getCurrentActivity();
	}

	/**
	 * Creates Ann on the server with the same phone and password that openMe logs in with, so it
	 * has to run before openMe.
	 */
	private User ann() {
		return newUser("13800000001", "secret1", "Ann", "0", "1990-01-01", LNG, LAT);
	}

	/**
	 * The int is the id of the view to click, not a layout resource; the screen returned is the
	 * next one the click started.
	 */
	private <T extends Activity> T open(Activity from, int layout, Class<T> type) {
		from.findViewById(layout).performClick();
		return next(type);
	}

	/**
	 * Used where a screen closes itself once an asynchronous reply comes back, so its isFinishing
	 * flag is polled rather than checked once.
	 */
	private void waitFinished(final Activity activity) {
		waitFor(activity.getClass().getSimpleName() + " closed", new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}


	/** The title and address of the web page a browser screen shows. */
	private String page(Activity web) {
		// Joins the title bar text and the WebView's last loaded URL with one space between them,
		// giving "title url", the form the assertions compare against.
		return ((TextView) web.findViewById(R.id.topTitle)).getText() + " "
				+ shadowOf((WebView) web.findViewById(R.id.mWebView)).getLastLoadedUrl();
	}

	@Test
	public void meShowsTheUserAndOpensTheirHomepageAndPages() {
		User ann = ann();
		MeActivity me = openMe();
		assertEquals("Ann", ((TextView) me.findViewById(R.id.name)).getText().toString());
		// The number is shown with a "BBID:" prefix followed by the number the server assigned.
		assertEquals("BBID:" + ann.getUserNum(), ((TextView) me.findViewById(R.id.userNumber)).getText().toString());

		HomepageActivity home = open(me, R.id.userInfoLayout, HomepageActivity.class);
		// The homepage receives the user as a Serializable extra under User.TAG, and the numbers
		// must match.
		assertEquals(ann.getUserNum(), ((User) home.getIntent().getSerializableExtra(User.TAG)).getUserNum());
		assertEquals("用户等级 http://www.app-host.example/site/self.html",
				page(open(me, R.id.userGradeLayout, MWebBrowserActivity.class)));
		assertEquals("好玩应用 http://www.app-host.example/call/apps.html",
				page(open(me, R.id.recommendAppLayout, MWebBrowserActivity.class)));
		// This only checks that the password screen opens.
		open(me, R.id.updatePswdLayout, UpdatePswdActivity.class);
		SettingsActivity settings = open(me, R.id.settingsLayout, SettingsActivity.class);
		assertEquals(me.getString(R.string.BBagreement) + " http://app.example/bbcall/user_agreement.html",
				page(open(settings, R.id.userAgreementLayout, MWebBrowserActivity.class)));
		settings.findViewById(R.id.userHelpLayout).performClick();
		idle();
		// The help screen is built from the started intent by hand, so the test holds its
		// controller and can destroy it below.
		ActivityController<MWebBrowserActivity> help = Robolectric.buildActivity(MWebBrowserActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		assertEquals("用户帮助 http://app.example/app/help.html", page(help.get()));

		// the help page closed, leaving the app finishes each screen still open
		help.destroy();
		// home and settings were opened earlier and never closed, so finishing them here shows
		// exitAllActivity reaches every screen still open.
		app.exitAllActivity();
		assertTrue(home.isFinishing());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void settingsChecksTheVersionAndClearsTheCache() throws Exception {
		ann();
		SettingsActivity settings = open(openMe(), R.id.settingsLayout, SettingsActivity.class);
		settings.findViewById(R.id.versionLayout).performClick();
		// The version check answers asynchronously, and the notversion toast is the only sign that
		// it finished.
		waitFor("version answer", new Callable<Boolean>() {
			public Boolean call() {
				return settings.getString(R.string.notversion).equals(lastToast());
			}
		});

		// the app's own cache folder, as the app started with no SD card
		File cached = new File(app.getMCacheDir(), "picture.jpg");
		// Pins the cache folder to the context's own cache directory, so the file written below is
		// the one the clear-cache action must remove.
		assertEquals(app.getCacheDir(), cached.getParentFile());
		cached.getParentFile().mkdirs();
		// 2048 bytes give a non-empty folder, so after clearing, both the file being gone and the
		// size label reading "0.00MB" show that clearing worked.
		Files.write(cached.toPath(), new byte[2048]);
		settings.findViewById(R.id.clearCacheLayout).performClick();
		assertFalse(cached.exists());
		assertEquals("0.00MB", ((TextView) settings.findViewById(R.id.clearCacheSize)).getText().toString());
	}

	@Test
	public void logoutLeadsTheNextStartToTheWelcomeScreen() throws Exception {
		User ann = ann();
		// A device past the guide.
		BaseDataBase db = OpenHelperManager.getHelper(app, BaseDataBase.class);
		db.getDeviceDao().createOrUpdate(DeviceBean.getDeviceBean(1, false, ""));
		OpenHelperManager.releaseHelper();
		SettingsActivity settings = open(openMe(), R.id.settingsLayout, SettingsActivity.class);
		// Quitting opens an action sheet, and the logout choice is picked from it by its text.
		settings.findViewById(R.id.quitLayout).performClick();
		sheetItem("退出登录");
		// Logging out goes to ShowActivity, which is also where the relaunch below must land.
		next(ShowActivity.class);
		User bob = newUser("13800000002", "secret2", "Bob", "1", "1991-02-02", LNG, LAT);
		assertNoneFetchedAfterSending(bob, ann);

		// A cold start after logout; the 2 seconds of main-looper time let LaunchActivity's
		// delayed step run before its target is checked.
		Robolectric.buildActivity(LaunchActivity.class).setup();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		next(ShowActivity.class);
		// The same check after the relaunch shows that the logged-out state outlives the restart.
		assertNoneFetchedAfterSending(bob, ann);
	}

	/** Bob writes to the logged-out Ann: the device neither fetches it nor shows a notification. */
	private void assertNoneFetchedAfterSending(User bob, User ann) {
		send(bob, ann.getUserSign(), "1", "still there?");
		// two whole passes of Receiver
		pollNow();
		pollNow();
		idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification on the device, and the message is still in Ann's server inbox, so the
		// device never took it.
		assertEquals(0, shadowOf(nm).size());
		assertEquals(1, inbox(ann).size());
	}

	@Test
	public void aBlacklistedUserCanBeTakenOffTheList() {
		User ann = ann();
		User bob = newUser("13800000002", "secret2", "Bob", "1", "1991-02-02", LNG, LAT);
		MeActivity me = openMe();
		HessianService service = server.getService();
		synchronized (service) {
			// Uses the token of the session the app logged in with, taken from MService, to act as
			// Ann on the server.
			service.pullBlack(ann.getUserNum(), MService.getMServiceInstance().getCurrentUser().getUserToken(),
					bob.getUserNum(), 1);
		}
		final BlacklistActivity blacklist = open(me, R.id.blacklistLayout, BlacklistActivity.class);
		waitFor("blacklist", new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) blacklist.findViewById(R.id.taListView);
				// The adapter is null until the first load returns, so the count is checked only
				// once an adapter exists.
				return list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		});
		ListView list = (ListView) blacklist.findViewById(R.id.taListView);
		assertEquals("Bob", ((User) list.getAdapter().getItem(0)).getName());

		// Renders a fresh row for position 0 and clicks its more button, which opens the action
		// sheet; idle lets the sheet show before an item is picked.
		list.getAdapter().getView(0, null, list).findViewById(R.id.moreLayout).performClick();
		idle();
		sheetItem("取消拉黑");
		waitFor("removal", new Callable<Boolean>() {
			public Boolean call() {
				// The empty-list toast is the sign that the removal finished and the list
				// reloaded.
				return "没有黑名单哦".equals(lastToast());
			}
		});
		assertEquals(0, list.getAdapter().getCount());
		synchronized (service) {
			// The server's own blacklist is empty too, so the removal was not only on screen.
			assertTrue(((List<?>) service.queryBlackList(ann.getUserNum(), 1).getResult()).isEmpty());
		}
	}


	@Test
	public void theBlacklistPagesOnPullAndARemovalReloadsItFromTheFirstPage() {
		User ann = ann();
		MeActivity me = openMe();
		HessianService service = server.getService();
		// 21 users is one more than the 20 rows page 1 shows, so page 2 holds exactly one row. The
		// phones run from 13900000010 to 13900000030, all different.
		for (int i = 0; i < 21; i++) {
			User u = newUser("139000000" + (10 + i), "secret", "U" + i, "1", "1991-02-02", LNG, LAT);
			synchronized (service) {
				service.pullBlack(ann.getUserNum(), MService.getMServiceInstance().getCurrentUser().getUserToken(),
						u.getUserNum(), 1);
			}
		}
		final BlacklistActivity blacklist = open(me, R.id.blacklistLayout, BlacklistActivity.class);
		final ListView list = (ListView) blacklist.findViewById(R.id.taListView);
		waitFor("page 1", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 20;
			}
		});
		PullToRefreshView pull = (PullToRefreshView) blacklist.findViewById(R.id.main_pull_refresh_view);
		offline(true);
		// The first footer load fails offline. The second, online, must bring the count to 21. Had
		// the failure moved the page on, the second call would ask for page 3, which is empty, and
		// the count would stay at 20.
		blacklist.onFooterRefresh(pull);
		waitFor("failure", new Callable<Boolean>() {
			public Boolean call() {
				return blacklist.getString(R.string.netFail).equals(lastToast());
			}
		});
		offline(false);
		blacklist.onFooterRefresh(pull);
		waitFor("page 2", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 21;
			}
		});

		// The first row is kept so that the assertions can check it is gone after the reload.
		final User first = (User) list.getAdapter().getItem(0);
		list.getAdapter().getView(0, null, list).findViewById(R.id.moreLayout).performClick();
		idle();
		sheetItem("取消拉黑");
		waitFor("reload", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 20;
			}
		});
		Set<String> shown = new HashSet<String>();
		for (int i = 0; i < 20; i++) {
			shown.add(((User) list.getAdapter().getItem(i)).getUserNum());
		}
		// 20 distinct numbers from the 20 users left show a full reload of page 1 with no rows
		// from the old pages mixed in.
		assertEquals(20, shown.size());
		assertFalse(shown.contains(first.getUserNum()));
	}

	@Test
	public void feedbackOfOnlySpacesIsRefusedBeforeAnyRequestAndAWrittenOneIsKeptByTheServer() throws Exception {
		User ann = ann();
		final FeedbackActivity feedback = open(openMe(), R.id.feedbackLayout, FeedbackActivity.class);
		EditText content = (EditText) feedback.findViewById(R.id.content);
		// Both the empty text and the text of only spaces are refused with the mustWrite toast.
		for (String text : new String[] { "", "   " }) {
			content.setText(text);
			feedback.findViewById(R.id.submitLayout).performClick();
			assertEquals(feedback.getString(R.string.mustWrite), lastToast());
		}
		// A submission shows a dialog, so having no dialog means neither refused attempt started a
		// request.
		assertNull("no request is made", ShadowDialog.getLatestDialog());

		content.setText("Please add dark mode");
		feedback.findViewById(R.id.submitLayout).performClick();
		waitFinished(feedback);
		assertEquals(feedback.getString(R.string.submitSucceed), lastToast());
		// Reads the server's private feedbacks list by reflection. Each entry has the form
		// "userNumber: text".
		Field kept = HessianService.class.getDeclaredField("feedbacks");
		kept.setAccessible(true);
		synchronized (server.getService()) {
			assertEquals(Arrays.asList(ann.getUserNum() + ": Please add dark mode"), kept.get(server.getService()));
		}
	}

	@Test
	public void hidingFromStrangersDropsTheUserFromAStrangersNearbyList() {
		User ann = ann();
		User bob = newUser("13800000002", "secret2", "Bob", "1", "1991-02-02", LNG, LAT);
		User carl = newUser("13800000003", "secret3", "Carl", "1", "1992-03-03", LNG, LAT);
		HessianService service = server.getService();
		synchronized (service) {
			// Carl attends to Ann on the server, so Ann is no stranger to him; Bob has no such
			// link.
			service.attentionUser(carl.getUserNum(), carl.getUserToken(), ann.getUserNum(), 0);
		}
		final SettingsActivity settings = open(openMe(), R.id.settingsLayout, SettingsActivity.class);
		synchronized (service) {
			// Before the change, Ann is in Bob's nearby list.
			assertTrue(nearby(service, bob).contains("Ann"));
		}
		HiddenModelActivity hidden = open(settings, R.id.hiddenModelLayout, HiddenModelActivity.class);
		hidden.findViewById(R.id.hiddenStrangerLayout).performClick();
		// The choice is saved only when the back click's dialog is confirmed.
		hidden.findViewById(R.id.back).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		waitFinished(hidden);
		idle();
		// idle lets the settings screen refresh its label after the hidden-mode screen closes.
		assertEquals("对陌生人隐身", ((TextView) settings.findViewById(R.id.hiddenModel)).getText().toString());

		synchronized (service) {
			assertFalse(nearby(service, bob).contains("Ann"));
			// Hidden from strangers: Bob no longer sees Ann, but Carl, linked to her, still does.
			assertTrue(nearby(service, carl).contains("Ann"));
		}
	}

	@SuppressWarnings("unchecked")
	private List<String> nearby(HessianService service, User viewer) {
		List<String> names = new ArrayList<String>();
		for (User u : (List<User>) service.queryUsersByPage(String.valueOf(LNG), String.valueOf(LAT),
				viewer.getUserNum(), 1).getResult()) {
			names.add(u.getName());
		}
		return names;
	}

	@Test
	public void theWarningModeChosenIsTheOneMServiceReads() {
		ann();
		final SettingsActivity settings = open(openMe(), R.id.settingsLayout, SettingsActivity.class);
		MessageWarnActivity warn = open(settings, R.id.messageWarnLayout, MessageWarnActivity.class);
		warn.findViewById(R.id.closeWarnLayout).performClick();
		// The choice takes effect when the warning screen is left with back; idle lets the
		// settings label update.
		warn.findViewById(R.id.back).performClick();
		idle();
		assertEquals("关闭", ((TextView) settings.findViewById(R.id.messageWarn)).getText().toString());

		// A new log-in keeps the mode chosen; with notifications off, a new message shows none.
		login("13800000001", "secret1");
		BFBroadcastUtil.sendBroadcast(app, MService.NOTIFICATION);
		idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void smsShareSendsTheInvitationToTheContactsPicked() {
		User ann = ann();
		// Two contacts on the phone, which phoneSendsTexts makes able to send texts.
		phoneContacts("Mum", "13900000001", "Dad", "13900000002");
		phoneSendsTexts();
		final SmsShareActivity share = open(openMe(), R.id.smsShareLayout, SmsShareActivity.class);
		ListView list = (ListView) share.findViewById(R.id.userListView);
		assertEquals(2, list.getAdapter().getCount());
		// Picks position 1, Dad, before the search below hides him.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// a search that hides the contact picked
		((EditText) share.findViewById(R.id.keyword)).setText("Mum");
		assertEquals(1, list.getAdapter().getCount());
		// with no network the share fails and the screen stays
		offline(true);
		share.findViewById(R.id.confirmLayout).performClick();
		waitFor("failure", new Callable<Boolean>() {
			public Boolean call() {
				return "分享失败".equals(lastToast());
			}
		});
		assertFalse(share.isFinishing());
		offline(false);
		share.findViewById(R.id.confirmLayout).performClick();
		// Once online, the share finishes the screen.
		waitFinished(share);

		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault())
				.getLastSentMultipartTextMessageParams();
		// The text goes to Dad, so a pick survives a search that hides the contact picked.
		assertEquals("13900000002", sms.getDestinationAddress());
		// The invitation carries Ann's name and number in the form "Ann [BBID:number]", whichever
		// part of the multipart text it falls in.
		assertTrue(String.join("", sms.getParts()).contains("Ann [BBID:" + ann.getUserNum() + "]"));
	}

	@Test
	public void aMessagePollAnsweredTwoShowsTheDeviceError() throws Exception {
		ann();
		BaseDataBase db = OpenHelperManager.getHelper(app, BaseDataBase.class);
		// This device is stored as "this-phone", so a login from another device id differs from
		// it.
		db.getDeviceDao().createOrUpdate(DeviceBean.getDeviceBean(1, false, "this-phone"));
		OpenHelperManager.releaseHelper();
		startServices();
		login("13800000001", "secret1");
		Robolectric.buildActivity(MainActivity.class).setup();
		HessianService service = server.getService();
		// Ann logs in from "other-phone" with the MD5 of her password, which takes over her
		// session on the server.
		synchronized (service) {
			service.login2("13800000001", BFMD5Util.Md5("secret1"), String.valueOf(LNG), String.valueOf(LAT),
					"other-phone", "r1#100");
		}
		// The next poll finds the other login and starts a screen, which waitFor watches for.
		pollNow();
		waitFor("device error", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		next(DeviceErrorActivity.class);
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals("您的账号已在其他设备登录", ((TextView) error.findViewById(R.id.content)).getText().toString());
		View confirm = error.findViewById(R.id.confirm);
		confirm.performClick();
		// Confirming closes the dialog and leads on to ShowActivity.
		assertFalse(error.isShowing());
		next(ShowActivity.class);
		// Two more polls start nothing, so the error is not raised again once the user has been
		// sent out.
		pollNow();
		pollNow();
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
