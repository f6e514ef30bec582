/*
 * First step of group creation: the user picks a place, either from a nearby list or by marking it
 * on a map, then moves on to naming the group. Before starting either picker it calls addAction
 * with that screen's TAG. The picker's broadcast arrives in overloadOnReceive, which stores the
 * Address and shows a shortened name. On Android SDK below 11 the AMap screens are always used.
 * Otherwise, a service address with a null code selects the Google variants. A broadcast from the
 * Google assign screen sets isUsAMap and opens the AMap assign screen, and from then on that
 * screen is always used. Next passes the stored Address to CreateGroup_2_Activity.
 */
package com.dortenix.bbqunhu.activity.group;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.util.BFDeviceUtil;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.calnotia.modules.hessian.entity.Address;
import com.calnotia.modules.hessian.entity.Result;

/**
 * @name 创建群第一步：选择地点
 */
public class CreateGroup_1_Activity extends BaseActivity implements View.OnClickListener{
	
	public static final String TAG = CreateGroup_1_Activity.class.getName();
	
	private ImageView back;
	private LinearLayout backLayout;
	private LinearLayout nextLayout;
	//选择位置
	private RelativeLayout nearbyGroupPlaceLayout;
	private TextView nearbyGroupPlaceed;
	//指定位置
	private RelativeLayout assignGroupPlaceLayout;
	//被指定位置
	private TextView assignGroupPlaceed;
	
	/**
	 * Null until a place broadcast arrives; Next refuses to continue while it is null.
	 */
	private Address address;
	
	/**
	 * Set once the Google assign screen has broadcast; it then skips the SDK and code checks in
	 * assignGroupPlace.
	 */
	private boolean isUsAMap = false;
	
