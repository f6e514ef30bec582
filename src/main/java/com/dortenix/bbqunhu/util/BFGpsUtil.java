package com.dortenix.bbqunhu.util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public class BFGpsUtil {

	/**
	 * 定位是否打开：GPS 或网络定位任一打开即为打开
	 * @param context
	 * @return
	 */
	public static boolean isOpen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return gps || network;
	}

	/**
	 * 打开定位：应用不能自行打开，转到系统的位置设置页面由用户打开
	 * @param context
	 */
	public static void openGPS(Context context) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
