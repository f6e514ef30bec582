/*
 * Lets the user pick a destination city and reports the choice by broadcast. onCreate reads
 * roamType and a typeface, taking the typeface from MService or, when there is no service, from
 * MApplication. initView fills a hot-city list and a province-to-city expandable list from
 * MService data. Picking a city, or tapping the current-place row, calls roam, which broadcasts
 * and then finishes.
 */
package com.dortenix.bbqunhu.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.adapter.CityAdapter;
import com.dortenix.bbqunhu.adapter.ProvinceAdapter;
import com.dortenix.bbqunhu.bean.CityBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Result;

/**
 * 漫游：选择热门城市或省份下的城市，以广播roamType0(群)或roamType1(Ta)带回CityBean；
 * 点击当前位置则不带CityBean，即返航
 */
public class RoamActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		ExpandableListView.OnChildClickListener {

	public static final String TAG = RoamActivity.class.getName();

	private ImageView back;

	private LinearLayout currentPlaceLayout;

	private ListView hotCities;
	private CityAdapter cityAdapter;

	private ExpandableListView otherCities;
	private ProvinceAdapter provinceAdapter;

	private Typeface tf;

	/**
	 * "0" 群漫游，"1" Ta漫游
	 */
	private String roamType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeActivity in onDestroy.
		addActivity(this);
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		// Taken from the "roamType" extra; if the extra is missing, the field is null and roam
		// broadcasts "roamTypenull".
		roamType = getIntent().getStringExtra("roamType");
		initView();
	}

	private void initView() {
		setContentView(R.layout.roam_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);

		currentPlaceLayout = (LinearLayout) findViewById(R.id.currentPlaceLayout);
		currentPlaceLayout.setOnClickListener(this);
		TextView currentPlace = (TextView) findViewById(R.id.currentPlace);
		currentPlace.setTypeface(tf);
		Address address = getMService().getAddress();
		// Both checks matter: the service may have no address yet, and an address may have no
		// city; in either case the layout's default text stays.
		if (address != null && address.getCity() != null) {
			currentPlace.setText(address.getCity());
		}

		hotCities = (ListView) findViewById(R.id.hotCities);
		BFViewUtil.setOverScrollMode(this, hotCities);
		cityAdapter = new CityAdapter(this, hotCities, getMService().getCities(), tf);
		hotCities.setAdapter(cityAdapter);
		hotCities.setOnItemClickListener(this);

		otherCities = (ExpandableListView) findViewById(R.id.otherCities);
		BFViewUtil.setOverScrollMode(this, otherCities);
		provinceAdapter = new ProvinceAdapter(this, otherCities, getMService().getProvinces(), tf);
		otherCities.setAdapter(provinceAdapter);
		otherCities.setOnChildClickListener(this);
	}

	/**
	 * 飞往城市；cityBean为null时返航
	 */
	private void roam(CityBean cityBean) {
		// The action is built from roamType: "0" gives "roamType0" and "1" gives "roamType1", so
		// group and Ta listeners can register for different actions. A null cityBean is still
		// sent, and that is the return-to-current-place case.
		sendBroadcast("roamType" + roamType, CityBean.TAG, cityBean);
		// Finishes right after sending, so each visit reports at most one choice.
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the hot-city adapter directly, because no header views are added to
		// this ListView.
		roam(cityAdapter.getItem(position));
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		roam(provinceAdapter.getChild(groupPosition, childPosition));
		// Returning true marks the child click as handled.
		return true;
	}

	@Override
	public void onClick(View v) {
		// Views are compared against the stored fields with equals; a click from any other view is
		// ignored.
		if (back != null && back.equals(v)) {
			back();
		} else if (currentPlaceLayout != null && currentPlaceLayout.equals(v)) {
			roam(null);
		}
	}

	/**
	 * Required by BaseActivity; this screen queues no requests, so there is nothing to handle
	 * here.
	 */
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through back, which only finishes, so no roam broadcast is sent on
		// cancel.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity(this);
	}
}
