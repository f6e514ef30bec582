/*
 * Lets the user pick one of 14 industry ids (0 to 13) and type a position title, starting from the
 * PPBean in the intent if there is one. pps holds one entry per id in order, so a list position
 * equals its pId. Taps move the single check the way a radio list does. Leaving by the back arrow
 * or the back key checks the title length. It then broadcasts a new PPBean with the chosen id and
 * the trimmed title under this class's TAG, and finishes.
 */
package com.dortenix.bbqunhu.activity.ta;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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

/**
 * 选择行业（职业）和填写职位，返回时把 PPBean 广播给 InfoActivity
 */
public class PPActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = PPActivity.class.getName();
	
	private List<PPBean> pps;
	private PPAdapter ppAdapter;
	
	private ImageView back;
	private EditText position;
	
	private Typeface tf;
	
	private ListView listView;
	
	/**
	 * Both the selected list position and the pId sent back; 0 unless the incoming bean sets it.
	 */
	private int clickPosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addActivity(this);
		
		if(getMService() == null){ tf = getMApplication().getTf(); } else { tf = getMService().getTf(); }
		
		PPBean pp = (PPBean) getIntent().getSerializableExtra(PPBean.TAG);
		initData(pp);
		initView(pp);
	}
	
	private void initData(PPBean pp) {
		// The incoming pId is used directly as the list index, which works because entry i is
		// built with pId i.
		if(pp != null){ clickPosition = pp.getpId(); }
		pps = new ArrayList<PPBean>();
		PPBean p;
		// i <= 13 builds 14 entries, ids 0 through 13, and checks only the one equal to
		// clickPosition.
		for(int i = 0; i <= 13; i++){
			p = new PPBean();
			p.setpId(i);
			p.setCheked(i == clickPosition);
			pps.add(p);
		}
	}
	
	private void initView(PPBean pp) {
		setContentView(R.layout.pp_activity);
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		TextView appTitle = (TextView) findViewById(R.id.appTitle);
		appTitle.setTypeface(tf);
		TextView industryInvolved = (TextView) findViewById(R.id.industryInvolved);
		industryInvolved.setTypeface(tf);
		position = (EditText) findViewById(R.id.position);
		position.setTypeface(tf);
		if(pp != null && pp.getSpName() != null){
			position.setText(pp.getSpName());
		}
		
		listView = (ListView) findViewById(R.id.listView);
		BFViewUtil.setOverScrollMode(this, listView);
		listView.setOnItemClickListener(this);
		ppAdapter = new PPAdapter(PPActivity.this, pps, tf, null);
		listView.setAdapter(ppAdapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		if(position == clickPosition){ return; }
		// Clears the old check and sets the new one on the bean objects, which the adapter reads
		// when it redraws.
		ppAdapter.getItem(clickPosition).setCheked(false);
		ppAdapter.getItem(position).setCheked(true);
		clickPosition = position;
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
		String spName = position.getText().toString().trim();
		// A title over 20 characters after trimming shows a toast and keeps the page open; a
		// 21-character title blocks both the back arrow and the back key, because onKeyDown always
		// returns true.
		if(spName.length() > 20){
			showCustomShortToast(null, R.string.positionMaxLength, true);
			return;
		}
		// A new bean is built, so only pId and spName are sent back and no other field of the
		// incoming bean.
		PPBean pp = new PPBean();
		pp.setpId(clickPosition);
		pp.setSpName(spName);
		sendBroadcast(TAG, PPBean.TAG, pp);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity(this);
	}
	
}
