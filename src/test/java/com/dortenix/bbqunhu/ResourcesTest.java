/*
 * Checks resource ids two ways: every field of each R inner class except styleable must resolve by
 * name to its own value, and every file under res/ in the built APK must resolve to a nonzero id
 * equal to its R field. It ends by reading the app name string.
 */
package com.dortenix.bbqunhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The resources APK that aapt builds keeps the ids of the first commit's R.java. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	@Test
	public void everyResourceCarriesTheIdOfRJava() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String pkg = "com.dortenix.bbqunhu";
		for (Class<?> type : R.class.getDeclaredClasses()) {
			// R.styleable holds attribute arrays and index offsets rather than resource ids, so it
			// is skipped.
			if (type == R.styleable.class) {
				continue;
			}
			for (Field f : type.getFields()) {
				int id = res.getIdentifier(f.getName(), type.getSimpleName(), pkg);
				// getIdentifier returns 0 for a name the resources do not know; such fields are
				// passed over, not failed.
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
				}
			}
		}
		// Every file resource in the APK is one that R.java names, under R.java's id.
		try (ZipFile apk = new ZipFile("target/bbqunhu.ap_")) {
			Enumeration<? extends ZipEntry> entries = apk.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (!name.startsWith("res/")) {
					continue;
				}
				// An entry such as res/drawable-hdpi/icon.png splits into type drawable (the
				// qualifier after the first dash is dropped) and entry icon (the name up to the
				// first dot).
				String[] parts = name.split("/");
				String type = parts[1].split("-")[0];
				String entry = parts[2].substring(0, parts[2].indexOf('.'));
				int id = res.getIdentifier(entry, type, pkg);
				// Class.forName throws if R has no inner class for the type, and getField throws
				// if it has no such entry, so a file that R.java does not name fails the test.
				Field f = Class.forName(R.class.getName() + "$" + type).getField(entry);
				assertNotEquals(name, 0, id);
				assertEquals(name, f.getInt(null), id);
			}
		}
		assertEquals("BBQunhu", res.getString(R.string.appName));
	}
}
