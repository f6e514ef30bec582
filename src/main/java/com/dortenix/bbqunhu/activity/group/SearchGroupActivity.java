/*
 * Loads the list of group classes with their tags and shows it, then opens the keyword search
 * screen, either with a chosen tag's name or with an empty keyword from the search bar. A
 * successful reply builds the list and then posts this activity as a Runnable, so run() serializes
 * the classes into ACache under the action name. On an error, timeout or network failure,
 * loadLocalDada reads that cached copy back instead. Message 6 on the base handler, which the
 * adapter is given, carries a class index and a tag index that are resolved against gcs, so that
 * list must be set before such a message arrives.
 */
package com.dortenix.bbqunhu.activity.group;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.adapter.GroupClassAdapter;
import com.dortenix.bbqunhu.cache.ACache;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.util.BFObjectAndByteUtil;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.GroupClass;
import com.calnotia.modules.hessian.entity.GroupTag;
import com.calnotia.modules.hessian.entity.Result;

import java.util.List;

public class SearchGroupActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = SearchGroupActivity.class.getName();
    /**
     * Bundle keys for the class index and the tag index read from message 6.
     */
    public static final String GC_INDEX = "gcIndex";
    public static final String GT_INDEX = "gtIndex";
    private ImageView back;
    private ListView gcListView;
    private Typeface tf;
    private LinearLayout findGroupLayout;
    /**
     * Set from the server reply or from the cached bytes; it stays null when both are unavailable,
     * and then no list view is built.
     */
    private List<GroupClass> gcs;
    private GroupClassAdapter gcAdapter;
    private String groupTagsAction = "queryGroupTags";
    /**
     * Obtained in onCreate after initView; run() writes it and loadLocalDada reads it, both under
     * the key groupTagsAction.
     */
    private ACache cache;

    /**
     * 初始化设置
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addActivity(SearchGroupActivity.this);
        // 设置字体
        if (getMService() == null) {
            tf = getMApplication().getTf();
        } else {
            tf = getMService().getTf();
        }
        initView();
        // 获取ACache实例
        cache = ACache.get(getApplicationContext());
        loadData();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        addAction(groupTagsAction);
        showLoading(null, R.string.loadGroupClassing);
        // The request carries no data bean, only the action and a new session id.
        HessianBean bean = new HessianBean(groupTagsAction, true, HessianBean.createSessionId(), null);
        addRequest(bean);
    }

    /**
     * 初始化视图
     */
    private void initView() {
        setContentView(R.layout.searchgroup_activity);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        TextView topTitle = (TextView) findViewById(R.id.topTitle);
        topTitle.setTypeface(tf);

        findGroupLayout = (LinearLayout) findViewById(R.id.findGroupLayout);
        findGroupLayout.setOnClickListener(this);
        TextView findGroup = (TextView) findViewById(R.id.findGroup);
        findGroup.setTypeface(tf);
    }

    /**
     * 初始化列表
     */
    private void initListView() {
        gcListView = (ListView) findViewById(R.id.primaryClassificationListView);
        // 添加Footer
        LinearLayout layout = new LinearLayout(SearchGroupActivity.this);
        // The footer is a spacer of h_24 height placed below the last class row.
        int h = (int) getResources().getDimension(R.dimen.h_24);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h);
        layout.setLayoutParams(params);
        // On older platform versions, ListView requires footers to be added before setAdapter,
        // which is why this call comes first.
        gcListView.addFooterView(layout);
        BFViewUtil.setOverScrollMode(SearchGroupActivity.this, gcListView);
        gcAdapter = new GroupClassAdapter(SearchGroupActivity.this, gcs, gcListView, getBaseHandler(), tf);
        gcListView.setAdapter(gcAdapter);
    }

    /**
     * 监听点击事件
     */
    @Override
    public void onClick(View v) {
        if (back != null && back.equals(v)) {// 返回
            back();
        } else if (findGroupLayout != null && findGroupLayout.equals(v)) {// 搜索

            // Passing an empty string opens the result screen without an automatic search.
            BFStartActionUtil.startActivity(SearchGroupActivity.this, SearchGroupResultActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, GroupTag.TAG, "");
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
            // The back key goes through back(), which finishes the activity, and returns false.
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
        if (what == 6) {
            Bundle bundle = (Bundle) obj;
            int gcIndex = bundle.getInt(GC_INDEX);
            int gtIndex = bundle.getInt(GT_INDEX);
            // Both indexes come from the bundle; Bundle.getInt gives 0 for a missing key, so an
            // absent index selects the first class or tag.
            GroupTag gt = gcs.get(gcIndex).getTags().get(gtIndex);
            BFStartActionUtil.startActivity(SearchGroupActivity.this, SearchGroupResultActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, GroupTag.TAG, gt.getName());
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dortenix.bbqunhu.core.BaseActivity#overloadOnReceive(java.lang.String, com.calnotia.modules.hessian.entity.Result, java.lang.String, java.lang.String, java.lang.Object, android.content.Intent)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
        if (groupTagsAction.equals(action)) {// 获取群分类
            // The loading dialog opened in loadData is closed for every code before branching.
            closeLoading();
            if (code.equals("1")) {
                gcs = (List<GroupClass>) result.getResult();
                initListView();
                // Caching is posted to the base handler, so the serialization in run() happens in
                // a later message and not inside this callback.
                getBaseHandler().post(this);
            } else if (code.equals("-1")) {
                showCustomShortToast(desc, 0, true);
                // On failure, the last cached classes, if any, are shown instead.
                loadLocalDada();
            } else if (code.equals("-9")) {
                showCustomShortToast(null, R.string.netTimeOut, true);
                loadLocalDada();
            } else if (code.equals("sos")) {
                showCustomShortToast(null, R.string.netFail, true);
                loadLocalDada();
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

    /**
     * 加载本地数据
     */
    private void loadLocalDada() {
        byte[] data = cache.getAsBinary(groupTagsAction);
        // Nothing has been cached yet after a first failed load, so the screen stays without a
        // list.
        if (data != null) {
            gcs = (List<GroupClass>) BFObjectAndByteUtil.toObject(data);
            initListView();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // 缓存分类数据
        if (gcs != null) {
            byte[] data = BFObjectAndByteUtil.toByteArray(gcs);
            // Overwrites any earlier copy stored under the same key.
            cache.put(groupTagsAction, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeActivity(SearchGroupActivity.this);
    }
}
