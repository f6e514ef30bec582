/*
 * Serves as the base for the app's activities, extending OrmLiteBaseActivity with BaseDataBase as
 * its database helper. onCreate builds one broadcast receiver, intent filter and handler.
 * addAction grows the filter and registers the receiver again; each matching broadcast is unpacked
 * from its Result extra and passed to overloadOnReceive, while handler messages go to
 * overloadHandleMessage. It also wraps toasts, a single loading dialog, the soft keyboard and a
 * full-screen prompt layer. The keyboard helpers and addActivity/removeActivity use fields set in
 * onCreate, so they must run after it.
 */
package com.dortenix.bbqunhu.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.dortenix.bbqunhu.MApplication;
import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.service.HessianBean;
import com.dortenix.bbqunhu.service.MService;
import com.dortenix.bbqunhu.service.NetReceiver;
import com.dortenix.bbqunhu.util.BFBroadcastUtil;
import com.dortenix.bbqunhu.util.BFLoadingDialogUtil;
import com.calnotia.modules.hessian.entity.Result;
import com.calnotia.modules.hessian.entity.User;

import java.io.Serializable;

/**
 * 所有activity业务处理类的基类
 * Activity中的View类的事件响应以外的异步回调事件除了继承父类并重写对应方法外，还可以借助handler处理，这样代码更清晰
 */
@SuppressLint("HandlerLeak")
public abstract class BaseActivity extends OrmLiteBaseActivity<BaseDataBase> implements Runnable{
	
	private static final String TAG = BaseActivity.class.getName();
	
	/**
	 * These are the what codes that showBg's prompt images pass to overloadHandleMessage, so codes
	 * a subclass sends through its own handler should differ from 0, -1 and -2.
	 */
	public static final int WHAT_REQ_FAIL = 0;//请求失败
    public static final int WHAT_REQ_TIMEOUT = -1;//请求超时
    public static final int WHAT_REQ_LOCATIONFINAL = -2;//定位失败
	
	/**
	 * Set in onCreate; addActivity and removeActivity read it directly, while getMApplication
	 * fills it lazily.
	 */
	private MApplication app;
	private BaseBroadcastReceiver baseBroadcastReceiver;
	private BaseHandler baseHandler;
	/**
	 * One filter shared by every addAction call; it only gains actions and is dropped in
	 * onDestroy.
	 */
	private IntentFilter itf;
	private InputMethodManager imm;
	/**
	 * The prompt layer currently added by showBg, or null when none is shown.
	 */
	private RelativeLayout layout;
	/**
	 * Non-null while a loading dialog exists; every showLoading overload does nothing while it is
	 * set.
	 */
	private Dialog loading; // 数据加载等待条
	
	public Handler getBaseHandler() {
		return baseHandler;
	}
	
	/**
	 * 弹出自定义长 toast
	 * @param content
	 * @param rsid
	 * @param isCenter
	 */
	public void showCustomLongToast(String content,int rsid,boolean isCenter){
		// A non-zero resource id wins, and content is used only when rsid is 0; the other toast
		// helpers below pick their text the same way.
		if(rsid != 0)
			BaseToast.showCustomLongToast(this, rsid, isCenter);
		else
			BaseToast.showCustomLongToast(this, content, isCenter);
	}
	
	/**
	 * 弹出自定义短 toast
	 * @param content
	 * @param rsid
	 * @param isCenter
	 */
	public void showCustomShortToast(String content,int rsid,boolean isCenter){
		if(rsid != 0)
			BaseToast.showCustomShortToast(this, rsid, isCenter);
		else
			BaseToast.showCustomShortToast(this, content, isCenter);
	}
	
	/**
	 * 弹出自定义短 toast
	 * @param content
	 * @param rsid
	 * @param isCenter
	 * @param uiVisible
	 */
	public void showCustomShortToast(String content,int rsid,boolean isCenter,boolean uiVisible){
		// When uiVisible is false the call shows nothing at all.
		if(uiVisible){
			if(rsid != 0)
				BaseToast.showCustomShortToast(this, rsid, isCenter);
			else
				BaseToast.showCustomShortToast(this, content, isCenter);
    	}
	}
	
