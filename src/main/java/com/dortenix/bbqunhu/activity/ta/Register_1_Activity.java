/*
 * First registration step: collects a phone number or email and a password, checks them, and hands
 * them to Register_2_Activity. validate sets isEmail as a side effect and next reads it, so next
 * must only run after validate has returned true. next hashes the password with BFMD5Util, packs a
 * User into a HessianDataBean and starts step two. Before that it registers
 * Register_2_Activity.TAG, so when step two broadcasts that action, overloadOnReceive finishes
 * this screen too. The agreement row opens an in-app web page instead.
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
import com.dortenix.bbqunhu.activity.MWebBrowserActivity;
import com.dortenix.bbqunhu.bean.WebBrowserBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFMD5Util;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFStrUtil;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;

public class Register_1_Activity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = Register_1_Activity.class.getName();
	
	private ImageView back;
	private EditText account;
	private EditText pswd;
	private LinearLayout userAgreementLayout;
	private LinearLayout backLayout;
	private LinearLayout nextLayout;
	
	private Typeface tf;
	
	/**
	 * Records which kind of account the last successful validate found, which decides whether next
	 * stores the text as an email or a phone number.
	 */
	private boolean isEmail = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getMService() == null){ tf = getMApplication().getTf(); } else { tf = getMService().getTf(); }
		
		initView();
	}
	
	private void initView() {
		setContentView(R.layout.r_1_logininfo_activity);
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		
		TextView step = (TextView) findViewById(R.id.step);
		step.setTypeface(tf);
		
		account = (EditText) findViewById(R.id.account);
		account.setTypeface(tf);
		
		pswd = (EditText) findViewById(R.id.pswd);
		pswd.setTypeface(tf);
		
		TextView remind = (TextView) findViewById(R.id.remind);
		remind.setTypeface(tf);
		
		userAgreementLayout = (LinearLayout) findViewById(R.id.userAgreementLayout);
		userAgreementLayout.setOnClickListener(this);
		
		TextView bbUserAgreementStr = (TextView) findViewById(R.id.bbUserAgreementStr);
		bbUserAgreementStr.setTypeface(tf);
		
		TextView bbUserAgreement = (TextView) findViewById(R.id.bbUserAgreement);
		bbUserAgreement.setTypeface(tf);
		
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
	 * Returns true only when the account is either all digits with exactly 11 characters or passes
	 * BFStrUtil.isEmail, and the password is 6 to 16 characters long. Every failure shows a toast
	 * and returns false. An empty account or password falls through to the final return false.
	 */
	private boolean validate() {
		hiddenKeyboard(pswd);
		
		if(account.getText().toString().equals("")) {
			showCustomShortToast(null, R.string.mustPhoneNumberEmail, true);
		} else {
			// Digit-only input is treated as a phone number, so a 10-digit entry is rejected here
			// rather than tried as an email.
			if(BFStrUtil.isNumber(account.getText().toString())){
				if(account.getText().toString().length() != 11){
					showCustomShortToast(null, R.string.phoneNumberMaxLength, true); return false;
				}
				isEmail = false;
			} else {
				if(!BFStrUtil.isEmail(account.getText().toString())){
					showCustomShortToast(null, R.string.emailMaxLength, true); return false;
				}
				isEmail = true;
			}
			if(pswd.getText().toString().equals("")) {
				showCustomShortToast(null, R.string.mustPswd, true);
			} else {
				// Too long and too short share one message, so a 5-character and a 17-character
				// password both fail with the same toast.
				if(pswd.getText().toString().length() > 16){
					showCustomShortToast(null, R.string.pswdMaxLength, true);
				} else if(pswd.getText().toString().length() < 6){
					showCustomShortToast(null, R.string.pswdMaxLength, true);
				} else {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		if(back != null && back.equals(v)) { back(); }
		else if(userAgreementLayout != null && userAgreementLayout.equals(v)){
			WebBrowserBean web = new WebBrowserBean();
			web.setTitle(getString(R.string.BBagreement));
			web.setUrl("http://app.example/user_agreement.html");
			// Opens the agreement page in MWebBrowserActivity without closing this screen.
			BFStartActionUtil.startActivity(this, MWebBrowserActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, WebBrowserBean.TAG, web);
		}
		else if(backLayout != null && backLayout.equals(v)){ back(); }
		else if(nextLayout != null && nextLayout.equals(v)){
			if(validate()){ next(); }
		}
	}
	
	private void next() {
		HessianDataBean data = new HessianDataBean();
		
		User user = new User();
		if(isEmail){ user.setEmail(account.getText().toString()); }
		else { user.setPhoneNumber(account.getText().toString()); }
		// Only the MD5 hash of the password goes into the bean sent to the next step.
		user.setPassword(BFMD5Util.Md5(pswd.getText().toString()));
		data.setUser(user);

		// Must be registered before step two starts, so its completion broadcast is delivered
		// here.
		this.addAction(Register_2_Activity.TAG);
		BFStartActionUtil.startActivity(this, Register_2_Activity.class, false, R.anim.push_right_in, R.anim.push_right_out, HessianDataBean.TAG, data);
	}
	
	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) { }
	
	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
		// When step two reports completion, this screen closes as well, so the flow does not
		// return to it.
		if(Register_2_Activity.TAG.equals(action)){ back(); }
	}
	
	@Override
	public void back() { finish(); }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) { back(); }
		return super.onKeyDown(keyCode, event);
	}
	
}
