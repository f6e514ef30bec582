/*
 * Tab container hosting five child activities, switched by a RadioGroup whose checked button id
 * maps to a tab tag. It also listens for a broadcast whose action is DeviceErrorActivity.TAG; that
 * sets the logout flag and runs logout. close then keeps MService running when the flag is set and
 * stops it otherwise. The receiver is registered in onCreate and unregistered in onDestroy, so the
 * two calls must stay paired.
 */
package com.dortenix.bbqunhu.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.service.MService;
import com.dortenix.bbqunhu.util.BFStartActionUtil;

/**
 * 主页面：消息、群、Ta、通讯录、我 五个标签
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity implements
		RadioGroup.OnCheckedChangeListener {

	/** 类名 */
	public static final String TAG = MainActivity.class.getName();

	private TabHost tabHost;
	/** 注销时不停止服务，欢迎页面还要用 */
	private boolean logout = false;

	public void setLogout(boolean logout) {
		this.logout = logout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		tabHost = getTabHost();
		addTab("message", MessageActivity.class);
		addTab("group", GroupActivity.class);
		addTab("ta", TaActivity.class);
		addTab("addressBook", AddRessBookActivity.class);
		addTab("me", MeActivity.class);
		RadioGroup mainRadioGroup = (RadioGroup) findViewById(R.id.mainRadioGroup);
		mainRadioGroup.setOnCheckedChangeListener(this);
		registerReceiver(deviceError, new IntentFilter(DeviceErrorActivity.TAG));
	}

	/** 设备错误确认后注销，同设置里的退出登录 */
	private final BroadcastReceiver deviceError = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setLogout(true);
			logout();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(deviceError);
	}

	/**
	 * The same tag string serves as the tab indicator and as the key that onCheckedChanged passes
	 * to setCurrentTabByTag, so a tag renamed in one place must be changed in both.
	 */
	private void addTab(String tag, Class<?> clazz) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tag)
				.setContent(new Intent(this, clazz)));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An id outside the five listed leaves the current tab unchanged.
		if (checkedId == R.id.message) {
			tabHost.setCurrentTabByTag("message");
		} else if (checkedId == R.id.group) {
			tabHost.setCurrentTabByTag("group");
		} else if (checkedId == R.id.ta) {
			tabHost.setCurrentTabByTag("ta");
		} else if (checkedId == R.id.addressBook) {
			tabHost.setCurrentTabByTag("addressBook");
		} else if (checkedId == R.id.me) {
			tabHost.setCurrentTabByTag("me");
		}
	}

	/** 关闭程序：注销时保留服务 */
	public void close() {
		if (!logout) {
			stopService(new Intent(this, MService.class));
		}
		finish();
	}

	/** 注销：清空登录令牌，回到欢迎页面 */
	public void logout() {
		// Requires a running MService, since the instance is used without a null check.
		MService.getMServiceInstance().logout();
		BFStartActionUtil.startActivity(this, ShowActivity.class, true,
				R.anim.push_right_in, R.anim.push_right_out);
	}
}