	/**
	 * 弹出系统 toast
	 * @param content
	 * @param rsid
	 * @param isLong
	 * @param isCenter
	 */
	public void showSysToast(String content,int rsid,boolean isLong,boolean isCenter){
		if(rsid != 0)
			BaseToast.showSysToast(this, rsid, isLong, isCenter);
		else
			BaseToast.showSysToast(this, content, isLong, isCenter);
	}
	
	/**
	 * 发送广播
	 * @param action
	 */
	public void sendBroadcast(String action){
		// These String-action overloads sit beside Context.sendBroadcast(Intent) and delegate to
		// BFBroadcastUtil.
		BFBroadcastUtil.sendBroadcast(this, action);
	}
	
	/**
	 * 发送带附件的广播
	 * @param action
	 * @param extraName
	 * @param value
	 */
	public void sendBroadcast(String action,String extraName,String value){
		BFBroadcastUtil.sendBroadcast(this, action, extraName, value);
	}
	
	/**
	 * 发送带附件的广播，对象需实现 Serializable 接口
	 * @param action
	 * @param extraName
	 * @param value
	 */
	public void sendBroadcast(String action,String extraName,Serializable value){
		BFBroadcastUtil.sendBroadcast(this, action, extraName, value);
	}
	
	/**
	 * 发送带附件的广播
	 * @param action
	 * @param extraName
	 * @param value
	 */
	public void sendBroadcast(String action,String extraName,int value){
		BFBroadcastUtil.sendBroadcast(this, action, extraName, value);
	}
	
	/**
	 * 退回上次界面动作
	 */
	public abstract void back();
	
