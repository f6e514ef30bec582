/*
 * Second password-reset step: the user enters the verification code received after step one, can
 * ask for it to be resent, and then moves to ResetPswd_3_Activity. The HessianDataBean from step
 * one arrives in the intent. It is reused unchanged for resend requests and gets the typed code
 * before step three starts. The service's countdown reaches this screen as broadcasts under the
 * action validateCode, which drive the resend link's text and clickability. Leaving while the
 * countdown runs asks for confirmation in a dialog, and a broadcast from step three closes this
 * screen.
 */
package com.dortenix.bbqunhu.activity.ta;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.calnotia.modules.hessian.entity.Result;

public class ResetPswd_2_Activity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = ResetPswd_2_Activity.class.getName();
	/**
	 * Label put back on the resend link once the countdown has ended.
	 */
	public static final String RESETVALIDATECODE = "重发验证码";
	
	private ImageView back;
	private EditText validateCode;
	private LinearLayout lastLayout;
	private LinearLayout nextLayout;
	private TextView sendValidateCode;
	
	private Typeface tf;
	
	private HessianDataBean data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getMService() == null){ tf = getMApplication().getTf(); } else { tf = getMService().getTf(); }
		
		data = (HessianDataBean) this.getIntent().getSerializableExtra(HessianDataBean.TAG);
		
		initView();
		
		// Registers for the countdown ticks handled in overloadOnReceive. Without it the resend
		// link would never become clickable.
		addAction("validateCode");
	}
	
	private void initView() {
		setContentView(R.layout.resetpswd2_activity);
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		
		validateCode = (EditText) findViewById(R.id.validateCode);
		validateCode.setTypeface(tf);
		
		sendValidateCode = (TextView) findViewById(R.id.sendValidateCode);
		sendValidateCode.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		sendValidateCode.setTypeface(tf);
		sendValidateCode.setOnClickListener(this);
		// The link starts disabled because step one has just sent a code. The first expired tick
		// enables it.
		sendValidateCode.setClickable(false);
		
		lastLayout = (LinearLayout) findViewById(R.id.lastLayout);
		lastLayout.setOnClickListener(this);
		
		TextView lastStr = (TextView) findViewById(R.id.lastStr);
		lastStr.setTypeface(tf);
		
		nextLayout = (LinearLayout) findViewById(R.id.nextLayout);
		nextLayout.setOnClickListener(this);
		
		TextView nextStr = (TextView) findViewById(R.id.nextStr);
		nextStr.setTypeface(tf);
	}
	
	/**
	 * Only checks that some code was typed. Whether the code is correct is not checked here.
	 */
	private boolean validate() {
		hiddenKeyboard(validateCode);
		
		if(validateCode.getText().toString().equals("")) {
			showCustomShortToast(null, R.string.mustValidateCode, true); return false; 
		}
		return true;
	}
	
	private void next() { 
		if(validate()) { 
			// Registered before step three starts, so its completion broadcast finishes this
			// screen.
			addAction(ResetPswd_3_Activity.TAG);
			data.setValidateCode(validateCode.getText().toString());
			BFStartActionUtil.startActivity(this, ResetPswd_3_Activity.class, false, R.anim.push_right_in, R.anim.push_right_out, HessianDataBean.TAG, data); 
		}
	}
	
	private void clickBack() {
		// While a countdown runs, a code is outstanding, so the user confirms before abandoning.
		// Otherwise the screen closes at once.
		if(getMService().getValidateCodeStatus()) { showDialog(); }
		else { back(); }
	}
	
	@Override
	public void onClick(View v) {
		if(back != null && back.equals(v)) { clickBack(); }
		else if(sendValidateCode != null && sendValidateCode.equals(v)){ requestValidateMobile(); }
		else if(lastLayout != null && lastLayout.equals(v)){ clickBack(); }
		else if(nextLayout != null && nextLayout.equals(v)){ next(); }
		else if(confirm != null && confirm.equals(v)){ hiddenDialog(); back(); }
		else if(cancel != null && cancel.equals(v)){ hiddenDialog(); }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) { clickBack(); return false; }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) { }
	
	/**
	 * Differs from step one's action name, so replies to this screen's resend are matched only
	 * here.
	 */
	private String validateMobilePhoneAction = "validateMobilePhone2";
	
	private void requestValidateMobile(){
		addAction(validateMobilePhoneAction);
		showLoading(null, R.string.validateCodeing);
		
		// Resends with the bean step one built, so the number and type match the first request.
		HessianBean bean = new HessianBean(validateMobilePhoneAction, true, HessianBean.createSessionId(), data);
		addRequest(bean);
	}
	
	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
		if(ResetPswd_3_Activity.TAG.equals(action)){ back(); }
		else if(validateMobilePhoneAction.equals(action)){
			closeLoading();
			if(code.equals("1")){
				if(data.isEmail()){ showCustomShortToast("验证码已发送到邮箱中", 0, true); }
				else { showCustomShortToast("验证码已发送到手机中", 0, true); getMService().startValidateThread(); }
			} else if(code.equals("-1")){
				showCustomShortToast(desc, 0, true);
			} else if(code.equals("-9")){
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if(code.equals("sos")){
				showCustomShortToast(null, R.string.netFail, true);
			}
		} else if("validateCode".equals(action)){
			// countdown tick from the service; 0 or -1 means the code can be requested again
			int second = intent.getIntExtra("second", 0);
			if(second == 0 || second == -1){
				sendValidateCode.setText(RESETVALIDATECODE);
				sendValidateCode.setClickable(true);
			} else {
				// Shows the remaining seconds followed by the resend label, each part in its own
				// color.
				sendValidateCode.setText(Html.fromHtml("<font color=\"#4bc1d2\">" + String.valueOf(second) + "</font>秒后<font color=\"#929292\">重发验证码</font>"));
			}
		}
	}
	
	@Override
	public void back() { finish(); }
	
	private Dialog dialog;
	private Button confirm;
	private Button cancel;
			
	private void showDialog(){
		View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null);
		
		TextView content = (TextView)dialogView.findViewById(R.id.content);
		content.setText("确认要放弃？");
		LinearLayout mainLayout = (LinearLayout)dialogView.findViewById(R.id.mainLayout);
		// Divides before multiplying in integer math: a 1080-pixel display gives 360 * 2 = 720,
		// and a 1000-pixel one gives 333 * 2 = 666.
		int width = BFDeviceUtil.getDisplayWidth(this) / 3 * 2;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		mainLayout.setLayoutParams(params);
		
		confirm = (Button)dialogView.findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		cancel = (Button)dialogView.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		
		dialog = new Dialog(this,R.style.dialogWindowAnim);
		dialog.setContentView(dialogView);
		dialog.show();
	}
			
	private void hiddenDialog(){
		if(dialog != null){
			dialog.dismiss();
			dialog.cancel();
			// Clearing the field lets hiddenDialog be called again without acting on a closed
			// dialog.
			dialog = null;
		}
	}
	
}
