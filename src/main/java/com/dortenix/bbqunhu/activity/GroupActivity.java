/*
 * Shows a paged list of groups organised by address, loaded from a remote "queryGroupsByPage"
 * request, with pull-down to reload, pull-up to fetch the next page, and a "roam" mode that
 * queries around a chosen city's coordinates. onCreate builds the header and calls refresh(1).
 * refresh and loadData send the request, and the reply comes back through overloadOnReceive under
 * the same action name. The first non-empty result, or the cached copy, builds the list through
 * initListView. After that, replies clear or extend the same addRessGroups list the adapter holds.
 * Each successful load is written to ACache by run(), so a later failed first load can still show
 * the last list.
 */
package com.dortenix.bbqunhu.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pulltorefresh.PullToRefreshView;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.group.AddGroupFriendActivity;
import com.dortenix.bbqunhu.activity.group.CreateGroup_1_Activity;
import com.dortenix.bbqunhu.activity.group.CreateGroup_2_Activity;
import com.dortenix.bbqunhu.activity.group.GroupHomepageActivity;
import com.dortenix.bbqunhu.activity.group.GroupInfoActivity;
import com.dortenix.bbqunhu.activity.group.GroupMemberActivity;
import com.dortenix.bbqunhu.activity.group.GroupSettingsActivity;
import com.dortenix.bbqunhu.activity.group.JoinGroupActivity;
import com.dortenix.bbqunhu.activity.group.SearchGroupActivity;
import com.dortenix.bbqunhu.adapter.AddressGroupAdapter;
import com.dortenix.bbqunhu.bean.CityBean;
import com.dortenix.bbqunhu.bean.GroupIndexBean;
import com.dortenix.bbqunhu.cache.ACache;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.service.NetReceiver;
import com.dortenix.bbqunhu.util.BFFloatUtil;
import com.dortenix.bbqunhu.util.BFObjectAndByteUtil;
import com.dortenix.bbqunhu.util.BFObjectUtil;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Result;
import com.miss.sos.widget.SosUniversalListView;

import java.util.List;

/**
 * 群首页
 */
