/*
 * Shows a pageable list of users in a pull-to-refresh list. Each request is sent by loadData, and
 * the reply is handled in overloadOnReceive. refresh picks the page and records whether a list
 * already exists, so the reply either builds the list or changes the existing one. After a
 * successful non-empty reply, the list is saved as bytes by run(). A failed reply with no list on
 * screen falls back to that cached copy or to a background, and a network broadcast retries while
 * the background is up. A roaming city sets the address sent with requests and reloads page 1.
 */
package com.dortenix.bbqunhu.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.pulltorefresh.PullToRefreshView;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.ta.HomepageActivity;
import com.dortenix.bbqunhu.activity.ta.SearchActivity;
import com.dortenix.bbqunhu.adapter.TaListAdapter;
import com.dortenix.bbqunhu.bean.CityBean;
import com.dortenix.bbqunhu.cache.ACache;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.service.NetReceiver;
import com.dortenix.bbqunhu.util.BFObjectAndByteUtil;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;

import java.util.Date;
import java.util.List;

public class TaActivity extends BaseActivity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, AdapterView.OnItemClickListener {
	public static final String TAG = TaActivity.class.getName();
	
	private Typeface tf;
	private ImageView appIcon;
	private TextView cityName;
	private LinearLayout cityLayout;
	private ImageButton roam, filter;
	
	private PullToRefreshView mPullToRefreshView;
	private ListView taListView;
	private List<User> users;
	private TaListAdapter taListAdapter;

	/**
	 * The same string names the request, matches the reply in overloadOnReceive and keys the
	 * cached list.
	 */
	private String queryUsersByPageAction = "queryUsersByPage";

	/**
	 * Starts at 1; refreshComplete ends the header animation for page 1 and the footer animation
	 * for any later page.
	 */
	private int page = 1;
	private boolean isRefresh = false;//是否刷新已有列表
	/**
	 * Null means no roaming city; loadData sends whatever is here.
	 */
	private Address address = null;
	
	/**
	 * Set only when a failed reply found no list on screen; the network broadcast retries only
	 * while it is true.
	 */
	private boolean isShowBg = false;
	private boolean UIVisible = false;
	/**
	 * Set by initListView and cleared when a new city is chosen; refresh copies it into isRefresh.
	 */
	private boolean isInitView;
	
	private ACache cache;
	
