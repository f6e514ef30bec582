/*
 * Login screen offering account login, registration, password reset and Weibo authorization.
 * Account login and the Weibo flow both build a HessianDataBean, register the action name with
 * addAction, show a loading dialog and queue a HessianBean under the same name; overloadOnReceive
 * filters replies by that name. Weibo login takes two steps: checkSrc is sent first, and when it
 * returns "1", srcLogin follows with the same token. A "1" from login or srcLogin opens
 * MainActivity.
 */
package com.dortenix.bbqunhu.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.ta.Register_1_Activity;
import com.dortenix.bbqunhu.activity.ta.ResetPswd_1_Activity;
import com.dortenix.bbqunhu.bean.DeviceBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.service.MService;
import com.dortenix.bbqunhu.util.BFMD5Util;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;

import java.sql.SQLException;

/**
 * 欢迎页面：登录、注册、找回密码、微博登录
 */
public class ShowActivity extends BaseActivity implements View.OnClickListener {

	/** 类名 */
	public static final String TAG = ShowActivity.class.getName();
	/** 平台商类型：微博 */
	private static final int WEIBO = 1;

	private Typeface tf;
	private EditText account, passWord;
	private LinearLayout loginLayout, registerLayout, weiboLayout;
	private TextView forgerPswd;
	/** 进入主页面时不停止服务 */
	private boolean mainStatus = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		initView();
	}

	private void initView() {
		setContentView(R.layout.show_activity);
		account = (EditText) findViewById(R.id.account);
		account.setTypeface(tf);
		passWord = (EditText) findViewById(R.id.passWord);
		passWord.setTypeface(tf);
		loginLayout = (LinearLayout) findViewById(R.id.loginLayout);
		loginLayout.setOnClickListener(this);
		((TextView) findViewById(R.id.loginStr)).setTypeface(tf);
		registerLayout = (LinearLayout) findViewById(R.id.registerLayout);
		registerLayout.setOnClickListener(this);
		((TextView) findViewById(R.id.registerStr)).setTypeface(tf);
		forgerPswd = (TextView) findViewById(R.id.forgerPswd);
		forgerPswd.setTypeface(tf);
		forgerPswd.setOnClickListener(this);
		weiboLayout = (LinearLayout) findViewById(R.id.weiboLayout);
		weiboLayout.setOnClickListener(this);
		((TextView) findViewById(R.id.OAuthLogin)).setTypeface(tf);
	}

	@Override
	public void onClick(View v) {
		if (loginLayout.equals(v)) {
			login();
		} else if (registerLayout.equals(v)) {
			BFStartActionUtil.startActivity(this, Register_1_Activity.class,
					false, R.anim.push_right_in, R.anim.push_right_out);
		} else if (forgerPswd.equals(v)) {
			BFStartActionUtil.startActivity(this, ResetPswd_1_Activity.class,
					false, R.anim.push_right_in, R.anim.push_right_out);
		} else if (weiboLayout.equals(v)) {
			weiboLogin();
		}
	}

	/** 手机号或BB号登录 */
	private void login() {
		String num = account.getText().toString().trim();
		String pswd = passWord.getText().toString();
		// The account is trimmed but the password is not, so spaces around the password stay part
		// of what gets hashed.
		if (num.equals("")) {
			showCustomShortToast(null, R.string.mustWritePhoneNumberBBID, true);
		} else if (pswd.equals("")) {
			showCustomShortToast(null, R.string.mustWritePswdBBID, true);
		} else {
			hiddenKeyboard(passWord);
			User user = new User();
			user.setUserNum(num);
			// Only the BFMD5Util.Md5 result goes into the User; the typed text is not sent.
			user.setPassword(BFMD5Util.Md5(pswd));
			user.setDeviceInfo(deviceInfo());
			HessianDataBean data = new HessianDataBean();
			data.setUser(user);
			// The same "login" string goes to addAction and to the HessianBean, and
			// overloadOnReceive tests the action against it.
			addAction("login");
			showLoading(null, R.string.logining);
			addRequest(new HessianBean<HessianDataBean>("login", true,
					HessianBean.createSessionId(), data));
		}
	}

	/** 微博授权，得到令牌后先做平台商登录验证 */
	private void weiboLogin() {
		new WeiboAuth(this).authorize(new WeiboAuthListener() {
			@Override
			public void onComplete(Oauth2AccessToken token) {
				// The token is stored on MApplication before srcRequest runs, because srcRequest
				// reads it back from there.
				getMApplication().setToken(token);
				srcRequest("checkSrc");
			}

			// Cancelling leaves the screen as it is; no loading dialog has been shown yet.
			@Override
			public void onCancel() {
			}
		});
	}

	private void srcRequest(String key) {
		HessianDataBean data = new HessianDataBean();
		// Platform type 1 is the WEIBO constant. checkSrc and srcLogin send the same data; only
		// the key differs.
		data.setType(WEIBO);
		data.setOauthToken(getMApplication().getToken().getToken());
		data.setDeviceInfo(deviceInfo());
		addAction(key);
		showLoading(null, R.string.logining);
		addRequest(new HessianBean<HessianDataBean>(key, true,
				HessianBean.createSessionId(), data));
	}

	/** 引导页保存的设备信息 */
	private String deviceInfo() {
		try {
			// Reads the DeviceBean row with id 1. A missing row or a SQLException both give null,
			// so a request can carry a null device info.
			DeviceBean d = getHelper().getDeviceDao()
					.queryForId(1);
			return d == null ? null : d.getInfo();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object o) {
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code,
			String desc, Object obj, Intent intent) {
		if ("login".equals(action) || "checkSrc".equals(action)
				|| "srcLogin".equals(action)) {
			// The loading dialog closes on every reply to these three actions, before the code is
			// examined.
			closeLoading();
			// Codes other than "1" are checked in order: "-9", "sos" and "locationFinal" each map
			// to a fixed string resource, then a non-null desc is shown, and otherwise loginFail.
			if ("1".equals(code)) {
				if ("checkSrc".equals(action)) {
					// A successful checkSrc does not log in yet. It chains srcLogin with the
					// stored token, and that opens the loading dialog again.
					srcRequest("srcLogin");
				} else {// 登录成功，Sender已保存用户
					// Set before MainActivity starts, so this screen's onDestroy leaves MService
					// running.
					mainStatus = true;
					BFStartActionUtil.startActivity(this, MainActivity.class,
							true, R.anim.push_right_in, R.anim.push_right_out);
				}
			} else if ("-9".equals(code)) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if ("sos".equals(code)) {
				showCustomShortToast(null, R.string.netFail, true);
			} else if ("locationFinal".equals(code)) {
				showCustomShortToast(null, R.string.locationFail, true);
			} else if (desc != null) {
				showCustomShortToast(desc, 0, true);
			} else {
				showCustomShortToast(null, R.string.loginFail, true);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes this screen. Because mainStatus is still false, onDestroy then stops
			// MService.
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void back() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!mainStatus) {// 没有进入主页面，停止服务
			stopService(new Intent(this, MService.class));
		}
	}
}
