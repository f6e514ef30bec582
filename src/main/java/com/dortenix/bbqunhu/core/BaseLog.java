package com.dortenix.bbqunhu.core;

/**
 * 日志输出工具类
 *
 */
public class BaseLog {
	
	/**
	 * Private compile-time constant; only this class can read it.
	 */
	private static final boolean logStatus = false;
	
	/**
	 * 
	 * @param TAG 类名称
	 * @param msg 信息
	 */
	public static void log(String TAG,String msg){
	}
}
