/*
 * Drives the welcome, registration, password-reset and password-change screens against the
 * in-process server, and checks each outcome twice: in the app (toasts, started screens, finishing
 * flags, stored user) and by calling the server directly. Each test first starts the services
 * through welcome() and then taps views by id. Server replies arrive off the test thread, so every
 * step that depends on one polls with waitFor. Direct server calls hold the HessianService
 * instance's monitor. PHONE is the single account that is registered, reset or changed.
 */
package com.dortenix.bbqunhu.activity.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calnotia.modules.hessian.entity.User;
import com.calnotia.modules.hessian.server.HessianService;
import com.dortenix.bbqunhu.AppTestBase;
import com.dortenix.bbqunhu.AppTestRunner;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.MainActivity;
import com.dortenix.bbqunhu.activity.MeActivity;
import com.dortenix.bbqunhu.activity.ShowActivity;
import com.dortenix.bbqunhu.service.MService;
import com.dortenix.bbqunhu.util.BFMD5Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** The account's jobs: register, reset the password, change the password. */
@RunWith(AppTestRunner.class)
public class AccountTest extends AppTestBase {
	/**
	 * Every test works on this one number, and codeFor reads the code sent to it.
	 */
	private static final String PHONE = "13800000002";

	/** The host's part: as on a device, what is no image decodes to no bitmap. */
	@Before
	public void decodeAsADevice() {
		// With invalid data allowed, the shadow factory hands back a bitmap even for bytes that
		// are not an image; turned off, a failed decode yields null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	private ShowActivity welcome() {
		// Services are started before setup() drives the activity through create, start and
		// resume.
		startServices();
		return Robolectric.buildActivity(ShowActivity.class).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		// performClick runs the listener at once on the test thread; whatever that listener sends
		// off must be waited for separately.
		a.findViewById(id).performClick();
	}


