/*
 * Shows the signed-in user's groups in a paged pull-to-refresh list and opens a group's home page
 * when a row is tapped. Every load goes through refresh(page) and requestQueryUserGroups, and the
 * reply comes back in overloadOnReceive under the same action name. The first good reply builds
 * the layout. Later replies either replace the list (page 1) or append to it, and each non-empty
 * list is written to ACache through run(). If the first load fails, the cached list or an empty
 * background is shown instead. Group changes broadcast by other screens and network-change
 * broadcasts cause the list to be reloaded.
 */
package com.dortenix.bbqunhu.activity.addressbook;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.pulltorefresh.PullToRefreshView;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.group.AddGroupFriendActivity;
import com.dortenix.bbqunhu.activity.group.CreateGroup_2_Activity;
import com.dortenix.bbqunhu.activity.group.GroupHomepageActivity;
import com.dortenix.bbqunhu.activity.group.GroupInfoActivity;
import com.dortenix.bbqunhu.activity.group.GroupMemberActivity;
import com.dortenix.bbqunhu.activity.group.GroupSettingsActivity;
import com.dortenix.bbqunhu.adapter.GroupAdapter;
import com.dortenix.bbqunhu.bean.GroupIndexBean;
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
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Result;

import java.util.Date;
import java.util.List;

