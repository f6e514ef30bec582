/*
 * Lists the stored notification messages for one group, lets the user delete one by long press and
 * confirm, and answers adapter events. onCreate queries the ORMLite message table once, newest
 * first, and the adapter renders that same list object, so in-memory edits plus
 * notifyDataSetChanged keep the screen in step with the database. When the adapter reports
 * NotificationListAdapter.WHAT, overloadHandleMessage sends an auditGroupApply request.
 * overloadOnReceive then handles the reply and, on code "1", sets sendState to 1 in both the table
 * and the list. The adapter's group and user click events open the group or user homepage. The
 * pull-to-refresh callbacks only close their indicators and load nothing.
 */
package com.dortenix.bbqunhu.activity.message;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.pulltorefresh.PullToRefreshView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.group.GroupHomepageActivity;
import com.dortenix.bbqunhu.activity.ta.HomepageActivity;
import com.dortenix.bbqunhu.adapter.NotificationListAdapter;
import com.dortenix.bbqunhu.bean.GroupIndexBean;
import com.dortenix.bbqunhu.bean.MessageBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFTimeUtil;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;

import java.sql.SQLException;
import java.util.List;

public class GroupNotificationActivity extends BaseActivity implements AdapterView.OnItemLongClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, View.OnClickListener {

    public static final String TAG = GroupNotificationActivity.class.getName();

    private Typeface tf;
    private ImageView back;
    private ListView notificationListView;
    private List<MessageBean> messageBeans;
    private NotificationListAdapter notificationListAdapter;
    private PullToRefreshView mPullToRefreshView;

    /**
     * Set by the long press and read by the confirm button, linking the dialog to the row to
     * delete.
     */
    private int delPosition;
    private Button confirm;
    private Button cancel;
    private Dialog dialog;

    /**
     * Used both as the request's action name and to match its reply in overloadOnReceive.
     */
    private String auditGroupApplyAction = "auditGroupApply";
    /**
     * currentPosition and currentMessageBean remember the row of the pending audit request for its
     * reply; a second request before the reply overwrites them.
     */
    private int currentPosition;
    private MessageBean currentMessageBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addActivity(GroupNotificationActivity.this);

        if (getMService() == null) {
            tf = getMApplication().getTf();
        } else {
            tf = getMService().getTf();
        }
        // The intent must carry a MessageBean under MessageBean.TAG; without one getGroupById
        // throws.
        MessageBean messageBean = (MessageBean) getIntent().getSerializableExtra(MessageBean.TAG);
        String groupById = messageBean.getGroupById();

