/*
 * Shadows the context so that registering a receiver first looks through the application's
 * registration list, and both sendBroadcast overloads pass the superclass a new Intent built from
 * the caller's. Robolectric routes every registerReceiver and sendBroadcast call made through a
 * ContextImpl here.
 */
package com.dortenix.bbqunhu;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Iterator;

/**
 * The host's part for broadcasts, where Robolectric differs from the system:
 * - a receiver registered more than once (BaseActivity.addAction registers its receiver again with
 *   each action it adds) gets a broadcast once from the system, however many of its registrations
 *   match, where Robolectric delivers it once per registration. Here a receiver registered again
 *   takes the new filter's actions into its first registration.
 * - the system takes a copy of the intent when it is sent, so that the sender may reuse its Intent
 *   (Sender does) before the broadcast arrives; Robolectric delivers the sender's object itself.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostBroadcasts extends ShadowContextImpl {

	@Implementation
	@Override
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The search is by object identity. The first entry with this same receiver is widened, so
		// each receiver keeps a single entry however often it registers.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.broadcastReceiver == receiver) {
				// The merged filter starts as a copy of the existing one, so its categories, data
				// and priority stay as they were; only new actions are added, e.g. an existing {A,
				// B} plus a new {B, C} gives {A, B, C}.
				IntentFilter union = new IntentFilter(w.intentFilter);
				// The null check covers a filter whose action iterator is null; nothing is then
				// added.
				for (Iterator<String> actions = filter.actionsIterator(); actions != null && actions.hasNext();) {
					String action = actions.next();
					if (!union.hasAction(action)) {
						union.addAction(action);
					}
				}
				w.intentFilter = union;
				// A merged registration returns null and adds no entry, so a later broadcast finds
				// one wrapper to deliver to.
				return null;
			}
		}
		return super.registerReceiver(receiver, filter);
	}

	@Implementation
	@Override
	protected void sendBroadcast(Intent intent) {
		// The copy is made before the superclass queues the intent, so later changes to the
		// caller's Intent do not reach the receivers.
		super.sendBroadcast(new Intent(intent));
	}

	@Implementation
	@Override
	protected void sendBroadcast(Intent intent, String receiverPermission) {
		super.sendBroadcast(new Intent(intent), receiverPermission);
	}
}
