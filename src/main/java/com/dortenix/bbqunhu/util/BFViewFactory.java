/*
 * Static helpers that fill Android views from string or integer codes. They set text, pick
 * drawable resources by level, gender, status or profession code, and toggle visibility. Nothing
 * is kept between calls, and each method writes only to the views passed in. Most unhandled codes
 * leave the view as it was. String codes go through Integer.parseInt, which throws
 * NumberFormatException on non-numeric input.
 */
package com.dortenix.bbqunhu.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;

public class BFViewFactory {

	public static void setPeopleCountAndIntroduce(
			String peopleCountVal, String maxpeopleCountVal, 
			String introduceVal, TextView peopleCount,
			TextView maxpeopleCount, TextView introduce) {
		peopleCount.setText(peopleCountVal);
		maxpeopleCount.setText(maxpeopleCountVal);
		introduce.setText(introduceVal);
	}
	
	
	public static void setGroupGrade(String levelVal, ImageView grade) {
		// A null level is treated as 0, which matches no branch, so the image stays unchanged; any
		// level outside 1 to 5 also leaves it unchanged.
		int groupGrade = Integer.parseInt(levelVal == null ? "0" : levelVal);	
		if (groupGrade == 1) {
			grade.setImageResource(R.drawable.group_lv1);
		} else if (groupGrade == 2) {
			grade.setImageResource(R.drawable.group_lv2);
		} else if (groupGrade == 3) {
			grade.setImageResource(R.drawable.group_lv3);
		} else if (groupGrade == 4) {
			grade.setImageResource(R.drawable.group_lv4);
		} else if (groupGrade == 5) {
			grade.setImageResource(R.drawable.group_lv5);
		}	
	}

	public static void setUserGrade(String gender,String levelVal, ImageView grade) {
		// A null level defaults to 1. gender must be non-null: "0" selects one drawable series and
		// any other value selects the other.
		int userGrade = Integer.parseInt(levelVal == null ? "1" : levelVal);	
		if (userGrade == 1) {
			if (gender.equals("0")) {
				grade.setImageResource(R.drawable.ic_set_grade_01);
			} else {
				grade.setImageResource(R.drawable.ic_set_grade_11);
			}
		} else if (userGrade == 2) {
			if (gender.equals("0")) {
				grade.setImageResource(R.drawable.ic_set_grade_02);
			} else {
				grade.setImageResource(R.drawable.ic_set_grade_22);
			}
		} else if (userGrade == 3) {
			if (gender.equals("0")) {
				grade.setImageResource(R.drawable.ic_set_grade_03);
			} else {
				grade.setImageResource(R.drawable.ic_set_grade_33);
			}
		} else if (userGrade == 4) {
			if (gender.equals("0")) {
				grade.setImageResource(R.drawable.ic_set_grade_04);
			} else {
				grade.setImageResource(R.drawable.ic_set_grade_44);
			}
		} else if (userGrade == 5) {
			if (gender.equals("0")) {
				grade.setImageResource(R.drawable.ic_set_grade_05);
			} else {
				grade.setImageResource(R.drawable.ic_set_grade_55);
			}
		}	
	}

