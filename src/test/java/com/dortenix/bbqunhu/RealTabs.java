/*
 * Holds shadows that replace Robolectric's defaults for the tab classes; all are empty except the
 * Activity one, so the framework's own tab and embedding code runs inside the tests.
 */
package com.dortenix.bbqunhu;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for TabActivity (README): Robolectric's own shadows of ActivityGroup, TabActivity, TabHost and
 * TabSpec keep tabs in lists and start no activity. These shadows declare nothing, so the
 * framework's real tabs run, embedding each tab's activity through LocalActivityManager; only
 * getParent() is the framework's again, which ShadowActivity answers from a field of its own.
 */
public class RealTabs {

	/** A tab's activity answers the TabActivity that embeds it, as attach() set it. */
	@Implements(Activity.class)
	public static class RealActivity extends ShadowActivity {
		/**
		 * Reads the real Activity's mParent by reflection, bypassing the value ShadowActivity
		 * keeps for itself.
		 */
		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	/**
	 * Extends RealActivity so that ActivityGroup, and through it TabActivity, inherit the
	 * getParent override while adding no behaviour of their own.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/**
	 * Declares nothing beyond ShadowViewGroup, so TabHost's real methods run with the usual
	 * view-group shadow.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * Declares no methods, so TabSpec's real code runs.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
