/*
 * Lets the user change their password. They enter the old password and the new one twice, validate
 * checks the fields, and modifyPswd sends MD5 digests of the old and new password as a
 * modifyPassword request. The reply arrives in overloadOnReceive, which closes the loading dialog.
 * On success it shows a toast and finishes the screen; on a failure code it shows a matching
 * message and keeps the form open. The back arrow, the back button and the hardware Back key all
 * just finish the activity.
 */
package com.dortenix.bbqunhu.activity.ta;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFMD5Util;
import com.calnotia.modules.hessian.entity.Result;

public class UpdatePswdActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = UpdatePswdActivity.class.getName();
	private Typeface tf;
	private ImageView back;
	private LinearLayout backLayout;
	private LinearLayout submitLayout;
	private EditText oldPswd;
	private EditText newPswd1;
	private EditText newPswd2;
	private String modifyPasswordAction = "modifyPassword";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		// Takes the typeface from the service when one is available, otherwise from the
		// application.
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		initView();
	}

	private void initView() {
		setContentView(R.layout.updatepswd_activity);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);

		oldPswd = (EditText) findViewById(R.id.oldPswd);
		oldPswd.setTypeface(tf);

		newPswd1 = (EditText) findViewById(R.id.newPswd1);
		newPswd1.setTypeface(tf);

		newPswd2 = (EditText) findViewById(R.id.newPswd2);
		newPswd2.setTypeface(tf);
		
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		TextView backStr = (TextView) findViewById(R.id.backStr);
		backStr.setTypeface(tf);
		submitLayout = (LinearLayout) findViewById(R.id.submitLayout);
		TextView submitStr = (TextView) findViewById(R.id.submitStr);
		submitStr.setTypeface(tf);

		backLayout.setOnClickListener(this);
		submitLayout.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here by returning true, so the superclass never sees it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			this.back();
		} else if (backLayout != null && backLayout.equals(v)) {
			this.back();
		} else if (submitLayout != null && submitLayout.equals(v)) {
			if (validate()) {
				modifyPswd();
			}
		}
	}

	/**
	 * Checks the fields in order and stops at the first failure with a toast. Each field must be 6
	 * to 16 characters, and both bounds use the same pswdMaxLength message. For example, a
	 * 3-character old password fails the under-6 check. Only after all three fields pass is the
	 * new password compared with its confirmation.
	 */
	private boolean validate() {
		if (oldPswd.getText().toString().equals("")) {
			showCustomShortToast(null, R.string.mustPswd, true);
			return false;
		} else if (oldPswd.getText().toString().length() > 16) {
			showCustomShortToast(null, R.string.pswdMaxLength, true);
			return false;
		} else if (oldPswd.getText().toString().length() < 6) {
			showCustomShortToast(null, R.string.pswdMaxLength, true);
			return false;
		} else if (newPswd1.getText().toString().equals("")) {
			showCustomShortToast(null, R.string.mustNewPswd, true);
			return false;
		} else if (newPswd1.getText().toString().length() > 16) {
			showCustomShortToast(null, R.string.pswdMaxLength, true);
			return false;
		} else if (newPswd1.getText().toString().length() < 6) {
			showCustomShortToast(null, R.string.pswdMaxLength, true);
			return false;
		} else if (newPswd2.getText().toString().equals("")) {
			showCustomShortToast(null, R.string.mustAgainNewPswd, true);
			return false;
		} else if (newPswd2.getText().toString().length() > 16) {
			showCustomShortToast(null, R.string.pswdMaxLength, true);
			return false;
		} else if (newPswd2.getText().toString().length() < 6) {
			showCustomShortToast(null, R.string.pswdMaxLength, true);
			return false;
		} else if (!newPswd1.getText().toString()
				.equals(newPswd2.getText().toString())) {
			showCustomShortToast(null, R.string.mustSameNewPswd, true);
			return false;
		} else {
			return true;
		}
	}

	private void modifyPswd() {
		// Hides the keyboard from the confirmation field so it doesn't cover the loading dialog
		// and toasts.
		hiddenKeyboard(newPswd2);
		// Registers the action name that overloadOnReceive matches to pick out this reply.
		addAction(modifyPasswordAction);
		showLoading(null, R.string.updatePsswording);
		HessianDataBean data = new HessianDataBean();
		// Both passwords are hashed with BFMD5Util.Md5, and only the two digests are put into the
		// request data.
		final String oldPass = BFMD5Util.Md5(oldPswd.getText().toString());
		final String newPass = BFMD5Util.Md5(newPswd1.getText().toString());
		data.setOldPassword(oldPass);
		data.setNewPassword(newPass);
		HessianBean hessianBean = new HessianBean(modifyPasswordAction, true, HessianBean.createSessionId(),
				data);
		addRequest(hessianBean);
	}

	/**
	 * Nothing is handled here, so failure or timeout messages do not re-send the request.
	 */
	@Override
	public void overloadHandleMessage(int what, int arg1,
			int arg2, Object obj) {
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code,
			String desc, Object obj, Intent intent) {
		if (modifyPasswordAction.equals(action)) {
			// The dialog closes for any reply to this action, including codes that none of the
			// branches below match.
			closeLoading();
			if (code.equals("1")) {
				showCustomShortToast(null, R.string.updatePswdSucceed, true);
				// On success the screen finishes at once, with the toast as the only confirmation.
				back();
			} else if (code.equals("-1")) {
				// For "-1" the server's desc is shown as is; the form stays open so the user can
				// correct it and submit again.
				showCustomShortToast(desc, 0, true);
			} else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if (code.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
			}
		}
	}

	@Override
	public void back() {
		finish();
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity(this);
	}
}