public class ABGroup extends BaseActivity implements AdapterView.OnItemClickListener,PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener{
	public final static String TAG = ABGroup.class.getName();
	/**
	 * Key passed to showBg when the query returns no groups.
	 */
	public final static String NOGROUPS = "noGroups";
	private Typeface tf;
	private PullToRefreshView mPullToRefreshView;
	private ListView groupListView;
	private GroupAdapter groupListAdapter;
	private List<Group> groups;
	/**
	 * Set once by initView and never cleared. From then on refresh counts as a pull refresh: no
	 * loading dialog, and failures show a toast instead of a background.
	 */
	private boolean isInitView = false;
	private boolean isRefresh = false;
	/**
	 * Page last requested, starting at 1; reply handling and refreshComplete use it to tell a
	 * pull-down (1) from a load-more (above 1).
	 */
	private int page = 1;
	private String queryUserGroupsAction = "queryUserGroups";
	/**
	 * Row the list scrolls to after a reply: 0 for a fresh list, or the old row count when pages
	 * are appended.
	 */
	private int selection = 0;
	private ACache cache;
	/**
	 * True only when the latest query failed before any list view existed; the network broadcast
	 * branch uses it to retry.
	 */
	private boolean isShowBg = false;
	private boolean UIVisible = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getMService() == null){
			tf = getMApplication().getTf();
		}else{
			tf = getMService().getTf();
		}
		cache = ACache.get(getApplicationContext());
		// On the first call isInitView is false, so a loading dialog is shown and no layout is set
		// until a reply or cached data arrives.
		refresh(1);
		//创建群
		addAction(CreateGroup_2_Activity.TAG);
		//进入群主页
		addAction(GroupHomepageActivity.TAG);
		//修改群就信息
		addAction(GroupInfoActivity.TAG);
		//退出群聊
		addAction(GroupSettingsActivity.GROUP_EXIT);
		//解散群聊
		addAction(GroupSettingsActivity.GROUP_DISBAND);
		//提高该群设置
		addAction(GroupSettingsActivity.GROUP_STEALTH);
		//添加群成员
		addAction(AddGroupFriendActivity.TAG);
		//移除群成员
		addAction(GroupMemberActivity.TAG);
	}
	private void initView(){
		isInitView = true;
		this.setContentView(R.layout.ab_group);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
		groupListView = (ListView) findViewById(R.id.groupListView);
		BFViewUtil.setOverScrollMode(this, groupListView);
		groupListView.setOnItemClickListener(this);
		// The adapter wraps the groups list object itself, so the later clear and addAll calls on
		// groups are what the list shows after notifyDataSetChanged.
		groupListAdapter = new GroupAdapter(getMApplication(), this, getBaseHandler(), mPullToRefreshView, groupListView, groups, tf);
		groupListView.setAdapter(groupListAdapter);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				refresh(1);
			}
		}, 0L);
		
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Load-more asks for the next page, for example page 1 becomes a request for page
				// 2; page is only updated inside refresh.
				refresh(page+1);
			}
		}, 0L);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		GroupIndexBean groupIndexBean = new GroupIndexBean();
		groupIndexBean.setPosition(-1);
		Group group = groupListAdapter.getItem(position);
		groupIndexBean.setGroup(group);
		BFStartActionUtil.startActivity(this, GroupHomepageActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, GroupIndexBean.TAG, groupIndexBean);
	}
	private void requestQueryUserGroups(){
		addAction(queryUserGroupsAction);
		if(!isRefresh){
			// The dialog is shown on the parent activity that hosts this screen.
			showLoading(getParent(), null, R.string.loadMyGroupList);
		}
		HessianDataBean data = new HessianDataBean();
		BaseLog.log(TAG, "page:"+page);
		data.setPage(page);
		HessianBean bean = new HessianBean(queryUserGroupsAction, true, HessianBean.createSessionId(), data);
		addRequest(bean);
	}
	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
		// A failed or timed-out request is sent again for the same page.
		if(what == WHAT_REQ_FAIL){
			refresh(page);
		}else if(what == WHAT_REQ_TIMEOUT){
			refresh(page);
		}
	}
	//刷新完成
	private void refreshComplete(){
		// Page 1 ends the header (pull-down) animation; any other page ends the footer (load-more)
		// animation.
		if(page == 1){
			if(mPullToRefreshView != null){
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onHeaderRefreshComplete(getString(R.string.last_refresh_title)+BFTimeUtil.get2TimeDifference(BFTimeUtil.getDate(),BFTimeUtil.getDate()));
			}
		}else{
			if(mPullToRefreshView != null){
				mPullToRefreshView.onFooterRefreshComplete();
			}						
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	public void overloadOnReceive(String action, Result result, String code, String message, Object obj, Intent intent) {		
		if(queryUserGroupsAction.equals(action)){
			hiddenBg();
			if(!isRefresh){
				closeLoading();	
			}
			if(code.equals("1")){
				// On success the group list comes in obj, not in result.
				List<Group> temp = (List<Group>)obj;
				if(temp != null && temp.size() > 0){
					if(isRefresh){
						// 刷新时
						if(page == 1){// 下拉刷新
							selection = 0;
							groups.clear();
						}else{// 加载更多
							// 往后追加效果
							selection = groupListAdapter.getCount();
						}
						groups.addAll(temp);
					}else{
						// 首页进入，非刷新
						selection = 0;
						// The first load adopts the reply list itself and only then builds the
						// views over it.
						groups = temp;
						initView();
					}
					// Posts this activity to the handler so that run() writes the updated list to
					// the cache.
					getBaseHandler().post(this);
				}else{
					if(isRefresh){
						// 刷新时
						if(page == 1){// 下拉刷新
							selection = 0;
							if(groups != null){
								groups.clear();								
							}
							showBg(this, NOGROUPS);
						}else{// 加载更多
							// 已经到最后了
							selection = groupListAdapter.getCount();
							showCustomShortToast(null, R.string.loadMoreNotHave, true);
						}
					}else{
						// 首页进入，非刷新
						selection = 0;			
						if(groups != null){
							groups.clear();
						}
						showBg(this, NOGROUPS);
					}
				}
				// The adapter is still null when the very first load comes back empty, because
				// initView was never called.
				if(groupListAdapter != null){
					groupListAdapter.notifyDataSetChanged();
					groupListView.setSelection(selection);
				}
				isShowBg = false;
			}else if(code.equals("-1")){
				// Once the list exists, errors only show a toast; before that, the cached list is
				// tried, and if there is none, a background keyed by the error code is shown.
				if(isInitView){
					isShowBg = false;
					showCustomShortToast(message, 0, true,UIVisible);
				}else{
					isShowBg = true;
					if(!loadLoalData()){
						showBg(this, "-1");
					}
				}
			}else if(code.equals("-9")){//发生错误
				if(isInitView){
					isShowBg = false;
					showCustomShortToast(null, R.string.netTimeOut, true,UIVisible);
				}else{
					isShowBg = true;
					if(!loadLoalData()){
						showBg(this, "-9");
					}
				}
			}else if(code.equals("sos")){//发生异常
				if(isInitView){
					isShowBg = false;
					showCustomShortToast(null, R.string.netFail, true,UIVisible);
				}else{
					isShowBg = true;
					if(!loadLoalData()){
						showBg(this, "sos");
					}
				}
			}
			refreshComplete();
		}else if(GroupInfoActivity.TAG.equals(action)){
			//修改群资料
			refresh(1);
		}else if(GroupSettingsActivity.GROUP_EXIT.equals(action)){
			//退出群
			refresh(1);
		}else if(GroupSettingsActivity.GROUP_DISBAND.equals(action)){
			//解散群
			refresh(1);
		}else if(GroupSettingsActivity.GROUP_STEALTH.equals(action)){
			//设置隐身
			refresh(1);
		}else if(GroupHomepageActivity.TAG.equals(action)){
			//群设置后返回
			refresh(1);
		}else if(CreateGroup_2_Activity.TAG.equals(action)){
			//创建群后返回
			refresh(1);
		}else if(AddGroupFriendActivity.TAG.equals(action)){
			//添加群成员
			refresh(1);
		}else if(GroupMemberActivity.TAG.equals(action)){
			//移除群成员
			refresh(1);
		}else if(NetReceiver.TAG.equals(action)){
			int type = intent.getIntExtra(NetReceiver.TAG,0);
			// When the network comes back (type 1 or 2) the current page is reloaded, but only if
			// the last failure happened before the list existed.
			if(type == 1 || type == 2){
				if(isShowBg){
					refresh(page);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private boolean loadLoalData(){
		// Reads the list that run() saved under the query action name and, if it is non-empty,
		// builds the view from it while showing the network-failure toast.
		byte[] bytes = cache.getAsBinary(queryUserGroupsAction);
		if(bytes != null){
			groups = (List<Group>)BFObjectAndByteUtil.toObject(bytes);
			if(groups != null && groups.size() > 0){
				initView();
				showCustomShortToast(null, R.string.netFail, true,UIVisible);
				return true;
			}
		}
		return false;
	}

	@Override
	public void run() {
		// Replaces the cached bytes with the current group list; called on the handler after each
		// non-empty reply.
		cache.remove(queryUserGroupsAction);
		cache.put(queryUserGroupsAction, BFObjectAndByteUtil.toByteArray(groups));
	}
	
	
	private void refresh(int page){
		// isRefresh follows whether the list view already exists, not which gesture started the
		// load.
		if(isInitView){
			isRefresh = true;
		}else{
			isRefresh = false;
		}
		this.page = page;
		requestQueryUserGroups();
	}
	@Override
	protected void onStart() {
		BaseLog.log(TAG, "onStart()");
		super.onStart();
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
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		BaseLog.log(TAG, "onKeyDown()");
		// Key events are passed to the parent activity rather than handled here.
		return this.getParent().onKeyDown(keyCode, event);
	}
}