	private Typeface tf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
		if(this.getMService()==null){
			tf = this.getMApplication().getTf();
		}else{
			tf = this.getMService().getTf();
		}
		this.initView();
	}
	
	private void initView(){
		this.setContentView(R.layout.cg_1_place_activity);
		//返回
		back = (ImageView)this.findViewById(R.id.back);
		back.setOnClickListener(this);
		//标题
		TextView topTitle = (TextView)this.findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		//步骤
		TextView step = (TextView)this.findViewById(R.id.step);
		step.setTypeface(tf);
		//选择地点
		nearbyGroupPlaceLayout = (RelativeLayout)this.findViewById(R.id.nearbyGroupPlaceLayout);
		nearbyGroupPlaceLayout.setOnClickListener(this);
		TextView nearbyGroupPlace = (TextView)this.findViewById(R.id.nearbyGroupPlace);
		nearbyGroupPlace.setTypeface(tf);
		nearbyGroupPlaceed = (TextView)this.findViewById(R.id.nearbyGroupPlaceed);
		nearbyGroupPlaceed.setTypeface(tf);
		//指定地点
		assignGroupPlaceLayout = (RelativeLayout)this.findViewById(R.id.assignGroupPlaceLayout);
		assignGroupPlaceLayout.setOnClickListener(this);
		TextView assignGroupPlace = (TextView)this.findViewById(R.id.assignGroupPlace);
		assignGroupPlace.setTypeface(tf);
		assignGroupPlaceed = (TextView)this.findViewById(R.id.assignGroupPlaceed);
		assignGroupPlaceed.setTypeface(tf);
		//返回
		backLayout = (LinearLayout)this.findViewById(R.id.backLayout);
		backLayout.setOnClickListener(this);
		TextView backStr = (TextView)this.findViewById(R.id.backStr);
		backStr.setTypeface(tf);
		//下一步
		nextLayout = (LinearLayout)this.findViewById(R.id.nextLayout);
		nextLayout.setOnClickListener(this);
		TextView nextStr = (TextView)this.findViewById(R.id.nextStr);
		nextStr.setTypeface(tf);
	}
	
	private void nearbyGroupPlace(){
		addAction(NearbyGroupPlaceActivity.TAG);
		// On Android SDK below 11 the Google screen is never chosen.
		if(BFDeviceUtil.getAndroidSDKVersion()<11){
			BFStartActionUtil.startActivity(this, NearbyGroupPlaceActivity.class, false, R.anim.push_right_in, R.anim.push_right_out);
		}else{
			if(this.getMService()!=null&&this.getMService().getAddress()!=null){
				// A service address without a code selects the Google nearby screen; a missing
				// service or address falls back to the AMap one.
				if(this.getMService().getAddress().getCode()==null){
					BFStartActionUtil.startActivity(this, GoogleNearbyGroupPlaceActivity.class, false, R.anim.push_right_in, R.anim.push_right_out);
				}else{
					BFStartActionUtil.startActivity(this, NearbyGroupPlaceActivity.class, false, R.anim.push_right_in, R.anim.push_right_out);
				}
			}else{
				BFStartActionUtil.startActivity(this, NearbyGroupPlaceActivity.class, false, R.anim.push_right_in, R.anim.push_right_out);
			}
		}
	}
	
	private void assignGroupPlace(){
		addAction(AssignGroupPlaceActivity.TAG);
		// Both TAGs are registered because either screen may open, and the Google one's broadcast
		// is handled in overloadOnReceive.
		addAction(GoogleAssignGroupPlaceActivity.TAG);
		if(isUsAMap){//不需做如下判断
			BFStartActionUtil.startActivity(this, AssignGroupPlaceActivity.class, false, R.anim.push_right_in, R.anim.push_right_out);
		}else{
			if(BFDeviceUtil.getAndroidSDKVersion()<11){
				BFStartActionUtil.startActivity(this, AssignGroupPlaceActivity.class, false, R.anim.push_right_in, R.anim.push_right_out);
			}else{
				if(this.getMService()!=null&&this.getMService().getAddress()!=null){
					if(this.getMService().getAddress().getCode()==null){
						BFStartActionUtil.startActivity(this, GoogleAssignGroupPlaceActivity.class, false, R.anim.push_right_in, R.anim.push_right_out);
					}else{
						BFStartActionUtil.startActivity(this, AssignGroupPlaceActivity.class, false, R.anim.push_right_in, R.anim.push_right_out);
					}
				}else{
					BFStartActionUtil.startActivity(this, AssignGroupPlaceActivity.class, false, R.anim.push_right_in, R.anim.push_right_out);
				}
			}
		}
	}
	
	private void greateGroupNameActivity(){
		if(address==null){
			this.showCustomShortToast(null, R.string.selectPlace, true);
		}else{
			addAction(CreateGroup_2_Activity.TAG);
			// Hands the address to step two as an extra under Address.TAG.
			BFStartActionUtil.startActivity(this, CreateGroup_2_Activity.class, false, R.anim.push_right_in, R.anim.push_right_out, Address.TAG, address);
		}
	}

	@Override
	public void onClick(View v) {
		if(back!=null&&back.equals(v)){
			this.back();
		}else if(nearbyGroupPlaceLayout!=null&&nearbyGroupPlaceLayout.equals(v)){
			nearbyGroupPlace();
		}else if(assignGroupPlaceLayout!=null&&assignGroupPlaceLayout.equals(v)){
			assignGroupPlace();
		}else if(backLayout!=null&&backLayout.equals(v)){
			finish();
		}else if(nextLayout!=null&&nextLayout.equals(v)){
			greateGroupNameActivity();
		}
	}

	/**
	 * Both labels are cleared so only the source that last supplied a place shows a name.
	 */
	private void clearAddress(){
		nearbyGroupPlaceed.setText("");
		assignGroupPlaceed.setText("");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes through back() and still passes the key on to super.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			this.back();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
	}

	@Override
	public void overloadOnReceive(String action, Result result, String code, String explains, Object data, Intent intent) {
		if(NearbyGroupPlaceActivity.TAG.equals(action)){
			// If the extra is missing, address becomes null, so Next refuses again, while the
			// labels keep their old text.
			this.address = (Address)intent.getSerializableExtra(Address.TAG);
			if(this.address!=null){
				this.clearAddress();
				String addRessName = address.getName();
				// Names longer than 10 characters are cut to 10 plus "...", so a 12-character name
				// shows as 13 characters; names of 10 or fewer are shown unchanged.
				if(addRessName.length()>10){
					addRessName = addRessName.substring(0,10)+"...";
				}
				nearbyGroupPlaceed.setText(addRessName);
			}
		}else if(AssignGroupPlaceActivity.TAG.equals(action)){
			this.address = (Address)intent.getSerializableExtra(Address.TAG);
			if(this.address!=null){
				this.clearAddress();
				String addRessName = address.getName();
				if(addRessName.length()>10){
					addRessName = addRessName.substring(0,10)+"...";
				}
				assignGroupPlaceed.setText(addRessName);
			}
		}else if(CreateGroup_2_Activity.TAG.equals(action)){
			this.back();
		}else if(GoogleAssignGroupPlaceActivity.TAG.equals(action)){
			this.isUsAMap = true;
			// Falls back to the AMap assign screen whenever the Google one reports back.
			BFStartActionUtil.startActivity(this, AssignGroupPlaceActivity.class, false, R.anim.push_right_in, R.anim.push_right_out);
		}
	}
	
	@Override
	public void back() {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		CreateGroup_1_Activity.this.removeActivity(CreateGroup_1_Activity.this);
	}
}
