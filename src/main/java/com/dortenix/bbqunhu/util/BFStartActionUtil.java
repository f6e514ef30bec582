/*
 * Opens activities and starts services from an Activity, optionally finishing that Activity
 * afterwards. Both startActivity overloads build an explicit Intent for the target class,
 * differing only in one extra, and share start, which launches, finishes if asked, then sets the
 * transition animations.
 */
package com.dortenix.bbqunhu.util;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;

/**
 * 页面跳转、服务启动
 */
public class BFStartActionUtil {

	/**
	 * 跳转页面
	 * @param activity 当前页面
	 * @param clazz 目标页面
	 * @param isFinish 跳转后是否关闭当前页面
	 * @param enterAnim 进入动画
	 * @param exitAnim 退出动画
	 */
	public static void startActivity(Activity activity, Class<?> clazz, boolean isFinish, int enterAnim, int exitAnim) {
		Intent intent = new Intent(activity, clazz);
		start(activity, intent, isFinish, enterAnim, exitAnim);
	}

	/**
	 * 跳转页面，带一个附件，对象需实现 Serializable 接口（String 亦可，接收方用 getStringExtra 读取）
	 * @param activity 当前页面
	 * @param clazz 目标页面
	 * @param isFinish 跳转后是否关闭当前页面
	 * @param enterAnim 进入动画
	 * @param exitAnim 退出动画
	 * @param extraName 附件名称
	 * @param value 附件
	 */
	public static void startActivity(Activity activity, Class<?> clazz, boolean isFinish, int enterAnim, int exitAnim, String extraName, Serializable value) {
		Intent intent = new Intent(activity, clazz);
		intent.putExtra(extraName, value);
		start(activity, intent, isFinish, enterAnim, exitAnim);
	}

	/**
	 * overridePendingTransition applies to the transition just requested, so it comes after
	 * startActivity and after finish; with isFinish the same pair of animations covers both the
	 * new screen opening and this one closing.
	 */
	private static void start(Activity activity, Intent intent, boolean isFinish, int enterAnim, int exitAnim) {
		activity.startActivity(intent);
		if (isFinish) {
			activity.finish();
		}
		activity.overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * 启动服务
	 * @param activity 当前页面
	 * @param clazz 服务
	 * @param isFinish 启动后是否关闭当前页面
	 */
	public static void startService(Activity activity, Class<?> clazz, boolean isFinish) {
		// Unlike start, no transition animation is set, since no new screen is opened unless
		// isFinish closes this one.
		Intent intent = new Intent(activity, clazz);
		activity.startService(intent);
		if (isFinish) {
			activity.finish();
		}
	}
}
