/*
 * Shows the blacklist as a paged list with pull-down refresh and pull-up load-more, and lets an
 * entry be removed. loadData sends a page request; its reply in overloadOnReceive either builds
 * the list view on a successful non-refresh load or merges into users, then ends the pull
 * indicator. The adapter posts TaListAdapter.WHAT with a User, which opens a confirmation sheet
 * that sends a pullBlack request with type 0; on success page 1 is reloaded and PULLBLACK is
 * broadcast. The flags isRefresh and isInitView choose between dialog and silent loading, and
 * between background and toast errors.
 */
package com.dortenix.bbqunhu.activity.me;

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
import com.dortenix.bbqunhu.activity.ta.HomepageActivity;
import com.dortenix.bbqunhu.adapter.TaListAdapter;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;
import com.zf.iosdialog.widget.ActionSheetDialog;

import java.util.Date;
import java.util.List;

/**
 * 黑名单
 */
public class BlacklistActivity extends BaseActivity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public static final String TAG = BlacklistActivity.class.getName();
    /**
     * Broadcast after a successful unblock; an incoming PULLBLACK action is also handled in
     * overloadOnReceive, where it reloads page 1.
     */
    public static final String PULLBLACK = "pullBlackInterior";
    private ImageView back;
    private TextView appTitle;

    /**
     * 加载名单
     */
    private String queryBlackListAction = "queryBlackList";
    /**
     * Starts at 1. A header pull resets it to 1, a footer pull adds 1 (taken back if that load
     * fails), and refreshComplete uses it to pick which end to finish.
     */
    private int page = 1;                     //第几页
    /**
     * Set once initListView has run; before that, load errors show a full background instead of a
     * toast.
     */
    private boolean isInitView = false;      //是否是初始化视图
    /**
     * True for loads started by a pull, and by refresh once the list exists; such loads skip the
     * loading dialog and merge into users instead of rebuilding the list.
     */
    private boolean isRefresh = false;      //是否需要刷新

    /**
     * 适配器
     */
    private TaListAdapter taListAdapter;
    /**
     * 黑名单列表视图
     */
    private ListView taListView;
    private PullToRefreshView mPullToRefreshView;

    //黑名单列表
    private List<User> users;

    private Typeface tf;

    /**
     * 拉黑、取消拉黑
     */
    private String pullBlackAction = "pullBlack";
    private boolean isShowBg = false;         //是否显示背景图
    private boolean UIVisible = false;        //是否对用户显示

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addActivity(this);
        // The typeface comes from the service when it exists, else from the application, and it is
        // read before initView applies it.
        if(getMService() == null){
            tf = getMApplication().getTf();
        }else{
            tf = getMService().getTf();
        }
        // initView sets up only the header; the list view is built later, when a successful reply
        // arrives.
        this.initView();
        this.loadData();
    }

    private void loadData(){
        addAction(queryBlackListAction);
        // Only non-refresh loads show a dialog; pulled loads rely on the pull view's header or
        // footer, which refreshComplete ends.
        if(isRefresh == false){
            showLoading(null, R.string.loadBlacklist);
        }
        HessianDataBean hdb = new HessianDataBean();
        hdb.setPage(page);
        HessianBean<HessianDataBean> hb = new HessianBean<HessianDataBean>(queryBlackListAction, true, HessianBean.createSessionId(), hdb);
        addRequest(hb);
    }


    private void initView(){
        setContentView(R.layout.blacklist_activity);
        back = (ImageView) this.findViewById(R.id.back);
        back.setOnClickListener(this);

        appTitle = (TextView) this.findViewById(R.id.appTitle);
        appTitle.setTypeface(tf);

        TextView reminder = (TextView) this.findViewById(R.id.reminder);
        reminder.setTypeface(tf);
    }

    /**
     * Wires the pull view and list, hands users to a new TaListAdapter and marks isInitView; it is
     * called from the non-refresh success path, so each such reply builds a new adapter.
     */
    private void initListView(){
        isInitView = true;
        //下拉刷新上拉 加载更多
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        mPullToRefreshView.setLastUpdated(new Date().toLocaleString());

        taListView = (ListView) this.findViewById(R.id.taListView);
        BFViewUtil.setOverScrollMode(this, taListView);
        taListAdapter = new TaListAdapter(getMApplication(), this, getBaseHandler(), mPullToRefreshView, taListView, users, tf, true);
        taListView.setAdapter(taListAdapter);
        taListView.setOnItemClickListener(this);
        taListView.setOnItemLongClickListener(this);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // The zero delay posts the reload to the view's queue rather than running it inside the
        // listener call.
        mPullToRefreshView.postDelayed(new Runnable(){

            @Override
            public void run() {
                isRefresh = true;
                page = 1;
                loadData();
            }}, 0l);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        mPullToRefreshView.postDelayed(new Runnable(){

            @Override
            public void run() {
                isRefresh = true;
                page++;
                loadData();
            }}, 0l);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adds PULLBLACK through addAction, the same call made before each request with its own
        // action name, then opens the tapped user's homepage with the User as extra.
        addAction(PULLBLACK);

        User data = users.get(position);
        BFStartActionUtil.startActivity(this, HomepageActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, User.TAG, data);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        return false;
    }

    @Override
    public void onClick(View v) {
        if(back != null && back.equals(v)){
            back();
        }
    }

    @Override
    public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
        switch (what) {
            // TaListAdapter.WHAT carries the User to unblock in obj.
            case TaListAdapter.WHAT:
                User user = (User)obj;
                cancelBlacklist(user);
                break;
        }
    }

    /**
     * The sheet has one item, with cancelable and touch-outside closing both turned off; choosing
     * the item sends the unblock request for this user.
     */
    private void cancelBlacklist(final User user){
        new ActionSheetDialog(this, tf).builder().setTitle("请选择").setCancelable(false).setCanceledOnTouchOutside(false).addSheetItem("取消拉黑", ActionSheetDialog.SheetItemColor.Blue,

                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        requestPullBlack(0, user);
                    }
                }).show();
    }

    /**
     * 1、拉黑    0、取消拉黑
     * @param type
     * @param user
     */
    public void requestPullBlack(int type, User user){
        addAction(pullBlackAction);
        // isRefresh is not cleared after a pull, so once any pull has happened this request runs
        // without a dialog.
        if(isRefresh == false){
            //显示等待框
            showLoading(null, R.string.doing, true);
        }

        HessianDataBean hdb = new HessianDataBean();
        hdb.setUserBBNumber(user.getUserNum());
        hdb.setType(type);

        HessianBean<HessianDataBean> hb = new HessianBean<HessianDataBean>(pullBlackAction, true, HessianBean.createSessionId(), hdb);
        addRequest(hb);
    }

    /**
     * 刷新完成
     */
    private void refreshComplete(){
        // Page 1 ends the header pull and sets its label to the last-refresh text plus
        // BFTimeUtil's difference text; other pages end the footer pull. The null checks cover
        // replies that arrive before initListView.
        if(page == 1){
            if(mPullToRefreshView != null){
                mPullToRefreshView.onHeaderRefreshComplete();
                mPullToRefreshView.onHeaderRefreshComplete(getString(R.string.last_refresh_title) + BFTimeUtil.get2TimeDifference(BFTimeUtil.getDate(), BFTimeUtil.getDate()));
            }
        }else{
            if(mPullToRefreshView != null){
                mPullToRefreshView.onFooterRefreshComplete();
            }
        }
    }

    @Override
    public void overloadOnReceive(String action, Result result, String code, String desc, Object responseObj, Intent intent) {
        if(action.equals(queryBlackListAction)){
            // Each page reply first removes any background left by an earlier failed load.
            hiddenBg();
            if(isRefresh == false){
                closeLoading();
            }
            if(code.equals("1")){
                @SuppressWarnings("unchecked")
                List<User> temp_users = (List<User>) result.getResult();
                if(temp_users != null && temp_users.size() > 0){
                    if(isRefresh == true){
                        // Page 1 replaces the contents; later pages append and scroll. Example:
                        // with 20 rows shown and 20 more loaded, index is 20 and the selection
                        // moves to 21.
                        if(page == 1){
                            users.clear();
                            users.addAll(temp_users);
                        }else{
                            int index = taListAdapter.getCount();
                            users.addAll(temp_users);
                            taListView.setSelection(index+1);
                        }
                    }else{
                        // Reached whenever isRefresh is false, including the reload after an
                        // unblock before any pull, so users is replaced by the server's list and
                        // the list view and adapter are built again.
                        users = temp_users;
                        initListView();
                    }
                }else{
                    // An empty page 1 clears the rows and says the blacklist is empty; an empty
                    // later page only shows a no-more toast and keeps the rows.
                    if(isRefresh == true){
                        if(page == 1){
                            if(users != null){
                                users.clear();
                            }
                            showCustomShortToast("没有黑名单哦", 0, true, UIVisible);
                        }else{
                            showCustomShortToast(null, R.string.loadMoreNotHave, true, UIVisible);
                        }
                    }else{
                        if(users != null){
                            users.clear();
                        }
                        showCustomShortToast("没有黑名单哦", 0, true, UIVisible);
                    }
                }

                // The adapter is still null when no list has been built, for example when the
                // first load returned no users.
                if(taListAdapter != null){
                    taListAdapter.notifyDataSetChanged();

                }
                isShowBg = false;
            }else if(code.equals("-1")){
                // Each error code gives a toast once the list exists; otherwise showBg shows a
                // background chosen by the code string, and isShowBg records that.
                if(isInitView == true){
                    isShowBg = false;
                    showCustomShortToast(desc, 0, true, UIVisible);
                }else{
                    isShowBg = true;
                    showBg(this, "-1");
                }
            }else if(code.equals("-9")){
                if(isInitView == true){
                    isShowBg = false;
                    showCustomShortToast(null, R.string.netTimeOut, true, UIVisible);
                }else{
                    isShowBg = true;
                    showBg(this, "-9");
                }
            }else if(code.equals("sos")){
                //网络异常
                if(isInitView == true){
                    isShowBg = false;
                    showCustomShortToast(null, R.string.netFail, true, UIVisible);
                }else{
                    isShowBg = true;
                    showBg(this, "sos");
                }
            }
            refreshComplete();
            // A failed load-more is asked again by the next pull.
            if(!code.equals("1") && page > 1){
                page--;
            }
        }else if(pullBlackAction.equals(action)){
            if(code.equals("1")){
                showCustomShortToast("已从黑名单中移除", 0, true);
                // Reloads from page 1 with the current refresh state, then broadcasts PULLBLACK for
                // other listeners.
                page = 1;
                loadData();
                sendBroadcast(PULLBLACK);
            }else if(code.equals("-1")){
                showCustomShortToast(desc, 0, true);
            }else if(code.equals("-9")){
                showCustomShortToast(null, R.string.netTimeOut, true);
            }else if(code.equals("sos")){
                //网络异常
                showCustomShortToast(null, R.string.netFail, true);
            }
        }else if(PULLBLACK.equals(action)){
            refresh(1);
        }
    }

    /**
     * 刷新
     * @param pageNum  第几页
     */
    private void refresh(int pageNum){
        // The load is silent only when the list view exists; otherwise it shows a dialog and a
        // successful reply builds the list.
        if(isInitView == true){
            isRefresh = true;
        }else{
            isRefresh = false;
        }
        page = pageNum;
        loadData();
    }

    @Override
    protected void onStart() {
        BaseLog.log(TAG, "onStart()");
        super.onStart();
        // UIVisible is true from onStart or onResume until onPause, and every list toast is passed
        // this value.
        UIVisible = true;
    }

    @Override
    protected void onPause() {
        BaseLog.log(TAG, "onPause()");
        super.onPause();
        UIVisible = false;
    }

    @Override
    protected void onResume() {
        BaseLog.log(TAG, "onResume()");
        super.onResume();
        UIVisible = true;
    }

    @Override
    public void back() {
        finish();                      //关闭
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseLog.log(TAG, "onKeyDown()");
        // Back finishes the activity, and the key event is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the addActivity call in onCreate.
        removeActivity(this);
    }
}