	private void waitForToast(final String text) {
		// The expected text also serves as waitFor's label, and the check passes only on an exact
		// match with the latest toast.
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(lastToast());
			}
		});
	}

	/** Cuts MService's count-down short by a second: wakes its thread from the second's sleep. */
	private static void skipSecond() {
		// The check looks for a thread whose top frame is a sleep method and whose frame just
		// above the bottom of the stack belongs to a nested or anonymous class of MService.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			StackTraceElement[] stack = t.getStackTrace();
			if (stack.length > 1 && stack[0].getMethodName().startsWith("sleep")
					&& stack[stack.length - 2].getClassName().startsWith(MService.class.getName() + "$")) {
				// The interrupt makes the pending sleep throw InterruptedException, which ends
				// that second early; the count-down test calls this on every poll.
				t.interrupt();
			}
		}
	}

	private void waitForScreen() {
		waitFor("a screen", new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the started intent in the queue, unlike getNextStartedActivity, so
				// the next() that follows can still read it.
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
	}

	/** Register_1 filled in: account and password, on to Register_2. */
	private Register_2_Activity registerStep1(Register_1_Activity step1) {
		type(step1, R.id.account, PHONE);
		type(step1, R.id.pswd, "secret1");
		// Both fields are filled first, because an empty account is refused with a toast and no
		// screen opens.
		click(step1, R.id.nextLayout);
		return next(Register_2_Activity.class);
	}

	/** The code asked for, a picture picked from the gallery and cropped, name, sex and birthday. */
	private void fillStep2(Register_2_Activity step2, String code) throws Exception {
		click(step2, R.id.sendValidateCode);
		// The code is looked up only after the send toast appears, so codeFor sees the code that
		// was just issued.
		waitForToast("验证码已发送到手机中");
		// A null code means the right one; callers pass an explicit code to test refusal.
		type(step2, R.id.validateCode, code == null ? codeFor(PHONE) : code);

		File picture = new File(app.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picture);
		// A real 8x8 PNG is written, because with invalid image data disallowed a file that is not
		// an image would decode to nothing.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		click(step2, R.id.headPortraitLayout);
		sheetItem("从相册选择");
		Intent gallery = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The gallery result carries the file's URI as its data, as a real pick would.
		shadowOf(step2).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(app).getNextStartedActivity();
		// The crop request that the pick starts returns RESULT_OK with an empty intent.
		shadowOf(step2).receiveResult(crop, Activity.RESULT_OK, new Intent());

		type(step2, R.id.userName, "Bob");
		click(step2, R.id.sexLayout);
		sheetItem("男");
		click(step2, R.id.birthdayLayout);
		Dialog date = ShadowDialog.getLatestDialog();
		((NumberPicker) date.findViewById(R.id.year)).setValue(1990);
		date.findViewById(R.id.confirm).performClick();
		// Only the year wheel is set, so the check compares just the first four characters of the
		// birthday text.
		assertEquals("1990", ((TextView) step2.findViewById(R.id.birthday)).getText().toString().substring(0, 4));
	}

	/** Whether the server takes the password for PHONE's account. */
	private boolean logsIn(String password) {
		HessianService service = server.getService();
		synchronized (service) {
			// The password is sent as its BFMD5Util.Md5 digest, and a result code of "1" counts as
			// accepted.
			return "1".equals(service.login2(PHONE, BFMD5Util.Md5(password), null, null, null, null).getResultCode());
		}
	}

	@Test
	public void aRegistrationFromTheWelcomeScreenEndsLoggedInOnTheTabs() throws Exception {
		ShowActivity show = welcome();
		click(show, R.id.registerLayout);
		Register_1_Activity step1 = next(Register_1_Activity.class);
		Register_2_Activity step2 = registerStep1(step1);
		fillStep2(step2, null);
		click(step2, R.id.nextLayout);
		// The registration's answer comes back on a background reply, so the test waits for a
		// started screen before taking MainActivity.
		waitForScreen();

		MainActivity main = next(MainActivity.class);
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		User user = MService.getMServiceInstance().getCurrentUser();
		assertEquals(PHONE, user.getPhoneNumber());
		assertEquals("Bob", user.getName());
		// The size is the picked file's byte length written as a string; a 120-byte file, for
		// example, gives "120".
		assertEquals(String.valueOf(new File(app.getCacheDir(), "picked.png").length()),
				user.getImages().get(0).getSize());
		// The user row with id 1 in the local database holds a token, so the session was written
		// there.
		assertNotNull(MService.getMServiceInstance().getHelper().getUserDao().queryForId(1).getUserToken());
		assertTrue(step1.isFinishing());
		assertTrue(logsIn("secret1"));
	}

	@Test
	public void registrationRefusesAnEmptyFieldBeforeAnyRequestAndAWrongCodeAtTheServer() throws Exception {
		ShowActivity show = welcome();
		click(show, R.id.registerLayout);
		Register_1_Activity step1 = next(Register_1_Activity.class);
		click(step1, R.id.nextLayout);
		assertEquals(step1.getString(R.string.mustPhoneNumberEmail), lastToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		Register_2_Activity step2 = registerStep1(step1);
		click(step2, R.id.nextLayout);
		assertEquals(step2.getString(R.string.mustValidateCode), lastToast());
		// No dialog exists at all, which the test takes as proof that step 2 refused before
		// sending anything.
		assertNull("no request is made", ShadowDialog.getLatestDialog());

		// The wrong code is whichever of 000000 and 111111 differs from the real one; if the
		// server sent 000000, the test types 111111.
		fillStep2(step2, "000000".equals(codeFor(PHONE)) ? "111111" : "000000");
		click(step2, R.id.nextLayout);
		waitForToast("验证码错误");
		assertNull(shadowOf(app).getNextStartedActivity());
		// The server refuses the code, so no screen opens and step 2 stays open for another try.
		assertFalse(step2.isFinishing());
	}

	@Test
	public void aResetWithThePrintedCodeLetsOnlyTheNewPasswordLogIn() throws Exception {
		// The account exists on the server before the app starts.
		newUser(PHONE, "secret1", "Ann", "0", "1990-01-01", LNG, LAT);
		ShowActivity show = welcome();
		click(show, R.id.forgerPswd);
		ResetPswd_1_Activity step1 = next(ResetPswd_1_Activity.class);
		type(step1, R.id.mobileNumber, PHONE);
		click(step1, R.id.nextLayout);
		// Step 1 moves on only once the server answers.
		waitForScreen();
		final ResetPswd_2_Activity step2 = next(ResetPswd_2_Activity.class);
		final TextView resend = (TextView) step2.findViewById(R.id.sendValidateCode);
		waitFor("the count-down", new Callable<Boolean>() {
			public Boolean call() {
				return resend.getText().toString().endsWith("秒后重发验证码");
			}
		});
		// While counting down, the resend button cannot be clicked.
		assertFalse(resend.isClickable());
		// Each poll wakes MService's sleeping count-down thread, so the button becomes clickable
		// after a handful of polls instead of after the full wait.
		waitFor("the count-down's end", new Callable<Boolean>() {
			public Boolean call() {
				skipSecond();
				return resend.isClickable();
			}
		});
		// The toast count is taken before the click so that only a new toast satisfies the wait;
		// the text alone could match an earlier toast.
		final int toasts = ShadowToast.shownToastCount();
		resend.performClick();
		waitFor("the code resent", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts && "验证码已发送到手机中".equals(lastToast());
			}
		});
		// The code is read after the resend, so it is the latest one.
		type(step2, R.id.validateCode, codeFor(PHONE));
		click(step2, R.id.nextLayout);
		ResetPswd_3_Activity step3 = next(ResetPswd_3_Activity.class);
		type(step3, R.id.pswd1, "newpass1");
		type(step3, R.id.pswd2, "newpass1");
		click(step3, R.id.submitLayout);
		waitForToast("重置密码成功,请登录");
		// All three reset screens finish on success, which leaves the welcome screen in front.
		assertTrue(step1.isFinishing());
		assertTrue(step2.isFinishing());
		assertTrue(step3.isFinishing());

		// On the same welcome screen, the old password is now refused and only the new one opens
		// the tabs.
		type(show, R.id.account, PHONE);
		type(show, R.id.passWord, "secret1");
		click(show, R.id.loginLayout);
		waitForToast("账号或密码错误");
		type(show, R.id.passWord, "newpass1");
		click(show, R.id.loginLayout);
		waitForScreen();
		next(MainActivity.class);
	}

	@Test
	public void aChangeNeedsTheOldPasswordAndAllItsFields() throws Exception {
		newUser(PHONE, "secret1", "Ann", "0", "1990-01-01", LNG, LAT);
		ShowActivity show = welcome();
		type(show, R.id.account, PHONE);
		type(show, R.id.passWord, "secret1");
		click(show, R.id.loginLayout);
		waitForScreen();
		MainActivity main = next(MainActivity.class);
		main.getTabHost().setCurrentTabByTag("me");
		// idle() runs pending main-looper work so the me tab's activity exists before it is cast.
		idle();
		MeActivity me = (MeActivity) main.getCurrentActivity();
		click(me, R.id.updatePswdLayout);
		UpdatePswdActivity update = next(UpdatePswdActivity.class);

		// If this dialog is still the latest after submitting, no request dialog was shown.
		Dialog before = ShadowDialog.getLatestDialog();
		type(update, R.id.oldPswd, "secret1");
		click(update, R.id.submitLayout);
		// With only the old password filled in, the check on the new password fails first.
		assertEquals(update.getString(R.string.mustNewPswd), lastToast());
		assertSame("no request is made", before, ShadowDialog.getLatestDialog());

		// A wrong old password with valid new ones reaches the server, which refuses it and leaves
		// the screen open.
		type(update, R.id.oldPswd, "wrong12");
		type(update, R.id.newPswd1, "newpass1");
		type(update, R.id.newPswd2, "newpass1");
		click(update, R.id.submitLayout);
		waitForToast("原密码错误");
		assertFalse(update.isFinishing());

		// Only the old password is retyped; both new-password fields still hold newpass1.
		type(update, R.id.oldPswd, "secret1");
		click(update, R.id.submitLayout);
		waitForToast(update.getString(R.string.updatePswdSucceed));
		assertTrue(update.isFinishing());
		// The server now refuses the old password and accepts the new one.
		assertFalse(logsIn("secret1"));
		assertTrue(logsIn("newpass1"));
	}
}
