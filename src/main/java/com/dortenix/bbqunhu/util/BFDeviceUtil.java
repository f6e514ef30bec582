package com.dortenix.bbqunhu.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calnotia.modules.hessian.entity.DeviceInfo;

public class BFDeviceUtil {

	/**
	 * 系统版本(SDK)
	 * @return
	 */
	public static int getAndroidSDKVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	private static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * 屏幕宽度(像素)
	 * @param activity
	 * @return
	 */
	public static int getDisplayWidth(Activity activity) {
		return getDisplayMetrics(activity).widthPixels;
	}

	/**
	 * 屏幕宽高(像素)
	 * @param activity
	 * @return {宽, 高}
	 */
	public static int[] getDisplayW2H(Activity activity) {
		DisplayMetrics dm = getDisplayMetrics(activity);
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * 屏幕密度(dpi)
	 * @param activity
	 * @return
	 */
	public static int getDpi(Activity activity) {
		return getDisplayMetrics(activity).densityDpi;
	}

	/**
	 * 隐藏软键盘
	 * @param context
	 * @param view 持有焦点的输入框
	 */
	public static void hiddenKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 本机设备信息
	 * @param userNum 用户号码，可为 null
	 * @param context
	 * @return
	 */
	public static DeviceInfo getDeviceInfo(String userNum, Context context) {
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setUserNum(userNum);
		return deviceInfo;
	}
}
