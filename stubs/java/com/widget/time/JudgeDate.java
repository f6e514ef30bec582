/*
 * Stand-in for the time wheel library's JudgeDate (com.widget.time), which no package registry
 * serves. Own code, written from the app's callers.
 */
package com.widget.time;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public class JudgeDate {

	/**
	 * Whether the whole of date is a real date in the given pattern ("2015-02-30" is not).
	 * A null or empty date is not.
	 */
	public static boolean isDate(String date, String pattern) {
		if (date == null || date.length() == 0) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		return format.parse(date, pos) != null && pos.getIndex() == date.length();
	}
}
