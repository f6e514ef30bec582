package com.dortenix.bbqunhu.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.dortenix.bbqunhu.R;

/**
 * 桌面快捷方式
 */
public class BFAppIconWarn {

	private static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	private static final Uri FAVORITES = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");

	/**
	 * 是否需要创建快捷方式：桌面上还没有以应用名为标题的快捷方式
	 * @param context
	 * @return
	 */
	public static boolean isCreateLauncher(Context context) {
		boolean isCreate = true;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(FAVORITES, new String[] { "title" },
					"title=?", new String[] { context.getString(R.string.appName) }, null);
			if (cursor != null && cursor.getCount() > 0) {
				isCreate = false;
			}
		} catch (Exception e) {
			// 读不到桌面数据时按未创建处理，duplicate 为 false 的广播不会重复创建
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isCreate;
	}

	/**
	 * 发送创建快捷方式的广播，快捷方式打开启动页
	 * @param context
	 */
	public static void createLauncher(Context context) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		Intent shortcut = new Intent(INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.appName));
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
		context.sendBroadcast(shortcut);
	}
}
