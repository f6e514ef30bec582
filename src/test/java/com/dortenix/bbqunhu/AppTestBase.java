/*
 * Base class for the app's tests. Before each test it starts a HessianServer in this process,
 * points Hessian at it and copies System.out into a buffer so that validation codes can be read
 * back; it also mounts storage, enables location providers and gives media a duration. After each
 * test it destroys MService, wakes its threads, stops the server and resets ORMLite's static
 * helper. Helpers in between act as the device (services, location, network, touches, dialogs,
 * toasts) or as other users calling the server's HessianService directly while holding its
 * monitor; waitFor, idle and pollNow pace the main looper and Receiver against the test.
 */
package com.dortenix.bbqunhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.calnotia.modules.hessian.entity.Message;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;
import com.calnotia.modules.hessian.server.HessianServer;
import com.calnotia.modules.hessian.server.HessianService;
import com.dortenix.bbqunhu.service.Hessian;
import com.dortenix.bbqunhu.service.MService;
import com.dortenix.bbqunhu.service.Receiver;
import com.dortenix.bbqunhu.service.Sender;
import com.dortenix.bbqunhu.util.BFMD5Util;
import com.example.pulltorefresh.PullToRefreshView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app as it runs here: the stand-in server in this process with the app pointed at it, the
 * host's part for TabActivity, MService started the way the app starts it, and a device location.
 * Subclasses run with RobolectricTestRunner.
 */
public abstract class AppTestBase {
	/**
	 * The fixed device position, longitude then latitude; startServices, inbox and login all use
	 * it.
	 */
	public static final double LNG = 116.397, LAT = 39.909;

	/**
	 * Everything printed to System.out while a test's stream is installed; it is static and never
	 * cleared here, so it grows across tests and codeFor takes the last match.
	 */
	private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

	protected HessianServer server;
	protected MApplication app;
	private ServiceController<MService> serviceController;
	private PrintStream systemOut;
	/**
	 * The network that was active when offline(true) was called, put back by offline(false).
	 */
	private NetworkInfo online;

