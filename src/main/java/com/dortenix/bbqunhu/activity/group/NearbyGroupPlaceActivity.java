/*
 * Lets the user pick a nearby place when starting a group. Location sources come from the service;
 * validate() takes coordinates and a city code from the first one that is present and starts a
 * paged AMap POI search around that point. onPoiSearched fills poiItems, which is the list shown,
 * and poiItemsBack, which is the unfiltered copy. The list view is built only after the first
 * non-empty result; isInitView then switches later loads to pull-refresh mode without a loading
 * dialog. Typing a keyword filters the copy by title into the shown list. Tapping a row broadcasts
 * that place as an Address and closes the screen.
 */
package com.dortenix.bbqunhu.activity.group;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.example.pulltorefresh.PullToRefreshView;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.adapter.PlaceAdapter;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.util.BFBroadcastUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Result;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发起群时选地点--附近
 */

public class NearbyGroupPlaceActivity extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, TextWatcher, View.OnClickListener, PoiSearch.OnPoiSearchListener, AdapterView.OnItemClickListener {
	/**
	 * Used as the broadcast action in saveData.
	 */
	public static final String TAG = NearbyGroupPlaceActivity.class.getName();
	private PullToRefreshView mPullToRefreshView;
	/**
	 * False on the first load, which shows and closes a loading dialog. refresh() sets it to true
	 * once the list view exists, so later loads rely on the pull indicator instead.
	 */
	private boolean isRefresh = false;
	// 字体
	private Typeface tf;
	// 返回
	private ImageView back;
	// 搜索内容
	private EditText keyword;
	// 清空搜索内容
	private ImageButton delete;
	// 地点列表
	private ListView placeListView;
	// 地点适配器
	private PlaceAdapter placeAdapter;
	// 搜索地点
	private List<PoiItem> poiItemsSearch = new ArrayList<PoiItem>();
	/**
	 * Zero means unknown. validate() starts a search only when both values are non-zero.
	 */
	private double lat = 0, lon = 0;
	// 城市Code
	private String cityCode = null;
	// 从高德地图获取当前定位数据
	private AMapLocation amapLocation;
	// 上次获取数据
	private Location lastLocation;
	// 周边搜索类别编码
	private String codes12 = "120000|120100|120200|120201|120202|120203|120300|120301|120302|120303|120304|";
	private String codes10 = "100000|100100|100101|100102|100103|100104|100105|100200|100201|080000|080100|";
	private String codes08 = "080000|080100|080101|080102|080103|080104|080105|080106|080107|080108|080109|080110|080111|080112|080113|080114|080115|080116|080117|080118|080119|080200|080201|080202|080300|080301|080302|080303|080304|080305|080306|080307|080308|080400|080401|080402|080500|080501|080502|080503|080504|080505|080600|080601|080602|080603";
	private String codes14 = "140000|140100|140101|140102|140200|140300|140400|140500|140600|140700|140800|140900|141000|141100|141101|141102|141103|141104|141105||141200|141201|141202|141203|141204|141205|141206|141300|141400|141500";
	// 周边搜索类别
	private String poiType;
	// 周边搜索
	private PoiSearch.Query query;
	// 周边搜索
	private PoiSearch poiSearch;
	// 地址
	private Address address;
	// 搜索中心点
	private LatLonPoint llp;
	// 当前页
	private int page = 0;
	// 地点列表数据
	private List<PoiItem> poiItems = new ArrayList<PoiItem>();
	// 地点列表数据
	private List<PoiItem> poiItemsBack = new ArrayList<PoiItem>();
	// 初始化
	private boolean isInitView;

	/**
	 * 初始化数据
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		// The typeface comes from the application when the service is not running; the location
		// sources then stay null, and validate() shows that none is known.
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
			address = getMService().getAddress();
			amapLocation = getMService().getAMapLocation();
			lastLocation = getMService().getLastLocation();
		}
		initView();
		// Runs after initView because it may start the search or show the location-failure
		// background on the inflated layout.
		validate();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		setContentView(R.layout.cg_1_nearbygroupplace_activity);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);

		keyword = (EditText) findViewById(R.id.keyword);
		keyword.addTextChangedListener(this);
		keyword.setTypeface(tf);

		delete = (ImageButton) findViewById(R.id.delete);
		delete.setOnClickListener(this);
	}

	/**
	 * 初始化地点列表
	 */
	private void initListView() {
		// Once this is set, refresh() marks each later load as a pull refresh.
		isInitView = true;
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());

