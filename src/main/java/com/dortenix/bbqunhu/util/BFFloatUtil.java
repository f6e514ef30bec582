package com.dortenix.bbqunhu.util;

import java.text.DecimalFormat;

public class BFFloatUtil {

	/**
	 * 距离(米)转为公里，保留两位小数，如 1530 为 "1.53"
	 * @param meter
	 * @return
	 */
	public static String floatPreciseTw(long meter) {
		return doublePreciseTw(meter / 1000.0);
	}

	/**
	 * 保留两位小数，如 0 为 "0.00"
	 * @param d
	 * @return
	 */
	public static String doublePreciseTw(double d) {
		return new DecimalFormat("0.00").format(d);
	}
}
