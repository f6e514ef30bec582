package com.dortenix.bbqunhu.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calnotia.modules.hessian.entity.DeviceInfo;
import com.calnotia.modules.hessian.entity.User;
import com.dortenix.bbqunhu.service.MService;

import java.util.ArrayList;
import java.util.List;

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

	/**
	 * 读取手机通讯录联系人。联系人没有 userNum，头像为 assets/hp 中随机的一张，记在 note 里
	 */
	public static List<User> getLocalUser(Context context, MService service) {
		List<User> users = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			if (cursor == null) {
				return null;
			}
			users = new ArrayList<User>();
			while (cursor.moveToNext()) {
				User user = new User();
				user.setName(cursor.getString(0));
				user.setPhoneNumber(cursor.getString(1));
				if (service != null) {
					user.setNote("file:///android_asset/hp/" + service.randomHP());
				}
				users.add(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return users;
	}
}
