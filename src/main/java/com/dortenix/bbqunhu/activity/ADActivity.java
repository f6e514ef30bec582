/*
 * Gives BaseActivity's receive, message and back hooks empty bodies, so broadcast results, handler
 * messages and back requests all pass through this activity without any effect.
 */
package com.dortenix.bbqunhu.activity;

import android.content.Intent;

import com.dortenix.bbqunhu.core.BaseActivity;
import com.calnotia.modules.hessian.entity.Result;

public class ADActivity extends BaseActivity {

	@Override
	public void overloadOnReceive(String action, Result result, String resultCode, String desc, Object obj, Intent intent) {
		
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
		
	}

	@Override
	public void back() {
		
	}

}