public class GroupActivity extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener,
		View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String TAG = GroupActivity.class.getName();

	private ImageView appIcon;

	private LinearLayout cityLayout;

	private TextView cityName;

	private ImageButton roam;

	private ImageButton searchGroup;
	private ImageButton createGroup;

	private PullToRefreshView mPullToRefreshView;
	private SosUniversalListView groupListView;
	private AddressGroupAdapter groupAdapter;

	private RelativeLayout addRessLayout;

	private TextView place;

	private TextView distance;

	/**
	 * Becomes true once initListView has built the list. It makes refresh mark later loads as
	 * refreshes and makes error replies show a toast instead of the empty background.
	 */
	private boolean isInitView = false;

	private boolean isRefresh = false;

	/**
	 * Used as the request action, as the receive action that routes the reply back, and as the
	 * cache key, so all three must stay equal.
	 */
	private String addressGroupAction = "queryGroupsByPage";

	private ACache cache;

	private String sessionId = HessianBean.createSessionId();

	private int page = 1;

	private String loadDate;

	/**
	 * Null for the normal query. Set to the roamed city's longitude and latitude while roaming,
	 * and put back to null by hiddenCityLayout.
	 */
	private Address address = null;

	/**
	 * True while the error background is shown, so a network-available broadcast retries the
	 * current page.
	 */
	private boolean isShowBg = false;

	/**
	 * Passed to the toast calls, tracking whether the activity is between start/resume and pause.
	 */
	private boolean UIVisible = false;

	private MainActivity main;

	private List<Address> addRessGroups;

	private Typeface tf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting parent activity is kept to be closed when this one is destroyed.
		main = (MainActivity) getParent();
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		cache = ACache.get(getApplicationContext());
		initView();
		refresh(1);
	}

	private void initView() {
		setContentView(R.layout.group_activity);
		appIcon = (ImageView) findViewById(R.id.appIcon);
		appIcon.setOnClickListener(this);
		TextView appTitle = (TextView) findViewById(R.id.appTitle);
		appTitle.setTypeface(tf);

		cityLayout = (LinearLayout) findViewById(R.id.cityLayout);
		cityLayout.setVisibility(View.GONE);
		TextView leftBracket = (TextView) findViewById(R.id.leftBracket);
		leftBracket.setTypeface(tf);
		cityName = (TextView) findViewById(R.id.cityName);
		cityName.setTypeface(tf);
		TextView rightBracket = (TextView) findViewById(R.id.rightBracket);
		rightBracket.setTypeface(tf);

		roam = (ImageButton) findViewById(R.id.roam);
		roam.setOnClickListener(this);

		searchGroup = (ImageButton) findViewById(R.id.searchGroup);
		searchGroup.setOnClickListener(this);
		createGroup = (ImageButton) findViewById(R.id.createGroup);
		createGroup.setOnClickListener(this);
	}

	/**
	 * Can run more than once, on the first successful reply and on each cache fallback. Each run
	 * makes a new adapter over the current addRessGroups reference, which later refreshes change
	 * in place.
	 */
	private void initListView() {
		isInitView = true;

		addRessLayout = (RelativeLayout) findViewById(R.id.addRessLayout);
		addRessLayout.setVisibility(View.GONE);
		place = (TextView) addRessLayout.findViewById(R.id.place);
		place.setTypeface(tf);
		distance = (TextView) addRessLayout.findViewById(R.id.distance);
		distance.setTypeface(tf);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		groupListView = (SosUniversalListView) findViewById(R.id.lsComposer);
		BFViewUtil.setOverScrollMode(this, groupListView);
		groupListView.setOnItemClickListener(this);
		groupAdapter = new AddressGroupAdapter(getMApplication(), this, getBaseHandler(), mPullToRefreshView, groupListView, addRessGroups,
				tf);
		groupListView.setAdapter(groupAdapter);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A zero delay still defers the reload to a later pass of the view's message queue instead
		// of running inside the refresh callback.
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
				// page is incremented here, then stored again by refresh. A failed reply takes it back.
				refresh(++page);
			}
		}, 0);
	}

	@Override
	public void onClick(View v) {
		if (appIcon != null && appIcon.equals(v)) {
			if (groupListView != null) {
				// Tapping the app icon jumps back to the top and resets the adapter's scroll
				// state.
				groupListView.setSelection(0);
				groupAdapter.setDefaultScrolled();
			}
		} else if (roam != null && roam.equals(v)) {
			// Registering "roamType0" first lets the city chosen in RoamActivity come back to the
			// roam branch of overloadOnReceive.
			addAction("roamType0");
			BFStartActionUtil.startActivity(GroupActivity.this, RoamActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, "roamType",
					"0");
		} else if (searchGroup != null && searchGroup.equals(v)) {
			BFStartActionUtil.startActivity(GroupActivity.this, SearchGroupActivity.class, false, R.anim.push_right_in, R.anim.push_right_out);
		} else if (createGroup != null && createGroup.equals(v)) {
			// The step-2 creation action is listened for, although step 1 is opened, so a finished
			// creation reloads page 1.
			addAction(CreateGroup_2_Activity.TAG);
			BFStartActionUtil.startActivity(GroupActivity.this, CreateGroup_1_Activity.class, false, R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// These actions are registered before opening the group page, so their results lead to the
		// branches in overloadOnReceive, which reload page 1.
		addAction(JoinGroupActivity.TAG);
		addAction(GroupSettingsActivity.GROUP_EXIT);
		addAction(GroupSettingsActivity.GROUP_DISBAND);
		addAction(GroupSettingsActivity.GROUP_STEALTH);
		addAction(GroupInfoActivity.TAG);
		addAction(AddGroupFriendActivity.TAG);
		addAction(GroupMemberActivity.TAG);
		GroupIndexBean groupIndexBean = new GroupIndexBean();
		// The clicked position goes with the group so the homepage knows which row it came from.
		groupIndexBean.setPosition(position);
		Group group = groupAdapter.getItem(position);
		groupIndexBean.setGroup(group);
		BFStartActionUtil.startActivity(GroupActivity.this, GroupHomepageActivity.class, false, R.anim.push_right_in, R.anim.push_right_out,
				GroupIndexBean.TAG, groupIndexBean);
	}

	private void loadData() {
		// The action is registered before each request so the reply is delivered to
		// overloadOnReceive.
		addAction(addressGroupAction);
		// The start time is kept so refreshComplete can show how long ago this refresh began.
		loadDate = BFTimeUtil.getDate();
		if (!isRefresh) {
			// Only the first load, before the list exists, shows the blocking loading dialog.
			// Refreshes rely on the pull-to-refresh indicator.
			showLoading(null, R.string.loadGroupList);
		}
		HessianDataBean data = new HessianDataBean();
		data.setAddress(address);
		data.setPage(page);
		HessianBean bean = new HessianBean(addressGroupAction, true, sessionId, data);
		addRequest(bean);
	}

	private void refreshComplete() {
		// Page 1 ends a header refresh and shows the last-refresh label plus the elapsed time. Any
		// other page ends a footer load.
		if (page == 1) {
			if (mPullToRefreshView != null) {
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onHeaderRefreshComplete(getString(R.string.last_refresh_title)
						+ BFTimeUtil.get2TimeDifference(loadDate, BFTimeUtil.getDate()));
			}
		} else {
			if (mPullToRefreshView != null) {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
		// For scroll messages, arg1 is the row position. Row 0 hides the floating address bar.
		if (what == AddressGroupAdapter.WHAT_SCROLL) {
			if (arg1 == 0) {
				addRessLayout.setVisibility(View.GONE);
			} else {
				addRessLayout.setVisibility(View.VISIBLE);
				Group group = groupAdapter.getItem(arg1);
				Address address = group.getAddress();
				// The group's address code is parsed as an int and used as an index into
				// addRessGroups. For example, code "2" shows the name, group count and distance of
				// addRessGroups.get(2).
				int addressCode = Integer.parseInt(address.getCode());
				Address ar = addRessGroups.get(addressCode);
				StringBuffer buffer = new StringBuffer();
				String name = "<font color='#929292'>" + ar.getName() + "</font>";
				String size = "<font color='#b5b5b5'>(" + ar.getGroups().size() + ")</font>";
				buffer.append(name);
				buffer.append(size);
				place.setText(Html.fromHtml(buffer.toString()));
				// The distance string must parse as an int. floatPreciseTw formats it before the
				// km suffix is added.
				int dist = Integer.parseInt(ar.getDist());
				String unit = BFFloatUtil.floatPreciseTw(dist) + getResources().getString(R.string.km);
				distance.setText(unit);
			}
		} else if (what == 0) {
			// For what 0 and -1, the location is reset only when the last location attempt failed.
			// For -2 it is always reset. All three then reload the current page.
			boolean isLocation = getMService().isLocationResult();
			if (!isLocation) {
				sendBroadcast("RESET_LOCATION");
			}
			refresh(page);
		} else if (what == -1) {
			boolean isLocation = getMService().isLocationResult();
			if (!isLocation) {
				sendBroadcast("RESET_LOCATION");
			}
			refresh(page);
		} else if (what == -2) {
			sendBroadcast("RESET_LOCATION");
			refresh(page);
		}
	}

	private void hiddenCityLayout() {
		BaseLog.log(TAG, "hiddenCityLayout()");
		address = null;
		cityLayout.setVisibility(View.GONE);
	}

	@Override
	public void overloadOnReceive(String action, Result myResult, String code, String desc, Object obj, Intent intent) {
		BaseLog.log(TAG, "action:" + action);
		// A chosen city switches the query to its coordinates and reloads from page 1. With no
		// city, the list reloads only when roaming was active, after going back to the normal
		// query.
		if ("roamType0".equals(action)) {
			CityBean cityBean = (CityBean) intent.getSerializableExtra(CityBean.TAG);
			if (cityBean != null) {
				address = new Address();
				address.setLongitude(cityBean.getLongitude());
				address.setLatitude(cityBean.getLatitude());

				cityLayout.setVisibility(View.VISIBLE);
				cityName.setText(cityBean.getName());

				showLoading("飞往 " + cityBean.getName(), 0);
				refresh(1);
			} else {
				if (address != null) {
					hiddenCityLayout();
					showLoading("返航中", 0);
					refresh(1);
				}
			}
		} else if (addressGroupAction.equals(action)) {
			hiddenBg();
			closeLoading();
			// Only "1" is success. The other handled codes, "-1", "-9", "sos" and "locationFinal",
			// share one pattern: a toast if the list exists, otherwise the cache or the error
			// background.
			if (code.equals("1")) {
				int selection = 0;
				List<Address> temp = (List<Address>) obj;
				if (temp != null && temp.size() > 0) {
					BaseLog.log(TAG, "isRefresh:" + isRefresh + ",page:" + page);
					if (isRefresh) {
						if (page == 1) {
							addRessGroups.clear();
						} else {
							// On a later page, selection is the old row count, so the list lands
							// on the first new row. For example, with 20 rows shown, page 2 is
							// selected at row 20.
							selection = groupAdapter.getCount();
						}
						addRessGroups.addAll(temp);
					} else {
						// On the first load, the reply list itself becomes the adapter's backing
						// list.
						addRessGroups = temp;
						initListView();
					}
					// The serialised bytes are only logged. The cache write happens later in
					// run(), posted to the handler.
					byte[] bytes = BFObjectUtil.objectToByteArray(addRessGroups);
					BaseLog.log(TAG, "length:" + bytes.length);
					getBaseHandler().post(this);
				} else {
					if (isRefresh) {
						if (page == 1) {
							if (addRessGroups != null) {
								addRessGroups.clear();
							}
							showCustomShortToast("群还没活动", 0, true, UIVisible);
						} else {
							selection = groupAdapter.getCount();
							showCustomShortToast(null, R.string.loadMoreNotHave, true);
						}
					} else {
						// An empty first load falls back to the cache, or to the background when
						// none exists, and leaves roaming mode.
						if (addRessGroups != null) {
							addRessGroups.clear();
						}
						if (!loadLoalData(false)) {
							showBg(GroupActivity.this, "-1");
						}
						hiddenCityLayout();
					}
				}
				if (groupAdapter != null) {
					groupAdapter.notifyDataSetChanged();
					groupListView.setSelection(selection);
				}
				isShowBg = false;
			} else if (code.equals("-1")) {
				if (isInitView) {
					isShowBg = false;
					showCustomShortToast(desc, 0, true, UIVisible);
				} else {
					isShowBg = true;
					// loadLoalData(true) also shows the network-failure toast when the cached list
					// is used.
					if (!loadLoalData(true)) {
						showBg(GroupActivity.this, "-1");
					}
					hiddenCityLayout();
				}
			} else if (code.equals("-9")) {
				if (isInitView) {
					isShowBg = false;
					showCustomShortToast(null, R.string.netTimeOut, true, UIVisible);
				} else {
					isShowBg = true;
					if (!loadLoalData(true)) {
						showBg(GroupActivity.this, "-9");
					}
					hiddenCityLayout();
				}
			} else if (code.equals("sos")) {
				if (isInitView) {
					isShowBg = false;
					showCustomShortToast(null, R.string.netFail, true, UIVisible);
				} else {
					isShowBg = true;
					if (!loadLoalData(true)) {
						showBg(GroupActivity.this, "sos");
					}
					hiddenCityLayout();
				}
			} else if (code.equals("locationFinal")) {
				if (isInitView) {
					isShowBg = false;
					showCustomShortToast(null, R.string.locationFail, true, UIVisible);
				} else {
					isShowBg = true;
					if (!loadLoalData(true)) {
						showBg(GroupActivity.this, "locationFinal");
					}
					hiddenCityLayout();
				}
			}
			refreshComplete();
			// A failed pull-up asks the same page again next time.
			if (!code.equals("1") && page > 1) {
				page--;
			}
		} else if (JoinGroupActivity.TAG.equals(action)) {
			refresh(1);
		} else if (GroupSettingsActivity.GROUP_EXIT.equals(action)) {
			refresh(1);
		} else if (GroupSettingsActivity.GROUP_DISBAND.equals(action)) {
			refresh(1);
		} else if (GroupSettingsActivity.GROUP_STEALTH.equals(action)) {
			refresh(1);
		} else if (GroupInfoActivity.TAG.equals(action)) {
			refresh(1);
		} else if (CreateGroup_2_Activity.TAG.equals(action)) {
			refresh(1);
		} else if (AddGroupFriendActivity.TAG.equals(action)) {
			refresh(1);
		} else if (GroupMemberActivity.TAG.equals(action)) {
			refresh(1);
		} else if (NetReceiver.TAG.equals(action)) {
			int netType = intent.getIntExtra(NetReceiver.TAG, 0);
			// Network types 1 and 2 retry only while the error background is shown.
			if (netType == 1 || netType == 2) {
				if (isShowBg) {
					refresh(page);
				}
			}
		}
	}

	/**
	 * Returns true only if the cached bytes deserialise to a non-empty list, which then becomes
	 * addRessGroups and rebuilds the list view.
	 */
	private boolean loadLoalData(boolean isNetwork) {
		byte[] data = cache.getAsBinary(addressGroupAction);
		boolean loaded = false;
		if (data != null) {
			addRessGroups = (List<Address>) (BFObjectAndByteUtil.toObject(data));
			if (addRessGroups != null && addRessGroups.size() > 0) {
				initListView();
				if (isNetwork) {
					showCustomShortToast(null, R.string.netFail, true, UIVisible);
				}
				loaded = true;
			}
		}
		return loaded;
	}

	@Override
	public void run() {
		BaseLog.log(TAG, "run()");
		// The old entry is removed before the current list is stored under the same action key.
		cache.remove(addressGroupAction);
		cache.put(addressGroupAction, BFObjectAndByteUtil.toByteArray(addRessGroups));
	}

	private void refresh(int pageNumber) {
		// Before the list view exists, a load replaces the list and builds the view. After that,
		// it clears the list for page 1 or appends to it.
		if (isInitView) {
			isRefresh = true;
		} else {
			isRefresh = false;
		}
		this.page = pageNumber;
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
			// The back key is passed to the parent activity rather than handled here.
			return getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroying this screen also closes the hosting MainActivity.
		main.close();
	}
}
