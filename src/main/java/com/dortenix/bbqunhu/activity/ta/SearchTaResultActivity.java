/*
 * Shows a paged list of users who match search criteria handed over in the launching intent, and
 * opens a user's home page when a row is tapped. loadData stamps the current page onto the shared
 * criteria and queues a request. The reply comes back through overloadOnReceive under the same
 * action name. The first non-empty reply builds the list view, and later pull-down or pull-up
 * refreshes reload page 1 or append the next page. The page, isRefresh, isInitView and isShowBg
 * fields carry the state between these steps, and a network-change broadcast retries the load
 * while an error background is showing.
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

import com.example.pulltorefresh.PullToRefreshView;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.adapter.TaListAdapter;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.service.NetReceiver;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;

import java.util.Date;
import java.util.List;

public class SearchTaResultActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener,
		AdapterView.OnItemClickListener {

	public static final String TAG = SearchTaResultActivity.class.getName();
	private Typeface tf;
	private ImageView back;
	private TaListAdapter taListAdapter;
	private ListView taListView;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Search criteria read from the intent; the same object is reused for every request, with only
	 * its page changed.
	 */
	private HessianDataBean data;
	/**
	 * Set once the list view exists; from then on, errors show as toasts instead of a full error
	 * background.
	 */
	private boolean isInitView;
	private String queryUsersBySearchAction = "queryUsersBySearch";
	/**
	 * One-based page number. Header refresh resets it to 1, footer refresh increments it, and a
	 * failed or empty load-more rolls it back.
	 */
	private int page = 1;
	/**
	 * False only for the first load, which shows a loading dialog and builds the list instead of
	 * updating it.
	 */
	private boolean isRefresh = false;
	private List<User> users;
	/**
	 * True while an error background replaces the list, so that a reconnect broadcast knows to
	 * retry.
	 */
	private boolean isShowBg = false;
	/**
	 * Passed to the toasts; it is true between onStart/onResume and onPause.
	 */
	private boolean UIVisible = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		data = (HessianDataBean) getIntent().getSerializableExtra(
				HessianDataBean.TAG);
		// Takes the typeface from the service when one is available, otherwise from the
		// application.
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		initView();
		// The list is not built here; initListView waits for the first successful, non-empty
		// result.
		loadData();
	}

	private void loadData() {
		addAction(queryUsersBySearchAction);
		// The loading dialog appears only on the first load, since refreshes have the pull view's
		// own indicator.
		if (!isRefresh) {
			showLoading(null, R.string.findUserInfoing);
		}
		// 添加当前页码
		data.setPage(page);
		HessianBean hessianBean = new HessianBean(queryUsersBySearchAction,
				true, HessianBean.createSessionId(), data);
		addRequest(hessianBean);
	}

	private void initView() {
		setContentView(R.layout.searchtaresult_activity);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		TextView appTitle = (TextView) findViewById(R.id.appTitle);
		appTitle.setTypeface(tf);

	}

	/**
	 * 初始化listView
	 */
	private void initListView() {
		isInitView = true;

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
		taListView = (ListView) findViewById(R.id.taListView);
		BFViewUtil.setOverScrollMode(this, taListView);
		taListAdapter = new TaListAdapter(getMApplication(), this,
				getBaseHandler(), mPullToRefreshView, taListView, users, tf,
				false);
		taListView.setAdapter(taListAdapter);
		taListView.setOnItemClickListener(this);
	}

	/**
	 * 顶部刷新的时候执行方法
	 */
	public void onHeaderRefresh(PullToRefreshView view) {
		// A zero delay still posts the work, so the reload runs after the gesture callback has
		// returned.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				isRefresh = true;
				page = 1;
				loadData();
			}
		}, 0);
	}

	/**
	 * 底部刷新的时候执行方法
	 */
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				isRefresh = true;
				// The page is advanced before the request; overloadOnReceive steps it back if this
				// page fails or comes back empty.
				page++;
				loadData();
			}
		}, 0);
	}

	/**
	 * Listview的点击事件
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 进行传值操作
		User user = users.get(position);
		BFStartActionUtil.startActivity(this, HomepageActivity.class, false, R.anim.push_right_in,
				R.anim.push_right_out, User.TAG, user);
	}

	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			back();
		}
	}

	@Override
	public void overloadHandleMessage(int what, int arg1,
			int arg2, Object obj) {
		// Request failure and timeout messages both re-send the request for the current page.
		if (what == WHAT_REQ_FAIL) {
			loadData();
		} else if (what == WHAT_REQ_TIMEOUT) {
			loadData();
		}
	}

	/**
	 * 刷新完毕之后的操作
	 */
	private void refreshComplete() {
		// Page 1 means a first load or a header refresh has ended; any higher page means a footer
		// load has.
		if (page == 1) {
			if (mPullToRefreshView != null) {
				// 结束下拉刷新
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onHeaderRefreshComplete(getString(R.string.
						last_refresh_title)
						+ BFTimeUtil.get2TimeDifference(BFTimeUtil.getDate(),
								BFTimeUtil.getDate()));
			}
		} else {
			if (mPullToRefreshView != null) {
				// 结束上拉刷新
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code,
			String desc, Object obj, Intent intent) {
		if (action.equals(queryUsersBySearchAction)) {
			hiddenBg();
			if (!isRefresh) {
				closeLoading();
			}
			// "1" is success; "-1" shows the server's desc; "-9" and "sos" show the timeout and
			// network-failure messages.
			if (code.equals("1")) {
				List<User> onePageList = (List<User>) result.getResult();
				if (onePageList != null && onePageList.size() > 0) {
					if (isRefresh) {
						if (page == 1) {
							users.clear();
							users.addAll(onePageList);
						} else {
							// Keeps the old row count so the list scrolls to the new rows, e.g.
							// with 20 rows, setSelection(21) after the append.
							int position = taListAdapter.getCount();
							users.addAll(onePageList);
							taListView.setSelection(position + 1);
						}
					} else {
						// First load: the page list becomes users and the list view is built, so
						// taListAdapter stays null until here.
						users = onePageList;
						initListView();
					}
				} else {
					if (isRefresh) {
						if (page == 1) {
							if (users != null) {
								users.clear();
							}
							showCustomShortToast("没有符合条件的TA", 0, true,UIVisible);
						} else {
							showCustomShortToast(null, R.string.loadMoreNotHave, true);
						}
					} else {
						if (users != null) {
							users.clear();
						}
						showCustomShortToast("没有符合条件的TA", 0, true,UIVisible);
					}
				}
				if (taListAdapter != null) {
					taListAdapter.notifyDataSetChanged();
				}
				isShowBg = false;
			} else if (code.equals("-1")) {
				// Before the list exists there is nothing to keep on screen, so the error
				// background is shown and isShowBg arms a retry.
				if (isInitView) {
					isShowBg = false;
					showCustomShortToast(desc, 0, true,UIVisible);
				} else {
					isShowBg = true;
					showBg(this, "-1");
				}
			} else if (code.equals("-9")) {
				if (isInitView) {
					isShowBg = false;
					showCustomShortToast(null, R.string.netTimeOut, true,UIVisible);
				} else {
					isShowBg = true;
					showBg(this, "-9");
				}
			} else if (code.equals("sos")) {
				if (isInitView) {
					isShowBg = false;
					showCustomShortToast(null, R.string.netFail, true,UIVisible);
				} else {
					isShowBg = true;
					showBg(this, "sos");
				}
			}
			refreshComplete();
			// 加载更多失败或没有数据时页码退回，下次上拉重新请求这一页
			if (page > 1 && (!code.equals("1") || result.getResult() == null
					|| ((List<User>) result.getResult()).isEmpty())) {
				page = page - 1;
			}
		} else if (NetReceiver.TAG.equals(action)) {
			// A retry happens only when the intent carries net type 1 or 2 and an error background
			// is showing.
			int netType = intent.getIntExtra(NetReceiver.TAG, 0);
			if (netType == 1
					|| netType == 2) {
				if (isShowBg) {
					loadData();
				}
			}
		}
	}
	@Override
	protected void onStart() {
		BaseLog.log(TAG, "onStart()");
		super.onStart();
		UIVisible=true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		BaseLog.log(TAG, "onPause()");
		UIVisible=false;
	}
	@Override
	protected void onResume() {
		super.onResume();
		BaseLog.log(TAG, "onResume()");
		UIVisible=true;
	}
	@Override
	public void back() {
		finish();
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BaseLog.log(TAG, "onKeyDown()");
		// back() finishes the activity, and the key event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.back();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity(this);
	}
}
