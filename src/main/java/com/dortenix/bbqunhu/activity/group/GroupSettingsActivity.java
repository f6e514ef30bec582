/*
 * Shows the settings screen for one group passed in the launch intent and sends the group actions
 * the user confirms. The group's relations value picks the layout and which rows appear: 0 gets
 * the member layout with report and exit rows, 2 gets edit, stealth and dissolve rows, and any
 * other value gets the creator layout with an exit row. Rows that change the group open a confirm
 * dialog whose confirm button carries a tag, and onClick routes that tag to the matching request.
 * Each request passes its action name to addAction and shows a loading view. overloadOnReceive
 * matches replies by that same name, closes the loading view and toasts by result code.
 */
package com.dortenix.bbqunhu.activity.group;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.MessageActivity;
import com.dortenix.bbqunhu.bean.GroupIndexBean;
import com.dortenix.bbqunhu.bean.GroupSettingsBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.calnotia.modules.hessian.entity.Group;
import com.calnotia.modules.hessian.entity.Message;
import com.calnotia.modules.hessian.entity.Result;
import com.zf.iosdialog.widget.ActionSheetDialog;

import java.sql.SQLException;
import java.util.List;

public class GroupSettingsActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = GroupSettingsActivity.class.getName();
	/**
	 * Broadcast action names sent after a successful exit, disband or stealth change. Each is
	 * prefixed with the class name and carries the group under Group.TAG.
	 */
	public static final String GROUP_EXIT = TAG + "_groupKey";
	public static final String GROUP_DISBAND = TAG + "_disbandGroup";
	public static final String GROUP_STEALTH = TAG + "_stealthGroup";
	
	/**
	 * Tags that showDialog sets on the confirm button; onClick compares them to pick which request
	 * to send.
	 */
	private static final String CONFIRM_DISSOLVEGROUP = "dissolveGroup";
	private static final String CONFIRM_LOGINOUTGROUP = "loginOutGroup";
	private static final String CONFIRM_GROUPHIDDEN = "groupHidden";
	/**
	 * Request action names. The same string is passed to addAction, sent as the request action and
	 * matched in overloadOnReceive, so all three uses must stay equal.
	 */
	private String exitGroupAction = "exitGroup";
	private String disbandGroupAction = "disbandGroup";
	private String stealthGroupAction = "stealthGroup";
	private String reportAction = "report";
	private Group group;
	private ImageView back;
	private RelativeLayout loginOutGroupLayout;
	private RelativeLayout groupMsgSettingsLayout;
	private TextView groupMsgSettings;
	
	private RelativeLayout editGroupInfoLayout;
	private LinearLayout editGroupInfoLine;
	private RelativeLayout groupHiddenLayout;
	private LinearLayout groupHiddenLine;
	private ImageButton groupHidden;
	private RelativeLayout dissolveGroupLayout;
	
	//群成员才能
	private RelativeLayout reportGroupLayout;
	private RelativeLayout inviteNewMemberLayout;
	private RelativeLayout manageGroupMemberLayout;
	/**
	 * Parsed from the group's relations string in onCreate. 0 is the member case, and 2 is the
	 * case with edit, stealth and dissolve rows.
	 */
	private int relations;
	private Dialog dialog;
	/**
	 * Buttons of the most recent confirm dialog. showDialog replaces them on each call, and
	 * onClick compares clicked views against them.
	 */
	private Button confirm;
	private Button cancel;
	/**
	 * Type sent in the stealth request: 0 when the checkbox was unchecked (turn stealth on) and 1
	 * when it was checked (turn it off). The reply handler reads it to set the new state.
	 */
	private int groupHiddenType;
	private Typeface tf;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		
		// The typeface comes from the service when one is available, and from the application
		// object otherwise.
		if(getMService() == null){
			tf = getMApplication().getTf();
		}else{
			tf = getMService().getTf();
		}
		// The group must be in the intent under Group.TAG and its relations must be an integer
		// string, or this throws before any layout is set.
		group = (Group)getIntent().getSerializableExtra(Group.TAG);
		
		relations = Integer.parseInt(group.getRelations());
		initView();
	}

	/**
	 * Sets the content view first, because every findViewById below looks up ids in that layout.
	 * The shared rows (back, title, message settings, invite) are wired after the branch so both
	 * layouts get them.
	 */
	private void initView() {
		if(relations == 0){//群成员
			setContentView(R.layout.groupsettings_member_activity);
			
			// The member layout hides the manage-members row but still gives it a click listener;
			// onClick's member branch does not handle it.
			manageGroupMemberLayout(false);
			
			reportGroupLayout = (RelativeLayout)findViewById(R.id.reportGroupLayout);
			reportGroupLayout.setOnClickListener(this);
			
			TextView reportGroupTitle = (TextView)findViewById(R.id.reportGroupTitle);
			reportGroupTitle.setTypeface(tf);
			
			viewLoginOutGroupLayout();
		}else {
			setContentView(R.layout.groupsettings_creater_activity);
			
			editGroupInfoLayout = (RelativeLayout)findViewById(R.id.editGroupInfoLayout);
			TextView editGroupInfoTitle = (TextView)findViewById(R.id.editGroupInfoTitle);
			editGroupInfoTitle.setTypeface(tf);
			editGroupInfoLine = (LinearLayout)findViewById(R.id.editGroupInfoLine);
			
			groupHiddenLayout = (RelativeLayout)findViewById(R.id.groupHiddenLayout);
			TextView groupHiddenTitle = (TextView)findViewById(R.id.groupHiddenTitle);
			groupHiddenTitle.setTypeface(tf);
			TextView groupHiddenHint = (TextView)findViewById(R.id.groupHiddenHint);
			groupHiddenHint.setTypeface(tf);
			groupHiddenLine = (LinearLayout)findViewById(R.id.groupHiddenLine);
			
			if(relations == 2){
				editGroupInfoLayout.setOnClickListener(this);
				editGroupInfoLayout.setVisibility(View.VISIBLE);
				editGroupInfoLine.setVisibility(View.VISIBLE);
				
				groupHiddenLayout.setOnClickListener(this);
				groupHiddenLayout.setVisibility(View.VISIBLE);
				groupHiddenLine.setVisibility(View.VISIBLE);
				groupHidden = (ImageButton)findViewById(R.id.groupHidden);
				groupHidden.setOnClickListener(this);
				
				// The checkbox tag mirrors the stealth status. Null or "0" gives tag 0 and the
				// unchecked image, "1" gives tag 1 and the checked image, and onClick reads the
				// tag to choose the prompt.
				String status = group.getStatus();
				if(status == null){
					groupHidden.setTag(0);
					groupHidden.setImageResource(R.drawable.checkbox_nosel);
				}else if(status.equals("0")){//非隐身
					groupHidden.setTag(0);
					groupHidden.setImageResource(R.drawable.checkbox_nosel);
				}else if (status.equals("1")) {//隐身
					groupHidden.setTag(1);
					groupHidden.setImageResource(R.drawable.checkbox_sel);
				}
				
				dissolveGroupLayout = (RelativeLayout)findViewById(R.id.dissolveGroupLayout);
				dissolveGroupLayout.setOnClickListener(this);
				dissolveGroupLayout.setVisibility(View.VISIBLE);
				TextView dissolveGroupStr = (TextView)findViewById(R.id.dissolveGroupStr);
				dissolveGroupStr.setTypeface(tf);
			}else {
				editGroupInfoLayout.setVisibility(View.GONE);
				editGroupInfoLine.setVisibility(View.GONE);
				
				groupHiddenLayout.setVisibility(View.GONE);
				groupHiddenLine.setVisibility(View.GONE);
				
				// Groups whose relations is neither 0 nor 2 get the exit row in place of the
				// dissolve row.
				viewLoginOutGroupLayout();
			}
			
			manageGroupMemberLayout(true);
		}
		
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(this);
		
		TextView topTitle = (TextView)findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		
		groupMsgSettingsLayout = (RelativeLayout)findViewById(R.id.groupMsgSettingsLayout);
		groupMsgSettingsLayout.setOnClickListener(this);
		
		TextView groupMsgSettingsTitle = (TextView)findViewById(R.id.groupMsgSettingsTitle);
		groupMsgSettings = (TextView)findViewById(R.id.groupMsgSettings);
		groupMsgSettingsTitle.setTypeface(tf);
		groupMsgSettings.setTypeface(tf);
		// Needs groupMsgSettings assigned on the line above, since it writes the reminder label
		// into it.
		updateGroupMsgSettingType();
		
		inviteNewMemberLayout = (RelativeLayout)findViewById(R.id.inviteNewMemberLayout);
		inviteNewMemberLayout.setOnClickListener(this);
		
		TextView inviteNewMemberTitle = (TextView)findViewById(R.id.inviteNewMemberTitle);
		inviteNewMemberTitle.setTypeface(tf);
	}

	private void viewLoginOutGroupLayout() {
		loginOutGroupLayout = (RelativeLayout)findViewById(R.id.loginOutGroupLayout);
		loginOutGroupLayout.setVisibility(View.VISIBLE);
		loginOutGroupLayout.setOnClickListener(this);
		
		TextView loginOutGroupTitle = (TextView)findViewById(R.id.loginOutGroupTitle);
		loginOutGroupTitle.setTypeface(tf);
	}
	
	/**
	 * Always looks up the row and sets the listener; the flag only controls visibility and the
	 * title typeface.
	 */
	private void manageGroupMemberLayout(boolean isVisibility){
		manageGroupMemberLayout = (RelativeLayout)findViewById(R.id.manageGroupMemberLayout);
		
		if(isVisibility){
			TextView manageGroupMemberTitle = (TextView)findViewById(R.id.manageGroupMemberTitle);
			manageGroupMemberTitle.setTypeface(tf);
			manageGroupMemberLayout.setVisibility(View.VISIBLE);
		}else {
			manageGroupMemberLayout.setVisibility(View.GONE);
		}
		
		manageGroupMemberLayout.setOnClickListener(this);
	}
	
	/**
	 * Closes the confirm dialog, registers the action name for the reply, and then sends the exit
	 * request keyed by the group number.
	 */
	private void doExitGroup() {
		closeDiglog();
		addAction(exitGroupAction);
		showLoading(null, R.string.doing);
		addRequest(getHessianBean(exitGroupAction));
	}
	
	/**
	 * Builds a request carrying only the group number, with a fresh session id; exit and disband
	 * share it.
	 */
	private HessianBean getHessianBean(String action){
		HessianDataBean data = new HessianDataBean();
		data.setGroupBBNumber(this.group.getGroupNumber());
		return new HessianBean(action, true, HessianBean.createSessionId(), data);
	}
	
	private void doDisbandGroup(){
		closeDiglog();
		addAction(disbandGroupAction);
		showLoading(null, R.string.doing);
		addRequest(getHessianBean(disbandGroupAction));
	}
	
	/**
	 * Works like getHessianBean but also sends groupHiddenType, which onClick set before the
	 * confirm dialog opened.
	 */
	private void doGroupHidden(){
		closeDiglog();
		addAction(stealthGroupAction);
		showLoading(null, R.string.doing);
		
		HessianDataBean data = new HessianDataBean();
		data.setGroupBBNumber(this.group.getGroupNumber());
		data.setType(groupHiddenType);
		
		HessianBean bean = new HessianBean(stealthGroupAction, true, HessianBean.createSessionId(), data);
		addRequest(bean);
	}
	
	@Override
	public void onClick(View v) {
		// Back, message settings, invite, confirm and cancel are checked before the relations
		// branches, so the dialog buttons work for every role.
		if(back != null && back.equals(v)){
			back();
		}else if(groupMsgSettingsLayout != null && groupMsgSettingsLayout.equals(v)){
			// The action name is registered so that overloadOnReceive refreshes the reminder label
			// when that action arrives.
			addAction(GroupMessageWarnSettingsActivity.TAG);
			BFStartActionUtil.startActivity(this, GroupMessageWarnSettingsActivity.class, false,
					R.anim.push_right_in, R.anim.push_right_out, Group.TAG, group);
		}else if (inviteNewMemberLayout != null && inviteNewMemberLayout.equals(v)) {
			BFStartActionUtil.startActivity(this, AddGroupFriendActivity.class, false,
					R.anim.push_right_in, R.anim.push_right_out, Group.TAG, group);
		}else if (confirm != null && confirm.equals(v)) {
			// The tag set by showDialog tells which request this confirm belongs to; cancel only
			// closes the dialog.
			String tag = confirm.getTag().toString();
			if(tag.equals(CONFIRM_DISSOLVEGROUP)){
				doDisbandGroup();
			}else if (tag.equals(CONFIRM_LOGINOUTGROUP)) {
				doExitGroup();
			}else if(tag.equals(CONFIRM_GROUPHIDDEN)){
				doGroupHidden();
			}
		}else if (cancel != null && cancel.equals(v)) {
			closeDiglog();
		}else if (relations != 0) {
			if(relations == 2){
				if(editGroupInfoLayout != null && editGroupInfoLayout.equals(v)){
					// When GroupInfoActivity.TAG arrives, overloadOnReceive finishes this screen.
					addAction(GroupInfoActivity.TAG);
					BFStartActionUtil.startActivity(this, GroupInfoActivity.class, false,
							R.anim.push_right_in, R.anim.push_right_out, Group.TAG, group);
					return;
				}else if(groupHiddenLayout != null && groupHiddenLayout.equals(v)){
					group.getStatus();
					return;
				}else if(dissolveGroupLayout != null && dissolveGroupLayout.equals(v)){
					showDialog("确认要解散该群？", CONFIRM_DISSOLVEGROUP);
					return;
				}else if(groupHidden != null && groupHidden.equals(v)){
					// Tag 0 (not hidden) asks to set stealth with type 0, and tag 1 asks to cancel
					// it with type 1.
					int tag = (Integer)groupHidden.getTag();
					if(tag == 0){
						groupHiddenType = 0;
						showDialog("确认要设置群隐身？", CONFIRM_GROUPHIDDEN);
					}else {
						groupHiddenType = 1;
						showDialog("确认要取消群隐身？", CONFIRM_GROUPHIDDEN);
					}
					return;
				}
			}
			
			// Reached for any nonzero relations, including 2 when the click matched none of the
			// rows above.
			if (manageGroupMemberLayout != null && manageGroupMemberLayout.equals(v)) {
				GroupIndexBean groupIndexBean = new GroupIndexBean();
				// Type 1 is passed to GroupMemberActivity, with the group, inside a
				// GroupIndexBean.
				groupIndexBean.setType(1);
				groupIndexBean.setGroup(group);
				BFStartActionUtil.startActivity(this, GroupMemberActivity.class, false,
						R.anim.push_right_in, R.anim.push_right_out, GroupIndexBean.TAG, groupIndexBean);
			}else if (loginOutGroupLayout != null && loginOutGroupLayout.equals(v)) {
				showDialog("确认要退出该群？", CONFIRM_LOGINOUTGROUP);
			}
		}else if (relations == 0) {//群成员
			if (loginOutGroupLayout != null && loginOutGroupLayout.equals(v)) {
				showDialog("确认要退出该群？", CONFIRM_LOGINOUTGROUP);
			}else if (reportGroupLayout != null && reportGroupLayout.equals(v)) {
				showReport();
			}
		}
	}
	
	/**
	 * Report request with the current user number, the group number, type 1 and the chosen
	 * category code as content.
	 */
	private void requestReport(String content){
		addAction(reportAction);
		showLoading(null, R.string.doing);
		HessianDataBean data = new HessianDataBean();
		data.setUserBBNumber(getMService().getCurrentUser().getUserNum());
		data.setGroupBBNumber(this.group.getGroupNumber());
		data.setType(1);
		data.setContent(content);
		HessianBean bean = new HessianBean(reportAction, true, HessianBean.createSessionId(), data);
		addRequest(bean);
	}
	
	/**
	 * The four sheet items send content codes "1" to "4". The sheet cannot be cancelled by back or
	 * by a touch outside it.
	 */
	private void showReport(){
		new ActionSheetDialog(this, tf).builder().setTitle("请选择")
		.setCancelable(false)
        .setCanceledOnTouchOutside(false)
        .addSheetItem("敏感信息", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				requestReport("1");
			}
		})
		.addSheetItem("欺诈消息", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				requestReport("2");
			}
		})
		.addSheetItem("色情", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				requestReport("3");
			}
		})
		.addSheetItem("非法活动", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				requestReport("4");
			}
		})
		.show();
	}
	
	/**
	 * Builds a fresh dialog on each call. Its width is two thirds of the display width with
	 * integer division: 1080 / 3 * 2 = 720, and 1081 also gives 720.
	 */
	private void showDialog(String contentVal, String confirmTag){
		View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null);
		LinearLayout mainLayout = (LinearLayout)dialogView.findViewById(R.id.mainLayout);
		int width = BFDeviceUtil.getDisplayWidth(this) / 3 * 2;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		mainLayout.setLayoutParams(params);
		
		TextView title = (TextView)dialogView.findViewById(R.id.title);
		title.setTypeface(tf);
		TextView content = (TextView)dialogView.findViewById(R.id.content);
		content.setText(contentVal);
		content.setTypeface(tf);
		confirm = (Button)dialogView.findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		confirm.setTag(confirmTag);
		confirm.setTypeface(tf);
		cancel = (Button)dialogView.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		cancel.setTypeface(tf);
		
		dialog = new Dialog(this, R.style.dialogWindowAnim);
		dialog.setContentView(dialogView);
		dialog.show();
	}
	
	/**
	 * Dismisses the dialog and clears the field, so a second call does nothing; confirm and cancel
	 * still point at the old buttons.
	 */
	private void closeDiglog(){
		if(dialog != null){
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
	}
	
	/**
	 * Reads the first saved settings row for this group. With no row or an SQL error, remindType
	 * stays 0, shown as reminders on with sound. 1 means silent, 2 means off, and any other value
	 * leaves the label empty.
	 */
	private void updateGroupMsgSettingType(){
		int remindType = 0;
		try {
			Dao<GroupSettingsBean, Integer> dao = getHelper().getGroupSettingsBeanDao();
			
			QueryBuilder<GroupSettingsBean, Integer> builder = dao.queryBuilder();
			builder.where().eq("groupNumber", group.getGroupNumber());
			PreparedQuery<GroupSettingsBean> stmt = builder.prepare();
			String sql = stmt.getStatement();
			BaseLog.log(TAG, "sql:"+sql);
			List<GroupSettingsBean> groupSettingsBeans = dao.query(stmt);
			if(groupSettingsBeans != null && groupSettingsBeans.size() > 0){
				remindType = groupSettingsBeans.get(0).getRemindType();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		String groupMsgSettingsVal = "";
		if(remindType == 0){
			groupMsgSettingsVal = "开启提醒(有声)";
		}else if (remindType == 1) {
			groupMsgSettingsVal = "开启提醒(无声)";
		}else if (remindType == 2) {
			groupMsgSettingsVal = "关闭提醒";
		}
		
		groupMsgSettings.setText(groupMsgSettingsVal);
	}

	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
	}
	
	/**
	 * Codes handled for each action: "1" is success, "-1" toasts the server's desc, "-9" shows a
	 * timeout message and "sos" a network failure. Other codes only close the loading view.
	 */
	@Override
	public void overloadOnReceive(String action, Result result,
			String code, String desc, Object obj, Intent intent) {
		
		if(GroupInfoActivity.TAG.endsWith(action)){
			back();
		}else if (exitGroupAction.equals(action)) {
			closeLoading();
			if(code.equals("1")){
				showCustomShortToast(null, R.string.exitGroupSucceed, true);
			
				// On exit, listeners get the group under GROUP_EXIT, this group's local messages
				// are deleted, and a Message.TAG broadcast follows before the screen closes.
				sendBroadcast(GROUP_EXIT, Group.TAG, group);
				MessageActivity.deleteGroupMessage(getHelper(), this.group.getGroupNumber());
				sendBroadcast(Message.TAG);
				
				back();
			}else if (code.equals("-1")) {
				showCustomShortToast(desc, 0, true);
			}else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			}else if (code.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
			}
		}else if (disbandGroupAction.equals(action)) {
			closeLoading();
			if(code.equals("1")){
				showCustomShortToast(null, R.string.disbandGroupSucceed, true);
			
				sendBroadcast(GROUP_DISBAND, Group.TAG, group);
				back();
			}else if (code.equals("-1")) {
				showCustomShortToast(desc, 0, true);
			}else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			}else if (code.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
			}
		}else if (GroupMessageWarnSettingsActivity.TAG.equals(action)) {
			updateGroupMsgSettingType();
		}else if (stealthGroupAction.equals(action)) {
			closeLoading();
			if(code.equals("1")){
				// Type 0 meant turning stealth on, so success flips the tag to 1 and shows the
				// checked image; type 1 flips it back to 0.
				if(groupHiddenType == 0){
					groupHidden.setTag(1);
					groupHidden.setImageResource(R.drawable.checkbox_sel);
					showCustomShortToast(null, R.string.groupHiddenConfirmSucceed, true);
				}else {
					groupHidden.setTag(0);
					groupHidden.setImageResource(R.drawable.checkbox_nosel);
					showCustomShortToast(null, R.string.groupHiddenCancelSucceed, true);
				}
				
				sendBroadcast(GROUP_STEALTH, Group.TAG, group);
			}else if (code.equals("-1")) {
				showCustomShortToast(desc, 0, true);
				// On failure only the image is reset to its state before the request. The tag was
				// never changed, so the next click asks the same question.
				if(groupHiddenType == 0){
					groupHidden.setImageResource(R.drawable.checkbox_nosel);
				}else {
					groupHidden.setImageResource(R.drawable.checkbox_sel);
				}
			}else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
				if(groupHiddenType == 0){
					groupHidden.setImageResource(R.drawable.checkbox_nosel);
				}else {
					groupHidden.setImageResource(R.drawable.checkbox_sel);
				}
			}else if (code.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
				if(groupHiddenType == 0){
					groupHidden.setImageResource(R.drawable.checkbox_nosel);
				}else {
					groupHidden.setImageResource(R.drawable.checkbox_sel);
				}
			}
		}else if (reportAction.equals(action)) {
			closeLoading();
			if(code.equals("1")){
				showCustomShortToast("举报成功,马上处理", 0, true);
			}else if (code.equals("-1")) {
				showCustomShortToast(desc, 0, true);
			}else if (code.equals("-9")) {
				showCustomShortToast(null, R.string.netTimeOut, true);
			}else if (code.equals("sos")) {
				showCustomShortToast(null, R.string.netFail, true);
			}
		}
	}

	/**
	 * The success paths and the back arrow both close the screen through this.
	 */
	@Override
	public void back() {
		finish();
	}
	@Override
	protected void onDestroy() {
		// Pairs with addActivity in onCreate.
		super.onDestroy();
		removeActivity(this);
	}
}
