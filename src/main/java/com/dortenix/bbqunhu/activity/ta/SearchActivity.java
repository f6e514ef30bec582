/*
 * Builds a people-search filter from several parts: a gender choice, an appearance-time choice, an
 * age range, a profession, a constellation and a free keyword. Each choice is kept in a String
 * field, and null means the filter is unset. Tapping a tile selects it and highlights it; a long
 * press clears that tile's whole group. Profession and constellation are picked in separate
 * activities, and their results arrive in overloadOnReceive, matched by the TAG that was
 * registered with addAction before the launch. Confirm calls validate, which puts only the
 * non-null choices into a fresh HessianDataBean, then opens SearchTaResultActivity with that bean.
 */
package com.dortenix.bbqunhu.activity.ta;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;
import com.dortenix.bbqunhu.bean.PPBean;
import com.dortenix.bbqunhu.core.BaseActivity;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.HessianDataBean;
import com.dortenix.bbqunhu.util.BFStartActionUtil;
import com.dortenix.bbqunhu.util.BFViewFactory;
import com.calnotia.modules.hessian.entity.Result;
import com.zf.iosdialog.widget.ActionSheetDialog;

import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
	public static final String TAG = SearchActivity.class.getName();
	private ImageView back;
	private ImageButton delete;
	private LinearLayout confirmLayout, allLayout, manLayout,womanLayout,minute15Layout,hour1Layout,day1Layout,onLineLayout;
	private RelativeLayout ageLayout,professionLayout,constellationLayout;
	private TextView constellation,profession,age;
	/**
	 * Tiles of the gender group, indexed 0 = all, 1 = man, 2 = woman; each index matches the
	 * tile's tag and the argument passed to checkedWantToSeeLayout.
	 */
	private LinearLayout[] wantToSeeLayout;
	/**
	 * Tiles of the time group, indexed 0 = 15 minutes, 1 = 1 hour, 2 = 1 day, 3 = online, in the
	 * same order as checkedAppearTimeLayout.
	 */
	private LinearLayout[] appearTimeLayout;
	private EditText keyword;
	private Typeface tf;
	/**
	 * Null means "no condition". An empty string for gender (the "all" tile) is not null, so it
	 * still counts as a condition in validate.
	 */
	private String gender=null,time=null,selectedAge=null,selectedProfession=null,selectedConstellation=null;
	private HessianDataBean data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen with the base class's activity tracking; onDestroy removes it
		// again.
		addActivity(this);
		if (getMService() == null) {
			tf = getMApplication().getTf();
		} else {
			tf = getMService().getTf();
		}
		initView();
	}

	private void initView() {
		setContentView(R.layout.tafilter_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		final TextView topTitle = (TextView) findViewById(R.id.topTitle);
		topTitle.setTypeface(tf);
		confirmLayout = (LinearLayout) findViewById(R.id.confirmLayout);
		confirmLayout.setOnClickListener(this);
		final TextView confirm = (TextView) findViewById(R.id.confirm);
		confirm.setTypeface(tf);
		keyword=(EditText)findViewById(R.id.keyword);
		keyword.setTypeface(tf);
		delete = (ImageButton) findViewById(R.id.delete);
		delete.setOnClickListener(this);
		//想看
		final TextView wantToSee = (TextView) findViewById(R.id.wantToSee);
		wantToSee.setTypeface(tf);
		wantToSeeLayout=new LinearLayout[3];
		allLayout = (LinearLayout) findViewById(R.id.allLayout);
		allLayout.setOnClickListener(this);
		allLayout.setOnLongClickListener(this);
		allLayout.setTag(0);
		wantToSeeLayout[0]=allLayout;
		final TextView all = (TextView) findViewById(R.id.all);
		all.setTypeface(tf);
		manLayout = (LinearLayout) findViewById(R.id.manLayout);
		manLayout.setOnClickListener(this);
		manLayout.setOnLongClickListener(this);
		manLayout.setTag(1);
		wantToSeeLayout[1]=manLayout;
		final TextView man = (TextView) findViewById(R.id.man);
		man.setTypeface(tf);
		womanLayout = (LinearLayout) findViewById(R.id.womanLayout);
		womanLayout.setOnClickListener(this);
		womanLayout.setOnLongClickListener(this);
		womanLayout.setTag(2);
		wantToSeeLayout[2]=womanLayout;
		final TextView woman = (TextView) findViewById(R.id.woman);
		woman.setTypeface(tf);
		
		//出现时间
		final TextView appearTime = (TextView) findViewById(R.id.appearTime);
		appearTime.setTypeface(tf);
		appearTimeLayout=new LinearLayout[4];
		minute15Layout = (LinearLayout) findViewById(R.id.minute15Layout);
		minute15Layout.setOnClickListener(this);
		minute15Layout.setOnLongClickListener(this);
		minute15Layout.setTag(0);
		appearTimeLayout[0]=minute15Layout;
		final TextView minute15 = (TextView) findViewById(R.id.minute15);
		minute15.setTypeface(tf);
		hour1Layout = (LinearLayout) findViewById(R.id.hour1Layout);
		hour1Layout.setOnClickListener(this);
		hour1Layout.setOnLongClickListener(this);
		hour1Layout.setTag(1);
		appearTimeLayout[1]=hour1Layout;
		final TextView hour1 = (TextView) findViewById(R.id.hour1);
		hour1.setTypeface(tf);
		day1Layout = (LinearLayout) findViewById(R.id.day1Layout);
		day1Layout.setOnClickListener(this);
		day1Layout.setOnLongClickListener(this);
		day1Layout.setTag(2);
		appearTimeLayout[2]=day1Layout;
		final TextView day1 = (TextView) findViewById(R.id.day1);
		day1.setTypeface(tf);
		onLineLayout = (LinearLayout) findViewById(R.id.onLineLayout);
		onLineLayout.setOnClickListener(this);
		onLineLayout.setOnLongClickListener(this);
		onLineLayout.setTag(3);
		appearTimeLayout[3]=onLineLayout;
		final TextView onLine = (TextView) findViewById(R.id.onLine);
		onLine.setTypeface(tf);
		
		final TextView accurate = (TextView) findViewById(R.id.accurate);
		accurate.setTypeface(tf);
		ageLayout = (RelativeLayout) findViewById(R.id.ageLayout);
		ageLayout.setOnClickListener(this);
		final TextView ageStr = (TextView) findViewById(R.id.ageStr);
		ageStr.setTypeface(tf);
		age=(TextView)findViewById(R.id.age);
		age.setTypeface(tf);
		professionLayout = (RelativeLayout) findViewById(R.id.professionLayout);
		professionLayout.setOnClickListener(this);
		final TextView professionStr = (TextView) findViewById(R.id.professionStr);
		professionStr.setTypeface(tf);
		profession=(TextView)findViewById(R.id.profession);
		profession.setTypeface(tf);
		constellationLayout = (RelativeLayout) findViewById(R.id.constellationLayout);
		constellationLayout.setOnClickListener(this);
		final TextView constellationStr = (TextView) findViewById(R.id.constellationStr);
		constellationStr.setTypeface(tf);
		constellation=(TextView)findViewById(R.id.constellation);
		constellation.setTypeface(tf);
		
		
		
	}
	

	/**
	 * Highlights the tile at index and makes the others transparent, then maps the index to the
	 * gender value. Passing -1 matches no tile, so every tile is cleared and gender becomes null.
	 * Example: tapping manLayout gives index 1, so gender becomes "1"; womanLayout gives "0".
	 */
	private void checkedWantToSeeLayout(int index) {
		for (int i = 0; i < wantToSeeLayout.length; i++) {
			if (i == index)
				wantToSeeLayout[i].setBackgroundColor(getResources().getColor(R.color.c_3ef));
			else {
				// The background drawable is dropped before the transparent colour is set, so
				// nothing from an earlier background stays visible.
				wantToSeeLayout[i].setBackgroundDrawable(null);
				wantToSeeLayout[i].setBackgroundColor(getResources().getColor(R.color.trans));
			}
		}
		if(index==-1){
			gender=null;
		}else if(index==0){
			gender="";
		}else if(index==1){
			gender="1";
		}else if(index==2){
			gender="0";
		}
	}
	/**
	 * Same highlighting as the gender group. Index 0, 1 and 2 give "15", "60" and "1440", which
	 * are 15 minutes, 1 hour and 1 day (24 × 60 = 1440) in minutes. Index 3 (online) gives "5",
	 * and -1 clears the group and sets time to null.
	 */
	private void checkedAppearTimeLayout(int index) {
		for (int i = 0; i < appearTimeLayout.length; i++) {
			if (i == index)
				appearTimeLayout[i].setBackgroundColor(getResources().getColor(R.color.c_3ef));
			else {
				appearTimeLayout[i].setBackgroundDrawable(null);
				appearTimeLayout[i].setBackgroundColor(getResources().getColor(R.color.trans));
			}
		}
		if(index==-1){
			time=null;
		}else if(index==0){
			time="15";
		}else if(index==1){
			time="60";
		}else if(index==2){
			time="1440";
		}else if(index==3){
			time="5";
		}
	}
	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so Android does not also deliver a click that
		// would reselect the tile.
		boolean returnValue=true;
		if (allLayout != null && allLayout.equals(v)) {
			allLayout.setBackgroundColor(getResources().getColor(R.color.trans));
			checkedWantToSeeLayout(-1);
		} else if (manLayout != null && manLayout.equals(v)) {
			manLayout.setBackgroundColor(getResources().getColor(R.color.trans));
			checkedWantToSeeLayout(-1);
		}else if (womanLayout != null && womanLayout.equals(v)) {
			womanLayout.setBackgroundColor(getResources().getColor(R.color.trans));
			checkedWantToSeeLayout(-1);
		}else if (minute15Layout != null && minute15Layout.equals(v)) {
			checkedAppearTimeLayout(-1);
		}else if (hour1Layout != null && hour1Layout.equals(v)) {
			checkedAppearTimeLayout(-1);
		}else if (day1Layout != null && day1Layout.equals(v)) {
			checkedAppearTimeLayout(-1);
		}else if (onLineLayout != null && onLineLayout.equals(v)) {
			checkedAppearTimeLayout(-1);
		}else{
			returnValue=false;
		}
		return returnValue;
	}
	@Override
	public void onClick(View v) {
		if (back != null && back.equals(v)) {
			back();
		} else if (confirmLayout != null && confirmLayout.equals(v)) {
			if(validate()){
				// data was just rebuilt by validate and is passed to the results screen under
				// HessianDataBean.TAG.
				BFStartActionUtil.startActivity(this, SearchTaResultActivity.class, false, R.anim.push_right_in, R.anim.push_right_out,HessianDataBean.TAG,data);
			}
		} else if (delete != null && delete.equals(v)) {
        	// An empty keyword is left out of the conditions, so this also removes the "other"
        	// filter.
        	keyword.setText("");
        } else if (allLayout != null && allLayout.equals(v)) {
			checkedWantToSeeLayout(0);
		} else if (manLayout != null && manLayout.equals(v)) {
			checkedWantToSeeLayout(1);
		}else if (womanLayout != null && womanLayout.equals(v)) {
			checkedWantToSeeLayout(2);
		}else if (minute15Layout != null && minute15Layout.equals(v)) {
			checkedAppearTimeLayout(0);
		}else if (hour1Layout != null && hour1Layout.equals(v)) {
			checkedAppearTimeLayout(1);
		}else if (day1Layout != null && day1Layout.equals(v)) {
			checkedAppearTimeLayout(2);
		}else if (onLineLayout != null && onLineLayout.equals(v)) {
			checkedAppearTimeLayout(3);
		}else if (ageLayout != null && ageLayout.equals(v)) {
			showAge();
		}else if (professionLayout != null && professionLayout.equals(v)) {
			// Registering the action lets the profession picked in ProfessionActivity come back
			// through overloadOnReceive.
			addAction(ProfessionActivity.TAG);
			BFStartActionUtil.startActivity(this, ProfessionActivity.class, false, R.anim.push_right_in, R.anim.push_right_out);
		}else if (constellationLayout != null && constellationLayout.equals(v)) {
			// Same pattern for the constellation: the pick comes back through overloadOnReceive
			// under ConstellationActivity.TAG.
			addAction(ConstellationActivity.TAG);
			BFStartActionUtil.startActivity(this, ConstellationActivity.class, false, R.anim.push_right_in, R.anim.push_right_out);
		}
		
	}
	
	private void showAge() {
		// The sheet can't be dismissed with the back key or an outside tap. Each item sets both
		// the shown label and selectedAge. The label and the stored value are the same except for
		// two items: "35以上" stores "35-100", and "不限" stores null, which removes the age filter.
		new ActionSheetDialog(this, tf).builder().setTitle("请选择").setCancelable(false).setCanceledOnTouchOutside(false)
				.addSheetItem("18-22", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						age.setText("18-22");
						selectedAge="18-22";
					}
				}).addSheetItem("23-26", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						age.setText("23-26");
						selectedAge="23-26";
					}
				}).addSheetItem("27-35", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						age.setText("27-35");
						selectedAge="27-35";
					}
				}).addSheetItem("35以上", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						age.setText("35以上");
						selectedAge="35-100";
					}
				}).addSheetItem("不限", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						age.setText("不限");
						selectedAge=null;
					}
				}).show();

	}
	@Override
	public void overloadHandleMessage(int what, int arg1, int arg2, Object obj) {
		
	}
	@Override
	public void overloadOnReceive(String action, Result result, String code, String desc, Object obj, Intent intent) {
		if(ProfessionActivity.TAG.equals(action)){
			// A missing extra defaults to 0, which is treated like "no limit": the label is set
			// and the filter is cleared. Any other value is stored as its decimal string, and
			// BFViewFactory renders its label.
			int p=intent.getIntExtra(PPBean.TAG, 0);
			if(p==0){
				profession.setText("不限");
				selectedProfession=null;
			}else{
				selectedProfession=String.valueOf(p);
				BFViewFactory.setProfessionalVal(profession, p);
			}
		}else if(ConstellationActivity.TAG.equals(action)){
			// The chosen text is shown as it is; the "不限" text clears the filter, and any other
			// text becomes the condition.
			final String c=intent.getStringExtra("constellation");
			constellation.setText(c);
			if(c.equals("不限")){
				selectedConstellation=null;
			}else{
				selectedConstellation=c;
			}
		}
	}
	@Override
	public void back() {
		finish();
	}
	/**
	 * Builds a new bean and map on every confirm, so conditions from an earlier attempt never
	 * carry over. Each non-null choice adds its key. If none was added, a toast is shown and false
	 * is returned, and no screen is opened. Example: tapping manLayout and typing "abc" gives
	 * {gender: "1", other: "abc"}, and the method returns true.
	 */
	private boolean validate() {
		boolean hasCondition=false;
		data=new HessianDataBean();
		Map<String, String> conditions=new HashMap<String, String>();
		if(gender!=null){
			conditions.put("gender", gender);
			hasCondition=true;
		}
		if(time!=null){
			conditions.put("time", time);
			hasCondition=true;
		}
		if(selectedAge!=null){
			conditions.put("age", selectedAge);
			hasCondition=true;
		}
		if(selectedProfession!=null){
			conditions.put("profession", selectedProfession);
			hasCondition=true;
		}
		if(selectedConstellation!=null){
			conditions.put("constellation", selectedConstellation);
			hasCondition=true;
		}
		// Only an exactly empty keyword is skipped; text made only of spaces is sent untrimmed as
		// the "other" condition.
		if(!keyword.getText().toString().equals("")){
			BaseLog.log(TAG, "other:"+keyword.getText().toString());
			conditions.put("other",keyword.getText().toString());
			hasCondition=true;
		}
		if(!hasCondition){
			showCustomShortToast("请选择条件", 0, true);
		}else{
			data.setConditions(conditions);
		}
		return hasCondition;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the addActivity call in onCreate.
		removeActivity(this);
	}

	

}
