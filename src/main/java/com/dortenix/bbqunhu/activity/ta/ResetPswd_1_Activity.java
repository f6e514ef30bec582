/*
 * First password-reset step: takes a phone number or email, asks the server to send a verification
 * code, and on success moves to ResetPswd_2_Activity. validateMobile checks the input, then either
 * reports the resend countdown kept by the service or sends a request through addRequest. The
 * reply arrives in overloadOnReceive under the same action name, which closes the loading view and
 * branches on the result code. The HessianDataBean built for the request is kept in a field and
 * passed on to step two, with isEmail and a User added.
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
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFStrUtil;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;

public class ResetPswd_1_Activity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = ResetPswd_1_Activity.class.getName();
	
	private ImageView back;
	private EditText mobileNumber;
	private LinearLayout backLayout;
	private LinearLayout nextLayout;
	
	private Typeface tf;
	
	private boolean isEmail = false;
	
	/**
	 * Action name shared by the outgoing request and the reply matched in overloadOnReceive.
	 * ResetPswd_2_Activity uses a different name for its resend.
	 */
	private String validateMobilePhoneAction = "validateMobilePhone";
	
	/**
	 * Created for each request and reused when the reply arrives, so it is set by the time a
	 * success code comes back.
	 */
	private HessianDataBean data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getMService() == null){ tf = getMApplication().getTf(); } else { tf = getMService().getTf(); }
		
		initView();
	}
	
	private void initView() {
		setContentView(R.layout.resetpswd1_activity);
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		
		mobileNumber = (EditText) findViewById(R.id.mobileNumber);
		mobileNumber.setTypeface(tf);
		
		TextView remind = (TextView) findViewById(R.id.remind);
		remind.setTypeface(tf);
		
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		backLayout.setOnClickListener(this);
		
		TextView backStr = (TextView) findViewById(R.id.backStr);
		backStr.setTypeface(tf);
		
		nextLayout = (LinearLayout) findViewById(R.id.nextLayout);
		nextLayout.setOnClickListener(this);
		
		TextView nextStr = (TextView) findViewById(R.id.nextStr);
		nextStr.setTypeface(tf);
	}
	
	/**
	 * Same account rules as registration: 11 digits for a phone number or a valid email, with
	 * isEmail set to match. There is no password check in this step.
	 */
	private boolean validate() {
		hiddenKeyboard(mobileNumber);
		
		if(mobileNumber.getText().toString().equals("")) {
			showCustomShortToast(null, R.string.mustPhoneNumberEmail, true);
		} else {
			if(BFStrUtil.isNumber(mobileNumber.getText().toString())){
				if(mobileNumber.getText().toString().length() != 11){
					showCustomShortToast(null, R.string.phoneNumberMaxLength, true); return false;
				}
				isEmail = false;
			} else {
				if(!BFStrUtil.isEmail(mobileNumber.getText().toString())){
					showCustomShortToast(null, R.string.emailMaxLength, true); return false;
				}
				isEmail = true;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		if(back != null && back.equals(v)) { back(); }
		else if(backLayout != null && backLayout.equals(v)){ back(); }
		else if(nextLayout != null && nextLayout.equals(v)){ validateMobile(); }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false after back() keeps the framework from also handling the key.
		if(keyCode == KeyEvent.KEYCODE_BACK) { back(); return false; }
		return super.onKeyDown(keyCode, event);
	}
	
	private void validateMobile() {
		if(validate()){
			// While the service's countdown is still running, no request is sent, and the toast
			// shows the remaining seconds instead.
			if(getMService().getValidateCodeStatus()){
				showCustomShortToast(String.valueOf(getMService().getSecond()) + "秒后" + "重发" + "验证码", 0, true);
			} else {
				addAction(validateMobilePhoneAction);
				showLoading(null, R.string.validateCodeing);
				
				data = new HessianDataBean();
				data.setMobileNumber(mobileNumber.getText().toString());
				// The number and type set here stay in the bean that step two later resends
				// unchanged.
				data.setType(1);
				
				HessianBean bean = new HessianBean(validateMobilePhoneAction, true, HessianBean.createSessionId(), data);
				addRequest(bean);
			}
		}
	}
	
	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
	}
	
	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj,
			Intent intent) {
		BaseLog.log(TAG, "action:" + action);
		if(validateMobilePhoneAction.equals(action)){
			closeLoading();
			// Code 1 means the code was sent. -1 shows the server's description, -9 the netTimeOut
			// message and sos the netFail message. Any other code only closes the loading view.
			if(code.equals("1")){
				if(isEmail){ showCustomShortToast("验证码已发送到邮箱中", 0, true); }
				else { showCustomShortToast("验证码已发送到手机中", 0, true); getMService().startValidateThread(); }
				// Step two reads this flag to choose its own success message.
				data.setEmail(isEmail);
				User user = new User();
				user.setPhoneNumber(mobileNumber.getText().toString());
				data.setUser(user);
				// close this screen once the last reset step reports back
				addAction(ResetPswd_3_Activity.TAG);
				BFStartActionUtil.startActivity(this, ResetPswd_2_Activity.class, false, R.anim.push_right_in, R.anim.push_right_out, HessianDataBean.TAG, data);
			} else if(code.equals("-1")){
				showCustomShortToast(desc, 0, true);
			} else if(code.equals("-9")){
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if(code.equals("sos")){
				showCustomShortToast(null, R.string.netFail, true);
			}
		} else if(ResetPswd_3_Activity.TAG.equals(action)){ back(); }
	}
	
	@Override
	public void back() { finish(); }
	
}
