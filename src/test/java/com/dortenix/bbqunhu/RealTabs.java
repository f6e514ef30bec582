package com.dortenix.bbqunhu;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for TabActivity (HOST.md): Robolectric's own shadows of ActivityGroup, TabActivity, TabHost and
 * TabSpec keep tabs in lists and start no activity. These shadows declare nothing, so the
 * framework's real tabs run, embedding each tab's activity through LocalActivityManager.
 */
public class RealTabs {

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
