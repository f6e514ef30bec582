/*
 * Runs the app from LaunchActivity under Robolectric and follows it screen by screen, then saves
 * the window of the last screen reached as a PNG and prints its class. Each round idles the main
 * looper for half a second of its clock, creates MService if it was requested and none exists, and
 * builds the next activity the app started. The loop allows twenty seconds at first; each new
 * screen resets the deadline to five seconds from then, so it ends after a stretch with no new
 * screen.
 */
package com.dortenix.bbqunhu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.dortenix.bbqunhu.activity.LaunchActivity;
import com.dortenix.bbqunhu.service.MService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in Robolectric, its host here, against the stand-in server already running at the
 * app's default server URL (README): LaunchActivity and each screen it hands on to, then prints the
 * screen reached and saves a PNG of it as target/screen.png. Not one of the tests (run by name):
 * mvn -q test -Dtest=AppStart
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The host's part (README): LocalActivityManager starts a TabActivity's tabs only with the
		// SDK-sandbox flag off; RealTabs (robolectric.properties) lets the real tabs run.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// Threads started from this one inherit this loader as their context class loader, as in
		// AppTestBase.
		Thread.currentThread().setContextClassLoader(AppStart.class.getClassLoader());

		android.app.Application app = RuntimeEnvironment.getApplication();
		Activity screen = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// idleFor advances the main looper's clock by 500 ms and runs the tasks that fall due
			// in that time, such as delayed posts.
			shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// All service requests are drained, but only the first one creates MService; later
				// ones are dropped while an instance exists.
				if (MService.getMServiceInstance() == null) {
					Robolectric.buildService(MService.class, intent).create().startCommand(0, 1);
				}
			}
			intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				// The intent names its target by class name; it is loaded and built with this
				// intent, so the new screen sees the extras it was given.
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				screen = Robolectric.buildActivity(type, intent).setup().get();
				// Each new screen gives the app five more seconds to move on from it.
				end = System.currentTimeMillis() + 5000;
			}
			// A short real pause, so that the app's other threads can make progress between looper
			// rounds.
			Thread.sleep(50);
		}
		View decor = screen.getWindow().getDecorView();
		// Math.max keeps both sizes at least 1, since createBitmap rejects a zero width or height,
		// as for a window not laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		// The file is closed even if compress fails; target is resolved against the working
		// directory.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen reached: " + screen.getClass().getName() + " (" + png.getAbsolutePath() + ")");
	}
}
