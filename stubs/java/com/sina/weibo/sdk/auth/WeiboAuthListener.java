/*
 * Stand-in for the listener of Sina Weibo's sign-in (com.sina.weibo.sdk.auth): told of the token
 * when a user signs in, or that the sign-in did not happen.
 */
package com.sina.weibo.sdk.auth;

public interface WeiboAuthListener {

	void onComplete(Oauth2AccessToken token);

	void onCancel();
}
