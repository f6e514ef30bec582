/*
 * Runs messaging between Ann on the device and other users who act through the in-process server.
 * messageTab sets up Ann and Bob, logs Ann in and returns the message tab. Bob's sends go to the
 * server, and pollNow makes the app's Receiver fetch them into the device's message table, so
 * helpers such as conversations poll inside their wait loops. Results are checked in three places:
 * the list rows, the stored rows counted by their groupById key, and the server inboxes read by
 * inbox(u). Geocoding is answered by HostGeocoder's places list, or by SlowGeocoder where a test
 * needs the answer held back.
 */
package com.dortenix.bbqunhu.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Image;
import com.calnotia.modules.hessian.entity.Message;
import com.calnotia.modules.hessian.entity.User;
import com.calnotia.modules.hessian.server.HessianService;
import com.dortenix.bbqunhu.AppTestBase;
import com.dortenix.bbqunhu.AppTestRunner;
import com.dortenix.bbqunhu.HostGeocoder;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.MainActivity;
import com.dortenix.bbqunhu.activity.MessageActivity;
import com.dortenix.bbqunhu.activity.group.PhotosActivity;
import com.dortenix.bbqunhu.bean.GroupSettingsBean;
import com.dortenix.bbqunhu.bean.PhotosBean;
import com.dortenix.bbqunhu.bean.UserBean;
import com.dortenix.bbqunhu.cache.ACache;
import com.dortenix.bbqunhu.service.MService;
import com.example.pulltorefresh.PullToRefreshView;
import com.google.android.gms.maps.SupportMapFragment;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Messages: receiving, the conversation list, the chat, locations, group notices, reminders. */
@RunWith(AppTestRunner.class)
public class MessagesTest extends AppTestBase {

	/**
	 * Set only by messageTab, so a test must call that before using either of them.
	 */
	private User ann, bob;

	/**
	 * Every user shares one password, gender and birthday and sits at LNG/LAT; only the phone and
	 * name differ.
	 */
	private User user(String phone, String name) {
		return newUser(phone, "secret1", name, "0", "1990-01-01", LNG, LAT);
	}

	/** Ann logged in on this device, on the message tab; Bob acts through the server. */
	private MessageActivity messageTab() {
		// Users are created on the server before the login, so the login finds Ann.
		ann = user("13800000001", "Ann");
		bob = user("13800000002", "Bob");
		startServices();
		login("13800000001", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return (MessageActivity) main.getCurrentActivity();
	}

	/** The first message that reaches u, once the app has sent it. */
	private Message arrival(final User u) {
		// Collects what inbox returns on each check and returns the first message, once at least
		// one has arrived.
		final List<Message> got = new ArrayList<Message>();
		waitFor("a message to " + u.getName(), new Callable<Boolean>() {
			public Boolean call() {
				got.addAll(inbox(u));
				return !got.isEmpty();
			}
		});
		return got.get(0);
	}

	/**
	 * Creates the group at a "Park" address at LNG/LAT and adds the members, all under one lock.
	 * The group is complete before any app request can see it.
	 */
	private Group group(User owner, String name, User... members) {
		Address at = new Address();
		at.setName("Park");
		at.setLongitude(String.valueOf(LNG));
		at.setLatitude(String.valueOf(LAT));
		HessianService service = server.getService();
		synchronized (service) {
			Group g = (Group) service.createGroup(at, owner.getUserNum(), name, "walks", "1", null).getResult();
			for (User m : members) {
				service.joinGroup(g.getGroupNumber(), m.getUserNum());
			}
			return g;
		}
	}

	/** The conversation list once Receiver has brought it to count rows. */
	private ListView conversations(final MessageActivity tab, final int count) {
		// Every check forces a poll, because new rows reach the list only when Receiver fetches
		// them.
		waitFor(count + " conversations", new Callable<Boolean>() {
			public Boolean call() {
				pollNow();
				ListView lv = (ListView) tab.findViewById(R.id.messageListView);
				return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() == count;
			}
		});
		return (ListView) tab.findViewById(R.id.messageListView);
	}

	/** Opens the first row of a list: the screen it starts. */
	private <T extends Activity> T open(ListView lv, Class<T> type) {
		return open(lv, 0, type);
	}

	private <T extends Activity> T open(ListView lv, int position, Class<T> type) {
		// The position is also passed as the item id.
		lv.performItemClick(row(lv, position), position, position);
		return next(type);
	}

	/**
	 * A null convertView makes the adapter build a new row from its current data rather than reuse
	 * a row on screen.
	 */
	private static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	private static CharSequence text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText();
	}

