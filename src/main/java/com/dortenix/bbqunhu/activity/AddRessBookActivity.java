/*
 * Builds a three-tab address book screen in a TabHost, and each tab hosts its own child activity
 * for the group list or one of two friend lists. Every tab indicator is inflated from one shared
 * layout and carries an underline view stored in llys, in the same order the tabs are added. Tab
 * changes and indicator clicks both map the tab's string id to that index and recolor the
 * underlines so only the chosen one stands out. The back key is handed to the parent activity, and
 * destroying this screen calls close() on the MainActivity that hosts it.
 */
package com.dortenix.bbqunhu.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.addressbook.AB1Friend;
import com.dortenix.bbqunhu.activity.addressbook.AB2Friend;
import com.dortenix.bbqunhu.activity.addressbook.ABGroup;
import com.dortenix.bbqunhu.core.BaseLog;

public class AddRessBookActivity extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener {
	public static final String TAG = AddRessBookActivity.class.getName();

	private static final String GROUP = "群";
	private static final String FRIEND = "密友";
	private static final String OTHERTTA = "朋友";

	private static final String TAG_GROUP = "group";
	private static final String TAG_1FRIEND = "1friend";
	private static final String TAG_2FRIEND = "2friend";

	private TabHost tabHost;
	private Typeface tf;
	/**
	 * Underline views of the three tab indicators; indexes 0, 1 and 2 match the group,
	 * first-friend and second-friend tabs and the positions passed to setLineBackgroundColor.
	 */
	private LinearLayout[] llys;

	private MainActivity main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assumes the host is a MainActivity, since the cast fails otherwise; the reference is
		// kept for the close() call in onDestroy.
		main = (MainActivity) this.getParent();

		MApplication app = (MApplication) getApplication();
		// Takes the typeface from the service when one is running, otherwise from the application,
		// before initView applies it to every label.
		if (app.getService() == null) {
			tf = app.getTf();
		} else {
			tf = app.getService().getTf();
		}

		initView();
	}

	private void initView() {
		setContentView(R.layout.addressbook_activity);

		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);

		tabHost = getTabHost();
		llys = new LinearLayout[3];

		View group = getLayoutInflater().inflate(R.layout.ab_tab, null);
		RelativeLayout tabLayout = (RelativeLayout) group.findViewById(R.id.tabLayout);
		// The tag equals the tab spec id used below, so onClick can match it against the same
		// constants that onTabChanged checks.
		tabLayout.setTag(TAG_GROUP);
		tabLayout.setOnClickListener(this);
		TextView tv = (TextView) group.findViewById(R.id.tabText);
		tv.setText(GROUP);
		tv.setTypeface(tf);
		LinearLayout lly = (LinearLayout) group.findViewById(R.id.tabLine);
		llys[0] = lly;

		View friend = getLayoutInflater().inflate(R.layout.ab_tab, null);
		tabLayout = (RelativeLayout) friend.findViewById(R.id.tabLayout);
		tabLayout.setTag(TAG_1FRIEND);
		tabLayout.setOnClickListener(this);
		tv = (TextView) friend.findViewById(R.id.tabText);
		tv.setText(FRIEND);
		tv.setTypeface(tf);
		lly = (LinearLayout) friend.findViewById(R.id.tabLine);
		llys[1] = lly;

		View other = getLayoutInflater().inflate(R.layout.ab_tab, null);
		tabLayout = (RelativeLayout) other.findViewById(R.id.tabLayout);
		tabLayout.setTag(TAG_2FRIEND);
		tabLayout.setOnClickListener(this);
		tv = (TextView) other.findViewById(R.id.tabText);
		tv.setText(OTHERTTA);
		tv.setTypeface(tf);
		lly = (LinearLayout) other.findViewById(R.id.tabLine);
		llys[2] = lly;

		TabHost.TabSpec spec1 = tabHost.newTabSpec(TAG_GROUP).setIndicator(group);
		Intent intent1 = new Intent(AddRessBookActivity.this, ABGroup.class);
		spec1.setContent(intent1);

		TabHost.TabSpec spec2 = tabHost.newTabSpec(TAG_1FRIEND).setIndicator(friend);
		Intent intent2 = new Intent(AddRessBookActivity.this, AB1Friend.class);
		spec2.setContent(intent2);

		TabHost.TabSpec spec3 = tabHost.newTabSpec(TAG_2FRIEND).setIndicator(other);
		Intent intent3 = new Intent(AddRessBookActivity.this, AB2Friend.class);
		spec3.setContent(intent3);

		tabHost.addTab(spec1);
		tabHost.addTab(spec2);
		tabHost.addTab(spec3);

		tabHost.setOnTabChangedListener(this);

		// Highlights the group underline at start, because the first added tab is the one shown
		// initially.
		setLineBackgroundColor(0);
	}

	@Override
	public void onTabChanged(String tabId) {
		if (tabId.equals(TAG_GROUP)) {
			setLineBackgroundColor(0);
		} else if (tabId.equals(TAG_1FRIEND)) {
			setLineBackgroundColor(1);
		} else if (tabId.equals(TAG_2FRIEND)) {
			setLineBackgroundColor(2);
		}
	}

	/**
	 * 设置LINE背景颜色
	 * 
	 * @param position 高亮的标签下标
	 */
	public void setLineBackgroundColor(int position) {
		// Example: position 1 gives llys[1] the highlight color and llys[0] and llys[2] the plain
		// color; a position outside 0 to 2 leaves all three plain.
		for (int i = 0; i < llys.length; i++) {
			if (i == position) {
				llys[i].setBackgroundColor(Color.parseColor("#4bc1d2"));
			} else {
				llys[i].setBackgroundColor(Color.parseColor("#cccccc"));
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() != null && v.getTag().equals(TAG_GROUP)) {
			setLineBackgroundColor(0);
		} else if (v.getTag() != null && v.getTag().equals(TAG_1FRIEND)) {
			setLineBackgroundColor(1);
		} else if (v.getTag() != null && v.getTag().equals(TAG_2FRIEND)) {
			setLineBackgroundColor(2);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BaseLog.log(TAG, "onKeyDown()");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Hands the back key to the parent activity so the hosting screen decides what back
			// does.
			return getParent().onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		main.close();
	}

}
