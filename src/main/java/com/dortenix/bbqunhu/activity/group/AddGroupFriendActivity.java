/*
 * Lets the user pick friends and device contacts and invite them into a group taken from the
 * launching Intent. The header views are built in onCreate. The friend list and its
 * pull-to-refresh view are built only when the first paged friend query succeeds, and device
 * contacts are merged in and shuffled at that point. Typing in the keyword box filters the shown
 * list against tempUsers, the full merged set. Confirm splits the ticked people into app user
 * numbers and phone numbers and sends a group-invite request, an SMS request, or both. Replies
 * arrive in overloadOnReceive by action name, and a successful invite broadcasts TAG so that
 * ABGroup reloads.
 */
package com.dortenix.bbqunhu.activity.group;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.pulltorefresh.PullToRefreshView;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.adapter.FriendAdapter;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.service.MService;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

//添加群成员（群）
public class AddGroupFriendActivity extends BaseActivity implements TextWatcher,View.OnClickListener,AdapterView.OnItemClickListener,PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener{
	public final static String TAG = AddGroupFriendActivity.class.getName();
	/**
	 * The keyword box accepts at most 10 characters.
	 */
	private final static int MAX_TEXT_INPUT_LENGTH = 10;
	private ImageView back;
	private LinearLayout confirmLayout;
	private EditText keyword;
	private PullToRefreshView mPullToRefreshView;
	private ListView userListView;
	private FriendAdapter userListAdapter;
	private List<User> users;
	/**
	 * Full merged contact set used as the source for name filtering; users holds only the rows
	 * currently shown.
	 */
	private List<User> tempUsers = new ArrayList<User>();
	private Typeface tf;
	private MService service;
	private Group group;
	private boolean isRefresh = false;
	/**
	 * Filled by validate: user numbers of ticked rows that have one.
	 */
	private List<String> bbids = new ArrayList<String>();
	private ImageButton delete;
	/**
	 * Filled by validate: phone numbers of ticked rows that have no user number.
	 */
	private List<String> phoneNums = new ArrayList<String>();
	private String inviteJoinGroupAction = "inviteJoinGroup";
	private String sendSms = "sendSMS";
	/**
	 * Device contacts read once in onCreate and merged into page 1 of every load.
	 */
	private List<User> localUsers = null;
	private int page = 1;
	private String queryUserFrientsAction = "queryUserFrients";
	/**
	 * A single session id shared by every friend-list page request.
	 */
	private String sessionId = HessianBean.createSessionId();
	/**
	 * Time the latest friend query was sent; refreshComplete uses it to show how long ago the list
	 * was refreshed.
	 */
	private String loadDate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
	    addActivity(this);
	    service = getMService();
	    if(service == null){
	    	tf = getMApplication().getTf();
		}else{
			tf = getMService().getTf();
		}
	    group = (Group)getIntent().getSerializableExtra(Group.TAG);
	    // Only the header is set up here; the list views wait for the first successful friend
	    // query.
	    initView();
	    localUsers = BFDeviceUtil.getLocalUser(this, service);
	    requestQueryUserFrients();
    }
    private void initView(){
    	this.setContentView(R.layout.invitefriend_activity);
    	back = (ImageView)findViewById(R.id.back);
    	back.setOnClickListener(this);
    	TextView topTitle = (TextView)findViewById(R.id.topTitle);
    	topTitle.setTypeface(tf);
    	confirmLayout = (LinearLayout)findViewById(R.id.confirmLayout);
    	confirmLayout.setOnClickListener(this);
    	TextView confirmStr = (TextView)findViewById(R.id.confirmStr);
    	confirmStr.setTypeface(tf);
    	keyword = (EditText)findViewById(R.id.keyword);
    	keyword.addTextChangedListener(this);
    	InputFilter[] filters = new InputFilter[1];
	    filters[0] = new InputFilter.LengthFilter(MAX_TEXT_INPUT_LENGTH);
	    keyword.setFilters(filters);
	    keyword.setTypeface(tf);
        delete = (ImageButton)findViewById(R.id.delete);
        delete.setOnClickListener(this);
    }
    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,int after) {

    }
    // 在全部联系人中按名称搜索
    private List<User> getSearchUserList(String userName){
    	List<User> temp = new ArrayList<User>();
    	for (int i = 0; i < tempUsers.size(); i++) {
			// Case-sensitive substring match on the name, so "Li" matches "Lily" but not "lily".
			if(tempUsers.get(i).getName().contains(userName)){
				temp.add(tempUsers.get(i));
			}
		}
    	return temp;
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before,int count) {
    	// Filtering does nothing until the first load has filled tempUsers. Clearing the box
    	// restores every contact, in the same shuffled order.
    	if(tempUsers != null && tempUsers.size() > 0){
    		 if(!keyword.getText().toString().equals("")){
    			 List<User> temp = getSearchUserList(keyword.getText().toString());
    			 users.clear();
    			 users.addAll(temp);
    			 userListAdapter.notifyDataSetChanged();
    			 userListAdapter.setDefaultScrolled();
    		 }else{
    			 users.clear();
    			 users.addAll(tempUsers);
    			 userListAdapter.notifyDataSetChanged();
    			 userListAdapter.setDefaultScrolled();
    		 }
    	}
    }
    private void initListView(){
    	mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
		userListView = (ListView) findViewById(R.id.userListView);
		BFViewUtil.setOverScrollMode(this, userListView);
		userListView.setOnItemClickListener(this);
		// The adapter wraps users itself, so the filter and refresh code refill that same list
		// rather than replacing it.
		userListAdapter = new FriendAdapter(getMApplication(), this, getBaseHandler(), mPullToRefreshView, userListView, users, tf);
		userListView.setAdapter(userListAdapter);
    }

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				isRefresh = true;
				page = 1;
				requestQueryUserFrients();
			}
		}, 0);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				isRefresh = true;
				page = page+1;
				requestQueryUserFrients();
			}
		}, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The ticked flag lives on the shared User object, so it survives filtering, because users
		// is refilled from the same objects held in tempUsers.
		users.get(position).setClicked(!userListAdapter.getItem(position).isClicked());
		userListAdapter.notifyDataSetChanged();
    	userListAdapter.setDefaultScrolled();
	}
	private boolean validate(){
		if(users != null && users.size() > 0){
			bbids.clear();
			phoneNums.clear();
			// Only rows currently shown are checked, so a ticked person hidden by an active filter
			// is not included.
			for (int i = 0; i<users.size(); i++) {
				User u = users.get(i);
				if(u.isClicked()){
					if(u.getUserNum() != null){
						bbids.add(u.getUserNum());
					}else{
						phoneNums.add(u.getPhoneNumber());
					}
				}
			}
			if(bbids.size() == 0 && phoneNums.size() == 0){
				return false;
			}else{
				return true;
			}
		}else{
			return false;
		}
	}
	@Override
	public void onClick(View v) {
	   if(back != null && back.equals(v)){
    	   back();
	   }else if(confirmLayout != null && confirmLayout.equals(v)){
		   if(validate()){
			   requestInviteJoinGroup();
		   }else{
			   hiddenKeyboard(keyword);
			   showCustomShortToast("请选择好友", 0, true);
		   }
	   }else if(delete != null && delete.equals(v)){
		   keyword.setText("");
 	   }
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2,Object obj) {
		
	}
	private void requestInviteJoinGroup(){
		// The two requests are independent: an invite for user numbers only if there are any, and
		// an SMS for phone numbers only if there are any.
		if(bbids.size() > 0){
			addAction(inviteJoinGroupAction);
			showLoading(this, null, R.string.doing);
			HessianDataBean data = new HessianDataBean();
			data.setGroupBBNumber(group.getGroupNumber());
			data.setBbids(bbids);
			HessianBean bean = new HessianBean(inviteJoinGroupAction, true, HessianBean.createSessionId(), data);
			addRequest(bean);
		}
		if(phoneNums.size() > 0){
			addAction(sendSms);
			HessianDataBean smsdata = new HessianDataBean();
			smsdata.setType(1);
			smsdata.setBbids(phoneNums);
			// The SMS request carries the group's name as content and the phone numbers in the
			// bbids field.
			smsdata.setContent(group.getName());
			smsdata.setGroupBBNumber(group.getGroupNumber());
			HessianBean smsbean = new HessianBean(sendSms, true, HessianBean.createSessionId(), smsdata);
			addRequest(smsbean);
		}
	}
	private void requestQueryUserFrients() {
		addAction(queryUserFrientsAction);
		loadDate = BFTimeUtil.getDate();
		if(!isRefresh){
			showLoading(this, null, R.string.loadFriendList);
		}
		HessianDataBean data = new HessianDataBean();	
		data.setPage(page);
		// The friend query is scoped to this group's number and uses type 4.
		data.setType(4);
		data.setGroupBBNumber(group.getGroupNumber());
		HessianBean bean = new HessianBean(queryUserFrientsAction, true, sessionId, data);
		addRequest(bean);
	}
	private void refreshComplete(){
		if(page == 1){
			if(mPullToRefreshView != null){
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onHeaderRefreshComplete(getString(R.string.last_refresh_title)+BFTimeUtil.get2TimeDifference(loadDate,BFTimeUtil.getDate()));
			}
		}else{
			if(mPullToRefreshView != null){
				mPullToRefreshView.onFooterRefreshComplete();
			}						
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	public void overloadOnReceive(String action, Result result,String code, String message, Object object, Intent intent) {
		if(queryUserFrientsAction.equals(action)){
			if(!isRefresh){
				closeLoading();
			}
			if(code.equals("1")){
				List<User> temp = (List<User>)result.getResult();
				// 首次加载没有好友时，仍列出本地联系人
				if(temp != null && (temp.size() > 0 || !isRefresh && localUsers != null && localUsers.size() > 0)){
					if(isRefresh){
						if(page == 1){
							users.clear();
							users.addAll(temp);
							//将本地联系人添加到列表里
							if(localUsers != null && localUsers.size() > 0){
								// Page 1 of a refresh rebuilds the list as friends plus device
								// contacts, shuffled, and resets tempUsers to match.
								users.addAll(localUsers);
								//随机打乱
								Collections.shuffle(users);
							}
							//暂时缓存所有联系人
							tempUsers.clear();
							tempUsers.addAll(users);
						}else{
							// Later pages are appended unshuffled after the current rows, and the
							// list jumps to the row after the old last index.
							int index = userListAdapter.getCount();
							users.addAll(temp);
							userListView.setSelection(index+1);
							//暂时缓存所有联系人
							tempUsers.addAll(temp);
						}
					}else{
						// The first successful load takes the reply list itself (empty when only
						// device contacts are listed), then creates the pull view and adapter over
						// it. The pull listeners exist only from this point.
						users = temp;
						//将本地联系人添加到列表里
						if(localUsers != null && localUsers.size() > 0){
							users.addAll(localUsers);
							//随机打乱
							Collections.shuffle(users);
						}
						initListView();
						//暂时缓存所有联系人
						tempUsers.clear();
						tempUsers.addAll(users);
					}
				}else{
					if(isRefresh){
						showCustomShortToast(null, R.string.loadMoreNotHave, true);
					}else{
						//首页进入，非刷新
						showCustomShortToast("没有好友哦", 0, true);
			     	}
				}
				if(userListAdapter != null){
					userListAdapter.notifyDataSetChanged();
				}
			}else if(code.equals("-1")){
				showCustomShortToast(message, 0, true);
			}else if(code.equals("-9")){//发生错误
				showCustomShortToast(null, R.string.netTimeOut, true);
			}else if(code.equals("sos")){//发生异常
				showCustomShortToast(null, R.string.netFail, true);
			}
			refreshComplete();
			// 加载更多失败或没有更多时退回页码，下次上拉重新请求该页
			if(page > 1 && (!code.equals("1") || object == null || ((List<User>)object).isEmpty())){
				page--;
			}
		}else if(this.inviteJoinGroupAction.equals(action)){
			closeLoading();
			if(code.equals("1")){
				showCustomShortToast("操作成功", 0, true);
				// ABGroup registers this TAG as an action and reloads its page 1 when it receives
				// it.
				sendBroadcast(TAG);
				back();
			}else if(code.equals("-1")){
				showCustomShortToast(message, 0, true);
			}else if(code.equals("-9")){
				showCustomShortToast(null, R.string.netTimeOut, true);
			}else if(code.equals("sos")){
				showCustomShortToast(null, R.string.netFail, true);
			}
		}else if(sendSms.equals(action)){
			// Only a sent SMS is reported as success and closes the screen.
			if(code.equals("1")){
				// A successful SMS also closes the screen, whichever of the two replies arrives
				// first.
				showCustomShortToast("邀请成功", 0, true);
				back();
			}else if(code.equals("-9")){
				showCustomShortToast(null, R.string.netTimeOut, true);
			}else if(code.equals("sos")){
				showCustomShortToast(null, R.string.netFail, true);
			}
		}
	}
	@Override
	public void back(){
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
        	// Back finishes the activity before the key is also passed to the superclass.
        	back();
        }
		return super.onKeyDown(keyCode,event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		removeActivity(this);
	}
}
