/*
 * Lets the user ask to join a group. onCreate reads a GroupIndexBean from the intent and keeps its
 * Group. The submit button runs validate() and then request(), which builds a HessianDataBean and
 * passes it to addRequest under the action name "applyJoinGroup". The reply comes back through
 * overloadOnReceive, which reacts only to that same action name, closes the loading view and maps
 * the result code to a toast; on success it also broadcasts this class's TAG and closes the
 * screen.
 */
package com.dortenix.bbqunhu.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.GroupIndexBean;
import com.dortenix.bbqunhu.bean.UserBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Result;

import java.sql.SQLException;

/**
 * 申请加入群聊
 */
public class JoinGroupActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Also sent as the broadcast on a successful submission, so other screens can react to it.
	 */
	public static final String TAG = JoinGroupActivity.class.getName();
	// 返回
	private ImageView back;
	// 返回
	private LinearLayout backLayout;
	// 文本编辑框
	private EditText content;
	// 完成
	private LinearLayout submitLayout;
	// 群聊信息
	private GroupIndexBean groupIndexBean;
	// 群聊
	private Group group;
	// 申请加入群聊方法
	private String applyJoinGroupAction = "applyJoinGroup";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The starting intent must carry a GroupIndexBean under GroupIndexBean.TAG, because the
		// next line dereferences it.
		groupIndexBean = (GroupIndexBean) getIntent().getSerializableExtra(GroupIndexBean.TAG);
		group = groupIndexBean.getGroup();
		initView();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		setContentView(R.layout.joingroup_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		content = (EditText) findViewById(R.id.content);

		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		backLayout.setOnClickListener(this);
		submitLayout = (LinearLayout) findViewById(R.id.submitLayout);
		submitLayout.setOnClickListener(this);
	}

	/**
	 * 验证
	 */
	private boolean validate() {
		boolean ret = false;
		// Text is checked as typed, without trimming, so spaces alone pass. A 500-character
		// message is accepted and a 501-character one is rejected.
		if (content.getText().toString().equals("")) {
			showCustomShortToast(null, R.string.mustGroupValidate, true);
		} else if (content.getText().toString().length() > 500) {
			showCustomShortToast(null, R.string.groupValidateMaxLength, true);
		} else {
			ret = true;
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		// The back icon and its surrounding layout both just close the screen.
		if (back != null && back.equals(v)) {
			back();
		} else if (backLayout != null && backLayout.equals(v)) {
			back();
		} else if (submitLayout != null && submitLayout.equals(v)) {
			if (validate()) {
				request();
			}
		}
	}

	/**
	 * 请求
	 */
	private void request() {
		// 隐藏键盘
		hiddenKeyboard(content);
		// 添加请求方法名称
		addAction(applyJoinGroupAction);
		// 加载loading数据
		showLoading(null, R.string.groupValidateing);
		HessianDataBean hessianDataBean = new HessianDataBean();
		hessianDataBean.setGroupBBNumber(group.getGroupNumber());
		try {
			// Reads the local user row with id 1. If the query throws, the user number is left
			// unset and the request is still sent.
			UserBean user = getHelper().getUserDao().queryForId(1);
			hessianDataBean.setUserBBNumber(user.getUserNum());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		hessianDataBean.setContent(content.getText().toString());
		// Carries the same action name that was registered with addAction above; overloadOnReceive
		// compares the reply against it.
		HessianBean bean = new HessianBean(applyJoinGroupAction, true, HessianBean.createSessionId(), hessianDataBean);
		// 发送请求
		addRequest(bean);
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {

	}

	@Override
	public void overloadOnReceive(String action, Result result, String code, String message, Object data, Intent intent) {
		if (applyJoinGroupAction.equals(action)) {
			// 关闭加载
			closeLoading();
			// Codes other than these four close the loading view and show nothing.
			if (code.equals("1")) {
				showCustomShortToast(null, R.string.submitSucceed, true);
				sendBroadcast(TAG);
				back();
			} else if (code.equals("-1")) {// 如果出现异常
				showCustomShortToast(message, 0, true);
			} else if (code.equals("-9")) {// 如果网络连接超时
				showCustomShortToast(null, R.string.netTimeOut, true);
			} else if (code.equals("sos")) {// 如果出现网络异常或服务器异常
				showCustomShortToast(null, R.string.netFail, true);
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

}
