package com.dortenix.bbqunhu.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BFIntentUtil {

	/**
	 * 用浏览器打开网址
	 * @param context
	 * @param url
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
