package com.dortenix.bbqunhu.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortenix.bbqunhu.R;

public class BFLoadingDialogUtil {

	/**
	 * 加载数据等待框
	 * @param context
	 * @param msg 提示文字
	 * @param cancelable 返回键能否关闭
	 * @param tf 字体
	 * @return 未显示的 Dialog
	 */
	public static Dialog createLoadingDialog(Context context, String msg, boolean cancelable, Typeface tf) {
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView img = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		// 旋转动画
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		img.startAnimation(animation);
		tipTextView.setText(msg);
		tipTextView.setTypeface(tf);

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(cancelable);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return loadingDialog;
	}
}
