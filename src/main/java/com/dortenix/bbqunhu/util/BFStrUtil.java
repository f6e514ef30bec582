/*
 * Tests strings against two precompiled patterns with matches(), so the whole string must fit:
 * "123" is a number, while "12a" and "" are not.
 */
package com.dortenix.bbqunhu.util;

import java.util.regex.Pattern;

public class BFStrUtil {

	private static final Pattern NUMBER = Pattern.compile("[0-9]+");
	private static final Pattern EMAIL = Pattern.compile("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");

	/**
	 * 是否全为数字
	 * @param str
	 * @return
	 */
	public static boolean isNumber(String str) {
		return NUMBER.matcher(str).matches();
	}

	/**
	 * 是否为邮箱地址
	 * @param str
	 * @return
	 */
	public static boolean isEmail(String str) {
		return EMAIL.matcher(str).matches();
	}
}
