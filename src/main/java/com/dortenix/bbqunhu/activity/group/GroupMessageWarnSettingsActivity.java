/*
 * Lets the user pick one of three message-reminder modes for a group and keeps the choice in a
 * local ORMLite table keyed by group number. onCreate reads the Group from the intent and builds
 * three radio buttons tagged 0, 1 and 2. getRemindType then loads the stored mode, 0 when no row
 * exists, and checks the matching radio. Taps on a radio or its row go through checkRadio, which
 * leaves one radio checked and records its index in checkedVal. Leaving through back() writes a
 * changed choice with updateRemindType and sends a broadcast keyed by TAG.
 */
package com.dortenix.bbqunhu.activity.group;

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
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.GroupSettingsBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Result;

import java.sql.SQLException;
import java.util.List;

public class GroupMessageWarnSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	public static final String TAG = GroupMessageWarnSettingsActivity.class.getName();

	private Typeface tf;

	private ImageView back;

	/**
	 * Each radio's index equals its tag, which equals the remindType value stored for it.
	 */
	private RadioButton[] radios;

	private RadioButton startWarn;
	private RelativeLayout startWarnLayout;

	private RadioButton notSound;
	private RelativeLayout notSoundLayout;

	private RadioButton closeWarn;
	private RelativeLayout closeWarnLayout;

	private Group group;

	/**
	 * The value loaded from the database, 0 by default. back() compares it with checkedVal to
	 * decide whether to save.
	 */
	private int remindType = 0;
	/**
	 * Written only by checkRadio. After getRemindType it equals remindType, so an unchanged screen
	 * saves nothing.
	 */
	private int checkedVal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		group = (Group)getIntent().getSerializableExtra(Group.TAG);
		initView();
		getRemindType();
	}

	private void initView() {
		setContentView(R.layout.groupmessagewarnsettings_activity);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);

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
		// Only a radio turning on is handled. The setChecked(false) calls made inside checkRadio
		// fire this listener with false and are ignored, which keeps checkRadio from re-entering
		// itself.
		if (isChecked) {
			Integer tag = (Integer) buttonView.getTag();
			checkRadio(tag);
		}
	}

	@Override
	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			back();
		} else if (startWarnLayout != null && startWarnLayout.equals(v)) {
			checkRadio(0);
		} else if (notSoundLayout != null && notSoundLayout.equals(v)) {
			checkRadio(1);
		} else if (closeWarnLayout != null && closeWarnLayout.equals(v)) {
			checkRadio(2);
		}
	}

	private void checkRadio(Integer tag) {
		for (int i = 0; i < radios.length; i++) {
			// Compares the Integer tag by value. For example, checkRadio(1) checks radios[1], sets
			// checkedVal to 1 and unchecks radios 0 and 2. A tag outside 0–2 unchecks all three
			// and leaves checkedVal unchanged.
			if (radios[i].getTag().equals(tag)) {
				radios[i].setChecked(true);
				checkedVal = i;
			} else {
				radios[i].setChecked(false);
			}
		}
	}
	
	public void getRemindType() {
		try {
			Dao<GroupSettingsBean, Integer> dao = getHelper().getGroupSettingsBeanDao();
			QueryBuilder<GroupSettingsBean, Integer> builder = dao.queryBuilder();
			builder.where().eq("groupNumber", group.getGroupNumber());
			PreparedQuery<GroupSettingsBean> stmt = builder.prepare();
			String sql = stmt.getStatement();
			BaseLog.log(TAG, "sql:" + sql);
			List<GroupSettingsBean> groupSettingsBeans = dao.query(stmt);
			// If several rows share the group number, only the first one's mode is used.
			if (groupSettingsBeans != null && groupSettingsBeans.size() > 0) {
				remindType = groupSettingsBeans.get(0).getRemindType();
			}
		} catch (SQLException e) {
			// On a database error, remindType stays 0 and radio 0 ends up checked.
			e.printStackTrace();
		}
		checkRadio(remindType);
	}

	public void updateRemindType() {
		try {
			Dao<GroupSettingsBean, Integer> dao = getHelper().getGroupSettingsBeanDao();
			QueryBuilder<GroupSettingsBean, Integer> builder = dao.queryBuilder();
			builder.where().eq("groupNumber", group.getGroupNumber());
			PreparedQuery<GroupSettingsBean> stmt = builder.prepare();
			String sql = stmt.getStatement();
			BaseLog.log(TAG, "sql:" + sql);
			List<GroupSettingsBean> groupSettingsBeans = dao.query(stmt);
			builder.clear();
			// An existing row for the group gets its remindType column updated; otherwise a new
			// row is created with the group number and the chosen mode.
			if (groupSettingsBeans != null && groupSettingsBeans.size() > 0) {
				UpdateBuilder<GroupSettingsBean, Integer> ub = dao.updateBuilder();
				ub.updateColumnValue("remindType", checkedVal);
				ub.where().eq("groupNumber", group.getGroupNumber());
				dao.update(ub.prepare());
			} else {
				GroupSettingsBean gb = new GroupSettingsBean();
				gb.setGroupNumber(group.getGroupNumber());
				gb.setRemindType(checkedVal);
				dao.create(gb);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
	}

	@Override
	public void back() {
		if (remindType != checkedVal) {
			updateRemindType();
			// The broadcast is sent only when the choice differs from the loaded value.
			sendBroadcast(TAG);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key goes through the same save-and-finish path as the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity(this);
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
	}

}