	//主动做页面销毁动作
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// One unregisterReceiver call removes this receiver together with every filter it was
		// registered with, including each one added by addAction.
		if(baseBroadcastReceiver!=null && itf!=null){
			unregisterReceiver(baseBroadcastReceiver);
			itf = null;
			baseBroadcastReceiver = null;
		}
	}
	
	//做页面显示的动作
	@Override
	protected void onStart() {
		super.onStart();
	}	
	
	/**
	 * Each call adds the action to the shared filter and registers the same receiver again with
	 * the filter as it now stands, so every action added so far reaches overloadOnReceive. It
	 * creates the filter and receiver itself when they are missing.
	 */
	public void addAction(String action){
		BaseLog.log(TAG,"action:"+action);
		if(itf==null){
			itf = new IntentFilter();
		}
		
		if(baseBroadcastReceiver==null){
			baseBroadcastReceiver = new BaseBroadcastReceiver();
		}
		
		itf.addAction(action);
		registerReceiver(baseBroadcastReceiver, itf);
	}
	
	/**
	 * 对回调内容做处理之前，先做处理筛选
	 * @param action
	 * @param result
	 * @param code
	 * @param desc
	 * @param resultData
	 * @param intent
	 */
	public abstract void overloadOnReceive(String action,Result result,String code,String desc,Object resultData,Intent intent);
	
	private class BaseBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BaseLog.log(TAG, "action:"+action);
			
			String code = null;
			String desc = null;
			// The Result is read from the extra keyed by Result.TAG. When it is absent, code, desc
			// and resultData all reach overloadOnReceive as null, and only action and intent carry
			// data.
			Result result = (Result)intent.getSerializableExtra(Result.TAG);
			Object o = null;
			if(result!=null){
				code = result.getResultCode();
				desc = result.getResultDesc();
				o = result.getResult();
			}
			BaseLog.log(TAG, "code:"+code);
			BaseLog.log(TAG, "desc:"+desc);
			overloadOnReceive(action,result,code,desc,o,intent);
		}
	};
	
	/**
	 * 将消息转交给 overloadHandleMessage 处理
	 */
	private class BaseHandler extends Handler{
		public void handleMessage(Message msg) {
			// This runs on the main thread, because the handler is created in onCreate without a
			// Looper argument.
			overloadHandleMessage(msg.what,msg.arg1,msg.arg2,msg.obj);
		}
	};
	
	/**
	 * HandlerMessage
	 *            消息体
	 */
	public abstract void overloadHandleMessage(int what,int arg1,int arg2, Object o);
	
	/**
	 * The Runnable contract is met with an empty body, so running this activity does nothing
	 * unless a subclass overrides run.
	 */
	public void run() {
	}
	
	/**
	 * 获取业务代理包
	 * 
	 * @return 业务代理包
	 */
	public MService getMService(){
		return MService.getMServiceInstance();
	}
	
	/**
	 * 软键盘显示
	 * @param v
	 */
	public void showKeyboard(View v){
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		v.requestFocus();
		v.requestFocusFromTouch();
		
		// isActive() tells whether any view is served by the input method. In that case the toggle
		// flips the keyboard's current state, which can hide an open keyboard; otherwise
		// SHOW_FORCED opens it for v.
		boolean isStatus = imm.isActive();
		if(isStatus){
			//软键盘已开启时切换
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}else{
			//主动开启软键盘
			imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		}
	}
	
	/**
	 * 软键盘隐藏
	 * @param v
	 */
	public void hiddenKeyboard(View v){
		// When no view is active the fallback toggles the keyboard rather than only hiding it, so
		// a closed keyboard can open.
		boolean isStatus = imm.isActive();
		if(isStatus){
			//隐藏软键盘
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}else{
			//关闭软键盘
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	public MApplication getMApplication(){
		if(app==null)
			app = (MApplication)getApplication();
		return app;
	}
	
	/**
	 * This reads app without the null check in getMApplication, so it throws if it is called
	 * before onCreate.
	 */
	public void addActivity(Activity activity) {
		app.addActivity(activity);
	}

	public void removeActivity(Activity activity) {
		app.removeActivity(activity);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		app = (MApplication)getApplication();
		
		if(baseBroadcastReceiver==null){
			baseBroadcastReceiver = new BaseBroadcastReceiver();
		}

		if(itf==null){
			itf = new IntentFilter();
		}
		
		// Messages sent to getBaseHandler() from any thread are handled on the main thread.
		baseHandler = new BaseHandler();
		
		// The filter is still empty at this point, so nothing is received until addAction, below,
		// registers again with NetReceiver.TAG. Every subclass therefore gets that action.
		registerReceiver(baseBroadcastReceiver, itf);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		addAction(NetReceiver.TAG);
	}
	
	/**
	 * 简化发送消息
	 * @param bean
	 */
	public void addRequest(HessianBean bean){
		// The bean goes to the sender of the MService singleton; this method does not look at any
		// reply.
		getMService().getSender().addRequestData(bean);
	}
	
	/**
	 * 显示加载数据等待条
	 * @param resoureID 传入资源的String值
	 */
	public void showLoading(Context mContext,String str,int resoureID){
		// A non-zero resoureID replaces str. Because an existing dialog blocks a new one,
		// showLoading("A",0) followed by showLoading("B",0) keeps showing "A" until closeLoading
		// runs.
		str = resoureID!=0?getResources().getString(resoureID):str;
		
        if (loading == null) {
        	loading = BFLoadingDialogUtil.createLoadingDialog(mContext,str,false,getMService().getTf());
        	loading.show();
        }
	}
	
	/**
	 * 显示加载数据等待条
	 * @param resoureID 传入资源的String值
	 */
	public void showLoading(Context mContext,String str,int resoureID,boolean cancelable){
		str = resoureID!=0?getResources().getString(resoureID):str;
		
        if (loading == null) {
        	loading = BFLoadingDialogUtil.createLoadingDialog(mContext,str,cancelable,getMService().getTf());
        	loading.show();
        }
	}
	
	/**
	 * 显示加载数据等待条
	 * @param resoureID 传入资源的String值
	 */
	public void showLoading(String str,int resoureID){
		// This overload uses this activity as the dialog's context, while the Context overloads
		// above let the caller supply another.
		str = resoureID!=0?getResources().getString(resoureID):str;
		
        if (loading == null) {
        	loading = BFLoadingDialogUtil.createLoadingDialog(this,str,false,getMService().getTf());
        	loading.show();
        }
	}
	
	/**
	 * 显示加载数据等待条
	 * @param resoureID 传入资源的String值
	 */
	public void showLoading(String str,int resoureID,boolean cancelable){
		str = resoureID!=0?getResources().getString(resoureID):str;
		
        if (loading == null) {
        	loading = BFLoadingDialogUtil.createLoadingDialog(this,str,cancelable,getMService().getTf());
        	loading.show();
        }
	}
	
	/**
	 * 关闭加载数据等待条
	 */
	public void closeLoading(){
		// Clearing loading lets the next showLoading build a new dialog. A cancelable dialog
		// closed by the user still leaves loading set, so later showLoading calls show nothing
		// until this runs.
		if(loading!=null){
			loading.dismiss();
			loading.cancel();
			loading = null;
		}
	}
	
	public User getCurrentUser(){
		return getMService().getCurrentUser();
	}
	
	/**
	 * 页面背景提示
	 * @param bactivity
	 * @param type
	 */
	public void showBg(final BaseActivity bactivity,String type){
		BaseLog.log(TAG,"showBg(),layout:"+layout);
		// Each call adds a full-screen layer through addContentView, in place of the one shown
		// before, which is hidden first; layout remembers it for hiddenBg. type must be non-null;
		// an unmatched type shows an empty image with no click action.
		hiddenBg();
		layout = new RelativeLayout(bactivity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);		
		ImageView iv = new ImageView(bactivity);
		// Clicks map as follows: "-1" sends WHAT_REQ_FAIL (0), "-9" sends WHAT_REQ_TIMEOUT (-1),
		// "locationFinal" sends WHAT_REQ_LOCATIONFINAL (-2), and "sos" opens wireless settings.
		// The three "no…" types show an image with no click action.
		if(type.equals("-1")){
			iv.setImageResource(R.drawable.ic_prompt_fail);
			iv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					overloadHandleMessage(WHAT_REQ_FAIL, 0, 0, null);
				}
			});
		}else if(type.equals("-9")){
			iv.setImageResource(R.drawable.ic_prompt_overtime);
			iv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					overloadHandleMessage(WHAT_REQ_TIMEOUT, 0, 0, null);
				}
			});
		}else if(type.equals("sos")){
			iv.setImageResource(R.drawable.ic_prompt_nowifi);
			iv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent;
			    	// API 11 and later use the public settings action; older systems name the
			    	// settings app's component directly.
			    	if(android.os.Build.VERSION.SDK_INT > 10 ){  
			    		intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			        }else{
			        	intent = new Intent();
			            ComponentName component = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");
			            intent.setComponent(component);
			            intent.setAction("android.intent.action.VIEW");
			        }
			    	// The click codes go to this activity's overloadHandleMessage, while the
			    	// settings screen is started from bactivity, which may be a different
			    	// activity.
			    	bactivity.startActivity(intent);
				}
			});
		}else if(type.equals("noMessages")){
			iv.setImageResource(R.drawable.ic_prompt_nomessage);
		}else if(type.equals("noGroups")){
			iv.setImageResource(R.drawable.ic_prompt_noqun);
		}else if(type.equals("noClassifys")){
			iv.setImageResource(R.drawable.ic_prompt_nofans);
		}else if(type.equals("locationFinal")){
			iv.setImageResource(R.drawable.ic_prompt_nolocation);
			iv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					overloadHandleMessage(WHAT_REQ_LOCATIONFINAL, 0, 0, null);
				}
			});
		}
		// The size is in pixels, not dp, so the image takes a different share of each screen; on a
		// 1080-pixel-wide screen, for example, 720 is two thirds of the width.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(720, 896);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		iv.setLayoutParams(lp);
		
		layout.addView(iv);
		bactivity.addContentView(layout, params);
	}
	
	/**
	 * 滤镜层隐藏
	 */
	public void hiddenBg(){
		BaseLog.log(TAG,"hiddenBg(),layout:"+layout);
		if(layout!=null){
			// The layer is emptied and set to GONE but stays attached to the content view; only
			// this reference is dropped.
			layout.removeAllViews();
			layout.setVisibility(View.GONE);
			layout = null;
		}
	}	
}
