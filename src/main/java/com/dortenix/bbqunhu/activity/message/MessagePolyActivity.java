/*
 * Lists one conversation category, given as a MessageBean extra, with one row per other user. Each
 * row shows that user's newest message and unread count, read from the local ORMLite message
 * table. Tapping a row opens MessageBaseActivity with that row's message. Tapping an unread count
 * marks all of that user's messages in the category read and broadcasts Message.TAG. Every
 * Message.TAG broadcast, including this page's own, reloads the list in place. The adapter shares
 * the same list object, so notifyDataSetChanged then shows the new rows.
 */
package com.dortenix.bbqunhu.activity.message;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.MessageActivity;
import com.dortenix.bbqunhu.adapter.MessageListAdapter;
import com.dortenix.bbqunhu.bean.MessageBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.calnotia.modules.hessian.entity.Message;
import com.calnotia.modules.hessian.entity.Result;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 分类会话（如陌生人打招呼 MApplication.POLY_ID）：分类里每个用户一行，点开与其对话。
 */
public class MessagePolyActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	public static final String TAG = MessagePolyActivity.class.getName();
	private Typeface tf;
	private ImageView back;
	private ListView messageListView;
	private MessageListAdapter messageListAdapter;
	private MessageBean messageBean;
	/**
	 * This one instance is handed to the adapter, so loadLocalData must clear and refill it and
	 * never replace it.
	 */
	private List<MessageBean> messages = new ArrayList<MessageBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		// The extra must be present, since its user, category and title are read below. A null
		// getPoly() leaves the title as the layout sets it.
		messageBean = (MessageBean) getIntent().getSerializableExtra(MessageBean.TAG);
		setContentView(R.layout.messagepoly_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		if (messageBean.getPoly() != null) {
			topTitle.setText(messageBean.getPoly().getpName());
		}
		messageListView = (ListView) findViewById(R.id.messageListView);
		messageListView.setOnItemClickListener(this);
		// Loaded before the adapter is built, so the first draw already has rows.
		loadLocalData();
		messageListAdapter = new MessageListAdapter(getMApplication(), getBaseHandler(), this,
				messageListView, messages, tf);
		messageListView.setAdapter(messageListAdapter);
		// Registers for Message.TAG so that overloadOnReceive reloads the list on every message
		// change.
		addAction(Message.TAG);
	}

	/**
	 * 本分类里每个用户的最新一条消息与其未读条数
	 */
	private void loadLocalData() {
		messages.clear();
		try {
			// the tapped row's user, the logged-in one, so that the service need not be up
			String un = messageBean.getUn();
			QueryBuilder<MessageBean, Integer> qb = getHelper().getMessageDao().queryBuilder();
			// This grouped query serves only to find the distinct users in the category. The loop
			// below replaces each row with that user's newest message. Rows with format "-1" are
			// left out.
			qb.where().eq("un", un).and().eq("groupById", messageBean.getGroupById()).and().ne("format", "-1");
			qb.orderBy("timeStamp", false);
			qb.groupBy("userNumber");
			messages.addAll(qb.query());
			// clear() resets the where, order and group clauses between queries; without it each
			// new where() would build on the previous builder state.
			qb.clear();
			for (int i = 0; i < messages.size(); i++) {
				qb.where().eq("un", un).and().eq("groupById", messageBean.getGroupById()).and()
						.eq("userNumber", messages.get(i).getUser().getUserNumber()).and().ne("format", "-1");
				qb.orderBy("timeStamp", false);
				MessageBean msg = qb.queryForFirst();
				messages.set(i, msg);
				qb.clear();
				qb.where().eq("un", un).and().eq("groupById", msg.getGroupById()).and()
						.eq("userNumber", msg.getUser().getUserNumber()).and().eq("state", "0");
				qb.setCountOf(true);
				msg.setUnread(getHelper().getMessageDao().countOf(qb.prepare()));
				qb.clear();
			}
			// The final row order comes from this comparator, not from the SQL order.
			Collections.sort(messages, MessageActivity.NEWEST_FIRST);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BFStartActionUtil.startActivity(this, MessageBaseActivity.class, false, R.anim.push_left_in,
				R.anim.push_left_out, MessageBean.TAG, messages.get(position));
	}

	@Override
	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			back();
		}
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
		// 点击未读条数：看过该用户的消息
		if (what == MessageListAdapter.WHAT_UNREAD) {
			// arg1 is the row position the adapter reports, used as an index into messages.
			MessageBean msg = messages.get(arg1);
			try {
				UpdateBuilder<MessageBean, Integer> builder = getHelper().getMessageDao().updateBuilder();
				// Sets every message of that user in this category to state "1", whatever its
				// format.
				builder.updateColumnValue("state", "1");
				builder.where().eq("un", msg.getUn()).and().eq("groupById", msg.getGroupById()).and()
						.eq("userNumber", msg.getUser().getUserNumber());
				getHelper().getMessageDao().update(builder.prepare());
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// This broadcast also reaches this page, which reloads the list and its counts.
			sendBroadcast(Message.TAG, "type", "del");
		}
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj,
			Intent intent) {
		if (Message.TAG.equals(action)) {
			BaseLog.log(TAG, "type:" + intent.getStringExtra("type"));
			loadLocalData();
			messageListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void back() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeActivity(this);
	}
}
