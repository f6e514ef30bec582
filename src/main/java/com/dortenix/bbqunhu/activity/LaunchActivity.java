/*
 * Entry screen that starts MService and then, after a 1.5-second delay, routes the user. If there
 * is no device row with id 1, the user is sent to GuidanceActivity. If there is no stored user
 * with a non-empty token, the user goes to ShowActivity. Otherwise a version request is made: its
 * reply either opens a version dialog or leads straight to MainActivity through auto-login. The
 * skipStatus flag marks each hand-off, so onDestroy stops MService only when the user quits.
 */
package com.dortenix.bbqunhu.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.j256.ormlite.dao.Dao;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.DeviceBean;
import com.dortenix.bbqunhu.bean.UserBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.MService;
import com.dortenix.bbqunhu.util.BFAppIconWarn;
import com.dortenix.bbqunhu.util.BFIntentUtil;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.Version;

import java.sql.SQLException;

/**
 * 程序入口
 * 
 */
public class LaunchActivity extends BaseActivity implements Runnable {

	/** 类名 */
	public static final String TAG = LaunchActivity.class.getName();
	/**
	 * The delay in milliseconds between onStart and the routing check in run().
	 */
	private static final int DELAYED = 1500;
	/** 版本信息 **/
	private ShowService showService;
	private Version version;
	private UserBean ub;
	/**
	 * True once another screen has been started, so onDestroy leaves the service alone.
	 */
	private boolean skipStatus = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Posting the call defers starting the service until the current main-thread work,
		// including onCreate, has finished.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				BFStartActionUtil
						.startService(LaunchActivity.this, MService.class,
								false);
			}
		});
		super.onCreate(savedInstanceState);
		initView();
		if (BFAppIconWarn.isCreateLauncher(this)) {
			BFAppIconWarn.createLauncher(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Posted on every onStart. back() removes it, so run() does not fire after the screen has
		// finished.
		getBaseHandler().postDelayed(this, DELAYED);
	}

	/** 初始化 */
	private void initView() {
		setContentView(R.layout.launch_activity);
	}

	@Override
	public void run() {
		DeviceBean d = null;
		try {
			Dao<DeviceBean, Integer> deviceDao = getHelper()
					.getDeviceDao();
			// queryForId returns null when no row has id 1, and that case counts as a first run.
			d = deviceDao.queryForId(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (d != null) {// 非第一次
			try {
				Dao<UserBean, Integer> u = getHelper()
						.getUserDao();
				ub = u.queryForId(1);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// A missing user, a null token and an empty token all count as not logged in.
			if (ub == null || ub.getUserToken() == null
					|| ub.getUserToken().equals("")) {// 没有登录，进入欢迎页面
				skipStatus = true;
				BFStartActionUtil.startActivity(LaunchActivity.this,
						ShowActivity.class, true, R.anim.push_right_in,
						R.anim.push_right_out, ShowActivity.TAG, "0");
				back();
			} else {// 自动登录
				showService = new ShowService();
				// The reply to this request comes back through overloadOnReceive under the
				// "queryVersion1" action registered next.
				showService.requestVersion(getHelper(), this, this, this);
				addAction("queryVersion1");
			}
		} else {// 第一次
			skipStatus = true;
			BFStartActionUtil.startActivity(LaunchActivity.this,
					GuidanceActivity.class, true, R.anim.push_right_in,
					R.anim.push_right_out);
			back();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopService();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
		// These what codes arrive through the base handler that is given to showVersionDialog.
		if (what == ShowService.UPDATE) {// 版本下载
			showService.closeVersionDialog();
			BFIntentUtil.openUrl(LaunchActivity.this,
					version.getUpdateUrl());
			// This helper also finishes the screen, so choosing update ends the app's flow here.
			stopService();
		} else if (what == ShowService.SKIP) {// 跳过
			showService.closeVersionDialog();
			mainActivity();
		}
	}

	/** 跳转main页面 */
	private void mainActivity() {
		skipStatus = true;
		// Auto-login uses the user loaded in run(), so ub is not null on this path.
		showService.autoLogin(false, ub, this, this, this);
		BFStartActionUtil.startActivity(LaunchActivity.this,
				MainActivity.class, true, R.anim.push_right_in,
				R.anim.push_right_out);
		back();
	}

	/** 接收Service回调 **/
	@Override
	public void overloadOnReceive(String action, Result result, String code,
			String errorMsg, Object obj, Intent intent) {
		if ("queryVersion1".equals(action)) {// 查询版本
			BaseLog.log(LaunchActivity.TAG, "version:" + version);
			// Only code "1" stores a Version. Any other code leaves version as it was, and if it
			// is null the user goes straight to MainActivity.
			if (code.equals("1")) {
				version = (Version) result.getResult();
			}
			if (version != null) {
				Typeface tf = Typeface.createFromAsset(getAssets(),
						"fonts/FZLTHJW.TTF");
				showService.showVersionDialog(getBaseHandler(), this, this,
						version, tf);
			} else {
				mainActivity();
			}
		}
	}

	/** 停止服务 */
	private void stopService() {
		this.stopService(new Intent(LaunchActivity.this, MService.class));
		back();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The service is stopped only when no hand-off to another screen happened.
		if (!skipStatus) {
			stopService();
		}
	}

	@Override
	public void back() {
		// Removing the callback stops a pending run() from routing after the user has already
		// left.
		getBaseHandler().removeCallbacks(this);
		finish();
	}
}
