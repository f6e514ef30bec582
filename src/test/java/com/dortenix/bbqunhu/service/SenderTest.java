/*
 * Runs the app's services under AppTestRunner and drives MService's Sender. A request is queued
 * with a key and a session id, goes to the server over HTTP and comes back as a broadcast whose
 * action is that key, carrying the session id and a Result. One test reads the private hessian
 * field before and after createGroup and modifyGroupInfo, to check that the longer timeout used
 * for each is put back once it answers. Another sets the active network through Robolectric's
 * ConnectivityManager shadow and checks the type the service reports after each connectivity
 * broadcast.
 */
package com.dortenix.bbqunhu.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;
import com.dortenix.bbqunhu.AppTestBase;
import com.dortenix.bbqunhu.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** A request through Sender to the server over HTTP and back as a broadcast under its key; the net type it goes by. */
@RunWith(AppTestRunner.class)
public class SenderTest extends AppTestBase {

	/** Sends a request through the service's Sender: the broadcast that answers it. */
	private Intent answer(MService service, String key, String sessionId, HessianDataBean data) {
		final List<Intent> got = new ArrayList<Intent>();
		// Registered before the request is queued, so an answer that comes back quickly is not
		// missed; the filter matches on the key alone, so the first intent with that action is
		// taken as the answer.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter(key), Context.RECEIVER_NOT_EXPORTED);
		service.getSender().addRequestData(new HessianBean<HessianDataBean>(key, true, sessionId, data));
		// Waits until the receiver holds at least one intent.
		waitFor("the answer", new Callable<Boolean>() {
			public Boolean call() {
				return !got.isEmpty();
			}
		});
		return got.get(0);
	}

	private static Result result(Intent answer) {
		return (Result) answer.getSerializableExtra(Result.TAG);
	}

	/** The host's part: the network the system reports as active, with mobile data up as well. */
	private void activeNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile data stays connected in both cases, so only the active network differs between
		// the Wi-Fi and mobile cases.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, connected(ConnectivityManager.TYPE_MOBILE));
		shadowOf(cm).setActiveNetworkInfo(connected(type));
	}

	private static NetworkInfo connected(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	@Test
	public void aRequestComesBackAsABroadcastUnderItsKey() {
		MService service = startServices();
		HessianDataBean data = new HessianDataBean();
		data.setMobileNumber("13800000009");
		data.setType(0);
		String sessionId = HessianBean.createSessionId();
		Intent answer = answer(service, "validateMobilePhone", sessionId, data);
		// The session id comes back in the answer, which lets a caller match the answer to its
		// request.
		assertEquals(sessionId, answer.getStringExtra("sessionId"));
		assertEquals("1", result(answer).getResultCode());
		// codeFor finds the code the server sent for this number.
		assertNotNull("the server sent a code", codeFor("13800000009"));
	}

	/** Creating a group and changing its info wait longer for their own answer only. */
	@Test
	public void aLongerTimeoutLastsForItsOwnRequestOnly() {
		User ann = newUser("13800000001", "secret1", "Ann", "0", "1990-01-01", LNG, LAT);
		MService service = startServices();
		login("13800000001", "secret1");
		// Read by reflection because the field is private to MService.
		Hessian hessian = ReflectionHelpers.getField(service, "hessian");
		// The usual timeout, taken before any long request, is the value expected after each
		// answer.
		int timeOut = hessian.getTimeOut();

		HessianDataBean data = new HessianDataBean();
		Address at = new Address();
		at.setName("Park");
		at.setLongitude(String.valueOf(LNG));
		at.setLatitude(String.valueOf(LAT));
		data.setAddress(at);
		data.setUserBBNumber(ann.getUserNum());
		data.setGroupName("Hikers");
		data.setIntroduce("walks");
		data.setImgCode("1");
		data.setUriPaths(new ArrayList<String>());
		Result created = result(answer(service, "createGroup", HessianBean.createSessionId(), data));
		assertEquals("1", created.getResultCode());
		// Once createGroup has its answer, the timeout is back to the usual one.
		assertEquals(timeOut, hessian.getTimeOut());

		Group g = (Group) created.getResult();
		g.setName("Walkers");
		data = new HessianDataBean();
		data.setGroup(g);
		assertEquals("1", result(answer(service, "modifyGroupInfo", HessianBean.createSessionId(), data)).getResultCode());
		assertEquals(timeOut, hessian.getTimeOut());
	}

	/** On Wi-Fi with mobile data still up, the service counts the network as Wi-Fi (2), mobile as 1. */
	@Test
	public void theNetTypeIsTheActiveNetworks() {
		// Set before the services start, so the first value the service reads is already Wi-Fi.
		activeNetwork(ConnectivityManager.TYPE_WIFI);
		MService service = startServices();
		assertEquals(2, service.getNetType());

		activeNetwork(ConnectivityManager.TYPE_MOBILE);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// idle lets the connectivity broadcast be delivered before the type is read.
		idle();
		assertEquals(1, service.getNetType());
		activeNetwork(ConnectivityManager.TYPE_WIFI);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(2, service.getNetType());
	}
}
