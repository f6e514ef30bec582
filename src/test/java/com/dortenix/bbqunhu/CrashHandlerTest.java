/*
 * Installs CrashHandler on a plain Application, crashes two threads in turn, and checks both
 * outcomes: the previous default handler received both exceptions, and ACache holds them under
 * ExceptionMessage.TAG as one serialized list in crash order. The list is then read, converted and
 * removed in the steps the test names for Receiver.
 */
package com.dortenix.bbqunhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.calnotia.modules.hessian.entity.ExceptionMessage;
import com.dortenix.bbqunhu.cache.ACache;
import com.dortenix.bbqunhu.util.BFObjectAndByteUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** An uncaught exception ends up in ACache as the list that Receiver uploads, then goes on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerTest {

	@SuppressWarnings("unchecked")
	@Test
	public void crashesAreKeptForReceiverAndHandedOn() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// Installed before init, so it is the default handler that init finds; the assertion below
		// expects both exceptions to reach it instead of ending the test.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		try {
			// as MApplication.onCreate
			CrashHandler.getInstance().init(context);
			crash(new IllegalStateException("first"));
			crash(new NullPointerException("second"));
		} finally {
			// The original handler is restored even if init or a crash throws, so later code in
			// the JVM keeps it.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(2, handedOn.size());

		// as Receiver.run: getAsBinary, toObject, catchException, remove
		ACache cache = ACache.get(context.getApplicationContext());
		byte[] data = cache.getAsBinary(ExceptionMessage.TAG);
		// toObject returns null for a blob it cannot read, which would make the size check throw
		// rather than fail an assertion.
		List<ExceptionMessage> ems = (List<ExceptionMessage>) BFObjectAndByteUtil.toObject(data);
		// One entry per crash, in the order the crashes happened.
		assertEquals(2, ems.size());
		assertEquals("first", ems.get(0).getMessage());
		assertTrue(ems.get(0).getStackTraceMessage().contains("IllegalStateException"));
		assertEquals("second", ems.get(1).getMessage());
		assertEquals("r1#100", ems.get(1).getPvCode());
		cache.remove(ExceptionMessage.TAG);
		// After remove, the key reads back as null.
		assertNull(cache.getAsBinary(ExceptionMessage.TAG));
	}

	private static void crash(final RuntimeException e) throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				throw e;
			}
		});
		t.start();
		// join lets each crash, handler included, finish before the next starts, which keeps
		// "first" ahead of "second" in the list.
		t.join();
	}
}
