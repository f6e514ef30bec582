/*
 * Stand-in for the time wheel library's ScreenInfo (com.widget.time), which no package registry
 * serves. Own code, written from the app's callers.
 */
package com.widget.time;

import android.app.Activity;
import android.util.DisplayMetrics;

/** The size of the activity's screen, in pixels. */
public class ScreenInfo {
	private final DisplayMetrics dm = new DisplayMetrics();

	public ScreenInfo(Activity activity) {
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	public int getHeight() {
		return dm.heightPixels;
	}
}
