/*
 * Stand-in for Sina Weibo's sign-in token (com.sina.weibo.sdk.auth.Oauth2AccessToken); the Weibo
 * sign-in service is not rebuilt here (see WeiboAuth). The token of a signed-in user: the access
 * token, the user's id and when it expires. MApplication keeps one.
 */
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {

	private String token;
	private String uid;
	private long expiresTime;// 过期时刻，毫秒

	/** expiresIn: seconds from now, as the sign-in service hands it. */
	public Oauth2AccessToken(String token, String uid, String expiresIn) {
		this.token = token;
		this.uid = uid;
		this.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public String getToken() {
		return token;
	}

	public String getUid() {
		return uid;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	/** A token that is there and has not expired. */
	public boolean isSessionValid() {
		return token != null && token.length() > 0
				&& System.currentTimeMillis() < expiresTime;
	}
}
