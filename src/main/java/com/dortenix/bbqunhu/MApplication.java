/*
 * Holds process-wide state for the app: a registry of open activities, lazily loaded shared
 * background drawables and a typeface, an in-memory access token, and a cache directory chosen at
 * startup. onCreate must run before the activity methods, because it creates the activity list; it
 * also sets up the crash handler and picks the cache directory. Each drawable getter loads its
 * image on first call and keeps it; clearAllBg detaches and drops the group, user and square
 * backgrounds, so their next getter call loads them again.
 */
package com.dortenix.bbqunhu;

import android.app.Activity;
import android.app.Application;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.service.MService;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class MApplication extends Application {

	public static final String TAG = MApplication.class.getName();
	public static final String VERSION = "1.0.0";
	public static final String V_CODE = "100";// 用于上报版本信息与服务器版本比较
	public static final String P_CODE = "r1";// 用于上报版本信息与服务器版本比较
	/**
	 * Holds the same values as P_CODE and V_CODE joined by '#', so changing either of those means
	 * updating this literal too.
	 */
	public static final String P2V_CODE = "r1#100";// 用于上报平台和版本

	public static final String POLY_ID = "10000001";// 多彩信息标识：10000001-陌生人打招呼，其他为群信息
	public static final String POLY_NAME = "陌生人打招呼";// 多彩信息标识：10000001-陌生人打招呼，其他为群信息
	public static final String POLY_URL = "http://download.app.example/online/openfile/showFile?type=0&fileName=bb_tranger.png";// 群头像，验证时发给谁，这里头像是用栏目图标url
	public static final String URL_APPS = "http://web.app.example/call/apps.html";// 推送站推荐Apps
	public static final String URL_BBAREEMENT = "http://web.app.example/call/user_agreement.html";// 服务协议
	public static final String URL_USERHELP = "http://web.app.example/group/help.html";// 用户帮助
	public static final String URL_GROUPGRADE = "http://web.app.example/group/qun_grade.html";// 群等级
	public static final String URL_USERGRADE = "http://web.app.example/group/self.html";// 用户等级

	/**
	 * Set once in onCreate and always ends with a file separator, so callers can append a file
	 * name directly.
	 */
	private String cacheDir;
	/**
	 * Null until onCreate runs; addActivity, removeActivity and exitAllActivity fail if called
	 * before then.
	 */
	private List<Activity> activityList;

	/**
	 * Kept only in memory and starts as null; whatever setToken last stored is returned.
	 */
	private Oauth2AccessToken token;
	private Typeface tf;// 自定义字体

	public String getMCacheDir() {
		return cacheDir;
	}

	public MService getService() {
		return MService.getMServiceInstance();
	}

	/** 添加Activity到容器中 */
	public void addActivity(Activity activity) {
		// There is no duplicate check, so an activity added twice appears twice and one
		// removeActivity call removes only one entry.
		activityList.add(activity);
	}

	/** 遍历所有的Activity,移除指定的Activity */
	public void removeActivity(Activity activity) {
		for (int i = 0; i < activityList.size(); i++) {
			Activity ac = activityList.get(i);
			// Matches the activity itself; break stops after one removal, before the indexes shift.
			if (activity == ac) {
				activityList.remove(i);
				break;
			}
		}
	}

	/** 遍历所有Activity并finish */
	public void exitAllActivity() {
		// Finishing an activity does not remove it from activityList here; entries stay until
		// removeActivity is called.
		for (Activity activity : activityList) {
			activity.finish();
		}
	}

	private Drawable groupBg;
	public Drawable getGroupBg() {
		if (groupBg == null) {
			try {
				// Read from the app's assets rather than resources; on IOException the field stays
				// null, null is returned and the next call tries again.
				InputStream is = getAssets().open(
						"bg" + File.separator + "bg_group_homepage.jpg");
				Drawable bg = new BitmapDrawable(BitmapFactory.decodeStream(is));
				if (is != null) {
					is.close();
				}
				groupBg = bg;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return groupBg;
	}

	/**
	 * Follows the same load-once pattern as groupBg, using the user homepage image.
	 */
	private Drawable userBg;
	public Drawable getUserBg() {
		if (userBg == null) {
			try {
				InputStream is = getAssets().open(
						"bg" + File.separator + "bg_user_homepage.jpg");
				Drawable bg = new BitmapDrawable(BitmapFactory.decodeStream(is));
				if (is != null) {
					is.close();
				}
				userBg = bg;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return userBg;
	}

	private Drawable bigSquareBg;
	public Drawable getBigSquareBg() {
		if (bigSquareBg == null) {
			// Loaded once from resources and shared, so every view that uses it gets the same
			// Drawable instance.
			bigSquareBg = getResources().getDrawable(R.drawable.ic_square_big);
		}
		return bigSquareBg;
	}

	private Drawable smallSquareBg;
	public Drawable getSmallSquareBg() {
		if (smallSquareBg == null) {
			smallSquareBg = getResources().getDrawable(
					R.drawable.ic_square_small);
		}
		return smallSquareBg;
	}

	private Drawable bigRoundnessBg;
	public Drawable getBigRoundnessBg() {
		if (bigRoundnessBg == null) {
			bigRoundnessBg = getResources().getDrawable(
					R.drawable.ic_roundness_big);
		}
		return bigRoundnessBg;
	}

	private Drawable smallRoundnessBg;
	public Drawable getSmallRoundnessBg() {
		if (smallRoundnessBg == null) {
			smallRoundnessBg = getResources().getDrawable(
					R.drawable.ic_roundness_small);
		}
		return smallRoundnessBg;
	}

	/**
	 * setCallback(null) detaches each drawable from the view it was last drawn in before the
	 * reference is dropped; the two roundness drawables are left cached.
	 */
	public void clearAllBg() {
		if (groupBg != null) {
			groupBg.setCallback(null);
			groupBg = null;
		}
		if (userBg != null) {
			userBg.setCallback(null);
			userBg = null;
		}
		if (bigSquareBg != null) {
			bigSquareBg.setCallback(null);
			bigSquareBg = null;
		}
		if (smallSquareBg != null) {
			smallSquareBg.setCallback(null);
			smallSquareBg = null;
		}
	}


	public Typeface getTf() {
		if (tf == null) {
			// Created from MService.FONT_PATH on first use and then reused for every later call.
			tf = Typeface.createFromAsset(getAssets(), MService.FONT_PATH);
		}
		return tf;
	}

	@Override
	public void onCreate() {// 初始化全局变量、数据
		BaseLog.log(TAG, "onCreate()");
		super.onCreate();

		// Created here because the activity list must exist before any activity registers itself.
		activityList = new LinkedList<Activity>();

		// Given the application context, not an activity, so the handler keeps no reference to a
		// screen.
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());

		// 将某些全局变量放入到全局变量中，之后在任意类均可直接调用
		cacheDir = BFFileUtil.getSDPath() == null ? null : BFFileUtil.getSDPath() + File.separator
				+ getApplicationContext().getPackageName() + File.separator;
		// When getSDPath returns null, internal cache storage is used instead; otherwise the value
		// has the form '<sd path>/<package name>/'.
		if (cacheDir == null) {
			cacheDir = getCacheDir().toString() + File.separator;
		}
	}

	@Override
	public void onLowMemory() {
		BaseLog.log(TAG, "onLowMemory()");
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {// 程序终止的时候执行
		BaseLog.log(TAG, "onTerminate()");
		super.onTerminate();
	}

	public Oauth2AccessToken getToken() {
		return token;
	}

	public void setToken(Oauth2AccessToken token) {
		this.token = token;
	}

	// 图片裁剪尺寸
	// 用户头像
	public static final int outputX = 640;
	public static final int outputY = 640;
	// 用户2维码
	public static final int _outputX = 320;
	public static final int _outputY = 320;

}
