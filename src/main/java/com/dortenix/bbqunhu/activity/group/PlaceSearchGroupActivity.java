/*
 * Shows a pull-to-refresh list of the groups at the address of the Group passed in the launching
 * intent, and opens a group's homepage when a row is tapped. onCreate reads that Group and sends
 * the first request. Each reply comes back through overloadOnReceive, which builds the list view
 * on the first non-empty page and afterwards replaces or extends the same groups list. The page
 * and refresh fields are shared by the pull handlers, loadData and the reply handler: a pull sets
 * them before loadData runs, and the reply reads them to decide whether to replace, append or stop
 * the header or footer indicator.
 */
package com.dortenix.bbqunhu.activity.group;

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
import com.dortenix.bbqunhu.adapter.GroupAdapter;
import com.dortenix.bbqunhu.bean.GroupIndexBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Result;

import java.util.Date;
import java.util.List;

public class PlaceSearchGroupActivity extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = PlaceSearchGroupActivity.class.getName();
    private ImageView back;
    private PullToRefreshView mPullToRefreshView;
    /**
     * Stays null until the first non-empty reply; from then on, replies clear and refill that same
     * list object rather than reassigning it.
     */
    private List<Group> groups;
    /**
     * Taken from the intent extra under Group.TAG; its address supplies the title and the address
     * code of every request, so it must be present and have a non-null address.
     */
    private Group group;
    private GroupAdapter searchResultAdapter;
    private ListView searchResultListView;
    private Typeface tf;
    private TextView placeName;
    /**
     * False for the first load, which shows a loading dialog and builds the list; either pull sets
     * it to true and nothing resets it, so later replies take the refresh branches.
     */
    private boolean refresh = false;
    /**
     * Action name used both to send the request and to recognise its reply in overloadOnReceive.
     */
    private String queryGroupAddressAction = "queryGroupByAddress";
    /**
     * This is the 1-based page of the latest request. It is reset to 1 on pull-down and
     * incremented on pull-up before the request is sent, and taken back when that request fails or
     * finds nothing.
     */
    private int page = 1;

    /**
     * 初始化设置
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed again in onDestroy.
        addActivity(PlaceSearchGroupActivity.this);
        // The typeface comes from the service when there is one, otherwise from the application.
        if (getMService() == null) {
            tf = getMApplication().getTf();
        } else {
            tf = getMService().getTf();
        }
        // Must run before initView and loadData, which both dereference group.
        group = (Group) getIntent().getSerializableExtra(Group.TAG);
        initView();
        loadData();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        setContentView(R.layout.placesearchgroup_activity);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        placeName = (TextView) findViewById(R.id.placeName);
        placeName.setText(group.getAddress().getName());
        placeName.setTypeface(tf);
    }

    /**
     * 初始化列表
     */
    private void initListView() {
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        mPullToRefreshView.setLastUpdated(new Date().toLocaleString());

        searchResultListView = (ListView) findViewById(R.id.searchResultListView);
        searchResultListView.setOnItemClickListener(this);
        // Built only once groups holds the first page; the adapter also receives the pull view,
        // the list view and the base handler.
        searchResultAdapter = new GroupAdapter(getMApplication(), PlaceSearchGroupActivity.this, getBaseHandler(), mPullToRefreshView, searchResultListView, groups, tf);
        searchResultListView.setAdapter(searchResultAdapter);
    }

    /*
     * (non-Javadoc)
     * @see com.example.pulltorefresh.PullToRefreshView.OnHeaderRefreshListener# onHeaderRefresh(com.example.pulltorefresh.PullToRefreshView)
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // The reload is posted with zero delay, so it runs on a later pass of the view's message
        // queue after this callback returns rather than inside it.
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh = true;
                // Pull-down restarts from the first page; the reply then clears and refills the
                // list.
                page = 1;
                loadData();
            }
        }, 0);
    }

    /*
     * (non-Javadoc)
     * @see com.example.pulltorefresh.PullToRefreshView.OnFooterRefreshListener# onFooterRefresh(com.example.pulltorefresh.PullToRefreshView)
     */
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh = true;
                // Pull-up asks for the next page, for example 1 becomes 2; if that reply fails or
                // is empty, the reply handler steps page back to 1.
                page = page + 1;
                loadData();
            }
        }, 0);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseLog.log(TAG, "onItemClick()," + "position:" + position);
        GroupIndexBean groupIndexBean = new GroupIndexBean();
        // The homepage receives position -1 here rather than the tapped row index.
        groupIndexBean.setPosition(-1);
        groupIndexBean.setGroup(searchResultAdapter.getItem(position));
        BFStartActionUtil.startActivity(PlaceSearchGroupActivity.this, GroupHomepageActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, GroupIndexBean.TAG, groupIndexBean);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (back != null && back.equals(v)) {// 返回
            back();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
            // The back key finishes the activity directly and returns false, so the base class
            // never sees the event.
            finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Registers the action name with the base class before the request for it is queued.
        addAction(queryGroupAddressAction);
        if (!refresh) {
            // Only the first load shows a loading dialog; pulls rely on the pull view's own
            // indicator.
            showLoading(null, R.string.loadGroupList);
        }
        HessianDataBean data = new HessianDataBean();
        data.setAddressCode(group.getAddress().getCode());
        data.setPage(page);
        data.setGroupBBNumber(group.getGroupNumber());
        // Each request gets a freshly created session id.
        HessianBean bean = new HessianBean(queryGroupAddressAction, true, HessianBean.createSessionId(), data);
        addRequest(bean);
    }

    /*
     * (non-Javadoc)
     * @see com.dortenix.bbqunhu.core.BaseActivity#overloadHandleMessage(int, int, int, java.lang.Object)
     */
    @Override
    public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {

    }

    /**
     * 刷新完毕
     */
    private void refreshComplete() {
        // Page 1 means the first load or a pull-down, so the header indicator stops; any later
        // page came from a pull-up, so the footer stops. Both branches check for null because the
        // pull view is only looked up in initListView, after the first non-empty reply.
        if (page == 1) {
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

    /*
     * (non-Javadoc)
     * @see com.dortenix.bbqunhu.core.BaseActivity#overloadOnReceive(java.lang.String, com.calnotia.modules.hessian.entity.Result, java.lang.String, java.lang.String, java.lang.Object, android.content.Intent)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
        // Every code, including any that none of the branches below match, reaches refreshComplete
        // and the page check at the end.
        if (queryGroupAddressAction.equals(action)) {// 请求群组列表
            // Only the very first load opened a loading dialog, so only a reply with page 1 and
            // refresh still false closes it.
            if (page == 1 && !refresh) {
                closeLoading();
            }
            if (code.equals("1")) {
                List<Group> temp = (List<Group>) result.getResult();
                if (temp != null && temp.size() > 0) {
                    if (refresh) {
                        if (page == 1) {
                            groups.clear();
                            groups.addAll(temp);
                        } else {
                            // The count is taken before appending so the list can scroll to the
                            // new rows: with 20 rows shown and 20 added, the selection moves to
                            // position 21, inside the new block.
                            int index = searchResultAdapter.getCount();
                            groups.addAll(temp);
                            searchResultListView.setSelection(index + 1);
                        }
                    } else {
                        // First non-empty reply: the received list becomes groups, and the list
                        // view and adapter are created around it.
                        groups = temp;
                        initListView();
                    }
                } else {
                    if (refresh) {
                        if (page == 1) {
                            // groups is still null if no page has ever arrived, hence the check.
                            if (groups != null) {
                                groups.clear();
                            }
                            showCustomShortToast("没有其他的群", 0, true);
                        } else {
                            // An empty later page keeps the rows already shown; the check at the
                            // end steps page back.
                            showCustomShortToast(null, R.string.loadMoreNotHave, true);
                        }
                    } else {
                        if (groups != null) {
                            groups.clear();
                        }
                        showCustomShortToast("没有其他的群", 0, true);
                    }
                }
                // Stays null until initListView has run, so an empty first load only shows the
                // toast.
                if (searchResultAdapter != null) {
                    searchResultAdapter.notifyDataSetChanged();
                }
            } else if (code.equals("-1")) {
                showCustomShortToast(desc, 0, true);
            } else if (code.equals("-9")) {
                showCustomShortToast(null, R.string.netTimeOut, true);
            } else if (code.equals("sos")) {
                showCustomShortToast(null, R.string.netFail, true);
            }
            // 刷新完毕
            refreshComplete();
            // A failed or empty pull-up asks the same page again next time.
            if (page > 1 && (!code.equals("1") || result.getResult() == null
                    || ((List<Group>) result.getResult()).isEmpty())) {
                // refreshComplete must run first because it reads page to choose the footer;
                // decrementing earlier would stop the header instead once page dropped to 1.
                // Example: a pull-up to page 3 fails, the footer stops, and page returns to 2.
                page--;
            }
        }
    }

    /**
     * 返回
     */
    @Override
    public void back() {
        finish();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate.
        removeActivity(PlaceSearchGroupActivity.this);
    }
}