	/**
	 * statusVal -1 hides both layouts, 0 shows the distance layout, and 1 or 2 show the cloaking
	 * layout. Any other value changes nothing.
	 */
	public static void setCloakingLayout(int statusVal, LinearLayout notCloakingLayout, LinearLayout cloakingLayout, TextView distance, TextView time, String distanceVal, String timeVal) {
		if (statusVal == -1) {
			notCloakingLayout.setVisibility(View.GONE);
			cloakingLayout.setVisibility(View.GONE);
		} else if (statusVal == 0) {
			//不隐身
			notCloakingLayout.setVisibility(View.VISIBLE);
			cloakingLayout.setVisibility(View.GONE);
			// With no distance, the cloaking layout is shown instead, but the time text below is
			// still set. A non-numeric distance makes Integer.parseInt throw.
			if (distanceVal != null && !distanceVal.equals("")) {
				distance.setText(BFFloatUtil.floatPreciseTw(Integer.parseInt(distanceVal)));
			}else{
				notCloakingLayout.setVisibility(View.GONE);
				cloakingLayout.setVisibility(View.VISIBLE);
			}
			time.setText(timeVal);
		} else if (statusVal == 1) {
			//完全隐身
			notCloakingLayout.setVisibility(View.GONE);
			cloakingLayout.setVisibility(View.VISIBLE);
		} else if (statusVal == 2) {
			//靠近我
			notCloakingLayout.setVisibility(View.GONE);
			cloakingLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public static void setSACLayout(int sexVal, RelativeLayout sacLayout, ImageView sex, TextView age, TextView constellation, String ageVal, String constellationVal) {
		// 0 picks the female background and icon; every other value, including unknown codes, gets
		// the male ones.
		if (sexVal == 0) {
			sacLayout.setBackgroundResource(R.drawable.ic_user_femalebg);
			sex.setImageResource(R.drawable.ic_user_famale);
		}else {
			sacLayout.setBackgroundResource(R.drawable.ic_user_malebg);
			sex.setImageResource(R.drawable.ic_user_male);
		}
		age.setText(ageVal);
		constellation.setText(constellationVal);
	}
	
	
	public static void setProfessionalBg(ImageView view,int p){
		// Visibility is reset first so that a reused view hidden by an earlier code 0 shows again.
		// Codes outside 0 to 13 keep the view visible with its previous image.
		view.setVisibility(View.VISIBLE);	
		switch (p) {
		case 0:
			view.setVisibility(View.GONE);
			break;
		case 1:
			view.setImageResource(R.drawable.p_1);
			break;
		case 2:
			view.setImageResource(R.drawable.p_2);
			break;
		case 3:
			view.setImageResource(R.drawable.p_3);
			break;
		case 4:
			view.setImageResource(R.drawable.p_4);
			break;
		case 5:
			view.setImageResource(R.drawable.p_5);
			break;
		case 6:
			view.setImageResource(R.drawable.p_6);
			break;
		case 7:
			view.setImageResource(R.drawable.p_7);
			break;
		case 8:
			view.setImageResource(R.drawable.p_8);
			break;
		case 9:
			view.setImageResource(R.drawable.p_9);
			break;
		case 10:
			view.setImageResource(R.drawable.p_10);
			break;
		case 11:
			view.setImageResource(R.drawable.p_11);
			break;
		case 12:
			view.setImageResource(R.drawable.p_12);
			break;
		case 13:
			view.setImageResource(R.drawable.p_13);
			break;
		}
	}	
	
	
	public static void setProfessionalVal(TextView view,int p){
		// Uses the same 1 to 13 code range as setProfessionalBg. Code 0 and any other value leave
		// the text unchanged.
		switch (p) {
		case 1:
			view.setText("计算机/互联网/通信");
			break;
		case 2:
			view.setText("生产/工艺/制造");
			break;
		case 3:
			view.setText("商业/服务业/个体经营");
			break;
		case 4:
			view.setText("金融/银行/投资/保险");
			break;
		case 5:
			view.setText("文化/广告/传媒");
			break;
		case 6:
			view.setText("娱乐/艺术/表演");
			break;
		case 7:
			view.setText("医疗/护理/制药");
			break;
		case 8:
			view.setText("律师/法务");
			break;
		case 9:
			view.setText("教育/培训");
			break;
		case 10:
			view.setText("公务员/事业单位");
			break;
		case 11:
			view.setText("农/林/渔/牧");
			break;
		case 12:
			view.setText("学生");
			break;
		case 13:
			view.setText("自由职业");
			break;
		}
	}
	
	
	public static void setRelations(TextView view,String relationVal){
		// relationVal must be non-null. Codes 2 and 3 map to the same label, and codes outside 0
		// to 8 leave the text unchanged.
		if(relationVal.equals("0")){
			view.setText("本人");
		}else if(relationVal.equals("1")){
			view.setText("陌生人");
		}else if(relationVal.equals("2")){
			view.setText("朋友");
		}else if(relationVal.equals("3")){
			view.setText("朋友");
		}else if(relationVal.equals("4")){
			view.setText("密友");
		}else if(relationVal.equals("5")){
			view.setText("拉黑");
		}else if(relationVal.equals("6")){
			view.setText("被拉黑");
		}else if(relationVal.equals("7")){
			view.setText("相互拉黑");
		}else if(relationVal.equals("8")){
			view.setText("官方服务");
		}
	}

	
}
