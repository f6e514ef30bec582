/*
 * Formats a double to two decimals by handing it to BFFloatUtil.doublePreciseTw.
 */
package com.dortenix.bbqunhu.util;

public class BFNumUtil {

	/**
	 * 保留两位小数，如 1.5301 为 "1.53"
	 * @param d
	 * @return
	 */
	public static String exactitudeDoubleToString(double d) {
		return BFFloatUtil.doublePreciseTw(d);
	}
}
