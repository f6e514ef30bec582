/*
 * Loads a paged user list with query type 3 into a pull-to-refresh list, and opens a user's home
 * page when a row is tapped. refresh records whether the view exists and sends the request.
 * overloadOnReceive handles the reply for this screen's action, building the view on the first
 * non-empty result and afterwards clearing or appending to the same list the adapter holds. run
 * caches each non-empty list, and loadLoalData restores it when a first load fails. An empty
 * result shows the NOCLASSIFYS background rather than a toast.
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
import com.dortenix.bbqunhu.activity.ta.HomepageActivity;
import com.dortenix.bbqunhu.adapter.TaListAdapter;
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
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;

import java.util.Date;
import java.util.List;

public class AB2Friend extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, AdapterView.OnItemClickListener{
	
	public final static String TAG = AB2Friend.class.getName();
	private PullToRefreshView mPullToRefreshView;
	private ListView userListView;
	private TaListAdapter userListAdapter;
	/**
	 * This is null until the first reply or cache read. Once the adapter holds it, it is changed
	 * only in place.
	 */
	private List<User> users;
	/**
	 * Set by initView and never reset. Once true, errors show toasts instead of a full background.
	 */
	private boolean isInitView = false;

	/**
	 * Differs from AB1Friend's action, so the two screens never mix their replies or cached lists.
	 */
	private String queryUserFrientsAction = "queryUserFrients2";
	private String sessionId = HessianBean.createSessionId();
	/**
	 * The 1-based page last requested. A header pull sets it back to 1.
	 */
	private int page = 1;
	private int type = 3;
	/**
	 * A copy of isInitView taken by refresh. When it is false, a loading dialog is shown and then
	 * closed by the reply.
	 */
	private boolean isRefresh = false;
	/**
	 * Example: 15 rows are shown and page 2 returns 15. Selection becomes 15, so the list scrolls
	 * to the first new row.
	 */
	private int selection = 0;
	
	/**
	 * The background key passed to showBg when a page-1 or first load returns no users.
	 */
	public final static String NOCLASSIFYS = "noClassifys";
	private ACache cache;
	
	/**
	 * True only while a failed first load shows a background. Network-up broadcasts retry only in
	 * that state.
	 */
	private boolean isShowBg = false;
	
	private Typeface tf;
	
	/**
	 * Tracks whether the screen is between onStart or onResume and onPause, and is passed to each
	 * toast.
	 */
	private boolean UIVisible = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getMService() == null){
			tf = getMApplication().getTf();
		}else{
			tf = getMService().getTf();
		}
		
		cache = ACache.get(getApplicationContext());
		
		// Sent before any layout exists, so the reply decides whether the list or a background
		// appears.
		refresh(1);
		
		addAction("attentionUserInterior");
		addAction("pullBlackInterior");
	}
	
	private void initView(){
		isInitView = true;
		
		setContentView(R.layout.ab_classify);
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
		
		userListView = (ListView)findViewById(R.id.userListView);
		BFViewUtil.setOverScrollMode(AB2Friend.this,userListView);
		userListView.setOnItemClickListener(this);
		// The adapter keeps this users reference, so later replies must mutate the list rather
		// than assign a new one.
		userListAdapter = new TaListAdapter(getMApplication(), AB2Friend.this, getBaseHandler(), mPullToRefreshView, userListView, users, tf,false);
		userListView.setAdapter(userListAdapter);
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Zero-delay posts move the request out of the pull callback and onto the next UI loop
		// pass.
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
				page+=1;
				refresh(page);
			}
		}, 0);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		User user = userListAdapter.getItem(position);
		BFStartActionUtil.startActivity(AB2Friend.this, HomepageActivity.class, false, R.anim.push_right_in,R.anim.push_right_out, User.TAG, user);
	}
	
	private void requestQueryUserFrients(){
		addAction(queryUserFrientsAction);
		if(!isRefresh){
			showLoading(getParent(), null, R.string.loadFriend2List);
		}
		// Sends the current page and type 3 with a session id made once per activity.
		HessianDataBean hessianDataBean = new HessianDataBean();
		hessianDataBean.setPage(page);
		hessianDataBean.setType(type);
		HessianBean targetHessianBean = new HessianBean(queryUserFrientsAction, true, sessionId, hessianDataBean);
		addRequest(targetHessianBean);
	}
	
	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object object) {
		// Failure and timeout broadcast a location reset only when the service has no location
		// result. WHAT_REQ_LOCATIONFINAL always does. All three resend the current page.
		if(what == WHAT_REQ_FAIL){
			boolean isLocation = getMService().isLocationResult();
			if(!isLocation){
				sendBroadcast("RESET_LOCATION");
			}
			refresh(page);
		}else if(what == WHAT_REQ_TIMEOUT){
			boolean isLocation = getMService().isLocationResult();
			if(!isLocation){
				sendBroadcast("RESET_LOCATION");
			}
			refresh(page);
		}else if(what == WHAT_REQ_LOCATIONFINAL){
			sendBroadcast("RESET_LOCATION");
			refresh(page);
		}
	}
	
	private void refreshComplete(){
		// Ends both the header and footer spinners on every reply, whichever pull started it. It
		// does nothing before the view exists.
		if(mPullToRefreshView!=null){
			mPullToRefreshView.onHeaderRefreshComplete();
			mPullToRefreshView.onHeaderRefreshComplete(getString(R.string.last_refresh_title)+BFTimeUtil.get2TimeDifference(BFTimeUtil.getDate(), BFTimeUtil.getDate()));
		}
		if(mPullToRefreshView!=null){
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}
	
	@Override
	public void overloadOnReceive(String action, Result result, String code,String msg, Object object, Intent intent) {
		if(queryUserFrientsAction.equals(action)){
			
			hiddenBg();
			
			// Only a request made without a view opened the dialog.
			if(!isRefresh){
				closeLoading();
			}
			
			if(code.equals("1")){
				List<User> queryUser = (List<User>) object;
				if(queryUser!=null && queryUser.size()>0){
					if(isRefresh){
						if(page==1){
							selection = 0;
							users.clear();
						}else{
							selection = userListAdapter.getCount();
						}
						users.addAll(queryUser);
					}else{
						selection = 0;
						users = queryUser;
						initView();
					}
					// Queues run, which caches the full list across all loaded pages.
					getBaseHandler().post(this);
				}else{
					// An empty page 1 clears the list and shows the NOCLASSIFYS background. An
					// empty later page keeps the existing rows and shows a toast.
					if(isRefresh){
						if(page==1){
							selection = 0;
							if(users!=null){
								users.clear();
							}
							showBg(AB2Friend.this, NOCLASSIFYS);
						}else{
							selection = userListAdapter.getCount();
							showCustomShortToast(null, R.string.loadMoreNotHave, true,UIVisible);
						}
					}else{
						selection = 0;
						if(users!=null){
							users.clear();
						}
						showBg(AB2Friend.this, NOCLASSIFYS);
					}
				}
				// Null after an empty first load, since initView was skipped.
				if(userListAdapter!=null){
					userListAdapter.notifyDataSetChanged();
					userListView.setSelection(selection);
				}
				isShowBg = false;
			}else if(code.equals("-1")){
				// For codes -1, -9 and sos: with a list shown, only a toast. On a first load, the
				// cached list if one exists, otherwise a background keyed by that code.
				if(isInitView){
					isShowBg = false;
					showCustomShortToast(msg, 0, true, UIVisible);
				}else{
					isShowBg = true;
					if(!loadLoalData()){
						showBg(AB2Friend.this, "-1");
					}
				}
			}else if(code.equals("-9")){//TIMEOUT
				if(isInitView){
					isShowBg = false;
					showCustomShortToast(null, R.string.netTimeOut, true,UIVisible);
				}else{
					isShowBg = true;
					if(!loadLoalData()){
						showBg(AB2Friend.this, "-9");
					}
				}
			}else if(code.equals("sos")){
				if(isInitView){
					isShowBg = false;
					showCustomShortToast(null, R.string.netFail, true,UIVisible);
				}else{
					isShowBg = true;
					if(!loadLoalData()){
						showBg(AB2Friend.this, "sos");
					}
				}
			}
			refreshComplete();
		}else if("attentionUserInterior".equals(action)){
			refresh(1);
		}else if("pullBlackInterior".equals(action)){
			refresh(1);
		}else if(NetReceiver.TAG.equals(action)){
			int networkType = intent.getIntExtra(NetReceiver.TAG, 0);
			// Types 1 and 2 retry the current page only while a failure background is up.
			if(networkType==1 || networkType==2){
				if(isShowBg){
					refresh(page);
				}
			}
		}
	}
	
	/**
	 * Returns true only for a non-empty cached list. It then replaces users, builds the view, and
	 * shows the network-failure toast for any error code.
	 */
	private boolean loadLoalData(){
		boolean isLoad = false;
		// Null when run has never stored a list under this key.
		byte[] localByte = cache.getAsBinary(queryUserFrientsAction);
		if(localByte!=null){
			users = (List<User>) BFObjectAndByteUtil.toObject(localByte);
			if(users!=null&&users.size()>0){
				initView();
				showCustomShortToast(null, R.string.netFail, true,UIVisible);
				isLoad = true;
			}
		}
		return isLoad;
	}

	//设置缓存
	@Override
	public void run() {
		// Called from the base handler after a non-empty success; it overwrites the previous
		// cached bytes.
		cache.remove(queryUserFrientsAction);
		cache.put(queryUserFrientsAction,BFObjectAndByteUtil.toByteArray(users));
	}
	
	private void refresh(int paramPage){
		// Fixing isRefresh before sending keeps the request and its reply in agreement about the
		// dialog and the list.
		if(isInitView){
			isRefresh = true;
		}else{
			isRefresh = false;
		}
		page = paramPage;
		requestQueryUserFrients();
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events go to the parent activity, which handles back for this screen.
		return getParent().onKeyDown(keyCode, event);
	}

}
