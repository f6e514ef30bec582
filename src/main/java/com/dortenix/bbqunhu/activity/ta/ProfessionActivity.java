/*
 * Shows a fixed list of fourteen selectable entries and keeps one of them marked as the user taps
 * rows. onCreate picks the typeface, builds the entries, then binds them to the list through
 * PPAdapter. The adapter gets the same list object, so flag changes made in onItemClick appear
 * after notifyDataSetChanged. clickPosition tracks the chosen row. Leaving by the back arrow or
 * the Back key broadcasts that index under PPBean.TAG and then finishes.
 */
package com.dortenix.bbqunhu.activity.ta;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.adapter.PPAdapter;
import com.dortenix.bbqunhu.bean.PPBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Result;

import java.util.ArrayList;
import java.util.List;

public class ProfessionActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = ProfessionActivity.class.getName();
	
	private List<PPBean> pps;
	private PPAdapter ppAdapter;
	
	private ImageView back;
	
	private Typeface tf;
	
	private ListView listView;
	
	/**
	 * Starts at 0 to match the entry that initData marks as checked, so a tap on the first row is
	 * ignored until another row has been picked.
	 */
	private int clickPosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addActivity(this);
		
		// Uses the service's typeface when the service is available, otherwise the application's.
		if(getMService() == null){ tf = getMApplication().getTf(); } else { tf = getMService().getTf(); }
		
		initData();
		initView();
	}
	
	private void initData() {
		pps = new ArrayList<PPBean>();
		PPBean p;
		// Ids run from 0 to 13, giving fourteen rows, and only id 0 starts checked.
		for(int i = 0; i <= 13; i++){
			p = new PPBean();
			p.setpId(i);
			if(i == 0){ p.setCheked(true); } else { p.setCheked(false); }
			pps.add(p);
		}
	}
	
	private void initView() {
		setContentView(R.layout.profession_activity);
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		TextView appTitle = (TextView) findViewById(R.id.appTitle);
		appTitle.setTypeface(tf);
		
		listView = (ListView) findViewById(R.id.listView);
		BFViewUtil.setOverScrollMode(this, listView);
		listView.setOnItemClickListener(this);
		ppAdapter = new PPAdapter(ProfessionActivity.this, pps, tf, "1");
		listView.setAdapter(ppAdapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// Tapping the row that is already chosen changes nothing, so the early return keeps it
		// from being flipped off.
		if(position == clickPosition){ return; }
		clickPosition = position;
		
		// The clicked row gets the opposite of its old flag and every other row gets the old flag
		// itself. Normally the clicked row was unchecked, so tapping row 5 sets row 5 true and
		// rows 0–4 and 6–13 false.
		boolean checked = ppAdapter.getItem(position).isCheked();
		for(int i = 0; i < pps.size(); i++){
			PPBean pp = ppAdapter.getItem(i);
			if(i == position){
				if(checked){ pp.setCheked(false); }
				else { pp.setCheked(true); }
			} else {
				if(checked){ pp.setCheked(true); }
				else { pp.setCheked(false); }
			}
		}
		
		ppAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		if(back != null && back.equals(v)) { back(); }
	}
	
	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) { }
	
	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) { }
	
	@Override
	public void back() {
		// Reports the chosen index to whatever receiver listens for this TAG before the screen
		// closes.
		sendBroadcast(TAG, PPBean.TAG, clickPosition);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) { back(); }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity(this);
	}
	
}