	@Before
	public void startHost() throws Exception {
		// The host's part (README): LocalActivityManager starts a TabActivity's tabs only with the
		// SDK-sandbox flag off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);

		// Hessian finds its serializers through the context class loader: the sandbox's own, so
		// that the threads started from here (the server's, Sender's, Receiver's) share its classes.
		Thread.currentThread().setContextClassLoader(AppTestBase.class.getClassLoader());
		// The server prints the validation codes it sends (the stand-in for the SMS gateway).
		final PrintStream out = systemOut = System.out;
		// Each byte goes to the real console and into LOG; LOG is locked because server and app
		// threads print while codeFor reads it.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				synchronized (LOG) {
					LOG.write(b);
				}
			}
		}, true, "UTF-8"));
		// The server is given serverVersion(), so a subclass can have it offer a newer app;
		// Hessian then uses the URL the server reports.
		server = new HessianServer(0, serverVersion());
		Hessian.setUrl(server.getUrl());

		app = (MApplication) RuntimeEnvironment.getApplication();
		// A device with its external storage mounted, where the screens keep their pictures.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LocationManager lm = (LocationManager) app.getSystemService(MApplication.LOCATION_SERVICE);
		// Both providers are on so the app can listen to either; setLocation reports through the
		// network one.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The reminder tones: the host plays any media as a short sound.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every data source gets a 500 ms duration and no preparation delay, so any tone
				// the app plays has media info under the shadow.
				return new ShadowMediaPlayer.MediaInfo(500, 0);
			}
		});
	}

	/** The newest app version the server knows; the app's own is 100, so none is offered. */
	protected int serverVersion() {
		// A subclass returns a larger number to have the server offer an update.
		return 100;
	}

	@After
	public void stopHost() {
		// Null when the test never called startServices.
		if (serviceController != null) {
			serviceController.destroy();
		}
		// MService's stopped threads end at their next wake: wake them now, so that no thread of
		// this test's app lives on into the next.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				// A thread counts as one of MService's when any frame of its stack is in Receiver
				// or Sender; break keeps it to one interrupt.
				if (e.getClassName().equals(Receiver.class.getName()) || e.getClassName().equals(Sender.class.getName())) {
					t.interrupt();
					break;
				}
			}
		}
		if (server != null) {
			server.stop();
		}
		// Restoring the stream stops copying into LOG; what LOG holds stays.
		System.setOut(systemOut);
		// Cleared so places added in one test do not reach the next.
		HostGeocoder.places.clear();
		// The database helper is a static of ORMLite's, kept by the screens still open: the next
		// test starts on a device of its own.
		com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper helper = ReflectionHelpers.getStaticField(
				OpenHelperManager.class, "helper");
		if (helper != null) {
			helper.close();
		}
		// Resetting both statics makes OpenHelperManager build a fresh helper on the next request
		// instead of handing out the closed one, with a count of zero users to match.
		ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
		ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
	}

	/**
	 * Brings up the services the app has started (LaunchActivity starts MService) as the system
	 * would, then gives the device its location.
	 */
	protected MService startServices() {
		// Runs pending main-looper work first, which may be what starts the service.
		idle();
		Intent intent;
		// Every started-service intent is drained; only the first one for MService builds the
		// service and the others are ignored.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (serviceController == null && MService.class.getName().equals(intent.getComponent().getClassName())) {
				serviceController = Robolectric.buildService(MService.class, intent).create().startCommand(0, 1);
			}
		}
		// If the app never asked for MService, for example because no LaunchActivity was built, it
		// is started here without an intent.
		if (serviceController == null) {
			serviceController = Robolectric.buildService(MService.class).create().startCommand(0, 1);
		}
		setLocation(LNG, LAT);
		// Returns only once MService has turned the location into an address; otherwise waitFor
		// fails after 15 seconds.
		waitFor("location", new Callable<Boolean>() {
			public Boolean call() {
				return MService.getMServiceInstance().getAddress() != null;
			}
		});
		return MService.getMServiceInstance();
	}

	protected void setLocation(double lng, double lat) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLongitude(lng);
		location.setLatitude(lat);
		// 10 m accuracy, with both timestamps at the present, so the fix looks current to code
		// that checks its age.
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) app.getSystemService(MApplication.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		// simulateLocation hands the fix to the registered listeners; idle runs what they post on
		// the main looper.
		idle();
	}

	/** The last validation code the server sent to the account. */
	protected String codeFor(String account) {
		String log;
		synchronized (LOG) {
			// The bytes are copied under the lock, so writers cannot change the buffer during the
			// copy.
			log = new String(LOG.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
		}
		// Matches lines of the form 验证码 <account> (type <digit>): <digits>; quoting keeps
		// characters such as + in the account literal; the line "验证码 a (type 0): 4321" gives
		// "4321".
		Matcher m = Pattern.compile("验证码 " + Pattern.quote(account) + " \\(type \\d\\): (\\d+)").matcher(log);
		String code = null;
		// The loop keeps the last match, so a code sent later replaces earlier ones; null when the
		// account has none.
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	/**
	 * An account on the server, made as registration makes it (with the head portrait that
	 * Register_2_Activity asks for), at the given place (its first log-in there), as the server
	 * then holds it.
	 */
	protected User newUser(String phone, String password, String name, String gender, String birthday,
			double lng, double lat) {
		HessianService service = server.getService();
		// Direct calls here and in send, inbox and login lock the service object, so they run one
		// at a time with each other and with any server code that locks it.
		synchronized (service) {
			// Asks for a code of type 0; the server prints it, and codeFor reads it back for
			// registBB below.
			service.validateMobilePhone(phone, 0);
			User user = new User();
			user.setPhoneNumber(phone);
			// The server receives the MD5 hex of the password, as login does too.
			user.setPassword(BFMD5Util.Md5(password));
			user.setName(name);
			user.setGender(gender);
			user.setBirthday(birthday);
			ByteArrayOutputStream portrait = new ByteArrayOutputStream();
			// A blank 8x8 PNG serves as the head portrait that registration expects.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, portrait);
			Result r = service.registBB(user, codeFor(phone), portrait.toByteArray());
			// Result code "1" is success; anything else fails the test with the server's
			// description.
			if (!"1".equals(r.getResultCode())) {
				fail(r.getResultDesc());
			}
			// Logging in at lng and lat makes that the account's first place; the server's copy of
			// the user is returned.
			return (User) service.login2(phone, BFMD5Util.Md5(password), String.valueOf(lng),
					String.valueOf(lat), null, MApplication.P2V_CODE).getResult();
		}
	}

	/** Sends from another user's device: to a user's sign, or to a group's number (type 2). */
	protected void send(User from, String to, String type, String format, String content, byte[] data) {
		Message m = new Message();
		m.setSenderSign(from.getUserSign());
		m.setReceiver(to);
		m.setType(type);
		m.setFormat(format);
		m.setContent(content);
		m.setData(data);
		HessianService service = server.getService();
		synchronized (service) {
			// The message must be accepted with code "1", or the test fails.
			assertEquals("1", service.sendMessage(m).getResultCode());
		}
	}

	protected void send(User from, String to, String type, String content) {
		// Short form with format "1" and no data.
		send(from, to, type, "1", content, null);
	}

	/** What the server has queued for u since it last asked. */
	@SuppressWarnings("unchecked")
	protected List<Message> inbox(User u) {
		HessianService service = server.getService();
		synchronized (service) {
			// Asks at the fixed LNG and LAT.
			return (List<Message>) service.queryMessage(u.getUserSign(), String.valueOf(LNG), String.valueOf(LAT))
					.getResult();
		}
	}

	/** Logs the user in as the log-in screen does on success: MService keeps the server's user. */
	protected User login(String account, String password) {
		Result r;
		HessianService service = server.getService();
		synchronized (service) {
			r = service.login2(account, BFMD5Util.Md5(password), String.valueOf(LNG), String.valueOf(LAT), null,
					MApplication.P2V_CODE);
		}
		User user = (User) r.getResult();
		// Giving MService the user as the log-in screen does; pollNow then makes Receiver ask the
		// server at once instead of after its sleep.
		MService.getMServiceInstance().setUser(user);
		pollNow();
		return user;
	}

	/** The host's part: a phone that sends text messages (the host has no SMS service of its own). */
	protected void phoneSendsTexts() {
		// Registering a binder under "isms" gives SmsManager a service to call; the AIDL Default
		// stub answers every call with a default value.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			public IBinder asBinder() {
				return new Binder();
			}
		});
	}

	/** The host's part: the phone's contacts, given as name, number, name, number ... */
	protected void phoneContacts(final String... namesAndNumbers) {
		// Registered under the contacts authority, so the app's contact queries reach it whatever
		// their selection or order.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// Each pair fills the first two columns of the caller's projection in order, so
				// the name column must come first; the arguments must come in pairs.
				MatrixCursor c = new MatrixCursor(projection);
				for (int i = 0; i < namesAndNumbers.length; i += 2) {
					c.addRow(new Object[] { namesAndNumbers[i], namesAndNumbers[i + 1] });
				}
				return c;
			}

			// The other operations are not served: they return null or 0.
			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	/** The phone off its network or back on it, as the system tells the app: the active network and its broadcast. */
	protected void offline(boolean off) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(MApplication.CONNECTIVITY_SERVICE);
		if (off) {
			// Only going off records the active network, which going back on restores.
			online = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(off ? null : online);
		// The connectivity broadcast is sent as the system would send it, and idle delivers it to
		// the app's receivers.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/** A finger on the pull view moving from fromY to toY (down: refresh; up at the list's end: more). */
	protected void pull(PullToRefreshView view, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		// All events share timestamp t as both down time and event time.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		// Moves go in 50-pixel steps and stop after the one landing on toY, so the distance must
		// be a multiple of 50: 100 to 300 moves at 150, 200, 250 and 300; equal ends give no
		// moves.
		int step = toY > fromY ? 50 : -50;
		for (int y = fromY + step; y != toY + step; y += step) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
		idle();
	}

	/** Taps the item of the action sheet showing that reads text. */
	protected static void sheetItem(String text) {
		// Looks in the content layout of the latest dialog and treats every child as a TextView.
		ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (text.equals(((TextView) items.getChildAt(i)).getText().toString())) {
				items.getChildAt(i).performClick();
				return;
			}
		}
		// Fails when no item has exactly that text.
		throw new AssertionError("no item " + text);
	}

	/** The next screen the app started, which must be of the given class, brought up as the system would. */
	protected <T extends Activity> T next(Class<T> type) {
		idle();
		// Takes the oldest started activity not yet taken, so successive calls follow the screens
		// in the order they were started.
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			fail("no screen started; expected " + type.getSimpleName());
		}
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs the screen through create, start, resume and visible, as the system would.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The text of the last toast the app showed (its own toast_view or the system's). */
	protected String lastToast() {
		android.widget.Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		// The app's own toast view carries its text in txt_msg; a system toast's text comes from
		// the shadow.
		if (toast.getView() != null) {
			return ((TextView) toast.getView().findViewById(R.id.txt_msg)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the main looper (where broadcasts and callbacks arrive) until cond holds. */
	protected void waitFor(String what, Callable<Boolean> cond) {
		// Fifteen seconds of real time; each round runs the main looper, then sleeps 10 ms so
		// other threads can progress.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!cond.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				idle();
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// A last idle runs whatever the final change posted.
		idle();
	}

	protected void idle() {
		// Runs everything now due on the main looper without moving its clock, unlike idleFor in
		// AppStart.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Wakes Receiver from its sleep between polls, so that it asks the server at once: a poll under
	 * way is let finish first, since it may have asked before what the test just did.
	 */
	protected void pollNow() {
		long end = System.currentTimeMillis() + 5000;
		// If no Receiver is found asleep within 5 seconds, it returns without waking anything.
		while (System.currentTimeMillis() < end) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				StackTraceElement[] stack = t.getStackTrace();
				// Sleeping means the top frame is a sleep method and the frame below is in
				// Receiver, so Receiver called it itself; a thread in the middle of a poll does
				// not match, and the loop waits for it.
				boolean sleeping = stack.length > 1 && stack[0].getMethodName().startsWith("sleep");
				if (sleeping && stack[1].getClassName().equals(Receiver.class.getName())) {
					t.interrupt();
					// Only the first sleeping Receiver thread found is woken.
					return;
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt of the test thread itself ends the wait.
				return;
			}
		}
	}
}
