/*
 * Stand-in for Sina Weibo's sign-in service (com.sina.weibo.sdk.auth), which is not rebuilt here:
 * there is no Weibo to sign in with, so every sign-in ends as cancelled and no token is made.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	public WeiboAuth(Context context) {
	}

	public void authorize(WeiboAuthListener listener) {
		listener.onCancel();
	}
}