	private static CharSequence text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText();
	}

	private static ListView talk(MessageBaseActivity chat) {
		return (ListView) chat.findViewById(R.id.listView);
	}

	/**
	 * Counts stored messages by conversation key. The tests use "U" plus a user number for a chat,
	 * "G" plus a group number for a group and one key for the bundled greetings.
	 */
	private long rows(String groupById) throws Exception {
		return MService.getMServiceInstance().getHelper().getMessageDao().queryBuilder().where()
				.eq("groupById", groupById).countOf();
	}

	/** The layers that showBg laid over the screen's own layout and that still show. */
	private static int promptsShown(Activity screen) {
		// Child 0 of the content frame is the screen's own layout. Each later child that is still
		// visible counts as one prompt, so a layout with one visible prompt gives 1.
		ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
		int shown = 0;
		for (int i = 1; i < content.getChildCount(); i++) {
			if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
				shown++;
			}
		}
		return shown;
	}

	@Test
	public void aTextReachesTheOtherSideThroughTheServerAndShowsInTheListAndTheChat() throws Exception {
		MessageActivity tab = messageTab();
		// The bracketed tag after "hello Ann" is shown as a face, so the row text starts with
		// those 9 characters and holds one ImageSpan.
		send(bob, ann.getUserSign(), "1", "hello Ann[微笑]");
		ListView lv = conversations(tab, 1);
		View conversation = row(lv, 0);
		assertEquals("Bob", text(conversation, R.id.msgTitle).toString());
		// One unread message is shown as the badge text "1".
		assertEquals("1", text(conversation, R.id.msgWarn).toString());
		Spanned content = (Spanned) text(conversation, R.id.msgContent);
		assertEquals("hello Ann", content.toString().substring(0, 9));
		assertEquals(1, content.getSpans(0, content.length(), ImageSpan.class).length);

		final MessageBaseActivity chat = open(lv, MessageBaseActivity.class);
		assertEquals("hello Ann", text(row(talk(chat), 0), R.id.content).toString().substring(0, 9));
		((EditText) chat.findViewById(R.id.msg)).setText("hi Bob");
		chat.findViewById(R.id.face).performClick();
		GridView faces = (GridView) chat.findViewById(R.id.facess);
		// a face cell closes the asset it reads
		int open = ReflectionHelpers.getField(faces.getContext().getAssets(), "mNumRefs");
		View cell = faces.getAdapter().getView(0, null, faces);
		assertEquals(open, (int) ReflectionHelpers.getField(faces.getContext().getAssets(), "mNumRefs"));
		// Tapping face 0 appends its tag to the text, so the message Bob gets ends in
		// "<df_001.png>".
		faces.performItemClick(cell, 0, 0);
		chat.findViewById(R.id.voiceAndSend).performClick();
		assertEquals("hi Bob<df_001.png>", arrival(bob).getContent());
		Spanned mine = (Spanned) text(row(talk(chat), 1), R.id.content);
		assertEquals(1, mine.getSpans(0, mine.length(), ImageSpan.class).length);

		send(bob, ann.getUserSign(), "1", "how are you");
		waitFor("the chat", new Callable<Boolean>() {
			public Boolean call() {
				pollNow();
				// Each check polls, so Bob's second message is fetched while the chat is open.
				return talk(chat).getAdapter().getCount() == 3 + 1;
			}
		});
		assertEquals("how are you", text(row(talk(chat), 2), R.id.content).toString());
		// With the chat open, the conversation's unread badge is hidden.
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.msgWarn).getVisibility());
	}

	@Test
	public void aGroupMessageReachesEachMemberOnce() throws Exception {
		MessageActivity tab = messageTab();
		User carl = user("13800000003", "Carl");
		// Bob owns the group, and Ann and Carl are members.
		Group g = group(bob, "Hikers", ann, carl);
		send(bob, g.getGroupNumber(), "2", "walk at 9");
		ListView lv = conversations(tab, 1);
		assertEquals("Hikers", text(row(lv, 0), R.id.msgTitle).toString());
		pollNow();
		idle();
		// An extra poll still leaves one stored row for the group, so a message is not stored
		// twice.
		assertEquals(1, rows("G" + g.getGroupNumber()));
		assertEquals(1, inbox(carl).size());
		// Carl gets the message once, and the sender Bob gets none.
		assertEquals(0, inbox(bob).size());

		MessageBaseActivity chat = open(lv, MessageBaseActivity.class);
		((EditText) chat.findViewById(R.id.msg)).setText("coming");
		chat.findViewById(R.id.voiceAndSend).performClick();
		// Ann's reply reaches Bob and Carl once each and is not echoed back to her.
		assertEquals("coming", arrival(bob).getContent());
		List<Message> toCarl = inbox(carl);
		assertEquals(1, toCarl.size());
		assertEquals("coming", toCarl.get(0).getContent());
		assertEquals(0, inbox(ann).size());
	}

	@Test
	public void swipingAConversationAwayDeletesItsRows() throws Exception {
		MessageActivity tab = messageTab();
		send(bob, ann.getUserSign(), "1", "one");
		send(bob, ann.getUserSign(), "1", "two");
		ListView lv = conversations(tab, 1);
		// Two messages from Bob are two stored rows under one conversation.
		assertEquals(2, rows("U" + bob.getUserNum()));

		ViewGroup swiped = (ViewGroup) lv.getChildAt(0);
		// The touch starts 20 px in from the right edge at half the row's height and moves left 40
		// px in each of 10 steps. It lifts 400 px to the left at 120 ms, which opens the row's
		// hidden layer.
		float y = swiped.getHeight() / 2f, x = lv.getWidth() - 20;
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			lv.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, x - 400, y, 0));
		idle();
		((ViewGroup) swiped.getChildAt(1)).getChildAt(0).performClick();
		idle();
		// Deleting removes both stored rows and the list row.
		assertEquals(0, rows("U" + bob.getUserNum()));
		assertEquals(0, lv.getAdapter().getCount());

		// the empty list's prompt, once however often the list is loaded, and gone with a new message
		assertEquals(1, promptsShown(tab));
		tab.onHeaderRefresh((PullToRefreshView) tab.findViewById(R.id.main_pull_refresh_view));
		idle();
		assertEquals(1, promptsShown(tab));
		send(bob, ann.getUserSign(), "1", "three");
		conversations(tab, 1);
		assertEquals(0, promptsShown(tab));
	}

	@Test
	public void eachConversationShowsItsNewestMessageNewestFirst() throws Exception {
		MessageActivity tab = messageTab();
		User carl = user("13800000003", "Carl");
		HessianService service = server.getService();
		// The four sends are made under the service lock, so they are all on the server, in this
		// order, before the app's next poll can answer.
		synchronized (service) {
			send(bob, ann.getUserSign(), "1", "Hi Ann, lunch at noon?");
			send(carl, ann.getUserSign(), "3", "hello stranger");
			send(carl, ann.getUserSign(), "3", "still there?");
			send(bob, ann.getUserSign(), "1", "are you there?");
		}
		ListView lv = conversations(tab, 2);
		// Bob's newest message was sent last, so his conversation comes first and shows that
		// message, with two unread.
		assertEquals("Bob", text(row(lv, 0), R.id.msgTitle).toString());
		assertEquals("are you there?", text(row(lv, 0), R.id.msgContent).toString());
		assertEquals("2", text(row(lv, 0), R.id.msgWarn).toString());
		// Carl's format "3" messages are bundled into the second row, which opens the list of
		// greetings.
		MessagePolyActivity poly = open(lv, 1, MessagePolyActivity.class);
		ListView greetings = (ListView) poly.findViewById(R.id.messageListView);
		assertEquals("still there?", text(row(greetings, 0), R.id.msgContent).toString());
	}

	@Test
	public void anEmptyTextIsNotSent() throws Exception {
		MessageActivity tab = messageTab();
		send(bob, ann.getUserSign(), "3", "hello stranger");
		ListView lv = conversations(tab, 1);
		// A format "3" message is listed under the greetings row title, not under the sender's
		// name.
		assertEquals("陌生人打招呼", text(row(lv, 0), R.id.msgTitle).toString());
		MessagePolyActivity poly = open(lv, MessagePolyActivity.class);
		MessageBaseActivity chat = open((ListView) poly.findViewById(R.id.messageListView), MessageBaseActivity.class);
		assertEquals("Bob", text(chat, R.id.topTitle).toString());

		// With no text typed, the send is refused with a toast.
		chat.findViewById(R.id.send).performClick();
		assertEquals("写点什么", lastToast());
		// The pause gives a background send time to run, so finding nothing in Bob's inbox shows
		// that none was made.
		Thread.sleep(300);
		idle();
		assertEquals(0, inbox(bob).size());
		// The greeting itself is still stored under its key.
		assertEquals(1, rows("P10000001"));
	}

	@Test
	public void followingAGreetingTurnsItIntoAChat() throws Exception {
		MessageActivity tab = messageTab();
		send(bob, ann.getUserSign(), "3", "hello stranger");
		ListView lv = conversations(tab, 1);
		MessagePolyActivity poly = open(lv, MessagePolyActivity.class);
		final MessageBaseActivity chat = open((ListView) poly.findViewById(R.id.messageListView),
				MessageBaseActivity.class);
		assertEquals("加朋友", text(chat, R.id.attention).toString());
		chat.findViewById(R.id.attention).performClick();
		// The follow succeeds asynchronously; the attention bar is hidden once it has.
		waitFor("friends", new Callable<Boolean>() {
			public Boolean call() {
				return chat.findViewById(R.id.attentionLayout).getVisibility() == View.GONE;
			}
		});
		assertEquals("已成为朋友", lastToast());
		// The conversation's row moves from the greetings key to the "U" key for Bob, and the list
		// now shows Bob by name.
		assertEquals(1, rows("U" + bob.getUserNum()));
		assertEquals(0, rows("P10000001"));
		assertEquals("Bob", text(row(lv, 0), R.id.msgTitle).toString());
		HessianService service = server.getService();
		synchronized (service) {
			User seen = (User) service.queryUserInfo(bob.getUserNum(), ann.getUserNum(), null, null).getResult();
			// The server records the new relation as Bob sees it.
			assertEquals("2", seen.getRelations());
		}
	}

	@Test
	public void aPictureGoesOutAndOpensFromItsFile() throws Exception {
		MessageActivity tab = messageTab();
		send(bob, ann.getUserSign(), "1", "a picture?");
		MessageBaseActivity chat = open(conversations(tab, 1), MessageBaseActivity.class);
		chat.findViewById(R.id.extend).performClick();
		chat.findViewById(R.id.takeImage).performClick();
		// The camera intent's EXTRA_OUTPUT holds the path of the file where the app expects the
		// picture.
		ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A 40 by 30 JPEG is written there before RESULT_OK is returned, standing in for the
		// camera.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Message got = arrival(bob);
		assertEquals("3", got.getFormat());
		// Format "3" carries the picture's size as width#height, here "40#30".
		assertEquals("40#30", got.getContent());

		// Opening the sent picture passes the local file's path to PhotosActivity, so it opens
		// from its file.
		row(talk(chat), 1).findViewById(R.id.content).performClick();
		idle();
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(PhotosActivity.class.getName(), viewer.getComponent().getClassName());
		Image shown = ((PhotosBean) viewer.getSerializableExtra(PhotosBean.TAG)).getImages().get(0);
		assertEquals("1", shown.getSize());
		assertEquals(photo.getPath(), shown.getPath());
	}

	@Test
	public void aHeldVoiceGoesOutAndAReceivedOnePlays() throws Exception {
		MessageActivity tab = messageTab();
		// A format "4" message with content "3" and four data bytes, shown as a 3-second voice.
		send(bob, ann.getUserSign(), "1", "4", "3", new byte[] { 1, 2, 3, 4 });
		ListView lv = conversations(tab, 1);
		assertEquals("语音消息", text(row(lv, 0), R.id.msgContent).toString());
		MessageBaseActivity chat = open(lv, MessageBaseActivity.class);
		View voice = talk(chat).getChildAt(0);
		assertEquals("3''", text(voice, R.id.second).toString());
		// The unread dot shows until the voice has been played.
		assertEquals(View.VISIBLE, voice.findViewById(R.id.readState).getVisibility());
		// fetched from the server, which streams it with no length
		voice.findViewById(R.id.bubble).performClick();
		// Playing it sets the stored row's file read state to "1".
		waitFor("played", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "1".equals(MService.getMServiceInstance().getHelper().getMessageDao().queryForAll().get(0)
						.getFileReadState());
			}
		});

		// This click switches the input to hold-to-talk.
		chat.findViewById(R.id.voiceAndSend).performClick();
		View hold = chat.findViewById(R.id.voiceLayout);
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Held for 1.6 s while the main looper idles every 20 ms, so the recorder's timed steps
		// run. The assertion expects the content "1".
		long end = System.currentTimeMillis() + 1600;
		while (System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		Message got = arrival(bob);
		assertEquals("4", got.getFormat());
		assertEquals("1", got.getContent());
		// The voice data sent is a URL on the local test server.
		assertTrue(new String(got.getData()).startsWith("http://127.0.0.1:"));
	}

	/** The host's Geocoder on a slow network: an answer waits for the network, if one is set. */
	@Implements(Geocoder.class)
	public static class SlowGeocoder extends HostGeocoder {
		/**
		 * Static and shared by every test that uses this shadow; null means no delay.
		 */
		static CountDownLatch network;

		@Implementation
		protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
			try {
				if (network != null) {
					// Waits at most 5 seconds. If the latch is not released by then, the lookup
					// goes ahead anyway.
					network.await(5, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			return super.getFromLocation(lat, lng, max);
		}
	}

	@Test
	@Config(shadows = SlowGeocoder.class)
	public void aSentLocationShowsOnTheGoogleMapWhereTheAreaHasNoCode() throws Exception {
		// a place with no postal code, the code of the area
		android.location.Address a = new android.location.Address(Locale.UK);
		a.setAddressLine(0, "1 The Mall");
		a.setAddressLine(1, "Westminster");
		a.setAddressLine(2, "London");
		// The one place HostGeocoder answers with: three address lines and no postal code.
		HostGeocoder.places.add(a);
		MessageActivity tab = messageTab();
		send(bob, ann.getUserSign(), "1", "where are you");
		MessageBaseActivity chat = open(conversations(tab, 1), MessageBaseActivity.class);
		chat.findViewById(R.id.extend).performClick();
		chat.findViewById(R.id.location).performClick();
		Message got = arrival(bob);
		assertEquals("2", got.getFormat());
		// A sent location carries format "2" and the content lng#lat.
		assertEquals(LNG + "#" + LAT, got.getContent());

		// The latch is set only after sending, so the lookup made while sending was not held back.
		SlowGeocoder.network = new CountDownLatch(1);
		row(talk(chat), 1).findViewById(R.id.content).performClick();
		final GoogleLocationActivity map = next(GoogleLocationActivity.class);
		SupportMapFragment f = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.googleMap);
		// The map's marker is at the sent LAT and LNG.
		assertEquals(LAT, f.getMap().getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(LNG, f.getMap().getMarkers().get(0).getPosition().longitude, 1e-9);
		// the screen is up while the place is still asked
		assertEquals(View.GONE, map.findViewById(R.id.reminderLayout).getVisibility());
		// Releasing the latch lets the lookup finish, and the place label then appears.
		SlowGeocoder.network.countDown();
		waitFor("the place", new Callable<Boolean>() {
			public Boolean call() {
				return map.findViewById(R.id.reminderLayout).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("London 附近", text(map, R.id.reminder).toString());
	}

	@Test
	@Config(shadows = HostGeocoder.class)
	public void aReceivedLocationShowsOnTheAMapWithItsAddress() throws Exception {
		HostGeocoder.places.add(beijing());
		MessageActivity tab = messageTab();
		// Bob sends the location "116.40#39.91" as format "2", with no data.
		send(bob, ann.getUserSign(), "1", "2", "116.40#39.91", null);
		MessageBaseActivity chat = open(conversations(tab, 1), MessageBaseActivity.class);
		row(talk(chat), 0).findViewById(R.id.content).performClick();
		LocationActivity map = next(LocationActivity.class);
		idle();
		// The marker's latitude comes from the second half of the content, 39.91.
		assertEquals(39.91, ((MapView) map.findViewById(R.id.map)).getMap().getMarkers().get(0).getPosition().latitude,
				1e-9);
		assertEquals("东长安街1号 附近", text(map, R.id.reminder).toString());
	}

	/** The host's Geocoder as a device in China has it. */
	private static android.location.Address beijing() {
		android.location.Address a = new android.location.Address(Locale.CHINA);
		a.setAdminArea("北京市");
		a.setLocality("北京市");
		a.setSubLocality("东城区");
		a.setPostalCode("100010");
		a.setAddressLine(0, "北京市东城区东长安街1号");
		return a;
	}

	@Test
	@Config(shadows = HostGeocoder.class)
	public void theScreensOpenFromTheirRowsBeforeTheServiceIsUpAndBeforeItsFix() throws Exception {
		HostGeocoder.places.add(beijing());
		MessageActivity tab = messageTab();
		HessianService service = server.getService();
		synchronized (service) {
			// Bob's application to Ann's new group makes the second conversation, the group
			// notices.
			service.applyJoinGroup(group(ann, "Hikers").getGroupNumber(), bob.getUserNum(), "let me in");
		}
		send(bob, ann.getUserSign(), "1", "2", "116.40#39.91", null);
		conversations(tab, 2);
		// The system ends the app's process and brings its screens back before its service; the
		// stored rows and the cache stay.
		MService.getMServiceInstance().onDestroy();
		// Built with MService destroyed, the new screens can show only what is in storage and the
		// cache.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv = (ListView) main.getCurrentActivity().findViewById(R.id.messageListView);
		assertEquals("Bob", text(row(lv, 0), R.id.msgTitle).toString());
		GroupNotificationActivity notices = open(lv, 1, GroupNotificationActivity.class);
		ListView nl = (ListView) notices.findViewById(R.id.notificationListView);
		assertEquals("let me in", text(row(nl, 0), R.id.content).toString());
		MessageBaseActivity chat = open(lv, 0, MessageBaseActivity.class);

		// The service starts again, with the place it cached and no fix yet
		ServiceController<MService> again = Robolectric.buildService(MService.class).create();
		// The finally block destroys whichever service instance is live, so a failing assertion
		// does not leave one running.
		try {
			row(talk(chat), 0).findViewById(R.id.content).performClick();
			LocationActivity map = next(LocationActivity.class);
			Location me = ((MapView) map.findViewById(R.id.map)).getMap().getMyLocation();
			// With no fix yet, the map's own location is the cached place, at LAT and LNG.
			assertEquals(LAT, me.getLatitude(), 1e-9);
			assertEquals(LNG, me.getLongitude(), 1e-9);
			// and once more with no place cached: there is none to send
			again.destroy();
			// The cached place is removed before the service starts again, so it has no location
			// to send.
			ACache.get(app).remove(Address.TAG);
			again = Robolectric.buildService(MService.class).create();
			chat.findViewById(R.id.extend).performClick();
			chat.findViewById(R.id.location).performClick();
			assertEquals("定位失败", lastToast());
		} finally {
			again.destroy();
		}
	}

	@Test
	public void anAuditAcceptsTheApplicantIntoTheGroup() throws Exception {
		MessageActivity tab = messageTab();
		Group g = group(ann, "Hikers");
		HessianService service = server.getService();
		synchronized (service) {
			service.applyJoinGroup(g.getGroupNumber(), bob.getUserNum(), "let me in");
		}
		ListView lv = conversations(tab, 1);
		// An application arrives as a conversation titled with the group notices heading.
		assertEquals("群通知", text(row(lv, 0), R.id.msgTitle).toString());
		GroupNotificationActivity notices = open(lv, GroupNotificationActivity.class);
		ListView nl = (ListView) notices.findViewById(R.id.notificationListView);
		View notice = row(nl, 0);
		assertEquals("Bob", text(notice, R.id.userName).toString());
		assertEquals("let me in", text(notice, R.id.content).toString());
		// The dispose button accepts Bob; the success toast shows that the server answered.
		notice.findViewById(R.id.disposeLayout).performClick();
		waitFor("the audit", new Callable<Boolean>() {
			public Boolean call() {
				return "操作成功".equals(lastToast());
			}
		});
		// Once handled, the notice hides its dispose button.
		assertEquals(View.GONE, row(nl, 0).findViewById(R.id.disposeLayout).getVisibility());
		synchronized (service) {
			// On the server, Bob now belongs to the group.
			List<?> groups = (List<?>) service.queryUserGroups(bob.getUserNum(), 1).getResult();
			assertEquals(g.getGroupNumber(), ((Group) groups.get(0)).getGroupNumber());
		}
	}

	@Test
	public void remindersFollowTheSettings() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Registered before messageTab so that every MediaPlayer MService creates while starting
		// is captured.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		MessageActivity tab = messageTab();
		// MService's tones, by the audio sessions it gives them
		final MediaPlayer[] tones = new MediaPlayer[103];
		for (MediaPlayer p : players) {
			tones[p.getAudioSessionId()] = p;
		}
		// MessageWarnActivity's choice: 2 turns reminders off
		Dao<UserBean, Integer> users = MService.getMServiceInstance().getHelper().getUserDao();
		UserBean me = users.queryForId(1);
		me.setMessageWarm("2");
		users.update(me);
		// With reminders off, a new message posts no notification and the personal tone stays
		// silent.
		send(bob, ann.getUserSign(), "1", "ding");
		conversations(tab, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		assertFalse(tones[102].isPlaying());
		// Once reminders are back on, the second message posts one notification and plays
		// tones[102]; the wait polls until both rows are stored.
		me.setMessageWarm("0");
		users.update(me);
		send(bob, ann.getUserSign(), "1", "dong");
		waitFor("the second", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				pollNow();
				return rows("U" + bob.getUserNum()) == 2;
			}
		});
		idle();
		assertEquals(1, shadowOf(nm).size());
		assertTrue("the personal tone", tones[102].isPlaying());

		Group g = group(bob, "Hikers", ann);
		send(bob, g.getGroupNumber(), "2", "walk at 9");
		conversations(tab, 2);
		// A group message plays no group tone while there is no stored setting for that group.
		assertFalse("no group tone without the group's setting", tones[101].isPlaying());
		GroupSettingsBean setting = new GroupSettingsBean();
		setting.setGroupNumber(g.getGroupNumber());
		// A remind type of 0 saved on the device for this group makes the next group message play
		// tones[101].
		setting.setRemindType(0);
		MService.getMServiceInstance().getHelper().getGroupSettingsBeanDao().create(setting);
		send(bob, g.getGroupNumber(), "2", "walk at 10");
		waitFor("the group tone", new Callable<Boolean>() {
			public Boolean call() {
				pollNow();
				return tones[101].isPlaying();
			}
		});
	}
}