		placeListView = (ListView) findViewById(R.id.placeListView);
		// 设置OverScrollMode-去除发光
		BFViewUtil.setOverScrollMode(NearbyGroupPlaceActivity.this, placeListView);
		placeListView.setOnItemClickListener(this);
		placeAdapter = new PlaceAdapter(this, poiItems, tf);
		placeListView.setAdapter(placeAdapter);
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Posting with zero delay defers the reload to the UI queue. Resetting to page 0 makes
		// onPoiSearched replace the list.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				page = 0;
				refresh(page);
			}
		}, 0);
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// onPoiSearched moves this back by one if the search returns an error code.
				page = page + 1;
				refresh(page);
			}
		}, 0);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String str = keyword.getText().toString();
		BaseLog.log(TAG, "str:" + str);
		// Filters by case-sensitive substring match on the title. For example, "park" keeps titles
		// that contain "park". If nothing matches, the shown list stays as it was, the keyboard is
		// hidden and a toast appears.
		if (str != null && !str.equals("")) {
			poiItemsSearch.clear();
			for (int i = 0; i < poiItemsBack.size(); i++) {
				PoiItem poiItem = poiItemsBack.get(i);
				if (poiItem.getTitle().contains(str)) {
					poiItemsSearch.add(poiItem);
				}
			}
			if (poiItemsSearch.size() > 0) {
				poiItems.clear();
				poiItems.addAll(poiItemsSearch);
				placeAdapter.notifyDataSetChanged();
			} else {
				hiddenKeyboard(keyword);
				showCustomShortToast("没有符合条件的地点", 0, true);
			}
		} else {
			// An empty keyword restores the full list. The adapter check is needed because text
			// can change before the first result has created the adapter.
			poiItems.clear();
			poiItems.addAll(poiItemsBack);
			if (placeAdapter != null) {
				placeAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			finish();
		} else if (delete != null && delete.equals(v)) {
			// Clearing the text fires onTextChanged, which restores the full list.
			keyword.setText("");
		}
	}

	/**
	 * 新请求
	 */
	public void validate() {
		// The city code is tried in this order: getCityCode, the "citycode" extra, getAdCode, then
		// the "adcode" extra. The first non-null value wins.
		if (amapLocation != null) {
			lat = amapLocation.getLatitude();
			lon = amapLocation.getLongitude();
			cityCode = amapLocation.getCityCode();
			if (cityCode == null) {
				Bundle bundle = amapLocation.getExtras();
				if (bundle != null) {
					cityCode = bundle.getString("citycode");
				}
			}
			if (cityCode == null) {
				cityCode = amapLocation.getAdCode();
			}
			if (cityCode == null) {
				Bundle bundle = amapLocation.getExtras();
				if (bundle != null) {
					cityCode = bundle.getString("adcode");
				}
			}
		} else if (address != null) {
			// A saved Address keeps its coordinates as text, so they are parsed here.
			lat = Double.parseDouble(address.getLatitude());
			lon = Double.parseDouble(address.getLongitude());
			cityCode = address.getCode();
		} else if (lastLocation != null) {
			// This source gives coordinates only. cityCode stays null on this path, so the check
			// below does not start a search.
			lat = lastLocation.getLatitude();
			lon = lastLocation.getLongitude();
		}
		// A coordinate of exactly 0 counts as unknown, as does a missing city code.
		if (lat != 0 && lon != 0 && cityCode != null) {
			llp = new LatLonPoint(lat, lon);
			poiType = codes12 + codes10 + codes08 + codes14;
			refresh(page);
		} else {
			showBg(this, "locationFinal");
		}
	}

	/**
	 * 根据类别、范围调用搜索
	 */
	private void searchPOI() {
		if (!isRefresh) {
			// Only the first load shows this dialog; later loads use the pull indicator.
			showLoading("加载地点中,请稍后", 0);
		}
		// Uses no keyword, only the poiType filter and the city code, with up to 25 items per
		// page.
		query = new PoiSearch.Query(null, poiType, cityCode);
		query.setPageSize(25);// 设置每页最多返回多少条poiitem
		query.setPageNum(page);// 设置查询页码
		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		// Limits the search to a radius of 2000 around llp.
		poiSearch.setBound(new PoiSearch.SearchBound(llp, 2000, false));
		// The search runs asynchronously; its result arrives in onPoiSearched.
		poiSearch.searchPOIAsyn();
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail poi, int rcode) {

	}

	/**
	 * 停止刷新
	 */
	private void refreshComplete() {
		// Page 0 came from a pull-down, so the header indicator is stopped. Any later page came
		// from a pull-up, so the footer indicator is stopped.
		if (page == 0) {
			if (mPullToRefreshView != null) {
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onHeaderRefreshComplete(getString(R.string.last_refresh_title) + BFTimeUtil.get2TimeDifference(BFTimeUtil.getDate(), BFTimeUtil.getDate()));
			}
		} else {
			if (mPullToRefreshView != null) {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}
	}

	@Override
	public void onPoiSearched(PoiResult result, int rcode) {
		if (!isRefresh) {
			//关闭loading
			closeLoading();
		}
		// Only rcode 0 is handled; any other code just stops the refresh indicator below and takes
		// a pulled-up page back.
		if (rcode == 0) {
			// The row to scroll to after the update. For a later page it is the row count before
			// appending plus one: with 25 rows shown, loading page 1 gives 26.
			int selection = 0;
			List<PoiItem> temp = result.getPois();
			if (temp != null && temp.size() > 0) {
				if (isRefresh) {
					if (page == 0) {
						poiItems.clear();
					} else {
						selection = placeAdapter.getCount() + 1;
					}
					poiItems.addAll(temp);
				} else {
					// First load: the result list itself becomes poiItems, and initListView binds
					// the adapter to it.
					poiItems = temp;
					initListView();
				}
				// The unfiltered copy that the keyword filter searches and restores from: page 0
				// starts it again, later pages add to it.
				if (page == 0) {
					poiItemsBack.clear();
				}
				poiItemsBack.addAll(temp);
				if (placeAdapter != null) {
					placeAdapter.notifyDataSetChanged();
				}
				placeListView.setSelection(selection);
			} else {
				// An empty first page means no places were found, so the screen closes. An empty
				// later page only reports that there is nothing more to load.
				if (page == 0) {
					showCustomShortToast("未能获取附近地点", 0, true);
					back();
				} else {
					showCustomShortToast(null, R.string.loadMoreNotHave, true);
				}
			}
		}
		refreshComplete();
		// A failed pull-up asks the same page again next time.
		if (rcode != 0 && page > 0) {
			page--;
		}
	}

	/**
	 * 刷新
	 */
	private void refresh(int page) {
		if (isInitView) {
			// The field is not set until the first result builds the list, so only loads after
			// that count as refreshes.
			isRefresh = true;
		} else {
			isRefresh = false;
		}
		// The parameter shadows the field. This copies the page into the field that searchPOI and
		// onPoiSearched read.
		this.page = page;
		searchPOI();
	}

	/**
	 * 重写OnKeyDown按键后退
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back() finishes the activity, and the key is then passed on to the default handling as
		// well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * item点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaseLog.log(TAG, "onItemClick(),position:" + position);
		PoiItem poiItem = placeAdapter.getItem(position);
		saveData(poiItem);
	}

	/**
	 * 保存数据
	 * @param poiItem
	 */
	private void saveData(PoiItem poiItem) {
		// A local Address that hides the field of the same name.
		Address address = new Address();
		String name = poiItem.getTitle();
		BaseLog.log(TAG, "name:" + name);
		address.setName(poiItem.getTitle());
		address.setLatitude(String.valueOf(poiItem.getLatLonPoint().getLatitude()));
		address.setLongitude(String.valueOf(poiItem.getLatLonPoint().getLongitude()));
		address.setType("0");
		address.setProvince(poiItem.getProvinceName());
		address.setCity(poiItem.getCityName());
		address.setStreet(poiItem.getSnippet());
		// The three parts are joined with no separator.
		address.setDescr(poiItem.getProvinceName() + poiItem.getCityName() + poiItem.getSnippet());
		address.setIsHave("0");
		// Sent with this class's TAG as the action and the address as an extra under Address.TAG.
		// Then the screen closes.
		BFBroadcastUtil.sendBroadcast(NearbyGroupPlaceActivity.this, TAG, null, Address.TAG, address);
		back();
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {

	}

	@Override
	public void overloadOnReceive(String action, Result result, String code, String message, Object data, Intent intent) {

	}

	/**
	 * 返回
	 */
	@Override
	public void back() {
		//关闭自己
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		removeActivity(this);
	}
}
