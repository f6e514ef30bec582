/*
 * Shows a group's members split into owner, manager and member sections. When the launching bean's
 * type is nonzero, it also lets the viewer promote, demote or remove members through an action
 * sheet. onCreate reads the group and type from the intent and calls loadData, which queues a
 * queryGroupMembers request. overloadOnReceive handles the reply by regrouping the users with
 * createUserTypes into the userTypes list, building the list view on the first load and only
 * notifying the adapter afterwards. The isRefresh flag, set by pull gestures and by successful
 * remove or promote replies, hides the loading dialog and makes the reply close the pull
 * indicators.
 */
package com.dortenix.bbqunhu.activity.group;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pulltorefresh.PullToRefreshView;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.ta.HomepageActivity;
import com.dortenix.bbqunhu.adapter.GroupMemberAdapter;
import com.dortenix.bbqunhu.bean.GroupIndexBean;
import com.dortenix.bbqunhu.bean.UserType;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;
import com.miss.sos.widget.SosUniversalListView;
import com.zf.iosdialog.widget.ActionSheetDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupMemberActivity extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	public static final String TAG = GroupMemberActivity.class.getName();

	private Typeface tf;

	private ImageView back;

	private TextView leftBracket;
	private TextView memberCount;
	private TextView rightBracket;

	private LinearLayout remindLayout;
	private TextView identity;
	private LinearLayout identityLayout;

	private PullToRefreshView mPullToRefreshView;
	private SosUniversalListView groupListView;

	private GroupMemberAdapter groupMemberAdapter;
	/**
	 * Starts false, so the first load shows a loading dialog and builds the list. Nothing here
	 * sets it back to false, so once true, every later reply reuses the existing adapter and ends
	 * the pull animations.
	 */
	private boolean isRefresh = false;

	private Group group;
	/**
	 * Compared with the same codes as a member's identity: "1" stops this viewer acting on the
	 * manager section, and "2" adds the promote item to a plain member's sheet.
	 */
	private String relations;

	/**
	 * Set by showActionSheetDialog and read by removeUser and setManager, so a sheet must be shown
	 * before either request is built.
	 */
	private User currentUser;

	private int type;// 0仅查看成员，其他值可管理成员
	
	/**
	 * Used both as the outgoing request's action name and as the key that picks the reply branch
	 * in overloadOnReceive.
	 */
	private String removeUserAction = "removeUser";
	
	private String setManagerAction = "setManager";

	/**
	 * Filled by createUserTypes with three sections, in the order owner (id 2), manager (id 1),
	 * member (id 0). It is cleared and refilled in place, and the adapter built with this list is
	 * then notified.
	 */
	private List<UserType> userTypes = new ArrayList<UserType>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		// Uses the service's typeface when the service exists, otherwise the application's.
		if(getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		// The launching intent must carry a GroupIndexBean under GroupIndexBean.TAG, because its
		// group and type are read straight away.
		GroupIndexBean groupIndexBean = (GroupIndexBean)getIntent().getSerializableExtra(GroupIndexBean.TAG);
		group = groupIndexBean.getGroup();
		type = groupIndexBean.getType();
		relations = group.getRelations();
		BaseLog.log(TAG, "relations:" + relations);
		initView();
		loadData();
	}

	private void initView() {
		setContentView(R.layout.groupmember_activity);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);

		leftBracket = (TextView) findViewById(R.id.leftBracket);
		memberCount = (TextView) findViewById(R.id.memberCount);
		rightBracket = (TextView) findViewById(R.id.rightBracket);

		// The count and its brackets stay hidden until setMemberCountVal runs after a reply that
		// contains members.
		leftBracket.setVisibility(View.GONE);
		leftBracket.setTypeface(tf);
		memberCount.setVisibility(View.GONE);
		memberCount.setTypeface(tf);
		rightBracket.setVisibility(View.GONE);
		rightBracket.setTypeface(tf);

		remindLayout = (LinearLayout) findViewById(R.id.remindLayout);

		TextView remind = (TextView) findViewById(R.id.remind);
		remind.setTypeface(tf);

		if (type == 0) {
			remindLayout.setVisibility(View.GONE);
		} else {
			topTitle.setText("管理群伙伴");
			remindLayout.setVisibility(View.VISIBLE);
		}
	}

	private void setMemberCountVal() {
		memberCount.setText(String.valueOf(groupMemberAdapter.getCount()));
		leftBracket.setVisibility(View.VISIBLE);
		memberCount.setVisibility(View.VISIBLE);
		rightBracket.setVisibility(View.VISIBLE);
	}

	private void initListView() {

		identityLayout = (LinearLayout) findViewById(R.id.identityLayout);
		// Starts hidden; overloadHandleMessage shows it when the adapter reports a scroll to a
		// position other than 0.
		identityLayout.setVisibility(View.GONE);

		identity = (TextView) identityLayout.findViewById(R.id.identity);
		identity.setTypeface(tf);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());

		groupListView = (SosUniversalListView) findViewById(R.id.lsComposer);
		BFViewUtil.setOverScrollMode(GroupMemberActivity.this, groupListView);
		groupListView.setOnItemClickListener(this);
		groupListView.setOnItemLongClickListener(this);

		// The base handler is passed in; the adapter's WHAT_SCROLL and WHAT messages are handled
		// in overloadHandleMessage.
		groupMemberAdapter = new GroupMemberAdapter(getMApplication(), this, getBaseHandler(), mPullToRefreshView, groupListView, userTypes, tf, type, relations);

		groupListView.setAdapter(groupMemberAdapter);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pull from the top reloads the whole list. Posting with delay 0 runs the load on a
		// later pass of the message loop, with isRefresh true so no loading dialog appears.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				isRefresh = true;
				loadData();
			}
		}, 0);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The footer pull also reloads the whole member list rather than fetching a further page.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				isRefresh = true;
				loadData();
			}
		}, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		User user = groupMemberAdapter.getItem(position);
		BFStartActionUtil.startActivity(GroupMemberActivity.this, HomepageActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, User.TAG, user);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long itemId) {
		// Always returns true (consumed), so the long press does not also click the row and open
		// the member's homepage over the sheet.
		boolean consumed = true;
		if (type == 0) {// 仅仅查看成员，不可删除成员
			consumed = true;
		} else {
			// The row's section decides whether a sheet opens. With relations "1", only member
			// rows (id 0) get one; with any other relations, manager and member rows do; owner
			// rows (id 2) never do.
			UserType userType = groupMemberAdapter.getSections()[groupMemberAdapter.getSectionForPosition(position)];
			int id = userType.getId();
			if (id == 1 && relations.equals("1")) {// 管理员不可操作管理员
				consumed = true;
			} else if (id == 2) {// 任何人都不可操作群主
				consumed = true;
			} else {
				consumed = true;
				showActionSheetDialog(position);
			}
		}

		return consumed;
	}

	/**
	 * Reached from a long press and from the adapter's WHAT message. An identity other than "0" or
	 * "1" shows no sheet but still sets currentUser.
	 */
	private void showActionSheetDialog(int position) {
		currentUser = groupMemberAdapter.getItem(position);
		String identity = currentUser.getIdentity();
		if (identity.equals("0")) {// 普通成员
			showMemberActionSheetDialog();
		} else if (identity.equals("1")) {// 管理员
			showManagerActionSheetDialog();
		}
	}

	private void showMemberActionSheetDialog() {
		String text1 = "<font color='#929292'>" + "对群伙伴" + "</font>";
		String text2 = "<font color='#333333'>" + "&nbsp;" + currentUser.getName() + "&nbsp;" + "</font>";
		String text3 = "<font color='#929292'>" + "的操作" + "</font>";
		ActionSheetDialog actionSheetDialog = new ActionSheetDialog(GroupMemberActivity.this, tf).builder().setTitle(Html.fromHtml(text1 + text2 + text3)).setCancelable(false)
				.setCanceledOnTouchOutside(false);
		// Only a viewer whose relations is "2" can promote a plain member; every viewer who
		// reaches this sheet gets the remove item.
		if (relations.equals("2")) {
			actionSheetDialog.addSheetItem("设为管理员", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					setManager(1);
				}
			});
		}
		actionSheetDialog.addSheetItem("移除", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				removeUser();
			}
		}).show();
	}

	/**
	 * Has no relations check of its own; the long-press path filters by section before calling it.
	 */
	private void showManagerActionSheetDialog() {
		String text1 = "<font color='#929292'>" + "对群伙伴" + "</font>";
		String text2 = "<font color='#333333'>" + "&nbsp;" + currentUser.getName() + "&nbsp;" + "</font>";
		String text3 = "<font color='#929292'>" + "的操作" + "</font>";
		new ActionSheetDialog(GroupMemberActivity.this, tf).builder().setTitle(Html.fromHtml(text1 + text2 + text3)).setCancelable(false).setCanceledOnTouchOutside(false).addSheetItem("撤销管理员", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				setManager(0);
			}
		}).addSheetItem("移除", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				removeUser();
			}
		}).show();
	}
	
	/**
	 * Success reloads the list, shows a toast and sends a broadcast keyed by TAG (see
	 * overloadOnReceive).
	 */
	private void removeUser() {
		addAction(removeUserAction);
		showLoading(null, R.string.doing);
		HessianDataBean data = new HessianDataBean();
		data.setGroupBBNumber(group.getGroupNumber());
		data.setUserBBNumber(currentUser.getUserNum());
		HessianBean bean = new HessianBean(removeUserAction, true, HessianBean.createSessionId(), data);
		addRequest(bean);
	}
	
	/**
	 * The parameter hides the type field. A value of 1 is sent to promote and 0 to revoke manager
	 * rights.
	 */
	private void setManager(int type) {
		addAction(setManagerAction);
		showLoading(null, R.string.doing);
		HessianDataBean data = new HessianDataBean();
		data.setGroupBBNumber(group.getGroupNumber());
		data.setUserBBNumber(currentUser.getUserNum());
		data.setType(type);
		HessianBean bean = new HessianBean(setManagerAction, true, HessianBean.createSessionId(), data);
		addRequest(bean);
	}

	@Override
	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			back();
		}
	}

	@Override
	public void overloadHandleMessage(int what, int position, int extra, Object obj) {
		// WHAT_SCROLL with position 0 hides the identity bar. Any other position shows that item's
		// address name followed by its isHave value in brackets. WHAT opens the same sheet as a
		// long press.
		if (what == GroupMemberAdapter.WHAT_SCROLL) {
			if (position == 0) {
				identityLayout.setVisibility(View.GONE);
			} else {
				identityLayout.setVisibility(View.VISIBLE);
				Address ar = groupMemberAdapter.getItem(position).getAddress();
				String text1 = "<font color='#929292'>" + ar.getName() + "</font>";
				String text2 = "<font color='#b5b5b5'>" + "(" + ar.getIsHave() + ")" + "</font>";
				identity.setText(Html.fromHtml(text1 + text2));
			}
		} else if (what == GroupMemberAdapter.WHAT) {
			showActionSheetDialog(position);
		}
	}

	/**
	 * Sorts users by identity while keeping the server order inside each section. For example,
	 * identities "0","2","1","0" give owner [u2], manager [u3] and member [u1, u4]. Users with any
	 * other identity are dropped, and empty sections are still returned.
	 */
	private List<UserType> createUserTypes(List<User> temp) {
		List<UserType> userTypes = new ArrayList<UserType>();

		UserType ut0 = new UserType();
		ut0.setId(2);
		ut0.setName("群主");
		List<User> user0 = new ArrayList<User>();

		UserType ut1 = new UserType();
		ut1.setId(1);
		ut1.setName("管理员");
		List<User> user1 = new ArrayList<User>();

		UserType ut2 = new UserType();
		ut2.setId(0);
		ut2.setName("成员");
		List<User> user2 = new ArrayList<User>();

		for (int i = 0; i < temp.size(); i++) {
			User u = temp.get(i);
			if (u.getIdentity().equals("2")) {
				user0.add(u);
			} else if (u.getIdentity().equals("1")) {
				user1.add(u);
			} else if (u.getIdentity().equals("0")) {
				user2.add(u);
			}
		}

		ut0.setUsers(user0);
		ut1.setUsers(user1);
		ut2.setUsers(user2);

		// This fixed index order is what getSections indexes into when onItemLongClick looks up a
		// row's section id.
		userTypes.add(0, ut0);
		userTypes.add(1, ut1);
		userTypes.add(2, ut2);

		return userTypes;
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
		// Each reply branch maps codes the same way: "1" is success, "-1" shows the server's desc,
		// "-9" a timeout toast, and "sos" a network-failure toast. Any other code shows nothing.
		if (queryGroupMembersAction.equals(action)) {
			if (!isRefresh) {
				closeLoading();
			}
			if (code.equals("1")) {
				@SuppressWarnings("unchecked")
				List<User> temp = (List<User>) result.getResult();
				// A null or empty list leaves the old sections and count as they were. If this
				// happens on the first load, the list view is never built.
				if ((temp != null) && (temp.size() > 0)) {
					userTypes.clear();
					
					userTypes.addAll(createUserTypes(temp));

					if (!isRefresh) {
						initListView();
					} else {
						groupMemberAdapter.notifyDataSetChanged();
					}
					
					setMemberCountVal();
				}
			} else if (code.equals("-1")) {
				showCustomShortToast(desc, 0, true);
			} else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if (code.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
			}
			// 每种回复（含失败与空列表）都结束刷新
			if (isRefresh) {
				mPullToRefreshView.onFooterRefreshComplete();
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		} else if (removeUserAction.equals(action)) {
			closeLoading();
			if (code.equals("1")) {
				// Reloads with isRefresh true, so the member query shows no second dialog. Unlike
				// setManager's success branch, this one also sends the TAG broadcast.
				isRefresh = true;
				loadData();
				showCustomShortToast(null, R.string.doSucceed, true);
				sendBroadcast(TAG);
			} else if (code.equals("-1")) {
				showCustomShortToast(desc, 0, true);
			} else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if (code.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
			}
		} else if (setManagerAction.equals(action)) {
			closeLoading();
			if (code.equals("1")) {
				isRefresh = true;
				loadData();
				showCustomShortToast(null, R.string.doSucceed, true);
			} else if (code.equals("-1")) {
				showCustomShortToast(desc, 0, true);
			} else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if (code.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
			}
		}
	}

	@Override
	public void back() {
		finish();
	}

	private String queryGroupMembersAction = "queryGroupMembers";

	/**
	 * Only the group number is sent. The reply is handled in the queryGroupMembersAction branch of
	 * overloadOnReceive.
	 */
	private void loadData() {
		addAction(queryGroupMembersAction);
		if (!isRefresh) {
			showLoading(null, R.string.loadGroupMembering);
		}
		HessianDataBean data = new HessianDataBean();
		data.setGroupBBNumber(group.getGroupNumber());
		HessianBean bean = new HessianBean(queryGroupMembersAction, true, HessianBean.createSessionId(), data);
		addRequest(bean);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		removeActivity(this);
	}
}
