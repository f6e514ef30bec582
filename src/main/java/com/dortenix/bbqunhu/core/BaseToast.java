/*
 * Static helpers that show a toast, either with the app's custom toast_view layout or with the
 * platform's standard look. The overloads that take a resource id resolve the string and delegate
 * to the string versions. Every variant can center the toast instead of using the default
 * placement.
 */
package com.dortenix.bbqunhu.core;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dortenix.bbqunhu.R;

/**
 * Toast工具类: 自定义toast使用布局toast_view, 系统toast使用Toast.makeText
 */
public class BaseToast {

	/**
	 * 弹出自定义长 toast
	 */
	public static void showCustomLongToast(Context context, int rsid, boolean isCenter) {
		showCustomToast(context, context.getString(rsid), Toast.LENGTH_LONG, isCenter);
	}

	public static void showCustomLongToast(Context context, String content, boolean isCenter) {
		showCustomToast(context, content, Toast.LENGTH_LONG, isCenter);
	}

	/**
	 * 弹出自定义短 toast
	 */
	public static void showCustomShortToast(Context context, int rsid, boolean isCenter) {
		showCustomToast(context, context.getString(rsid), Toast.LENGTH_SHORT, isCenter);
	}

	public static void showCustomShortToast(Context context, String content, boolean isCenter) {
		showCustomToast(context, content, Toast.LENGTH_SHORT, isCenter);
	}

	/**
	 * 弹出系统 toast
	 */
	public static void showSysToast(Context context, int rsid, boolean isLong, boolean isCenter) {
		showSysToast(context, context.getString(rsid), isLong, isCenter);
	}

	public static void showSysToast(Context context, String content, boolean isLong, boolean isCenter) {
		// isLong selects LENGTH_LONG; otherwise LENGTH_SHORT is used.
		Toast toast = Toast.makeText(context, content, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		if (isCenter) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}

	private static void showCustomToast(Context context, String content, int duration, boolean isCenter) {
		// The layout is inflated with the caller's context so it takes that theme, while the Toast
		// itself is made from the application context.
		View view = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
		TextView text = (TextView) view.findViewById(R.id.txt_msg);
		text.setText(content);
		Toast toast = new Toast(context.getApplicationContext());
		toast.setView(view);
		toast.setDuration(duration);
		// Center gravity with zero offsets; when isCenter is false the platform's default
		// placement applies.
		if (isCenter) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}
}
