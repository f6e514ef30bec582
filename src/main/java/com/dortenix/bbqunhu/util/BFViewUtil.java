/*
 * View helpers: reading a dimension resource as whole pixels for the current screen density, and
 * turning over-scroll off for a view.
 */
package com.dortenix.bbqunhu.util;

import android.content.Context;
import android.view.View;

public class BFViewUtil {

	/**
	 * 读取 dimens 中的宽或高，单位像素
	 * @param context
	 * @param dimenId R.dimen 资源
	 * @return
	 */
	public static int getWidthOrHeight(Context context, int dimenId) {
		return context.getResources().getDimensionPixelSize(dimenId);
	}

	/**
	 * 去掉滑动到边缘时的拉伸效果
	 * @param context
	 * @param view
	 */
	public static void setOverScrollMode(Context context, View view) {
		// setOverScrollMode exists only from Gingerbread on, so older platforms skip the call and
		// keep their default.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			view.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}
}