	private MainActivity main;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so onDestroy can call close on the parent.
		main = (MainActivity)getParent();
		// Takes the typeface from the service when there is one, otherwise from the application.
		if (getMService() == null) {
			tf = getMApplication().getTf();
		}else {
			tf = getMService().getTf();
		}
		cache = ACache.get(this.getApplicationContext());
		initView();
		// isInitView is still false here, so this first request shows the loading dialog and its
		// reply builds the list.
		refresh(1);
	}
	
	/**
	 * 拉取数据
	 */
	private void loadData() {
		addAction(queryUsersByPageAction);
		// A pull refresh already shows the header or footer, so the dialog appears only when the
		// list is being built.
		if (!isRefresh) {
			showLoading(null, R.string.loadTaList);
		}
		HessianDataBean data = new HessianDataBean();
		data.setAddress(address);
		data.setPage(page);
		HessianBean bean = new HessianBean(queryUsersByPageAction, true, HessianBean.createSessionId(),data);
		addRequest(bean);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		setContentView(R.layout.ta_activity);
		appIcon = (ImageView)findViewById(R.id.appIcon);
		appIcon.setOnClickListener(this);
		TextView appTitle = (TextView)findViewById(R.id.appTitle);
		appTitle.setTypeface(tf);
		cityLayout = (LinearLayout) findViewById(R.id.cityLayout);
		cityLayout.setVisibility(View.GONE);
		TextView leftBracket = (TextView)findViewById(R.id.leftBracket);
		leftBracket.setTypeface(tf);
		cityName = (TextView) findViewById(R.id.cityName);
		cityName.setTypeface(tf);
		TextView rightBracket = (TextView)findViewById(R.id.rightBracket);
		rightBracket.setTypeface(tf);
		roam = (ImageButton)findViewById(R.id.roam);
		roam.setOnClickListener(this);
		filter = (ImageButton)findViewById(R.id.filter);
		filter.setOnClickListener(this);
		
	}

	/**
	 * 设置listview
	 */
	private void initListView() {
		// Set first, so later requests treat their replies as edits to this list.
		isInitView = true;
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
		
		taListView = (ListView)findViewById(R.id.taListView);
		BFViewUtil.setOverScrollMode(this, taListView);
		
		taListAdapter = new TaListAdapter(getMApplication() , this, getBaseHandler(),mPullToRefreshView,taListView,users,tf,false);
		taListView.setAdapter(taListAdapter);
		taListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A zero delay still moves the reload out of the listener callback onto a later turn of
		// the message queue.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				refresh(1);
			}
		}, 0);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The page advances before the request is sent. refreshComplete uses it to choose
				// the footer over the header, and a failed reply rolls it back.
				page = page + 1;
				refresh(page);
			}
		}, 0);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The clicked position indexes users directly, and that user is handed to HomepageActivity
		// under User.TAG.
		User user = users.get(position);
		BFStartActionUtil.startActivity(this, HomepageActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, User.TAG, user);
	}
	
	private void startFilterActivity() {
		BFStartActionUtil.startActivity(this, SearchActivity.class, false, R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	public void onClick(View v) {
		if (appIcon != null && appIcon.equals(v)) {
			if (taListView != null) {
				// Tapping the app icon jumps back to the top, but only once the list exists.
				taListView.setSelection(0);
				taListAdapter.setDefaultScrolled();
			}
		}else if (roam != null && roam.equals(v)) {
			// The chosen city comes back in overloadOnReceive under this action name.
			addAction("roamType1");
			BFStartActionUtil.startActivity(this, RoamActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, "roamType", "1");
		}else if (filter != null && filter.equals(v)) {
			startFilterActivity();
		}
	}
	
	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
		// On a failure or timeout, RESET_LOCATION is broadcast only if no location result exists
		// yet, and then the same page is requested again. The final-location message always
		// broadcasts.
		if (what == WHAT_REQ_FAIL) {
			boolean isLocation = getMService().isLocationResult();
			if (!isLocation) {
				sendBroadcast("RESET_LOCATION");
			}
			refresh(page);
		}else if (what == WHAT_REQ_TIMEOUT) {
			boolean isLocation = getMService().isLocationResult();
			if (!isLocation) {
				sendBroadcast("RESET_LOCATION");
			}
			refresh(page);
		}else if (what == WHAT_REQ_LOCATIONFINAL) {
			sendBroadcast("RESET_LOCATION");
			refresh(page);
		}
	}

	/**
	 * 刷新完成
	 */
	private void refreshComplete() {
		if (page == 1) {
			if (mPullToRefreshView != null) {
				mPullToRefreshView.onHeaderRefreshComplete();
				// The second call sets the "last refreshed" label from the gap between two current
				// dates.
				mPullToRefreshView.onHeaderRefreshComplete(getString(R.string.last_refresh_title) + BFTimeUtil.get2TimeDifference(BFTimeUtil.getDate(), BFTimeUtil.getDate()));
			}
		}else {
			if (mPullToRefreshView != null) {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}
	}
	
	private void hiddenCityLayout() {
		BaseLog.log(TAG, "hiddenCityLayout()");
		// With the address cleared, the next request carries no city.
		address = null;
		cityLayout.setVisibility(View.GONE);
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code,
			String desc, Object object, Intent intent) {
		if ("roamType1".equals(action)) {
			CityBean cityBean = (CityBean) intent.getSerializableExtra(CityBean.TAG);
			// A null city while an address is set means a return to the user's own place. A null
			// city with no address does nothing.
			if (cityBean != null) {
				address = new Address();
				address.setLongitude(cityBean.getLongitude());
				address.setLatitude(cityBean.getLatitude());
				cityLayout.setVisibility(View.VISIBLE);
				cityName.setText(cityBean.getName());
				showLoading("飞往 " + cityBean.getName(), 0);
				// Clearing this makes the page-1 reply rebuild the list through initListView
				// instead of editing it.
				isInitView = false;
				refresh(1);
			}else {
				if (address != null) {
					hiddenCityLayout();
					showLoading("返航中", 0);
					refresh(1);
				}
			}
			
		}else if (action.equals(queryUsersByPageAction)) {
			hiddenBg();
			closeLoading();
			if (code.equals("1")) {
				// Row to scroll to afterwards. It is 0 for page 1 and the old row count for later
				// pages, so with 20 rows shown and page 2 returning 20 more, the view lands on row
				// 20, the first new one.
				int selection = 0;
				List<User> temp = (List<User>)object;
				if (temp != null && temp.size() > 0) {
					if (isRefresh) {
						if (page == 1) {
							users.clear();
						}else {
							selection = taListAdapter.getCount();
						}
						users.addAll(temp);
					}else {
						users = temp;
						initListView();
					}
					// Runs run() on the handler, which saves the updated list to the cache.
					getBaseHandler().post(this);
					
				}else {
					// An empty reply on page 1 clears the list, while on a later page it keeps the
					// list and stays at its end.
					if (isRefresh) {
						if (page == 1) {
							if (users != null) {
								users.clear();
							}
							showCustomShortToast("TA还没出现", 0,true,UIVisible);
						}else {
							selection = taListAdapter.getCount();
							showCustomShortToast(null, R.string.loadMoreNotHave,true);
						}
					}else {
						// An empty first load falls back to the cached list or the background and
						// drops any city.
						if (users != null) {
							users.clear();
						}
						if (!loadLoalData(false)) showBg(this,"-1");
						hiddenCityLayout();
					}
				}
				// Still null when no list has been built, for example after an empty first load
				// with nothing cached.
				if (taListAdapter != null) {
					taListAdapter.setDefaultScrolled();
					taListAdapter.notifyDataSetChanged();
					taListView.setSelection(selection);
				}
				isShowBg = false;
			}else if (code.equals("-1")) {
				// For the error codes "-1", "-9" and "sos", an existing list stays and only a
				// toast shows. Without a list, the cache is tried, the background shows with that
				// code if the cache is empty, and the city is dropped.
				if (isInitView) {
					isShowBg = false;
					showCustomShortToast(desc, 0, true, UIVisible);
				}else {
					isShowBg = true;
					if (!loadLoalData(false)) showBg(this,"-1");
					hiddenCityLayout();
				}
			} else if (code.equals("-9")) {
				if (isInitView) {
					isShowBg = false;
					showCustomShortToast(null, R.string.netTimeOut, true, UIVisible);
				}else {
					isShowBg = true;
					if (!loadLoalData(false)) showBg(this,"-9");
					hiddenCityLayout();
				}
			}else if (code.equals("sos")) {
				if (isInitView) {
					isShowBg = false;
					showCustomShortToast(null, R.string.netFail, true, UIVisible);
				}else {
					isShowBg = true;
					if (!loadLoalData(false)) showBg(this,"sos");
					hiddenCityLayout();
				}
			}
			refreshComplete();
			// 加载更多失败时页码退回，下次上拉重新请求这一页
			if (page > 1 && !code.equals("1")) {
				page = page - 1;
			}
		}else if (NetReceiver.TAG.equals(action)) {
			int netType = intent.getIntExtra(NetReceiver.TAG, 0);
			// Only network types 1 and 2 trigger a retry, and only while the failure background is
			// showing.
			if (( netType == 1 || netType == 2 ) && isShowBg) {
				refresh(page);
			}
		}
	}

	/**
	 * 从本地获取数据
	 */
	private boolean loadLoalData(boolean isNetwork) {
		// Returns true only when the cache holds a non-empty list, which then replaces users and
		// builds the list view, setting isInitView. Every call in this class passes false, so no
		// toast is shown here.
		boolean isOk = false;
		byte[] bytes = cache.getAsBinary(queryUsersByPageAction);
		if (bytes != null) {
			users = (List<User>)BFObjectAndByteUtil.toObject(cache.getAsBinary(queryUsersByPageAction));
			if (users != null && users.size() > 0) {
				initListView();
				if (isNetwork) {
					showCustomShortToast(null, R.string.netFail, true, UIVisible);
				}
				isOk = true;
			}
		}
		return isOk;
	}

	@Override
	public void run() {
		// The old entry is removed before the current list is stored under the same key.
		cache.remove(queryUsersByPageAction);
		cache.put(queryUsersByPageAction, BFObjectAndByteUtil.toByteArray(users));
	}
	
	private void refresh(int pageNum) {
		if (isInitView) {
			isRefresh = true;
		}else {
			isRefresh = false;
		}
		// Setting page here lets a retry or reload choose any page, including 1 after a city
		// change.
		page = pageNum;
		loadData();
	}
	
	@Override
	protected void onStart() {
		BaseLog.log(TAG, "onStart()");
		super.onStart();
		UIVisible = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		BaseLog.log(TAG, "onPause()");
		UIVisible = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		BaseLog.log(TAG, "onResume()");
		UIVisible = true;
	}
	
	@Override
	public void back() {
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BaseLog.log(TAG, "onKeyDown()");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is passed to the parent activity.
			return getParent().onKeyDown(keyCode, event);
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		main.close();
	}
}
