/*
 * Runs the app's start against the test server from AppTestBase. Each test sets up LaunchActivity,
 * starts the services and advances the main looper, then takes each started activity in turn with
 * next(). launchToWelcome pages the guide to its last page and clicks it; logIn fills the two
 * fields and clicks the log-in layout. serverVersion() returns 101 for every test here, and the
 * stored-token test reads that number back from the update offer's title.
 */
package com.dortenix.bbqunhu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotia.modules.hessian.entity.User;
import com.dortenix.bbqunhu.AppTestBase;
import com.dortenix.bbqunhu.AppTestRunner;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.DeviceBean;
import com.dortenix.bbqunhu.bean.UserBean;
import com.dortenix.bbqunhu.core.BaseDataBase;
import com.dortenix.bbqunhu.service.MService;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** The app's start: splash, guide, welcome and log-in, main tabs. */
@RunWith(AppTestRunner.class)
public class StartTest extends AppTestBase {

	/**
	 * The device row must not exist yet, since a first run is what leads through the guide.
	 */
	private ShowActivity launchToWelcome() throws Exception {
		Robolectric.buildActivity(LaunchActivity.class).setup();
		startServices();
		// Runs messages posted with up to two seconds' delay, so the launch screen's start of the
		// next activity has happened before next() looks for it.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		GuidanceActivity guide = next(GuidanceActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewPager);
		int last = pager.getAdapter().getCount() - 1;
		// Jumps to the last page without smooth scrolling; idle() then lays it out so its page
		// view can be found among the pager's children and clicked.
		pager.setCurrentItem(last, false);
		idle();
		ImageView page = (ImageView) pager.getChildAt(last).findViewById(R.id.bgImg);
		page.performClick();
		return next(ShowActivity.class);
	}

	/**
	 * Only fills and clicks; the server answers asynchronously, so callers wait for the outcome
	 * themselves.
	 */
	private void logIn(ShowActivity show, String account, String password) {
		((EditText) show.findViewById(R.id.account)).setText(account);
		((EditText) show.findViewById(R.id.passWord)).setText(password);
		show.findViewById(R.id.loginLayout).performClick();
	}

	@Test
	public void firstRunGoesThroughTheGuideAndALogInReachesTheFiveTabs() throws Exception {
		final User user = newUser("13800000001", "secret1", "Ann", "0", "1990-01-01", LNG, LAT);
		ShowActivity show = launchToWelcome();
		// Reaching the welcome screen must already have stored device row 1.
		assertNotNull(show.getHelper().getDeviceDao().queryForId(1));

		logIn(show, "13800000001", "secret1");
		// The log-in answer arrives asynchronously, so the test polls until some activity has been
		// started.
		waitFor("main", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		MainActivity main = next(MainActivity.class);
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		// MessageActivity is the tab shown first.
		assertTrue(main.getCurrentActivity() instanceof MessageActivity);
		UserBean stored = MService.getMServiceInstance().getHelper().getUserDao().queryForId(1);
		assertEquals(user.getUserNum(), stored.getUserNum());
		// The stored user must carry the token that the log-in returned.
		assertNotNull(stored.getUserToken());
	}

	@Override
	protected int serverVersion() {
		return 101;
	}

	@Test
	public void aStoredTokenGoesThroughTheVersionCheckToTheTabs() throws Exception {
		User user = newUser("13800000001", "secret1", "Ann", "0", "1990-01-01", LNG, LAT);
		// Seeds device row 1 and the user with its token before launch, so LaunchActivity finds a
		// stored log-in; releaseHelper balances the getHelper count.
		BaseDataBase db = OpenHelperManager.getHelper(app, BaseDataBase.class);
		db.getDeviceDao().createOrUpdate(DeviceBean.getDeviceBean(1, false, ""));
		db.getUserDao().createOrUpdate(UserBean.userToUserBean(user));
		OpenHelperManager.releaseHelper();

		Robolectric.buildActivity(LaunchActivity.class).setup();
		startServices();
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		waitFor("the version offered", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		Dialog offer = ShadowDialog.getLatestDialog();
		// The title carries 101 from serverVersion(); cancelling the offer goes on to MainActivity
		// instead of an update.
		assertEquals("发现新版本 101", ((TextView) offer.findViewById(R.id.title)).getText().toString());
		offer.findViewById(R.id.cancel).performClick();
		MainActivity main = next(MainActivity.class);
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		// The token log-in completes after the tabs appear, so the current user is polled for.
		waitFor("log-in by token", new Callable<Boolean>() {
			public Boolean call() {
				return MService.getMServiceInstance().getCurrentUser() != null;
			}
		});
		assertEquals(user.getUserNum(), MService.getMServiceInstance().getCurrentUser().getUserNum());
	}

	@Test
	public void aWrongPasswordShowsTheRefusalAndAnEmptyFieldSendsNothing() throws Exception {
		newUser("13800000001", "secret1", "Ann", "0", "1990-01-01", LNG, LAT);
		ShowActivity show = launchToWelcome();

		// An empty account and then an empty password each raise their own toast; with no dialog
		// shown, no request was made.
		logIn(show, "", "secret1");
		assertEquals(show.getString(R.string.mustWritePhoneNumberBBID), lastToast());
		logIn(show, "13800000001", "");
		assertEquals(show.getString(R.string.mustWritePswdBBID), lastToast());
		assertNull("no request is made", ShadowDialog.getLatestDialog());

		logIn(show, "13800000001", "wrong1");
		waitFor("refusal", new Callable<Boolean>() {
			public Boolean call() {
				return "账号或密码错误".equals(lastToast());
			}
		});
		// A refused log-in starts no activity and stores no user.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, MService.getMServiceInstance().getHelper().getUserDao().countOf());
	}
}
