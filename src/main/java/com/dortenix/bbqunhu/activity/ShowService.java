/*
 * Startup-page helpers that work with a page's request queue and Handler. requestVersion reads the
 * saved user's number from the local database and queues a "queryVersion1" request that carries
 * device info. showVersionDialog shows the returned Version and reports the user's choice to the
 * page's Handler as UPDATE or SKIP. The buttons never close the dialog themselves, so the page
 * must call closeVersionDialog. autoLogin queues a "loginByToken" request with the stored token
 * and the saved device info. The only shared state is the dialog field, which links
 * showVersionDialog to closeVersionDialog.
 */
package com.dortenix.bbqunhu.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.DeviceBean;
import com.dortenix.bbqunhu.bean.UserBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseDataBase;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.calnotia.modules.hessian.entity.Version;

import java.sql.SQLException;

/**
 * 启动页面的业务：查询版本、版本提示框、令牌自动登录
 */
public class ShowService {

	public static final String TAG = ShowService.class.getName();
	/** 版本提示框交给页面handler的消息：升级 */
	public static final int UPDATE = 11;
	/** 版本提示框交给页面handler的消息：跳过 */
	public static final int SKIP = 10;

	/**
	 * Set by showVersionDialog and cleared by closeVersionDialog; null before any dialog is shown
	 * and after it is closed.
	 */
	private Dialog dialog;

	/** 查询版本，结果以 "queryVersion1" 广播 */
	public void requestVersion(BaseDataBase helper, Context context,
			Activity activity, BaseActivity baseActivity) {
		// Stays null when there is no user row with id 1 or the query throws; the device info is
		// still built and the request is still sent.
		String userNum = null;
		try {
			UserBean ub = helper.getUserDao().queryForId(1);
			if (ub != null) {
				userNum = ub.getUserNum();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		HessianDataBean data = new HessianDataBean();
		data.setDinfo(BFDeviceUtil.getDeviceInfo(userNum, context));
		baseActivity.addRequest(new HessianBean<HessianDataBean>(
				"queryVersion1", true, HessianBean.createSessionId(), data));
	}

	/** 版本提示框：升级发 UPDATE，跳过发 SKIP；强制更新(status "1")只能升级 */
	public void showVersionDialog(final Handler handler, Context context,
			Activity activity, Version version, Typeface tf) {
		View dialogView = LayoutInflater.from(context).inflate(
				R.layout.custom_dialog, null);
		TextView title = (TextView) dialogView.findViewById(R.id.title);
		title.setText(version.getNotifyTitle());
		title.setTypeface(tf);
		TextView content = (TextView) dialogView.findViewById(R.id.content);
		content.setText(Html.fromHtml(version.getNotifyContent()));
		content.setTypeface(tf);
		LinearLayout mainLayout = (LinearLayout) dialogView
				.findViewById(R.id.mainLayout);
		// The dialog body is two thirds of the screen width, divided first in integers: a 1080 px
		// screen gives 1080 / 3 * 2 = 720, and a 1000 px screen gives 333 * 2 = 666.
		int width = BFDeviceUtil.getDisplayWidth(activity) / 3 * 2;
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(width,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		Button confirm = (Button) dialogView.findViewById(R.id.confirm);
		confirm.setText("升级");
		confirm.setTypeface(tf);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(UPDATE);
			}
		});
		Button cancel = (Button) dialogView.findViewById(R.id.cancel);
		cancel.setTypeface(tf);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(SKIP);
			}
		});
		// For a forced update the cancel button and its divider are removed, so only the upgrade
		// button can send a message.
		if ("1".equals(version.getStatus())) {// 强制更新
			dialogView.findViewById(R.id.line).setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);
		}
		dialog = new Dialog(context, R.style.dialogWindowAnim);
		// With cancelling turned off, neither the back key nor a tap outside closes the dialog;
		// only closeVersionDialog does.
		dialog.setCancelable(false);
		dialog.setContentView(dialogView);
		dialog.show();
	}

	/** 关闭版本提示框 */
	public void closeVersionDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/** 用本地保存的令牌登录("loginByToken")，callBack 为 false 时不广播结果 */
	public void autoLogin(boolean callBack, UserBean ub, Context context,
			Activity activity, BaseActivity baseActivity) {
		HessianDataBean data = new HessianDataBean();
		data.setUserToken(ub.getUserToken());
		try {
			// The device info is optional: if the row is missing or the query throws, the request
			// goes out with only the token.
			DeviceBean d = baseActivity.getHelper().getDeviceDao().queryForId(1);
			if (d != null) {
				data.setDeviceInfo(d.getInfo());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		baseActivity.addRequest(new HessianBean<HessianDataBean>(
				"loginByToken", callBack, HessianBean.createSessionId(), data));
	}
}
