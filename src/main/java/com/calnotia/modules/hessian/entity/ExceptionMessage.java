/*
 * Holds one captured exception as plain strings: message, localized message, stack trace text,
 * time of occurrence and pvCode. This lets a list of them be serialized and sent, as
 * catchException takes. Fields start null and change only through the setters.
 */
package com.calnotia.modules.hessian.entity;

import java.io.Serializable;

/**
 * 异常信息
 */
public final class ExceptionMessage implements Serializable {
	/**
	 * Pinned so Java serialization accepts data written by builds that carry the same value.
	 */
	private static final long serialVersionUID = 5034750870992700097L;
	public static final String TAG = ExceptionMessage.class.getName();

	private String message;
	private String localizedMessage;
	private String stackTraceMessage;
	/**
	 * Kept as a String, so no time format is enforced.
	 */
	private String happenTime;
	private String pvCode;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getLocalizedMessage() {
		return localizedMessage;
	}

	public void setLocalizedMessage(String localizedMessage) {
		this.localizedMessage = localizedMessage;
	}

	public String getStackTraceMessage() {
		return stackTraceMessage;
	}

	public void setStackTraceMessage(String stackTraceMessage) {
		this.stackTraceMessage = stackTraceMessage;
	}

	public String getHappenTime() {
		return happenTime;
	}

	public void setHappenTime(String happenTime) {
		this.happenTime = happenTime;
	}

	public String getPvCode() {
		return pvCode;
	}

	public void setPvCode(String pvCode) {
		this.pvCode = pvCode;
	}
}
