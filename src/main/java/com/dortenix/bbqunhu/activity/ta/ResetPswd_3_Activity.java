/*
 * Drives the last step of a password reset: the user types a new password twice, and it is
 * checked, hashed and sent to the server. The HessianDataBean comes in through the launching
 * intent, and its user's password is replaced with the MD5 of the first field before the bean is
 * wrapped in a HessianBean and queued with addRequest. The reply comes back through
 * overloadOnReceive, which reacts only to the "resetPassword" action. On status "1" it broadcasts
 * TAG and finishes; on the other known statuses it shows a message and keeps the screen open.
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

public class ResetPswd_3_Activity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = ResetPswd_3_Activity.class.getName();
	/**
	 * One value serves as the action name for addAction, the outgoing HessianBean and the check in
	 * overloadOnReceive, so all three always match.
	 */
	private String resetPasswordAction;
	private LinearLayout backLayout, submitLayout;
	private ImageView back;
	private Typeface tf;
	private EditText pswd1, pswd2;
	private HessianDataBean data;

	public ResetPswd_3_Activity() {
		resetPasswordAction = "resetPassword";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the service's typeface when a service is available, otherwise the application's.
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		// Carries the user whose password submit overwrites; it is read from the extra stored
		// under HessianDataBean.TAG.
		data = (HessianDataBean) getIntent().getSerializableExtra(HessianDataBean.TAG);
		initView();
	}

	private void initView() {
		setContentView(R.layout.resetpswd3_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		final TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		pswd1 = (EditText) findViewById(R.id.pswd1);
		pswd1.setTypeface(tf);
		pswd2 = (EditText) findViewById(R.id.pswd2);
		pswd2.setTypeface(tf);
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		backLayout.setOnClickListener(this);
		final TextView backStr = (TextView) findViewById(R.id.backStr);
		backStr.setTypeface(tf);
		submitLayout = (LinearLayout) findViewById(R.id.submitLayout);
		submitLayout.setOnClickListener(this);
		final TextView submitStr = (TextView) findViewById(R.id.submitStr);
		submitStr.setTypeface(tf);
	}

	/**
	 * Checks run in a fixed order: empty, over 16, under 6 for each field, then equality. The
	 * first failure shows a toast and returns false. For example, "abcdef" and "abcdeg" pass every
	 * length check but fail equality.
	 */
	private boolean validate() {
		boolean returnValue = false;
		if (pswd1.getText().toString().equals("")) {
			showCustomShortToast(null, R.string.mustPswd, true);
		} else if (pswd1.getText().toString().length() > 16) {
			showCustomShortToast(null, R.string.pswdMaxLength, true);
		} else if (pswd1.getText().toString().length() < 6) {
			showCustomShortToast(null, R.string.pswdMaxLength, true);
		} else if (pswd2.getText().toString().equals("")) {
			showCustomShortToast(null, R.string.mustPswd, true);
		} else if (pswd2.getText().toString().length() > 16) {
			showCustomShortToast(null, R.string.pswdMaxLength, true);
		} else if (pswd2.getText().toString().length() < 6) {
			showCustomShortToast(null, R.string.pswdMaxLength, true);
		} else if (!pswd1.getText().toString().equals(pswd2.getText().toString())) {
			showCustomShortToast(null, R.string.mustSameNewPswd, true);
		} else {
			returnValue = true;
		}
		return returnValue;
	}

	private void submit() {
		if (validate()) {
			// The action is registered and the loading view is shown before the request is queued,
			// so the reply can close the loading view.
			hiddenKeyboard(pswd2);
			addAction(resetPasswordAction);
			showLoading(null, R.string.resetPsswording);
			// Only the first field is hashed; after validate it equals the second.
			data.getUser().setPassword(BFMD5Util.Md5(pswd1.getText().toString()));
			HessianBean serviceBean = new HessianBean(resetPasswordAction, true, HessianBean.createSessionId(), data);
			addRequest(serviceBean);
		}
	}

	@Override
	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			back();
		} else if (backLayout != null && backLayout.equals(v)) {
			back();
		} else if (submitLayout != null && submitLayout.equals(v)) {
			submit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes to back(), which finishes the screen, instead of the superclass
		// handling it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// back
			back();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {

	}

	@Override
	public void overloadOnReceive(String action, Result result, String status, String desc, Object obj, Intent intent) {
		if (resetPasswordAction.equals(action)) {
			closeLoading();
			// For any other status the loading view is still closed, but no message is shown.
			if (status.equals("1")) {
				showCustomShortToast("重置密码成功,请登录", 0, true);
				sendBroadcast(TAG);
				back();
			} else if (status.equals("-1")) {
				showCustomShortToast(desc, 0, true);
			} else if (status.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if (status.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
			}
		}
	}

	@Override
	public void back() {
		finish();
	}

}
