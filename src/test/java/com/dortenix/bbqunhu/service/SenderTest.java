package com.dortenix.bbqunhu.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calnotia.modules.hessian.entity.Result;
import com.dortenix.bbqunhu.AppTestBase;
import com.dortenix.bbqunhu.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** A request through Sender to the server over HTTP and back as a broadcast under its key. */
@RunWith(AppTestRunner.class)
public class SenderTest extends AppTestBase {

	@Test
	public void aRequestComesBackAsABroadcastUnderItsKey() {
		MService service = startServices();
		final List<Intent> got = new ArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("validateMobilePhone"), Context.RECEIVER_NOT_EXPORTED);
		HessianDataBean data = new HessianDataBean();
		data.setMobileNumber("13800000009");
		data.setType(0);
		String sessionId = HessianBean.createSessionId();
		service.getSender().addRequestData(new HessianBean<HessianDataBean>("validateMobilePhone", true, sessionId, data));
		waitFor("the answer", new Callable<Boolean>() {
			public Boolean call() {
				return !got.isEmpty();
			}
		});
		assertEquals(sessionId, got.get(0).getStringExtra("sessionId"));
		assertEquals("1", ((Result) got.get(0).getSerializableExtra(Result.TAG)).getResultCode());
		assertNotNull("the server sent a code", codeFor("13800000009"));
	}
}
