/*
 * Lets the user pick one of three visibility modes, shown as radio buttons tagged 0, 1 and 2,
 * starting from the status string of the UserBean passed in the launching intent. Row clicks and
 * button checks both go through checkedRadioButton, which keeps one button checked and records its
 * index in currentTag. Leaving by the back icon or back key compares currentTag with the starting
 * status. If they differ, a confirmation dialog appears, and confirming sends a stealthUser
 * request. Its reply, handled in overloadOnReceive, writes the new value to the local user row
 * with id 1 and finishes. Cancelling clears currentTag so the screen closes without saving.
 */
package com.dortenix.bbqunhu.activity.me;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.UserBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.calnotia.modules.hessian.entity.Result;

import java.sql.SQLException;

public class HiddenModelActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	public final static String TAG = HiddenModelActivity.class.getName();
	
	private Typeface tf;
	private Dialog dialog;
	private UserBean ub;
	/**
	 * Status the screen opened with; back() and onKeyDown compare the current selection against it
	 * to decide whether anything changed.
	 */
	private String status;
	
	private ImageView back;
	private Button confirm,cancel;
	/**
	 * Each button's position in this array equals its tag and the numeric status it stands for.
	 */
	private RadioButton[] rbs;
	/**
	 * currentTag holds the selected index as a string, or null when there is nothing to save:
	 * before a valid selection, after cancel, or after a successful save.
	 */
	private String stealthUserAction = "stealthUser",currentTag;
	private RelativeLayout openAllLayout,hiddenStrangerLayout,closeDistanceLayout;
	private RadioButton openAll,hiddenStranger,closeDistance;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		// Uses the service's typeface when the service exists, otherwise the application's; every
		// text view in initView() is styled with it, so it must be set first.
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		// The UserBean extra is required, since status is read from it and parsed as an int; a
		// missing extra or a non-numeric status makes onCreate throw.
		ub = (UserBean) getIntent().getSerializableExtra(UserBean.TAG);
		initView();
		status = ub.getStatus();
		BaseLog.log(TAG, "status:"+status);
		// initView() must run first because checkedRadioButton indexes rbs. A status outside 0..2
		// leaves every button unchecked and currentTag null, so back() then just finishes.
		checkedRadioButton(Integer.parseInt(status));
	}
	
	private void initView() {
		setContentView(R.layout.hiddenmodel_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		rbs = new RadioButton[3];
		TextView openAllTitle = (TextView) findViewById(R.id.openAllTitle);
		openAllTitle.setTypeface(tf);
		TextView openAllStr = (TextView) findViewById(R.id.openAllStr);
		openAllStr.setTypeface(tf);
		openAllLayout = (RelativeLayout) findViewById(R.id.openAllLayout);
		openAllLayout.setOnClickListener(this);
		openAll = (RadioButton) findViewById(R.id.openAll);
		openAll.setOnCheckedChangeListener(this);
		openAll.setTag(0);
		rbs[0] = openAll;
		TextView hiddenStrangerTitle = (TextView) findViewById(R.id.hiddenStrangerTitle);
		hiddenStrangerTitle.setTypeface(tf);
		TextView hiddenStrangerStr = (TextView) findViewById(R.id.hiddenStrangerStr);
		hiddenStrangerStr.setTypeface(tf);
		hiddenStrangerLayout = (RelativeLayout) findViewById(R.id.hiddenStrangerLayout);
		hiddenStrangerLayout.setOnClickListener(this);
		hiddenStranger = (RadioButton) findViewById(R.id.hiddenStranger);
		hiddenStranger.setOnCheckedChangeListener(this);
		hiddenStranger.setTag(1);
		rbs[1] = hiddenStranger;
		TextView closeDistanceTitle = (TextView) findViewById(R.id.closeDistanceTitle);
		closeDistanceTitle.setTypeface(tf);
		TextView closeDistanceStr = (TextView) findViewById(R.id.closeDistanceStr);
		closeDistanceStr.setTypeface(tf);
		closeDistanceLayout = (RelativeLayout) findViewById(R.id.closeDistanceLayout);
		closeDistanceLayout.setOnClickListener(this);
		closeDistance = (RadioButton) findViewById(R.id.closeDistance);
		closeDistance.setOnCheckedChangeListener(this);
		closeDistance.setTag(2);
		rbs[2] = closeDistance;
	}
	
	/**
	 * Checks rbs[tag], unchecks the rest and records tag in currentTag; e.g. tag 1 checks
	 * hiddenStranger and sets currentTag to "1". The unchecks fire onCheckedChanged with isChecked
	 * false, which is ignored, so this does not recurse.
	 */
	private void checkedRadioButton(int tag){
		for (int i = 0; i < rbs.length; i++) {
			if (i == tag) {
				rbs[i].setChecked(true);
				currentTag = String.valueOf(i);
			}else{
				rbs[i].setChecked(false);
			}
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag was set to an Integer in initView(), so this cast holds for the three buttons
		// registered there.
		int tag = (Integer) buttonView.getTag();
		if (isChecked) {
			checkedRadioButton(tag);
		}
	}

	@Override
	public void onClick(View v) {
		// Row clicks select the same index as their radio button; confirm and cancel stay null
		// until showDialog() has run, hence the null checks.
		if (back != null && back.equals(v)) {
			back();
		}else if (openAllLayout != null && openAllLayout.equals(v)) {
			checkedRadioButton(0);
		}else if (hiddenStrangerLayout != null && hiddenStrangerLayout.equals(v)) {
			checkedRadioButton(1);
		}else if (closeDistanceLayout != null && closeDistanceLayout.equals(v)) {
			checkedRadioButton(2);
		}else if (confirm != null && confirm.equals(v)) {
			closeDialog();
			requestStealthUser();
		}else if (cancel != null && cancel.equals(v)) {
			// Clearing currentTag first makes back() finish instead of reopening the dialog.
			closeDialog();
			currentTag = null;
			back();
		}
	}
	
	/**
	 * The reply is matched in overloadOnReceive by this same action name. currentTag is parsed as
	 * the request type, and it is non-null here because showDialog() is only reached when it is
	 * set.
	 */
	private void requestStealthUser(){
		addAction(stealthUserAction);
		showLoading(this, null, R.string.doing);
		HessianDataBean data = new HessianDataBean();
		data.setType(Integer.parseInt(currentTag));
		HessianBean bean = new HessianBean(stealthUserAction, true, HessianBean.createSessionId(), data);
		addRequest(bean);
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
		
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
		if (stealthUserAction.equals(action)) {
			closeLoading();
			// "1" means success: the local user row with id 1 gets the new status, a broadcast
			// tagged with this class name goes out, and currentTag is cleared so back() finishes.
			// A SQLException is only printed and leaves the screen open; other codes close the
			// loading view but keep currentTag, and codes not listed show nothing.
			if (code.equals("1")) {
				try {
					Dao<UserBean, Integer> udao = getHelper().getUserDao();
					UpdateBuilder<UserBean, Integer> ubuilder = udao.updateBuilder();
					ubuilder.updateColumnValue("status", currentTag);
					ubuilder.where().eq("id", 1);
					PreparedUpdate<UserBean> stmt = ubuilder.prepare();
					String sql = stmt.getStatement();
					BaseLog.log(TAG, "sql:"+sql);
					int rs = udao.update(stmt);
					BaseLog.log(TAG, "rs:"+rs);
					sendBroadcast(TAG);
					currentTag = null;
					back();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}else if (code.equals("-1")) {
				showCustomShortToast(desc, 0, true);
			}else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			}else if(code.equals("sos")){
				showCustomShortToast(null, R.string.netFail, true);
			}
		}
	}

	@Override
	public void back() {
		if (currentTag != null) {
			if (!status.equals(currentTag)) {
				showDialog();
			}else {
				finish();
			}
		}else {
			finish();
		}
	}
	
	private void showDialog(){
		View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null);
		// 外容器
		LinearLayout mainLayout = (LinearLayout) dialogView.findViewById(R.id.mainLayout);
		// Two thirds of the display width, dividing first: 1080 gives 1080/3*2 = 720, and 1000
		// gives 333*2 = 666.
		int width = BFDeviceUtil.getDisplayWidth(this)/3*2;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		mainLayout.setLayoutParams(params);
		// 标题
		TextView title = (TextView) dialogView.findViewById(R.id.title);
		title.setTypeface(tf);
		// 提示消息
		TextView content = (TextView) dialogView.findViewById(R.id.content);
		content.setText("确认保存修改？");
		content.setTypeface(tf);
		// 确定
		confirm = (Button) dialogView.findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		confirm.setTypeface(tf);
		// 取消
		cancel = (Button) dialogView.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		cancel.setTypeface(tf);
		// 显示对话框
		dialog = new Dialog(this, R.style.dialogWindowAnim);		
		dialog.setContentView(dialogView);
		dialog.show();
	}
	
	/**
	 * Nulling the field lets a later showDialog() build a fresh dialog and makes a second
	 * closeDialog() call do nothing.
	 */
	private void closeDialog(){
		if (dialog != null) {
			dialog.cancel();
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Follows back(): with a pending change it opens the dialog and consumes the key by
		// returning true; otherwise back() finishes and false is returned without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentTag != null) {
				if (!status.equals(currentTag)) {
					showDialog();
					return true;
				}else {
					back();
					return false;
				}
			}else {
				back();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity(this);
	}
}
