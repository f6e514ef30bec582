package com.dortenix.bbqunhu.util;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * 发送应用内广播，和 Sender 的回调广播一样只发给本应用
 */
public class BFBroadcastUtil {

	/**
	 * 发送广播
	 * @param context
	 * @param action
	 */
	public static void sendBroadcast(Context context, String action) {
		send(context, new Intent(action), null);
	}

	/**
	 * 发送广播，接收方需有 permission 权限（null 为不限）
	 * @param context
	 * @param action
	 * @param permission
	 */
	public static void sendBroadcast(Context context, String action, String permission) {
		send(context, new Intent(action), permission);
	}

	/**
	 * 发送带附件的广播
	 * @param context
	 * @param action
	 * @param extraName
	 * @param value
	 */
	public static void sendBroadcast(Context context, String action, String extraName, String value) {
		Intent intent = new Intent(action);
		intent.putExtra(extraName, value);
		send(context, intent, null);
	}

	/**
	 * 发送带附件的广播，对象需实现 Serializable 接口
	 * @param context
	 * @param action
	 * @param extraName
	 * @param value
	 */
	public static void sendBroadcast(Context context, String action, String extraName, Serializable value) {
		Intent intent = new Intent(action);
		intent.putExtra(extraName, value);
		send(context, intent, null);
	}

	/**
	 * 发送带附件的广播
	 * @param context
	 * @param action
	 * @param extraName
	 * @param value
	 */
	public static void sendBroadcast(Context context, String action, String extraName, int value) {
		Intent intent = new Intent(action);
		intent.putExtra(extraName, value);
		send(context, intent, null);
	}

	/**
	 * 发送带附件的广播，接收方需有 permission 权限（null 为不限），对象需实现 Serializable 接口
	 * @param context
	 * @param action
	 * @param permission
	 * @param extraName
	 * @param value
	 */
	public static void sendBroadcast(Context context, String action, String permission, String extraName, Serializable value) {
		Intent intent = new Intent(action);
		intent.putExtra(extraName, value);
		send(context, intent, permission);
	}

	private static void send(Context context, Intent intent, String permission) {
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent, permission);
	}
}
