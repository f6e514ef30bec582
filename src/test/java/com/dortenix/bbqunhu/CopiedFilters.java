package com.dortenix.bbqunhu;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part for registerReceiver: a device hands the system a copy of the filter, so what a
 * registration receives stays as it was registered when the caller adds actions to its filter
 * later. Robolectric keeps the caller's filter itself; this shadow registers a copy.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class CopiedFilters extends ShadowContextImpl {

	@Implementation
	@Override
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return super.registerReceiver(receiver, new IntentFilter(filter));
	}
}
