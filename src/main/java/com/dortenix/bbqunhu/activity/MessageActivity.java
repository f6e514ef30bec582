/*
 * Shows the signed-in user's conversation list, one row per groupById, built from the local
 * message table and kept in step with it. loadLocalData takes each conversation's newest row and
 * counts its state-0 rows into that row's unread and into sumUnread, and unread() mirrors
 * sumUnread in the header badge. Opening a conversation, the ignore-all button or the adapter's
 * WHAT_UNREAD message mark rows read through unreadLocalData. A swipe, a confirmed long press or a
 * long press on the icon deletes rows. Changes go out as Message.TAG broadcasts, and receiving one
 * reloads the list, building the list view the first time it is needed.
 */
package com.dortenix.bbqunhu.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.example.pulltorefresh.PullToRefreshView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.group.GroupSettingsActivity;
import com.dortenix.bbqunhu.activity.message.GroupNotificationActivity;
import com.dortenix.bbqunhu.activity.message.MessageBaseActivity;
import com.dortenix.bbqunhu.activity.message.MessagePolyActivity;
import com.dortenix.bbqunhu.adapter.MessageListAdapter;
import com.dortenix.bbqunhu.bean.MessageBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseDataBase;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.dortenix.bbqunhu.util.BFViewUtil;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Message;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener, View.OnLongClickListener {
	public static final String TAG = MessageActivity.class.getName();
	/** 会话列表的顺序：最新消息在前 */
	public static final Comparator<MessageBean> NEWEST_FIRST = new Comparator<MessageBean>() {
		@Override
		public int compare(MessageBean lhs, MessageBean rhs) {
			// Comparing rhs to lhs reverses the natural order, so a row stamped 9 sorts before one
			// stamped 5.
			return rhs.getTimeStamp().compareTo(lhs.getTimeStamp());
		}
	};
	private ImageView appIcon;
	private PullToRefreshView mPullToRefreshView;
	private MainActivity main;
	private TextView topTitle;
	private LinearLayout unreadCountLayout;
	private TextView unreadCount;
	private TextView leftBracket;
	private TextView rightBracket;
	private LinearLayout ignoreUnreadLayout;
	private TextView ignoreUnread;
	private Typeface tf;
	/**
	 * The same list object is handed to MessageListAdapter; after that it is cleared and refilled
	 * in place, except in reLoad, which also builds a new adapter.
	 */
	private List<MessageBean> messsages;
	private MessageListAdapter messageListAdapter;
	private SwipeMenuListView messageListView;
	/**
	 * Row index picked by the swipe menu or a long press; deleteLocalData reads it, so it must be
	 * set before that call.
	 */
	private int delPosition;
	private Dialog dialog;
	private Button confirm;
	private Button cancel;
	/**
	 * Becomes true once initListView has run; until then a Message.TAG broadcast goes through
	 * reLoad to build the list rather than refilling it.
	 */
	private boolean initListViewState = false;
	/**
	 * Total of state-0 rows across the loaded conversations, rebuilt by loadLocalData and lowered
	 * as rows are read or deleted.
	 */
	private long sumUnread;
	public static final String NOMESSAGES = "noMessages";
	public static final String MESSAGE_TYPE = "type";
	public static final String MESSAGE_ADD = "add";
	public static final String MESSAGE_ADD_NOT_UPDATE = "addNotUpdate";
	public static final String MESSAGE_DEL_NOT_UPDATE = "delNotUpdate";
	public static final String MESSAGE_DEL = "del";
	public static final String MESSAGE_DEL_ALL = "delAll";
	private LinearLayout line;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = (MainActivity) getParent();
		// Before the service is available the typeface comes from the application object.
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		// Views must exist before loading, because loadLocalData may show or hide the background
		// and unread() writes to the badge views.
		initView();
		messsages = loadLocalData();
		unread();
		// With no stored messages the list view is left unbuilt, and the first Message.TAG
		// broadcast builds it through reLoad.
		if (null != messsages && messsages.size() > 0) {
			initListView();
			mPullToRefreshView.onHeaderRefreshComplete(
					getString(R.string.last_get_message) + BFTimeUtil.newsDate(messsages.get(0).getTimeStamp()));
			showLine();
		}
		// Subscribes to message changes, group exit and disband, and the blacklist action, all
		// handled in overloadOnReceive.
		addAction(Message.TAG);
		addAction(GroupSettingsActivity.GROUP_EXIT);
		addAction(GroupSettingsActivity.GROUP_DISBAND);
		addAction("addPullBlackInterior");
	}

	private void initView() {
		setContentView(R.layout.message_activity);
		appIcon = (ImageView) findViewById(R.id.appIcon);
		appIcon.setOnLongClickListener(this);
		topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		unreadCountLayout = (LinearLayout) findViewById(R.id.unreadCountLayout);
		unreadCount = (TextView) findViewById(R.id.unreadCount);
		unreadCount.setTypeface(tf);
		leftBracket = (TextView) findViewById(R.id.leftBracket);
		leftBracket.setTypeface(tf);
		rightBracket = (TextView) findViewById(R.id.rightBracket);
		rightBracket.setTypeface(tf);
		ignoreUnreadLayout = (LinearLayout) findViewById(R.id.ignoreUnreadLayout);
		ignoreUnread = (TextView) findViewById(R.id.ignoreUnread);
		ignoreUnread.setTypeface(tf);
		ignoreUnread.setTextColor(Color.argb(180, 255, 255, 255));
	}

	@Override
	public boolean onLongClick(View v) {
		// Deletes every stored message of the current user, then broadcasts MESSAGE_DEL_ALL on
		// Message.TAG, the action this activity registers in onCreate.
		if (null != appIcon && appIcon.equals(v)) {
			if (null != messsages && messsages.size() > 0) {
				try {
					DeleteBuilder<MessageBean, Integer> builder = getHelper()
							.getMessageDao().deleteBuilder();
					builder.where().eq("un", getMService().getUb().getUserNum());
					// The statement is prepared here only to log its SQL; the delete below
					// prepares it again.
					PreparedDelete<MessageBean> stmp = builder.prepare();
					String sql = stmp.getStatement();
					BaseLog.log(TAG, "sql:" + sql);
					int rs = getHelper().getMessageDao().delete(
							builder.prepare());
					if (rs > 0) {
						sendBroadcast(Message.TAG, MESSAGE_TYPE, MESSAGE_DEL_ALL);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// The long press is always consumed, whether or not anything was deleted.
		return true;
	}

	private void unread() {
		// The badge and the ignore-all button show only while sumUnread is positive; a total of
		// zero or below hides both.
		if (sumUnread > 0) {
			unreadCountLayout.setVisibility(View.VISIBLE);
			ignoreUnreadLayout.setVisibility(View.VISIBLE);
			ignoreUnreadLayout.setOnClickListener(this);
			unreadCount.setText(String.valueOf(sumUnread));
		} else {
			unreadCountLayout.setVisibility(View.GONE);
			ignoreUnreadLayout.setVisibility(View.GONE);
		}
	}

	private void initListView() {
		// From now on, broadcasts refill the list in place instead of calling reLoad again.
		initListViewState = true;
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		messageListView = (SwipeMenuListView) findViewById(R.id.messageListView);

		BFViewUtil.setOverScrollMode(this, messageListView);
		this.messageListView.setOnItemClickListener(this);
		this.messageListView.setOnItemLongClickListener(this);
		messageListAdapter = new MessageListAdapter(getMApplication(),
				getBaseHandler(), this, messageListView, messsages, tf);
		this.messageListView.setAdapter(messageListAdapter);

		// Width of the swipe delete button, read once and captured by the menu creator below.
		int width = (int) getResources().getDimension(R.dimen.w_160);
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				deleteItem.setWidth(width);
				deleteItem.setIcon(R.drawable.bt_del_normal);
				menu.addMenuItem(deleteItem);
			}
		};
		messageListView.setMenuCreator(creator);
		messageListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// deleteLocalData reads delPosition, so it is set first.
				delPosition = position;
				deleteLocalData();
				mPullToRefreshView.requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
		messageListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
				// While a row swipes, the pull-to-refresh parent must not intercept touches, or
				// the horizontal drag would be taken as a pull; the flag is released on swipe end
				// and after a menu click.
				mPullToRefreshView.requestDisallowInterceptTouchEvent(true);
			}

			@Override
			public void onSwipeEnd(int position) {
				mPullToRefreshView.requestDisallowInterceptTouchEvent(false);
			}
		});
	}
	
	private void showLine() {
		line = (LinearLayout) findViewById(R.id.line);
		// The divider shows only when the adapter has rows; before initListView the adapter is
		// null, so the divider stays hidden.
		if (null != messageListAdapter && messageListAdapter.getCount() > 0) {
			line.setVisibility(View.VISIBLE);
		} else {
			line.setVisibility(View.GONE);
		}
	}

	private void refreshComplete() {
		// Refilled in place so the adapter keeps its list; the header time then comes from index
		// 0, the newest conversation after sorting.
		messsages.clear();
		messsages.addAll(loadLocalData());
		unread();
		if (null != messageListAdapter) {
			messageListAdapter.notifyDataSetChanged();
		}
		if (null == messsages || messsages.size() <= 0) {
			if (null != mPullToRefreshView) {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		} else {
			if (null != mPullToRefreshView) {
				mPullToRefreshView.onHeaderRefreshComplete(
						getString(R.string.last_get_message) + BFTimeUtil.newsDate(messsages.get(0).getTimeStamp()));
			}
		}
		if (null != mPullToRefreshView) {
			mPullToRefreshView.onFooterRefreshComplete();
		}
		// Announces the reload on Message.TAG; if this reaches this activity, that branch reloads
		// without broadcasting, so it does not repeat.
		sendBroadcast(Message.TAG, MESSAGE_TYPE, MESSAGE_ADD);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A zero delay still runs the reload on a later pass of the message loop, after this
		// callback returns; footer refresh does the same reload.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshComplete();
			}
		}, 0);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshComplete();
			}
		}, 0);
	}

	private void clickOneMessage(int position) {
		MessageBean msg = messsages.get(position);
		String type = msg.getType();
		// Types 1, 2, 2.1 and 2.2 open the chat screen and types 5 to 5.9 the group notice screen;
		// both mark the conversation read when it has unread rows. Type 3 opens
		// MessagePolyActivity without marking, and any other type does nothing.
		if (type.equals("1") || type.equals("2") || type.equals("2.1") || type.equals("2.2")) {
			BFStartActionUtil.startActivity(this, MessageBaseActivity.class,
					false, R.anim.push_left_in, R.anim.push_left_out,
					MessageBean.TAG, msg);
			if (msg.getUnread() > 0) {
				unreadLocalData(messsages.get(position).getUn(), messsages
						.get(position).getGroupById());
			}
		} else if (type.equals("5") || type.equals("5.1") || type.equals("5.2") || type.equals("5.3") || type.equals("5.4") ||
				type.equals("5.5") || type.equals("5.6") || type.equals("5.7") || type.equals("5.8") || type.equals("5.9")) {
			BFStartActionUtil.startActivity(this, GroupNotificationActivity.class,
					false, R.anim.push_left_in, R.anim.push_left_out,
					MessageBean.TAG, msg);
			if (msg.getUnread() > 0) {
				unreadLocalData(messsages.get(position).getUn(), messsages
						.get(position).getGroupById());
			}
		} else if (type.equals("3")) {
			BFStartActionUtil.startActivity(this, MessagePolyActivity.class,
					false, R.anim.push_left_in, R.anim.push_left_out,
					MessageBean.TAG, msg);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BaseLog.log(TAG, "onItemClick()-position:" + position);
		clickOneMessage(position);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		BaseLog.log(TAG, "onItemLongClick()-position:" + position + ":id:" + id);
		// The dialog's confirm and cancel buttons come back to onClick, which deletes the row at
		// delPosition or closes the dialog.
		delPosition = position;

		LayoutInflater factory = LayoutInflater.from(this);
		View dialogView = factory.inflate(R.layout.custom_dialog, null);
		TextView title = (TextView) dialogView.findViewById(R.id.title);
		title.setTypeface(tf);
		TextView content = (TextView) dialogView.findViewById(R.id.content);
		content.setTypeface(tf);
		LinearLayout mainLayout = (LinearLayout) dialogView
				.findViewById(R.id.mainLayout);
		// Dialog body is two thirds of the screen width, with the division done first: a width of
		// 1080 px gives 360 * 2 = 720.
		int width = BFDeviceUtil.getDisplayWidth(this) / 3 * 2;
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
				width, LinearLayout.LayoutParams.WRAP_CONTENT);
		mainLayout.setLayoutParams(params);
		confirm = (Button) dialogView.findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		confirm.setTypeface(tf);
		cancel = (Button) dialogView.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		cancel.setTypeface(tf);

		dialog = new Dialog(this, R.style.dialogWindowAnim);
		dialog.setContentView(dialogView);
		dialog.show();

		return true;
	}

	/**
	 * Sets state to 1 on stored rows and zeroes the matching in-memory unread counts. With both
	 * keys given, only that one conversation is updated. With only un, every row of that user is
	 * updated and sumUnread is cleared through the handler. With un null, nothing is updated.
	 * Example: conversations with unread 3 and 2, giving sumUnread 5; marking the first by its
	 * keys leaves sumUnread at 2.
	 */
	private void unreadLocalData(String un, String groupById) {
		BaseLog.log(TAG, "un:" + un + ",groupById:" + groupById);
		long unread = 0;
		int rs = 0;
		if (null != messsages && messsages.size() > 0) {
			for (int i = 0; i < messsages.size(); i++) {
				MessageBean msg = messsages.get(i);
				long unread1 = msg.getUnread();
				try {
					if (unread1 > 0) {
						UpdateBuilder<MessageBean, Integer> builder = getHelper()
								.getMessageDao().updateBuilder();
						builder.updateColumnValue("state", "1");
						if (null != un && null != groupById) {
							if (msg.getUn().equals(un) && msg.getGroupById().equals(groupById)) {
								builder.where().eq("un", un).and().eq("groupById", groupById);
							} else {
								// Rows of other conversations are skipped without touching the
								// database.
								builder.clear();
								continue;
							}
						} else if (null != un && null == groupById) {
							builder.where().eq("un", un);
						} else if (null == un) {
							builder.clear();
							break;
						}
						if (null != un) {
							if (null == groupById) {
								// On the user-wide path the badge is zeroed and MESSAGE_DEL_ALL is
								// broadcast through the handler, once for every row that had
								// unread messages, because this runs inside the loop.
								getBaseHandler().post(new Runnable() {

									@Override
									public void run() {
										sumUnread = 0;
										unread();
										sendBroadcast(Message.TAG, MESSAGE_TYPE, MESSAGE_DEL_ALL);
									}
								});
							}
						}
						// On the user-wide path each pass reruns the same update over all of the
						// user's rows; each row's unread is still added once, to the local total.
						rs = getHelper().getMessageDao().update(
								builder.prepare());
						builder.clear();
						BaseLog.log(TAG, "rs:" + rs);
						if (rs > 0) {
							unread += msg.getUnread();
							msg.setUnread(0);
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			// The user-wide path already zeroes sumUnread in the posted runnable, so only the
			// single-conversation path subtracts here.
			if (null == un || null != groupById) {
				sumUnread -= unread;
				BaseLog.log(TAG, "sumUnread:" + sumUnread);
				BaseLog.log(TAG, "unread:" + unread);
				if (unread > 0) {
					sendBroadcast(Message.TAG, MESSAGE_TYPE, MESSAGE_DEL_NOT_UPDATE);
				}
				unread();
			}
			messageListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		if (null != ignoreUnreadLayout && ignoreUnreadLayout.equals(v)) {
			BaseLog.log(TAG, "ignoreUnreadLayout()");
			// Prefers the service's user object and falls back to the current user.
			String userNum = null;
			if (null != getMService().getUb()) {
				userNum = getMService().getUb().getUserNum();
			} else {
				userNum = getMService().getCurrentUser().getUserNum();
			}
			unreadLocalData(userNum, null);
		} else if (null != confirm && confirm.equals(v)) {
			deleteLocalData();
		} else if (null != cancel && cancel.equals(v)) {
			closeDialog();
		}
	}

	private void closeDialog() {
		// Does nothing when no dialog is open; nulling the field makes the next long press create
		// a fresh dialog.
		if (null != dialog) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
	}

	private void deleteLocalData() {
		BaseLog.log(TAG, "deleteLocalData()");
		// Deletes every stored row whose groupById matches the row at delPosition. Only if
		// something was deleted is that row dropped from the list and its unread count taken off
		// sumUnread.
		String groupById = messsages.get(delPosition).getGroupById();
		long unread = messsages.get(delPosition).getUnread();
		try {
			DeleteBuilder<MessageBean, Integer> builder = getHelper()
					.getMessageDao().deleteBuilder();
			builder.where().eq("groupById", groupById);
			int rs = getHelper().getMessageDao().delete(builder.prepare());
			BaseLog.log(TAG, "rs:" + rs);
			if (rs > 0) {
				messsages.remove(delPosition);
				messageListAdapter.notifyDataSetChanged();
				closeDialog();
				sendBroadcast(Message.TAG, MESSAGE_TYPE, MESSAGE_DEL);
				sumUnread -= unread;
				unread();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
		switch (what) {
		// The adapter sends the row index in arg1, and that row's conversation is marked read.
		case MessageListAdapter.WHAT_UNREAD:
			unreadLocalData(messsages.get(arg1).getUn(), messsages.get(arg1)
					.getGroupById());
			break;
		default:
			break;
		}
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code,
			String desc, Object obj, Intent intent) {
		if (action.equals(Message.TAG)) {
			String type = intent.getStringExtra(MESSAGE_TYPE);
			BaseLog.log(TAG, "type:" + type);
			
			// Once the list view exists the list is refilled in place; otherwise reLoad builds it,
			// which covers a list that was empty at start.
			if (initListViewState) {
				messsages.clear();
				messsages.addAll(loadLocalData());
				unread();
				messageListAdapter.notifyDataSetChanged();
			} else {
				reLoad();
			}
		} else if (GroupSettingsActivity.GROUP_EXIT.equals(action)) {
			// Group exit and disband both delete rows keyed "G" plus the group number and then
			// reload; a blacklisted user's rows are keyed "U" plus the user number.
			Group group = (Group) intent
					.getSerializableExtra(Group.TAG);
			deleteGroupMessage(getHelper(), group.getGroupNumber());
			refreshComplete();
		} else if (GroupSettingsActivity.GROUP_DISBAND.equals(action)) {
			Group group = (Group) intent
					.getSerializableExtra(Group.TAG);
			deleteGroupMessage(getHelper(), group.getGroupNumber());
			refreshComplete();
		} else if ("addPullBlackInterior".equals(action)) {
			User user = (User) intent.getSerializableExtra(User.TAG);
			deleteUserMessage(getHelper(), user.getUserNum());
			refreshComplete();
		}
	}

	private List<MessageBean> loadLocalData() {
		List<MessageBean> temp = null;
		try {
			// With the service not yet up (the case onCreate handles), the user is the stored row
			// that MService.getUb reads too.
			String un = getMService() == null ? getHelper().getUserDao().queryForId(1).getUserNum()
					: getMService().getUb().getUserNum();
			// First query: one row per groupById for this user, leaving out format -1 rows. Which
			// row SQL returns for each group is not defined, so the loop below queries each
			// conversation's newest row explicitly.
			QueryBuilder<MessageBean, Integer> qb1 = getHelper().getMessageDao()
					.queryBuilder();
			Where<MessageBean, Integer> where = qb1.where();
			where.eq("un", un).and()
					.ne("format", "-1");
			qb1.orderBy("timeStamp", false);
			qb1.groupBy("groupById");
			temp = qb1.query();
			qb1.clear();

			if (null != temp && temp.size() > 0) {
				// The total is rebuilt from zero on every load.
				sumUnread = 0;
				// each conversation's newest message, and its unread count
				for (int i = 0; i < temp.size(); i++) {
					qb1.where().eq("un", un).and()
							.eq("groupById", temp.get(i).getGroupById()).and().ne("format", "-1");
					qb1.orderBy("timeStamp", false);
					temp.set(i, qb1.queryForFirst());
					qb1.clear();
					Where<MessageBean, Integer> where1 = qb1.where();
					where1.eq("un", un).and()
							.eq("groupById", temp.get(i).getGroupById()).and()
							.eq("state", 0).and().ne("format", "-1");
					// The count covers only the state-0 rows of this conversation: three such rows
					// give unread 3 and add 3 to sumUnread.
					qb1.setCountOf(true);
					long count = getHelper().getMessageDao().countOf(qb1.prepare());
					temp.get(i).setUnread(count);
					sumUnread += count;
					qb1.clear();
				}
				// Sorting puts the newest conversation at index 0, which the header time here and
				// in refreshComplete reads.
				Collections.sort(temp, NEWEST_FIRST);
				
				// Still null during onCreate, before initListView has run.
				if (null != mPullToRefreshView) {
					mPullToRefreshView.onHeaderRefreshComplete(
							getString(R.string.last_get_message) + BFTimeUtil.newsDate(temp.get(0).getTimeStamp()));
				}
				
				hiddenBg();
			} else {
				sumUnread = 0;
				showBg(this, NOMESSAGES);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return temp;
	}

	private void reLoad() {
		// Replaces the list and creates a new adapter through initListView; it is called only
		// while the list view is unbuilt.
		messsages = loadLocalData();
		unread();
		initListView();
		showLine();
	}

	/**
	 * Static and given the database helper, so it runs without an instance of this activity. It
	 * matches on groupById alone, "U" plus the user number, and SQL errors are only printed.
	 */
	public static void deleteUserMessage(BaseDataBase bd, String userNum) {
		try {
			Dao<MessageBean, Integer> dao = bd.getMessageDao();
			DeleteBuilder<MessageBean, Integer> mbuilder = dao.deleteBuilder();
			mbuilder.where().eq("groupById", "U" + userNum);
			PreparedDelete<MessageBean> stmt = mbuilder.prepare();
			String sql = stmt.getStatement();
			BaseLog.log(TAG, "sql:" + sql);
			int rs = dao.delete(stmt);
			BaseLog.log(TAG, "rs:" + rs);
			mbuilder.clear();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as deleteUserMessage, for group conversations keyed "G" plus the group number.
	 */
	public static void deleteGroupMessage(BaseDataBase bd, String groupNumber) {
		try {
			Dao<MessageBean, Integer> dao = bd.getMessageDao();
			DeleteBuilder<MessageBean, Integer> mbuilder = dao.deleteBuilder();
			mbuilder.where().eq("groupById", "G" + groupNumber);
			PreparedDelete<MessageBean> stmt = mbuilder.prepare();
			String sql = stmt.getStatement();
			BaseLog.log(TAG, "sql:" + sql);
			int rs = dao.delete(stmt);
			BaseLog.log(TAG, "rs:" + rs);
			mbuilder.clear();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void back() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BaseLog.log(TAG, "onKeyDown()");
		// Back is passed to the parent activity so the host handles it; other keys take the
		// default path.
		return ((keyCode == KeyEvent.KEYCODE_BACK) ? getParent().onKeyDown(
				keyCode, event) : super.onKeyDown(keyCode, event));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Calls close on the host MainActivity once this embedded screen is destroyed.
		main.close();
	}
	
}
