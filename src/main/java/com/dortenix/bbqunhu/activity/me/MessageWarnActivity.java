/*
 * Lets the user choose one of three message reminder settings, shown as radio buttons tagged 0, 1
 * and 2, starting from the messageWarm string of the UserBean passed in the launching intent. Row
 * clicks and button checks both go through checkRadio, which keeps one button checked and stores
 * its index in checkedVal. Leaving by the back icon or back key writes the choice to the local
 * user row with id 1, but only when it differs from the starting value, and then finishes. Nothing
 * is sent to a server, so overloadOnReceive is empty.
 */
package com.dortenix.bbqunhu.activity.me;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import com.calnotia.modules.hessian.entity.Result;

import java.sql.SQLException;

public class MessageWarnActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
	
	public final static String TAG = MessageWarnActivity.class.getName();
	
	private Typeface tf;
	private UserBean ub;
	/**
	 * Value the screen opened with; on exit it is compared as a string against checkedVal so that
	 * unchanged values are not written.
	 */
	private String messageWarm;
	
	private ImageView back;
	/**
	 * Index of the checked button, starting at 0; if messageWarm is outside 0..2 no button is
	 * checked, checkedVal stays 0 and leaving writes "0".
	 */
	private int checkedVal;
	private RadioButton[] radios;
	private RadioButton startWarn,notSound,closeWarn;
	private RelativeLayout startWarnLayout,notSoundLayout,closeWarnLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		ub = (UserBean) getIntent().getSerializableExtra(UserBean.TAG);
		initView();
		// initView() must come first because checkRadio indexes radios; a non-numeric messageWarm
		// makes parseInt throw here.
		messageWarm = ub.getMessageWarm();
		checkRadio(Integer.parseInt(messageWarm));
	}
	
	private void initView() {
		setContentView(R.layout.groupmessagewarnsettings_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		topTitle.setText("消息提醒");
		radios = new RadioButton[3];
		TextView startWarnTitle = (TextView) findViewById(R.id.startWarnTitle);
		startWarnTitle.setTypeface(tf);
		startWarn = (RadioButton) findViewById(R.id.startWarn);
		startWarn.setOnCheckedChangeListener(this);
		startWarn.setTag(0);
		radios[0] = startWarn;
		startWarnLayout = (RelativeLayout) findViewById(R.id.startWarnLayout);
		startWarnLayout.setOnClickListener(this);
		TextView notSoundTitle = (TextView) findViewById(R.id.notSoundTitle);
		notSoundTitle.setTypeface(tf);
		notSound = (RadioButton) findViewById(R.id.notSound);
		notSound.setOnCheckedChangeListener(this);
		notSound.setTag(1);
		radios[1] = notSound;
		notSoundLayout = (RelativeLayout) findViewById(R.id.notSoundLayout);
		notSoundLayout.setOnClickListener(this);
		TextView closeWarnTitle = (TextView) findViewById(R.id.closeWarnTitle);
		closeWarnTitle.setTypeface(tf);
		closeWarn = (RadioButton) findViewById(R.id.closeWarn);
		closeWarn.setOnCheckedChangeListener(this);
		closeWarn.setTag(2);
		radios[2] = closeWarn;
		closeWarnLayout = (RelativeLayout) findViewById(R.id.closeWarnLayout);
		closeWarnLayout.setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button acts; the unchecks that checkRadio then performs arrive
		// with isChecked false and are ignored, which prevents recursion.
		int tag = (Integer) buttonView.getTag();
		if (isChecked) {
			checkRadio(tag);
		}
	}

	@Override
	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			BaseLog.log(TAG, "checkedVal:"+checkedVal);
			// Compared as strings: e.g. messageWarm "0" and checkedVal 2 gives "0" against "2", so
			// the update runs before finishing.
			if (!messageWarm.equals(String.valueOf(checkedVal))) {
				BaseLog.log(TAG, "updateRemindType()");
				updateRemindType();
			}
			back();
		}else if (startWarnLayout != null && startWarnLayout.equals(v)) {
			checkRadio(0);
		}else if (notSoundLayout != null && notSoundLayout.equals(v)) {
			checkRadio(1);
		}else if (closeWarnLayout != null && closeWarnLayout.equals(v)) {
			checkRadio(2);
		}
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
		
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
		
	}

	@Override
	public void back() {
		finish();
	}
	
	/**
	 * Checks radios[tag], unchecks the others and records tag in checkedVal; e.g. tag 2 checks
	 * closeWarn and sets checkedVal to 2.
	 */
	private void checkRadio(int tag){
		for (int i = 0; i < radios.length; i++) {
			if (i == tag) {
				radios[i].setChecked(true);
				checkedVal = i;
			}else{
				radios[i].setChecked(false);
			}
		}
	}
	
	/**
	 * Writes checkedVal as a string into the messageWarm column of the user row with id 1 and
	 * broadcasts with this class name only when at least one row changed. A SQLException is only
	 * printed, and the screen still closes because both callers call back() afterwards.
	 */
	public void updateRemindType() {
		try {
			Dao<UserBean, Integer> udao = getHelper().getUserDao();
			UpdateBuilder<UserBean, Integer> ubuilder = udao.updateBuilder();
			ubuilder.updateColumnValue("messageWarm", String.valueOf(checkedVal));
			ubuilder.where().eq("id", 1);
			PreparedUpdate<UserBean> stmt = ubuilder.prepare();
			String sql = stmt.getStatement();
			BaseLog.log(TAG, "sql:"+sql);
			int rs = udao.update(stmt);
			BaseLog.log(TAG, "rs:"+rs);
			if (rs > 0) {
				sendBroadcast(TAG);
			}
		} catch (SQLException e) {
			e.printStackTrace();	
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Same save-then-finish step as the back icon, after which the key still goes on to
			// super.onKeyDown.
			if (!messageWarm.equals(String.valueOf(checkedVal))) {
				BaseLog.log(TAG, "updateRemindType()");
				updateRemindType();
			}
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity(this);
	}
}
