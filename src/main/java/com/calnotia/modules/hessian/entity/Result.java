/*
 * Serializable response envelope holding a string code, a string description and an untyped
 * payload. Because result is declared Object, each caller casts it to the type it expects. A cast
 * to the wrong type throws ClassCastException, and a result that was never set is null.
 */
package com.calnotia.modules.hessian.entity;

import java.io.Serializable;

/**
 * 请求结果：resultCode 为 "1" 成功，"-1" 失败（resultDesc 为说明），result 为返回的数据
 */
public class Result implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = Result.class.getName();

	private String resultCode;
	private String resultDesc;
	private Object result;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
