/*
 * Shows a paged list of a group's records fetched from a remote service, with pull-down refresh
 * and pull-up loading. onCreate reads the group from the launching intent and requests page one
 * through loadData. The reply reaches overloadOnReceive, which builds the list on the first
 * non-empty result and afterwards replaces or appends rows. The page and isRefresh fields are
 * shared by the pull callbacks and the reply handler, which uses them to pick the indicator to
 * finish.
 */
package com.dortenix.bbqunhu.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.pulltorefresh.PullToRefreshView;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.adapter.DynamicListAdapter;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Record;
import com.calnotia.modules.hessian.entity.Result;

import java.util.Date;
import java.util.List;

/**
 * 群动态
 */
public class GroupDynamicActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	public static final String TAG = GroupDynamicActivity.class.getName();

	/**
	 * Starts false so the first load shows a loading dialog; once a pull sets it true, nothing
	 * here resets it.
	 */
	private boolean isRefresh = false;
	private int page = 1;
	private ImageView back;
	private LinearLayout sendLayout;
	private ListView dynamicListView;
	private List<Record> records;
	private Group group;
	/**
	 * Serves both as the request name sent to the service and as the key matched in
	 * overloadOnReceive.
	 */
	private String queryGroupRecordsAction = "queryGroupRecords";
	private PullToRefreshView mPullToRefreshView;
	/* 动态页面 */
	private DynamicListAdapter dynamicListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The group must be supplied under Group.TAG, because loadData reads its group number at
		// once.
		group = (Group) getIntent().getSerializableExtra(Group.TAG);
		initView();
		loadData();
	}

	private void initView() {
		setContentView(R.layout.group_dynamic_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		TextView titleView = (TextView) findViewById(R.id.topTitle);
		sendLayout = (LinearLayout) findViewById(R.id.sendLayout);
		sendLayout.setOnClickListener(this);
		TextView sendView = (TextView) findViewById(R.id.send);
	}

	private void initListView() {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		/* 设置刷新时间 */
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
		dynamicListView = (ListView) findViewById(R.id.dynamicListView);
		// The adapter gets the records list itself, so later clear and addAll calls on records
		// change what it shows after notifyDataSetChanged.
		dynamicListAdapter = new DynamicListAdapter(getMApplication(), this,
				dynamicListView, records);
		dynamicListView.setAdapter(dynamicListAdapter);
		dynamicListView.setOnItemClickListener(this);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				isRefresh = true;
				page = 1;
				loadData();
			}
		}, 0);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				isRefresh = true;
				page++;
				loadData();
			}
		}, 0);
	}

	@Override
	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			back();
		} else if (sendLayout != null && sendLayout.equals(v)) {
			// Registering the send screen's action lets its reply reach overloadOnReceive, which
			// then reloads page one.
			addAction(SendGroupDynamicActivity.TAG);
			BFStartActionUtil.startActivity(this,
					SendGroupDynamicActivity.class, false, R.anim.push_right_in,
					R.anim.push_right_out, Group.TAG, group);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	private void loadData() {
		addAction(queryGroupRecordsAction);
		if (!isRefresh) {
			// overloadOnReceive closes the dialog under the same isRefresh test, so the two calls
			// stay paired.
			showLoading(null, R.string.loadGroupRecordsing);
		}
		HessianDataBean data = new HessianDataBean();
		data.setGroupBBNumber(group.getGroupNumber());
		data.setPage(page);
		HessianBean bean = new HessianBean(queryGroupRecordsAction, true,
				HessianBean.createSessionId(), data);
		this.addRequest(bean);
	}

	@Override
	public void overloadHandleMessage(int what, int firstArg, int secondArg,
			Object data) {

	}

	@Override
	public void overloadOnReceive(String action, Result result, String code,
			String desc, Object data, Intent intent) {
		if (queryGroupRecordsAction.equals(action)) {
			if (!isRefresh) {
				closeLoading();
			}
			if (code.equals("1")) {
				@SuppressWarnings("unchecked")
				List<Record> temp = (List<Record>) result.getResult();
				if (null != temp && temp.size() > 0) {
					// 列表尚未创建时（首次加载为空）也需要先初始化
					if (!isRefresh || dynamicListAdapter == null) {
						records = temp;
						initListView();
					} else {
						if (page == 1) {
							records.clear();
							records.addAll(temp);
							mPullToRefreshView.onHeaderRefreshComplete();
						} else {
							// 获取刷新前数量
							int index = dynamicListAdapter.getCount();
							records.addAll(temp);
							dynamicListView.setSelection(index + 1);
							mPullToRefreshView.onFooterRefreshComplete();
						}
						dynamicListAdapter.notifyDataSetChanged();
						// This runs after both page-one and later-page loads, updating the
						// header's last-refresh label.
						mPullToRefreshView
								.onHeaderRefreshComplete(getString(R.string.last_refresh_title)
										+ BFTimeUtil.get2TimeDifference(
												BFTimeUtil.getDate(),
												BFTimeUtil.getDate()));
					}
				} else {
					// 列表尚未创建时（首次加载为空）没有刷新指示器可结束
					if (isRefresh && mPullToRefreshView != null) {
						showCustomShortToast(null, R.string.loadMoreNotHave,
								true);
						// The page number tells whether the header or footer pull started this
						// request, so the matching indicator is finished; an empty next page is
						// asked again on the next pull.
						if (page == 1) {
							mPullToRefreshView.onHeaderRefreshComplete();
						} else {
							mPullToRefreshView.onFooterRefreshComplete();
							page--;
						}
					} else {
						// Reached on an empty first load, or an empty refresh before the list view
						// exists, where no indicator needs finishing.
						showCustomShortToast(null, R.string.notdata, true);
					}
				}
			} else if (code.equals("-1")) {
				showCustomShortToast(desc, 0, true);
			} else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if (code.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
			}
			// 请求失败时同样结束刷新，上拉失败的页下次重新请求
			if (!code.equals("1") && isRefresh && mPullToRefreshView != null) {
				if (page == 1) {
					mPullToRefreshView.onHeaderRefreshComplete();
				} else {
					mPullToRefreshView.onFooterRefreshComplete();
					page--;
				}
			}
		} else if (SendGroupDynamicActivity.TAG.equals(action)) {
			// The reload runs in refresh mode, so no loading dialog appears.
			isRefresh = true;
			page = 1;
			loadData();
		}
	}

	@Override
	public void back() {
		finish();
	}

}
