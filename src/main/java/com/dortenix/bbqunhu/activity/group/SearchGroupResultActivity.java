/*
 * Searches groups by keyword and shows the results in a pull-to-refresh list, opening a group's
 * homepage when a row is tapped. The keyword comes either from the launching intent, where a
 * non-empty tag name starts a search at once, or from the text box through the search button.
 * loadData sends the keyword and page. overloadOnReceive either rebuilds the list from a fresh
 * search or, after a pull, replaces or extends the same list and stops the header or footer
 * indicator. The page and isRefresh fields carry state between a request and its reply, and
 * initListViewStatus tells the text watcher whether there is a list to clear.
 */
package com.dortenix.bbqunhu.activity.group;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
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
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.GroupTag;
import com.calnotia.modules.hessian.entity.Result;

import java.util.Date;
import java.util.List;

public class SearchGroupResultActivity extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

    public static final String TAG = SearchGroupResultActivity.class.getName();
    private ImageView back;
    private EditText keyword;
    private ImageButton delete;
    private ImageButton search;
    private PullToRefreshView mPullToRefreshView;
    private List<Group> groups;
    private GroupAdapter searchResultAdapter;
    private ListView searchResultListView;
    private String keywordVal;
    private Typeface tf;
    /**
     * Set once the list view and adapter exist; the text watcher checks it because groups and the
     * adapter are null before the first non-empty result.
     */
    private boolean initListViewStatus = false;
    /**
     * True after any pull, and false for the first load and after every search button press. It
     * decides between showing a dialog and building the list anew, or using the pull indicators
     * and updating the list in place.
     */
    private boolean isRefresh = false;
    private String searchGroupAction = "queryGroupBySearch";
    /**
     * The 1-based page of the latest request: pull-down and search reset it to 1, pull-up raises
     * it, and a pull-up reply with a code other than "1" lowers it again.
     */
    private int page = 1;

    /**
     * 初始化设置
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BaseLog.log(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        addActivity(SearchGroupResultActivity.this);
        // 设置字体
        if (getMService() == null) {
            tf = getMApplication().getTf();
        } else {
            tf = getMService().getTf();
        }
        String tagName = getIntent().getStringExtra(GroupTag.TAG);
        // A null extra and an empty one both leave keywordVal as an empty string, so keywordVal is
        // never null.
        if (tagName != null && !tagName.equals("")) {
            keywordVal = tagName;
        } else {
            keywordVal = "";
        }
        BaseLog.log(TAG, "keywordVal" + keywordVal);
        initView();
        // With no keyword, the screen only waits for input and nothing is requested.
        if (!keywordVal.equals("")) {
            loadData();
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {
        setContentView(R.layout.keysearchgroup_activity);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        keyword = (EditText) findViewById(R.id.keyword);
        keyword.setText(keywordVal);// 关键字
        // Puts the cursor after the preset text.
        keyword.setSelection(keywordVal.length());
        keyword.addTextChangedListener(this);
        delete = (ImageButton) findViewById(R.id.delete);
        delete.setOnClickListener(this);
        search = (ImageButton) findViewById(R.id.search);
        search.setOnClickListener(this);
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Emptying the box clears the shown results, but only once initListView has run; the
        // previous keyword stays in keywordVal until the next search.
        if (keyword.getText().toString().equals("") && initListViewStatus) {
            groups.clear();
            searchResultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 初始化列表
     */
    @SuppressLint("NewApi")
	private void initListView() {
        // Runs again on every successful non-refresh search, so each new search gets a new adapter
        // built around the new list.
        initListViewStatus = true;
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        mPullToRefreshView.setLastUpdated(new Date().toLocaleString());

        searchResultListView = (ListView) findViewById(R.id.searchResultListView);
        BFViewUtil.setOverScrollMode(SearchGroupResultActivity.this, searchResultListView);
        searchResultListView.setOnItemClickListener(this);
        searchResultAdapter = new GroupAdapter(getMApplication(), SearchGroupResultActivity.this, getBaseHandler(), mPullToRefreshView, searchResultListView, groups, tf);
        searchResultListView.setAdapter(searchResultAdapter);
    }

    /*
     * (non-Javadoc)
     * @see com.example.pulltorefresh.PullToRefreshView.OnHeaderRefreshListener#onHeaderRefresh(com.example.pulltorefresh.PullToRefreshView)
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                isRefresh = true;
                // Pull-down reloads the first page of keywordVal, which is the keyword of the last
                // search, not the text currently in the box.
                page = 1;
                loadData();
            }
        }, 0);
    }

    /*
     * (non-Javadoc)
     * @see com.example.pulltorefresh.PullToRefreshView.OnFooterRefreshListener#onFooterRefresh(com.example.pulltorefresh.PullToRefreshView)
     */
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                isRefresh = true;
                // Pull-up asks for the next page; a failed reply steps it back so the next pull
                // asks for the same page again.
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
        GroupIndexBean groupIndexBean = new GroupIndexBean();
        // The tapped row position is passed on together with the group.
        groupIndexBean.setPosition(position);
        Group group = searchResultAdapter.getItem(position);
        groupIndexBean.setGroup(group);
        BFStartActionUtil.startActivity(SearchGroupResultActivity.this, GroupHomepageActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, GroupIndexBean.TAG, groupIndexBean);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (back != null && back.equals(v)) {// 返回
            back();
        } else if (delete != null && delete.equals(v)) {// 删除
            delete();
        } else if (search != null && search.equals(v)) {// 搜索
            search();
        }
    }

    /**
     * 删除
     */
    private void delete() {
        // Clearing the text fires onTextChanged, which empties the list if one is shown.
        keyword.setText("");
    }

    /**
     * 搜索
     */
    private void search() {
        hiddenKeyboard(keyword);// 隐藏键盘
        String str = keyword.getText().toString();
        BaseLog.log(TAG, "str:" + str);
        if (str != null && !str.equals("")) {
            // A search replaces keywordVal and starts again from page 1 as a fresh load, so the
            // reply closes the dialog and rebuilds the list.
            keywordVal = str;
            page = 1;
            isRefresh = false;
            loadData();
        } else {
            showCustomShortToast("输入条件", 0, true);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
            back();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dortenix.bbqunhu.core.BaseActivity#overloadHandleMessage(int, int, int, java.lang.Object)
     */
    @Override
    public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
    }

    /**
     * 请求
     */
    private void loadData() {
        addAction(searchGroupAction);
        if (!isRefresh) {
            showLoading(null, R.string.loadGroupList);
        }
        HessianDataBean data = new HessianDataBean();
        // Only the keyword and the page are sent.
        data.setContent(keywordVal);
        data.setPage(page);
        HessianBean bean = new HessianBean(searchGroupAction, true, HessianBean.createSessionId(), data);
        addRequest(bean);
    }

    /*
     * (non-Javadoc)
     * @see com.dortenix.bbqunhu.core.BaseActivity#overloadOnReceive(java.lang.String, com.calnotia.modules.hessian.entity.Result, java.lang.String, java.lang.String, java.lang.Object, android.content.Intent)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
        if (searchGroupAction.equals(action)) {// 搜索群组
            // Only non-refresh loads opened a dialog, so only those close it.
            if (!isRefresh) {
                closeLoading();
            }
            if (code.equals("1")) {
                List<Group> temp = (List<Group>) result.getResult();
                if (temp != null && temp.size() > 0) {
                    if (!isRefresh) {
                        // A fresh search swaps in the received list and rebuilds the view around
                        // it, replacing any earlier results.
                        groups = temp;
                        initListView();
                    } else {
                        if (page == 1) {
                            groups.clear();
                            groups.addAll(temp);
                            mPullToRefreshView.onHeaderRefreshComplete();
                        } else {
                            // The count is taken before appending: with 10 rows shown and 10 more
                            // added, the selection moves to position 11, inside the new rows.
                            int index = searchResultAdapter.getCount();
                            groups.addAll(temp);
                            searchResultListView.setSelection(index + 1);
                            mPullToRefreshView.onFooterRefreshComplete();
                        }
                        searchResultAdapter.notifyDataSetChanged();
                        // Runs after both the page 1 branch and the later page branch, so the
                        // header gets the last-refresh text in either case.
                        mPullToRefreshView.onHeaderRefreshComplete(getString(R.string.last_refresh_title) + BFTimeUtil.get2TimeDifference(BFTimeUtil.getDate(), BFTimeUtil.getDate()));
                    }
                } else {
                    if (isRefresh) {
                        // An empty pull-down or pull-up shows this toast and stops the matching
                        // indicator; page is not stepped back here because the code was "1".
                        showCustomShortToast(null, R.string.loadMoreNotHave, true);
                        if (page == 1) {
                            mPullToRefreshView.onHeaderRefreshComplete();
                        } else {
                            mPullToRefreshView.onFooterRefreshComplete();
                        }
                    } else {
                        // An empty fresh search leaves any earlier results on screen.
                        showCustomShortToast("没有符合条件的群", 0, true);
                    }
                }
            } else if (code.equals("-1")) {
                showCustomShortToast(desc, 0, true);
            } else if (code.equals("-9")) {
                showCustomShortToast(null, R.string.netTimeOut, true);
            } else if (code.equals("sos")) {
                showCustomShortToast(null, R.string.netFail, true);
            }
            // A failed pull stops its indicator too, and a failed pull-up asks the same page
            // again next time.
            if (!code.equals("1") && isRefresh) {
                if (page == 1) {
                    mPullToRefreshView.onHeaderRefreshComplete();
                } else {
                    mPullToRefreshView.onFooterRefreshComplete();
                    // Example: a pull-up from page 2 to page 3 times out, the footer stops, and
                    // page returns to 2.
                    page--;
                }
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
        // Pairs with addActivity in onCreate.
        removeActivity(SearchGroupResultActivity.this);
    }
}
