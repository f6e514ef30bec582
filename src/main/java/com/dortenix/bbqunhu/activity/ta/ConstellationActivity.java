/*
 * Single-choice filter page over a fixed list of zodiac labels, starting on "不限" at index 0.
 * checkedStates is shared with the adapter: a tap moves its one true entry to the tapped index and
 * redraws. Leaving by the back arrow or the back key always broadcasts the adapter item at the
 * selected index, under this class's TAG with the key "constellation", then finishes.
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
import com.dortenix.bbqunhu.adapter.ConstellationAdapter;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Result;

/**
 * 筛选条件：选择星座，返回时把 "constellation" 广播给 SearchActivity（"不限" 为不限）
 */
public class ConstellationActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = ConstellationActivity.class.getName();
	
	private static final String[] CONSTELLATIONS = { "不限", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座",
			"天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座" };
	/**
	 * One flag per label, in the same order, shared by reference with the adapter; exactly one
	 * entry is true.
	 */
	private boolean[] checkedStates = new boolean[CONSTELLATIONS.length];
	private ConstellationAdapter adapter;
	
	private ImageView back;
	
	private Typeface tf;
	
	private ListView listView;
	
	/**
	 * Index of the true entry in checkedStates; both start at 0, matching onCreate.
	 */
	private int clickPosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addActivity(this);
		
		if(getMService() == null){ tf = getMApplication().getTf(); } else { tf = getMService().getTf(); }
		checkedStates[0] = true;
		initView();
	}
	
	private void initView() {
		setContentView(R.layout.constellation_activity);
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		TextView appTitle = (TextView) findViewById(R.id.appTitle);
		appTitle.setTypeface(tf);
		
		listView = (ListView) findViewById(R.id.listView);
		BFViewUtil.setOverScrollMode(this, listView);
		listView.setOnItemClickListener(this);
		adapter = new ConstellationAdapter(this, CONSTELLATIONS, checkedStates, tf);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// Tapping the row that is already selected changes nothing and skips the redraw.
		if(position == clickPosition){ return; }
		checkedStates[clickPosition] = false;
		checkedStates[position] = true;
		clickPosition = position;
		adapter.notifyDataSetChanged();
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
		// Sent on every exit, even when nothing was changed, so the receiver always gets a value;
		// with no change it gets the item at index 0.
		sendBroadcast(TAG, "constellation", adapter.getItem(clickPosition));
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			// Returning true consumes the key, so the page closes only through back(), which sends
			// the broadcast first.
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
