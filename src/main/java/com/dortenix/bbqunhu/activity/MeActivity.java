/*
 * Shows the personal "me" screen inside a MainActivity host. It reads the stored user row, fills
 * in the avatar, name, number and grade icon, and turns each row of the screen into a link to
 * another activity. onCreate picks a typeface, loads the user and then builds the views, in that
 * order, because initView reads user fields at once. The user-info and settings clicks register an
 * action first, and overloadOnReceive answers those actions by reloading the user, or by closing
 * or logging out through the parent. Back-key presses and this screen's destruction are passed on
 * to that parent.
 */
package com.dortenix.bbqunhu.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.activity.me.BlacklistActivity;
import com.dortenix.bbqunhu.activity.me.FeedbackActivity;
import com.dortenix.bbqunhu.activity.me.SettingsActivity;
import com.dortenix.bbqunhu.activity.me.SmsShareActivity;
import com.dortenix.bbqunhu.activity.ta.HomepageActivity;
import com.dortenix.bbqunhu.activity.ta.UpdatePswdActivity;
import com.dortenix.bbqunhu.bean.UserBean;
import com.dortenix.bbqunhu.bean.WebBrowserBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;
import com.meg7.widget.CustomShapeImageView;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;

/**
 * 我的中转界面
 */
public class MeActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Log tag passed to BaseLog.
	 */
	private static final String TAG = MeActivity.class.getName();
	
	/**
	 * Host activity, used to close the app, log out and take back-key presses.
	 */
	private MainActivity main;
	/**
	 * Shared typeface applied to every label in initView.
	 */
	private Typeface tf;
	private TextView topTitle;
	private RelativeLayout userInfoLayout;
	private CustomShapeImageView headPortrait;
	private TextView name;
	private TextView userNumber;
	private RelativeLayout userGradeLayout;
	private TextView userGradeStr;
	private ImageView userGrade;
	private RelativeLayout updatePswdLayout;
	private TextView updatePswdStr;
	private RelativeLayout blacklistLayout;
	private TextView blacklistStr;
	private RelativeLayout smsShareLayout;
	private TextView smsShareStr;
	private RelativeLayout recommendAppLayout;
	private TextView recommendAppStr;
	private RelativeLayout feedbackLayout;
	private TextView feedbackStr;
	private RelativeLayout settingsLayout;
	private TextView settingsStr;
	
	/**
	 * Row with id 1 of the local user table; set by loadLocalData and set again after a user
	 * update.
	 */
	private UserBean user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cast assumes this activity runs embedded in a MainActivity; getParent returns that
		// host.
		main = (MainActivity)getParent();
		
		// The typeface comes from the service when one is available, otherwise from the
		// application.
		if (getMService() == null){
			tf = getMApplication().getTf();
		}else {
			tf = getMService().getTf();
		}
		
		loadLocalData();
		
		initView();
	}
	
	/**
	 * Reads user id 1 through the ORMLite DAO; on SQLException the stack trace is printed and user
	 * keeps its earlier value, which is null on the first call.
	 */
	private void loadLocalData(){
		try {
			Dao<UserBean,Integer> userDao = getHelper().getUserDao();
			user = userDao.queryForId(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Touches only headPortrait and name, so it can rerun after a user update without rebuilding
	 * the views.
	 */
	private void setUserInfo(){
		String url = user.getImages();
		// getDimension gives float pixels; the int cast drops the fraction.
		int w = (int)getResources().getDimension(R.dimen.w_88);
		int h = (int)getResources().getDimension(R.dimen.h_88);

		// Loads the avatar URL, resized to w_88 by h_88 and center-cropped, with the application's
		// round background as both placeholder and error image; noFade turns off the fade-in.
		Picasso
		.with(getApplicationContext())
		.load(url).resize(w, h)
		.centerCrop()
		.placeholder(getMApplication().getSmallRoundnessBg())
		.noFade()
		.error(getMApplication().getSmallRoundnessBg())
		.into(headPortrait);
		
		name.setText(user.getName());
	}
	
	/**
	 * Requires user to be loaded already, since nearly every block below reads its fields.
	 */
	private void initView() {
		setContentView(R.layout.me_activity);
		
		topTitle = (TextView)findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		userInfoLayout = (RelativeLayout)findViewById(R.id.userInfoLayout);
		userInfoLayout.setOnClickListener(this);
		headPortrait = (CustomShapeImageView)findViewById(R.id.headPortrait);
		
		name = (TextView)findViewById(R.id.name);
		name.setTypeface(tf);
		
		// Must come after headPortrait and name are looked up, because setUserInfo writes into
		// both.
		setUserInfo();
		
		userNumber = (TextView)findViewById(R.id.userNumber);
		// Shows the user number after a fixed "BBID:" prefix, e.g. number 1024 shows "BBID:1024".
		userNumber.setText("BBID:"+user.getUserNum());
		userNumber.setTypeface(tf);

		userGradeLayout = (RelativeLayout)findViewById(R.id.userGradeLayout);
		userGradeLayout.setOnClickListener(this);
		userGradeStr = (TextView)findViewById(R.id.userGradeStr);
		userGradeStr.setTypeface(tf);
		
		userGrade = (ImageView)findViewById(R.id.userGrade);
		
		//按性别和等级显示等级图标
		if (user.getGender().equals("0")){
			if (user.getLevel().equals("1")){
				userGrade.setImageResource(R.drawable.ic_set_grade_01);
			} else if (user.getLevel().equals("2")){
				userGrade.setImageResource(R.drawable.ic_set_grade_02);
			} else if (user.getLevel().equals("3")){
				userGrade.setImageResource(R.drawable.ic_set_grade_03);
			 } else if (user.getLevel().equals("4")){
				userGrade.setImageResource(R.drawable.ic_set_grade_04);
			 } else if (user.getLevel().equals("5")){
				userGrade.setImageResource(R.drawable.ic_set_grade_05);
			}
		} else {
			if (user.getLevel().equals("1")){
				userGrade.setImageResource(R.drawable.ic_set_grade_11);
			} else if (user.getLevel().equals("2")){
				userGrade.setImageResource(R.drawable.ic_set_grade_22);
			} else if (user.getLevel().equals("3")){
				userGrade.setImageResource(R.drawable.ic_set_grade_33);
			 } else if (user.getLevel().equals("4")){
				userGrade.setImageResource(R.drawable.ic_set_grade_44);
			 } else if (user.getLevel().equals("5")){
				userGrade.setImageResource(R.drawable.ic_set_grade_55);
			}
		}

		updatePswdLayout = (RelativeLayout)findViewById(R.id.updatePswdLayout);
		updatePswdLayout.setOnClickListener(this);
		updatePswdStr = (TextView)findViewById(R.id.updatePswdStr);
		updatePswdStr.setTypeface(tf);
		
		blacklistLayout = (RelativeLayout)findViewById(R.id.blacklistLayout);
		blacklistLayout.setOnClickListener(this);
		blacklistStr = (TextView)findViewById(R.id.blacklistStr);
		blacklistStr.setTypeface(tf);
		
		smsShareLayout = (RelativeLayout)findViewById(R.id.smsShareLayout);
		smsShareLayout.setOnClickListener(this);
		smsShareStr = (TextView)findViewById(R.id.smsShareStr);
		smsShareStr.setTypeface(tf);
		
		recommendAppLayout = (RelativeLayout)findViewById(R.id.recommendAppLayout);
		recommendAppLayout.setOnClickListener(this);
		recommendAppStr = (TextView)findViewById(R.id.recommendAppStr);
		recommendAppStr.setTypeface(tf);
		
		feedbackLayout = (RelativeLayout)findViewById(R.id.feedbackLayout);
		feedbackLayout.setOnClickListener(this);
		feedbackStr = (TextView)findViewById(R.id.feedbackStr);
		feedbackStr.setTypeface(tf);
		
		settingsLayout = (RelativeLayout)findViewById(R.id.settingsLayout);
		settingsLayout.setOnClickListener(this);
		settingsStr = (TextView)findViewById(R.id.settingsStr);
		settingsStr.setTypeface(tf);
	}

	@Override
	public void onClick(View v) {
		//此方法是为了防止空指针异常
		if ((userInfoLayout != null) && userInfoLayout.equals(v)){
			// Registering UPDATE_USERBEN before opening the homepage lets a later broadcast of
			// that action reload the user in overloadOnReceive. The user is converted to a User
			// and passed under User.TAG.
			addAction(HomepageActivity.UPDATE_USERBEN);
			BFStartActionUtil.startActivity(this, HomepageActivity.class, false, R.anim.push_right_in,R.anim.push_right_out,User.TAG,UserBean.userBeanToUser(user));
		
		}else if ((userGradeLayout != null) && userGradeLayout.equals(v)){
			// Opens the in-app browser on a fixed page, with a title and a URL passed as a
			// WebBrowserBean.
			WebBrowserBean web =new WebBrowserBean();
			web.setTitle("用户等级");
			web.setUrl("http://www.app-host.example/site/self.html");
			BFStartActionUtil.startActivity(this, MWebBrowserActivity.class, false, R.anim.push_right_in,R.anim.push_right_out,WebBrowserBean.TAG,web);
		}else if ((updatePswdLayout != null) && updatePswdLayout.equals(v)){
			BFStartActionUtil.startActivity(this, UpdatePswdActivity.class, false, R.anim.push_right_in, R.anim.push_right_out);
		
		}else if ((blacklistLayout != null) && blacklistLayout.equals(v)){
			BFStartActionUtil.startActivity(this, BlacklistActivity.class, false, R.anim.push_right_in,R.anim.push_right_out,UserBean.TAG,user);
			
		}else if ((smsShareLayout != null) && smsShareLayout.equals(v)){
			BFStartActionUtil.startActivity(this, SmsShareActivity.class, false, R.anim.push_right_in,R.anim.push_right_out,UserBean.TAG,user);
			
		}else if ((recommendAppLayout != null) && recommendAppLayout.equals(v)){
			WebBrowserBean web = new WebBrowserBean();
			web.setTitle("好玩应用");
			web.setUrl("http://www.app-host.example/call/apps.html");
			// Only this browser launch sets type "1"; the grade page leaves it unset.
			web.setType("1");
			BFStartActionUtil.startActivity(this, MWebBrowserActivity.class, false, R.anim.push_right_in,R.anim.push_right_out,WebBrowserBean.TAG,web);
			
		}else if ((feedbackLayout != null) && feedbackLayout.equals(v)){
			BFStartActionUtil.startActivity(this, FeedbackActivity.class, false, R.anim.push_right_in,R.anim.push_right_out,UserBean.TAG,user);
			
		}else if ((settingsLayout != null) && settingsLayout.equals(v)){
			// Registering SettingsActivity.TAG lets the close-or-logout reply from settings reach
			// overloadOnReceive.
			addAction(SettingsActivity.TAG);
			BFStartActionUtil.startActivity(this, SettingsActivity.class, false, R.anim.push_right_in,R.anim.push_right_out);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BaseLog.log(TAG, "onKeyDown()");
		// Back is handed to the host activity, so the host decides what leaving means; other keys
		// take the default path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return getParent().onKeyDown(keyCode, event);
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * This screen handles no messages.
	 */
	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
		
	}

	@Override
	public void overloadOnReceive(String action, Result result, String errCode,
			String content, Object obj, Intent intent) {
		// Reloads from the database, then refreshes only the avatar and name; the number and grade
		// icon stay as first drawn.
		if (HomepageActivity.UPDATE_USERBEN.equals(action)){
			loadLocalData();
			setUserInfo();
		}else if (SettingsActivity.TAG.equals(action)){
			// The extra under CLOSE_OR_LOGOUT_TAG chooses between closing and logging out; any
			// other value does nothing.
			String value = intent.getStringExtra(SettingsActivity.CLOSE_OR_LOGOUT_TAG);
			BaseLog.log(TAG, "value:"+value);
			
			//退出时，将软件直接关闭
			if (value.equals(SettingsActivity.CLOSE)){
				main.close();
			//注销
			}else if (value.equals(SettingsActivity.LOGOUT)){
				// The logout flag is set on the host before logout() is called.
				main.setLogout(true);
				main.logout();
			}
			
		}
	}

	@Override
	public void back() {
		// Finishes only this child activity.
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after the base teardown and also asks the host to close, so destroying this screen
		// closes the host too.
		main.close();
	}

}
