/*
 * Runs the settings screen. It loads the stored user row from the local database and builds the
 * layout, labelling the visibility and alert rows from that row's codes. It measures the cache
 * folder in a posted task, which reports back through a READCACHE message. Taps open sub-screens
 * or web pages, clear the cache, ask the server for a newer version, or offer close and logout.
 * Server replies reach overloadOnReceive under the action string passed earlier to addAction, and
 * a version reply raises an upgrade dialog whose buttons are routed back through onClick. Close
 * and logout are announced by a broadcast under CLOSE_OR_LOGOUT_TAG before this screen finishes.
 */
package com.dortenix.bbqunhu.activity.me;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.MWebBrowserActivity;
import com.dortenix.bbqunhu.bean.UserBean;
import com.dortenix.bbqunhu.bean.WebBrowserBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFFloatUtil;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.Version;
import com.zf.iosdialog.widget.ActionSheetDialog;

import java.io.File;
import java.sql.SQLException;

/**
 * 设置
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	// ////////////////////////////////////////////////////////////////////////////////////
	/** 日志TAG */
	public static final String TAG = SettingsActivity.class.getName();
	/** 缓存大小读取完成的消息 */
	private static final int READCACHE = 1;
	/** 用于关闭系统应用 */
	public final static String CLOSE_OR_LOGOUT_TAG = "closeOrLogout";
	/** 关闭应用 */
	public final static String CLOSE = "close";
	/** 退出登录 */
	public final static String LOGOUT = "logout";
	/** 检查APP更新,市场 */
	public static final String queryVersionAction_external = "queryVersion1";
	/** 检查APP更新,内部 */
	public static final String queryVersionAction_interior = "queryVersion2";
	// ////////////////////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////////////////////////////////
	private Button confirm;// 确定
	/**
	 * Like confirm, this stays null until showDialog runs, which is why onClick null-checks it
	 * before comparing.
	 */
	private Button cancel;// 取消
	private Typeface tf;// 字体样式
	private ImageView back;// 返回
	private UserBean user;// 用户信息
	/**
	 * Set only from a non-null version reply, just before showDialog, so the confirm branch of
	 * onClick can read its update URL and status.
	 */
	private Version version;// 版本信息
	/**
	 * Held so hiddenDialog can dismiss it and drop the reference.
	 */
	private Dialog dialog;// 弹出框
	private RelativeLayout hiddenModelLayout;// 隐身模式
	private RelativeLayout messageWarnLayout;// 新消息提醒
	private RelativeLayout userAgreementLayout;// 用户服务协议
	private RelativeLayout userHelpLayout;// 用户帮助
	private RelativeLayout versionLayout;// 版本
	private RelativeLayout clearCacheLayout;// 清理缓存
	private RelativeLayout quitLayout;// 退出
	/**
	 * Filled with the measured size by overloadHandleMessage, or with a zero size after a clear.
	 */
	private TextView clearCacheSize;// 缓存大小
	// ////////////////////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registration with addActivity here is paired with removeActivity in onDestroy.
		super.onCreate(savedInstanceState);
		addActivity(this);
		// The typeface comes from the service when one is running, otherwise from the application
		// object.
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		// Must run before initView, because initView reads the user's status and alert codes.
		loadLocalData();
		initView();
		// The cache size is measured in a task posted to the base handler, and the result is
		// delivered as a READCACHE message rather than being set on the view here.
		getBaseHandler().post(new Runnable() {

			@Override
			public void run() {
				double sizeMB = BFFileUtil.getDirSizeMB(new File(getMApplication().getMCacheDir()));
				// The size is formatted as a string without a unit, and overloadHandleMessage adds
				// the unit when it shows it.
				String size = BFFloatUtil.doublePreciseTw(sizeMB);
				Message msg = new Message();
				msg.what = READCACHE;
				msg.obj = size;
				getBaseHandler().sendMessage(msg);
			}
		});

	}

	/** 恢复设置 */
	private void reset() {
		// Rebuilds the whole screen from the database so the labels reflect changes made on the
		// sub-screens. Every view field is replaced and its listener re-attached, while the cache
		// size is measured only once, in onCreate.
		loadLocalData();
		initView();
	}

	/** 加载本地缓存数据 */
	private void loadLocalData() {
		try {
			Dao<UserBean, Integer> dao = getHelper().getUserDao();
			// The stored user is the row with id 1. If the query throws, the exception is only
			// printed and user keeps its previous value.
			user = dao.queryForId(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** 初始化控件 */
	private void initView() {
		// Calling setContentView on every rebuild discards the old views, so each field below must
		// be looked up and wired again.
		setContentView(R.layout.settings_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);

		hiddenModelLayout = (RelativeLayout) findViewById(R.id.hiddenModelLayout);
		hiddenModelLayout.setOnClickListener(this);
		TextView hiddenModelStr = (TextView) findViewById(R.id.hiddenModelStr);
		hiddenModelStr.setTypeface(tf);
		TextView hiddenModel = (TextView) findViewById(R.id.hiddenModel);
		hiddenModel.setTypeface(tf);
		// Status codes "0", "1" and "2" each pick a fixed label. Any other value leaves the text
		// the layout defines.
		if (user.getStatus().equals("0")) {
			hiddenModel.setText("距离可见");
		} else if (user.getStatus().equals("1")) {
			hiddenModel.setText("对陌生人隐身");
		} else if (user.getStatus().equals("2")) {
			hiddenModel.setText("对所有人隐身");
		}
		messageWarnLayout = (RelativeLayout) findViewById(R.id.messageWarnLayout);
		messageWarnLayout.setOnClickListener(this);
		TextView messageWarnStr = (TextView) findViewById(R.id.messageWarnStr);
		messageWarnStr.setTypeface(tf);
		TextView messageWarn = (TextView) findViewById(R.id.messageWarn);
		messageWarn.setTypeface(tf);
		// Alert codes follow the same scheme: "0", "1" and "2" choose the label, and anything else
		// leaves the layout default.
		if (user.getMessageWarm().equals("0")) {
			messageWarn.setText("有声");
		} else if (user.getMessageWarm().equals("1")) {
			messageWarn.setText("无声");
		} else if (user.getMessageWarm().equals("2")) {
			messageWarn.setText("关闭");
		}
		userAgreementLayout = (RelativeLayout) findViewById(R.id.userAgreementLayout);
		userAgreementLayout.setOnClickListener(this);
		TextView userAgreement = (TextView) findViewById(R.id.userAgreement);
		userAgreement.setTypeface(tf);

		userHelpLayout = (RelativeLayout) findViewById(R.id.userHelpLayout);
		userHelpLayout.setOnClickListener(this);
		TextView userHelpStr = (TextView) findViewById(R.id.userHelpStr);
		userHelpStr.setTypeface(tf);

		versionLayout = (RelativeLayout) findViewById(R.id.versionLayout);
		versionLayout.setOnClickListener(this);
		TextView versionStr = (TextView) findViewById(R.id.versionStr);
		versionStr.setTypeface(tf);
		// This local TextView shadows the version field, so the field is not touched here. The
		// label is fixed text and does not come from a server reply.
		TextView version = (TextView) findViewById(R.id.version);
		version.setText("1.0.0");
		version.setTypeface(tf);

		clearCacheLayout = (RelativeLayout) findViewById(R.id.clearCacheLayout);
		clearCacheLayout.setOnClickListener(this);
		TextView clearCacheStr = (TextView) findViewById(R.id.clearCacheStr);
		clearCacheStr.setTypeface(tf);
		clearCacheSize = (TextView) findViewById(R.id.clearCacheSize);
		clearCacheSize.setTypeface(tf);

		quitLayout = (RelativeLayout) findViewById(R.id.quitLayout);
		quitLayout.setOnClickListener(this);
		TextView quitStr = (TextView) findViewById(R.id.quitStr);
		quitStr.setTypeface(tf);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the stored fields. The dialog buttons share this
		// listener, so the chain also covers confirm and cancel once showDialog has created them.
		if (back != null && back.equals(v)) {
			back();
		} else if (hiddenModelLayout != null && hiddenModelLayout.equals(v)) {
			// addAction is called with the sub-screen's TAG, which overloadOnReceive later matches
			// to reload the user.
			addAction(HiddenModelActivity.TAG);
			BFStartActionUtil.startActivity(this, HiddenModelActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, UserBean.TAG, user);
		} else if (messageWarnLayout != null && messageWarnLayout.equals(v)) {
			addAction(MessageWarnActivity.TAG);
			BFStartActionUtil.startActivity(this, MessageWarnActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, UserBean.TAG, user);
		} else if (userAgreementLayout != null && userAgreementLayout.equals(v)) {
			WebBrowserBean web = new WebBrowserBean();
			web.setTitle(getString(R.string.BBagreement));
			web.setUrl("http://app.example/bbcall/user_agreement.html");
			BFStartActionUtil.startActivity(this, MWebBrowserActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, WebBrowserBean.TAG, web);
		} else if (userHelpLayout != null && userHelpLayout.equals(v)) {
			WebBrowserBean web = new WebBrowserBean();
			web.setTitle("用户帮助");
			web.setUrl("http://app.example/app/help.html");
			BFStartActionUtil.startActivity(this, MWebBrowserActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, WebBrowserBean.TAG, web);
		} else if (versionLayout != null && versionLayout.equals(v)) {
			requestQueryVersion();
		} else if (clearCacheLayout != null && clearCacheLayout.equals(v)) {
			// Deletes the cache directory and shows a zero size directly, without measuring the
			// folder again.
			BFFileUtil.deleteDirAndFiles(new File(getMApplication().getMCacheDir()));
			clearCacheSize.setText("0.00MB");
		} else if (quitLayout != null && quitLayout.equals(v)) {
			quit();
		} else if (confirm != null && confirm.equals(v)) {
			// Reached only after showDialog has set version, so the update URL and status read
			// below come from the latest reply.
			hiddenDialog();
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			// The update URL is opened with a VIEW intent, leaving the choice of app to the
			// system.
			Uri content_url = Uri.parse(version.getUpdateUrl());
			intent.setData(content_url);
			startActivity(intent);
			String status = version.getStatus();
			// 强制更新时关闭应用
			if (status.equals("1")) {
				// With status "1" the dialog offered no cancel button, so after opening the update
				// page the app is asked to close and this screen finishes.
				sendBroadcast(TAG, CLOSE_OR_LOGOUT_TAG, CLOSE);
				back();
			}
		} else if (cancel != null && cancel.equals(v)) {
			hiddenDialog();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	private void requestQueryVersion() {
		// The same action string is registered, shown in the loading text and sent in the request,
		// so the reply can be matched in overloadOnReceive.
		addAction(queryVersionAction_interior);
		showLoading(null, R.string.versioning);
		// The request carries a new session id and no data payload.
		HessianBean bean = new HessianBean(queryVersionAction_interior, true, HessianBean.createSessionId(), null);
		addRequest(bean);
	}

	private void quit() {
		// The sheet cannot be dismissed by touching outside it or by cancelling. Its first item
		// closes the app and its second logs out, and both go through closeOrLogout.
		new ActionSheetDialog(SettingsActivity.this, tf)
		.builder()
		.setTitle("请选择")
		.setCancelable(false)
		.setCanceledOnTouchOutside(false)
		.addSheetItem("关闭BB群呼",
				ActionSheetDialog.SheetItemColor.Blue,
				new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						closeOrLogout(false);
					}
				})
				.addSheetItem("退出登录",
						ActionSheetDialog.SheetItemColor.Blue,
						new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								closeOrLogout(true);
							}
						}).show();
	}

	private void closeOrLogout(boolean isLogout) {
		// In both cases a broadcast is sent under CLOSE_OR_LOGOUT_TAG, and only its value differs
		// between LOGOUT and CLOSE.
		if (isLogout) {
			// MeActivity hands LOGOUT on to MainActivity.logout, which clears the stored token.
			sendBroadcast(TAG, CLOSE_OR_LOGOUT_TAG, LOGOUT);
		} else {
			sendBroadcast(TAG, CLOSE_OR_LOGOUT_TAG, CLOSE);
		}
		// This screen finishes after either choice.
		back();
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BaseLog.log(TAG, "onKeyDown()");
		// The back key finishes the screen through back(), and the event is still passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
		if (what == READCACHE) {
			// obj is the formatted size string posted from the task started in onCreate.
			clearCacheSize.setText((String) obj + "MB");
		}
	}
	// ////////////////////////////////////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
		// Both sub-screen actions trigger a reload from the database, so changes saved there
		// appear on return.
		if (HiddenModelActivity.TAG.equals(action)) {
			reset();
		} else if (MessageWarnActivity.TAG.equals(action)) {
			reset();
		} else if (queryVersionAction_interior.equals(action)) {
			// The loading indicator is closed before any code is examined, so it disappears
			// whatever the outcome.
			closeLoading();
			// Code "1" with a non-null Version shows the upgrade dialog, and with a null result
			// shows the no-update message. "-1" shows the server's desc text. "-9" and "sos" show
			// fixed network messages. Any other code shows nothing.
			if (code.equals("1")) {
				Version temp = (Version) result.getResult();
				if (temp != null) {
					version = temp;
					showDialog();
				} else {
					showCustomShortToast(null, R.string.notversion, true);
				}
			} else if (code.equals("-1")) {
				showCustomShortToast(desc, 0, true);
			} else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if (code.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);// 这里的意思是网络异常
			}
		}
	}
	// ////////////////////////////////////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	private void showDialog() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null);
		TextView title = (TextView) dialogView.findViewById(R.id.title);
		// The notice content is rendered as HTML, while the title is set as plain text.
		title.setText(version.getNotifyTitle());
		title.setTypeface(tf);
		TextView content = (TextView) dialogView.findViewById(R.id.content);
		content.setText(Html.fromHtml(version.getNotifyContent()));
		content.setTypeface(tf);
		content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		LinearLayout mainLayout = (LinearLayout) dialogView.findViewById(R.id.mainLayout);
		// The division happens before the multiplication, so the width rounds down to a third
		// first. For example, a width of 1000 gives 333 × 2 = 666, not 667.
		int width = BFDeviceUtil.getDisplayWidth(this) / 3 * 2;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		mainLayout.setLayoutParams(params);
		confirm = (Button) dialogView.findViewById(R.id.confirm);
		confirm.setText("升级");
		confirm.setOnClickListener(this);
		confirm.setTypeface(tf);
		LinearLayout line = (LinearLayout) dialogView.findViewById(R.id.line);
		cancel = (Button) dialogView.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		cancel.setTypeface(tf);
		// Status "0" shows both buttons and the divider. Status "1" hides cancel and the divider,
		// and because the dialog is not cancelable the user can only upgrade. Any other status
		// keeps the layout's visibility.
		String status = version.getStatus();
		if (status.equals("0")) {
			confirm.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.VISIBLE);
		} else if (status.equals("1")) {
			confirm.setVisibility(View.VISIBLE);
			line.setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);
		}
		// A new Dialog is created on every call, and the previous reference in the field is simply
		// replaced.
		dialog = new Dialog(this, R.style.dialogWindowAnim);
		dialog.setCancelable(false);
		dialog.setContentView(dialogView);
		dialog.show();
	}

	private void hiddenDialog() {
		// The null check and reset make repeated calls harmless, so both dialog buttons can call
		// this.
		if (dialog != null) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void back() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removal here matches the addActivity call made in onCreate.
		removeActivity(this);
	}
	// ////////////////////////////////////////////////////////////////////////////////////////////////////

}
