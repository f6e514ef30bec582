package com.dortenix.bbqunhu.service;

import java.util.UUID;

/**
 * 一次请求：key 选择 Sender 调用的远程方法，也是结果广播的 action；callBack 为 true 时广播结果，
 * sessionId 随广播带回；data 为请求参数（通常是 HessianDataBean）。
 */
public class HessianBean<T> {
	private String key;
	private boolean callBack;
	private String sessionId;
	private T data;

	public HessianBean(String key, boolean callBack, String sessionId, T data) {
		this.key = key;
		this.callBack = callBack;
		this.sessionId = sessionId;
		this.data = data;
	}

	/**
	 * 生成一个新的会话标识
	 */
	public static String createSessionId() {
		return UUID.randomUUID().toString();
	}

	public String getKey() {
		return key;
	}

	public boolean getCallBack() {
		return callBack;
	}

	public String getSessionId() {
		return sessionId;
	}

	public T getData() {
		return data;
	}
}