        Dao<MessageBean, Integer> dao;
        try {
            dao = getHelper().getMessageDao();
            QueryBuilder<MessageBean, Integer> qb = dao.queryBuilder();
            // Rows are limited to the logged-in user's number (the tapped row's, so the service
            // need not be up) and this group, newest first by timeStamp.
            qb.where().eq("un", messageBean.getUn()).and().eq("groupById", groupById);
            qb.orderBy("timeStamp", false);
            BaseLog.log(TAG, "stmt:" + qb.prepareStatementString());
            // On SQLException messageBeans stays null and initView skips the last-received label.
            messageBeans = dao.query(qb.prepare());
            if (messageBeans != null && messageBeans.size() > 0) {
                BaseLog.log(TAG, "messageBeans:" + messageBeans.size());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        initView();
    }

    private void initView() {
        setContentView(R.layout.group_notification_activity);

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(GroupNotificationActivity.this);

        TextView topTitle = (TextView) findViewById(R.id.topTitle);
        topTitle.setTypeface(tf);

        // 刷新控件
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        if (messageBeans != null && messageBeans.size() > 0) {
            // Index 0 is the newest message because the query sorts by timeStamp descending, so
            // the header shows when the latest notification arrived.
            mPullToRefreshView.onHeaderRefreshComplete(getString(R.string.last_get_message) + BFTimeUtil.newsDate(messageBeans.get(0).getTimeStamp()));
        }

        notificationListView = (ListView) findViewById(R.id.notificationListView);
        notificationListView.setOnItemLongClickListener(this);
        notificationListAdapter = new NotificationListAdapter(getMApplication(), GroupNotificationActivity.this, notificationListView, messageBeans, getBaseHandler(), tf);
        notificationListView.setAdapter(notificationListAdapter);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        BaseLog.log(TAG, "onItemLongClick()-position:" + position + ":id:" + id);

        delPosition = position;

        LayoutInflater inflater = LayoutInflater.from(GroupNotificationActivity.this);
        View dialogView = inflater.inflate(R.layout.custom_dialog, null);

        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setTypeface(tf);

        TextView content = (TextView) dialogView.findViewById(R.id.content);
        content.setTypeface(tf);

        LinearLayout mainLayout = (LinearLayout) dialogView.findViewById(R.id.mainLayout);
        // Two thirds of the display width, dividing first: a 1080 px display gives 360 * 2 = 720,
        // a 1000 px one gives 333 * 2 = 666.
        int width = (BFDeviceUtil.getDisplayWidth(GroupNotificationActivity.this) / 3) * 2;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(params);

        confirm = (Button) dialogView.findViewById(R.id.confirm);
        confirm.setOnClickListener(GroupNotificationActivity.this);
        confirm.setTypeface(tf);

        cancel = (Button) dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(GroupNotificationActivity.this);
        cancel.setTypeface(tf);

        // A new dialog is built on every long press; closeDialog releases it.
        dialog = new Dialog(GroupNotificationActivity.this, R.style.dialogWindowAnim);
        dialog.setContentView(dialogView);
        dialog.show();

        return true;
    }

    private void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
            // Clearing the field makes a later closeDialog call do nothing.
            dialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (back != null && back.equals(v)) {
            back();
        } else if (confirm != null && confirm.equals(v)) {
            closeDialog();
            Dao<MessageBean, Integer> dao;
            try {
                dao = getHelper().getMessageDao();
                // The row is removed from the list by delPosition and the same object is deleted
                // from the table, so list and database drop the same message.
                MessageBean msg = messageBeans.remove(delPosition);
                dao.delete(msg);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            notificationListAdapter.notifyDataSetChanged();
        } else if (cancel != null && cancel.equals(v)) {
            closeDialog();
        }
    }

    /**
     * HeaderRefresher
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // A zero delay still runs the completion on a later pass of the main loop; no data is
        // reloaded.
        mPullToRefreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                mPullToRefreshView.onHeaderRefreshComplete();
            }
        }, 0);
    }

    /**
     * footerRefresher
     */
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        mPullToRefreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                mPullToRefreshView.onFooterRefreshComplete();
            }

        }, 0);

    }

    @Override
    public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
        if (what == NotificationListAdapter.WHAT) {
            currentMessageBean = (MessageBean) obj;
            currentPosition = arg1;

            // The action is registered and the loading indicator shown before addRequest queues
            // the request.
            addAction(auditGroupApplyAction);
            showLoading(null, R.string.doing);

            HessianDataBean data = new HessianDataBean();
            // The request carries the group number and the applicant's user number from the tapped
            // message.
            data.setGroupBBNumber(currentMessageBean.getGroup().getGroupNumber());
            data.setUserBBNumber(currentMessageBean.getUser().getUserNumber());
            HessianBean bean = new HessianBean(auditGroupApplyAction, true, HessianBean.createSessionId(), data);
            addRequest(bean);
        } else if (what == NotificationListAdapter.WHAT_CLICK_GROUP) {
            MessageBean mb = (MessageBean) obj;
            GroupIndexBean groupIndexBean = new GroupIndexBean();
            groupIndexBean.setPosition(-1);

            // Only the name and group number are copied into a fresh Group for the homepage.
            Group group = new Group();
            group.setName(mb.getGroup().getName());
            group.setGroupNumber(mb.getGroup().getGroupNumber());

            groupIndexBean.setGroup(group);

            BFStartActionUtil.startActivity(GroupNotificationActivity.this, GroupHomepageActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, GroupIndexBean.TAG, groupIndexBean);
        } else if (what == NotificationListAdapter.WHAT_CLICK_USER) {
            MessageBean mb = (MessageBean) obj;
            // Only the user number is passed to HomepageActivity.
            User user = new User();
            user.setUserNum(mb.getUser().getUserNumber());
            BFStartActionUtil.startActivity(GroupNotificationActivity.this, HomepageActivity.class, false, R.anim.push_right_in, R.anim.push_right_out, User.TAG, user);
        }
    }

    @Override
    public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
        if (auditGroupApplyAction.equals(action)) {
            // The loading indicator is closed for every reply code; codes other than the four
            // below show nothing.
            closeLoading();
            if (code.equals("1")) {
                Dao<MessageBean, Integer> dao;
                try {
                    dao = getHelper().getMessageDao();
                    UpdateBuilder<MessageBean, Integer> builder = dao.updateBuilder();
                    // Updates by messageId, the id of the message whose request is pending.
                    builder.updateColumnValue("sendState", "1");
                    builder.where().eq("messageId", currentMessageBean.getMessageId());
                    int rows = dao.update(builder.prepare());
                    // Clears the builder's settings after the update has run.
                    builder.clear();

                    if (rows > 0) {
                        // Only when the table changed is the list entry at currentPosition updated
                        // too, so no reload is needed.
                        messageBeans.get(currentPosition).setSendState(1);
                        notificationListAdapter.notifyDataSetChanged();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // The success toast follows code "1" even when the update matched no rows or
                // threw.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate.
        removeActivity(GroupNotificationActivity.this);
    }
}
