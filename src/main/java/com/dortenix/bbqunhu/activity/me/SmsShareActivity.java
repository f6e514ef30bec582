/*
 * Lets the user pick friends from a list and send them an invitation by SMS through a server
 * request. The friends are loaded once into two lists: users is the one the adapter shows and is
 * changed in place by the name filter, and tempUsers keeps the full set. Both lists hold the same
 * User objects, so a tick set through the filtered view is also seen in the full list. Confirm
 * collects the phone numbers of all ticked friends, sends them under the "sendSMS" action, and the
 * reply either closes the screen or reports failure.
 */
package com.dortenix.bbqunhu.activity.me;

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
import com.dortenix.bbqunhu.bean.UserBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.service.MService;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 短信分享
 */
public class SmsShareActivity extends BaseActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	// ////////////////////////////////////////////////////////////////////////////////////
	/** 日志TAG */
	public static final String TAG = SmsShareActivity.class.getName();
	/** 设置输入框最大字符数量 */
	private static final int MAX_TEXT_INPUT_LENGTH = 10;
	// ////////////////////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////////////////////////////////
	private Typeface tf;// 字体样式
	/**
	 * Compared by identity in onClick, like confirmLayout and delete.
	 */
	private ImageView back;// 返回
	/**
	 * Comes from the intent extra. sendSms reads its number and name.
	 */
	private UserBean user;// 用户信息
	private EditText keyword;// 搜索内容
	private ImageButton delete;// 清空删除
	private ListView userListView;// 用户列表
	private LinearLayout confirmLayout;// 确认
	private PullToRefreshView mPullToRefreshView;// 下拉刷新控件
	private MService service;// 数据处理服务
	private FriendAdapter userListAdapter;// 用户列表适配器
	/**
	 * The same list object is handed to the adapter, so filtering it in place changes what is
	 * shown.
	 */
	private List<User> users;// 用户列表
	/**
	 * Filled only after the adapter is created, and never changed afterwards.
	 */
	private List<User> tempUsers = new ArrayList<User>();// 用户列表
	private boolean isRefresh = false;// 是否是刷新操作
	// ////////////////////////////////////////////////////////////////////////////////////
	private String sendSms = "sendSMS";
	/**
	 * Rebuilt by validate on each confirm, then handed to the request in sendSms.
	 */
	private List<String> phoneNums = new ArrayList<String>();// 手机号码列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		service = getMService();
		if (service == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		user = (UserBean) getIntent().getSerializableExtra(UserBean.TAG);
		initView();
		// 加载本地好友
		users = BFDeviceUtil.getLocalUser(this, service);
		initListView();
		if (users != null) {
			tempUsers.clear();
			tempUsers.addAll(users);
		}
	}

	/** 初始化控件 */
	private void initView() {
		setContentView(R.layout.invitefriend_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		topTitle.setText("短信分享BB");
		confirmLayout = (LinearLayout) findViewById(R.id.confirmLayout);
		confirmLayout.setOnClickListener(this);
		TextView confirmStr = (TextView) findViewById(R.id.confirmStr);
		confirmStr.setTypeface(tf);

		keyword = (EditText) findViewById(R.id.keyword);
		keyword.setHint("请输入名字");
		keyword.addTextChangedListener(this);
		InputFilter[] filters = { new InputFilter.LengthFilter(MAX_TEXT_INPUT_LENGTH) };// 限制输入长度
		keyword.setFilters(filters);
		keyword.setTypeface(tf);
		delete = (ImageButton) findViewById(R.id.delete);
		delete.setOnClickListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// An empty full list disables filtering entirely.
		if (tempUsers != null && tempUsers.size() > 0) {
			if (!keyword.getText().toString().equals("")) {
				// A non-empty keyword swaps the shown list for the matches, and an empty keyword
				// restores the full list.
				List<User> temp = getSearchUserList(keyword.getText().toString());
				users.clear();
				users.addAll(temp);
				userListAdapter.notifyDataSetChanged();
				userListAdapter.setDefaultScrolled();
			} else {
				// Typing nothing, or pressing the delete button, lands here and brings back every
				// friend.
				keyword.setHint("请输入名字");
				users.clear();
				users.addAll(tempUsers);
				userListAdapter.notifyDataSetChanged();
				userListAdapter.setDefaultScrolled();
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/** 在全部好友中按姓名筛选 */
	private List<User> getSearchUserList(String userName) {
		List<User> temp = new ArrayList<User>();
		for (int i = 0; i < tempUsers.size(); i++) {
			// The match is a substring test on the name. For example, "ab" matches "abc" and "xab"
			// but not "Abc".
			if (tempUsers.get(i).getName().contains(userName)) {
				temp.add(tempUsers.get(i));
			}
		}
		return temp;
	}

	/** 初始化用户列表 */
	private void initListView() {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
		userListView = (ListView) findViewById(R.id.userListView);
		BFViewUtil.setOverScrollMode(this, userListView);// 禁止滚动边缘阴影
		userListView.setOnItemClickListener(this);
		// The adapter receives users itself, not a copy, which is why later in-place changes to
		// users show up after notifyDataSetChanged.
		userListAdapter = new FriendAdapter(getMApplication(), this, getBaseHandler(), mPullToRefreshView, userListView, users, tf);
		userListView.setAdapter(userListAdapter);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Nothing is reloaded here. The header is marked complete at once, with a label built from
		// two readings of the current date.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete(getString(R.string.last_refresh_title) + BFTimeUtil.get2TimeDifference(BFTimeUtil.getDate(), BFTimeUtil.getDate()));
			}
		}, 0);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Like the header, the footer is marked complete immediately, with no paging.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		// position indexes the currently filtered list, and the tick flips the state the adapter
		// reports for that row.
		users.get(position).setClicked(!userListAdapter.getItem(position).isClicked());
		userListAdapter.notifyDataSetChanged();
		userListAdapter.setDefaultScrolled();
	}

	/** 验证 */
	private boolean validate() {
		// Fails when there is no list at all or the full list is empty.
		if (users == null || tempUsers.size() <= 0) { // 参数验证
			return false;
		}
		phoneNums.clear();
		// The full list is scanned, so a selected friend hidden by the search text is sent too.
		// phoneNums is rebuilt on each call, so repeated confirms don't accumulate numbers.
		for (int i = 0; i < tempUsers.size(); i++) {
			User u = tempUsers.get(i);
			if (u.isClicked()) {
				phoneNums.add(u.getPhoneNumber());
			}
		}
		// Having friends but no ticked ones also fails, which makes onClick show the
		// choose-friends toast.
		if (phoneNums.size() == 0) {
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			back();
		} else if (confirmLayout != null && confirmLayout.equals(v)) {
			if (validate()) {
				sendSms();// 短信分享
			} else {
				// The keyboard is hidden first so the toast is not covered.
				hiddenKeyboard(keyword);
				showCustomShortToast("请选择好友", 0, true);
			}
		} else if (delete != null && delete.equals(v)) {
			// Clearing the text fires onTextChanged, which restores the full list.
			keyword.setText("");
		}
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {

	}

	private void sendSms() {
		// The action is registered before the request is queued, so the reply reaches
		// overloadOnReceive.
		addAction(sendSms);
		HessianDataBean smsdata = new HessianDataBean();
		// The request uses type 2, carries the ticked phone numbers and the sender's number, and
		// sends the sender's name as the content.
		smsdata.setType(2);
		smsdata.setBbids(phoneNums);// 电话号码组
		smsdata.setUserBBNumber(user.getUserNum());
		smsdata.setContent(user.getName());
		HessianBean smsbean = new HessianBean(sendSms, true, HessianBean.createSessionId(), smsdata);
		addRequest(smsbean);
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
		// Only code "1" means the messages went out and ends the screen; otherwise it stays open.
		if (sendSms.equals(action)) {
			if ("1".equals(code)) {
				showCustomShortToast("分享成功", 0, true);
				back();
			} else {
				showCustomShortToast("分享失败", 0, true);
			}
		}
	}
	// ////////////////////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void back() {
		// Also called after a successful send, so the screen closes on success.
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the addActivity call made in onCreate.
		removeActivity(this);
	}
	// ////////////////////////////////////////////////////////////////////////////////////////////////////

}
