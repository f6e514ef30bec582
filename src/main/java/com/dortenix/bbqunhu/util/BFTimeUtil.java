/*
 * Formats the current local time in several fixed patterns, converts timestamp strings between
 * patterns, and compares or measures the gap between two timestamp strings. Each method builds its
 * own SimpleDateFormat for each call, so no formatter state is shared between callers. Parsing
 * uses the default time zone and lenient parsing. Parse errors are caught and printed, and the
 * method returns a fallback value (null, -1, false or an empty string) instead of throwing.
 * eq2Date's result also depends on a random threshold drawn from TIMESTAMP.
 */
package com.dortenix.bbqunhu.util;

import com.dortenix.bbqunhu.core.BaseLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BFTimeUtil {
    /**
     * Log tag that eq2Date passes to BaseLog.log; it holds the fully qualified class name.
     */
    public static final String TAG = BFTimeUtil.class.getName();

    /**
     * Candidate thresholds for eq2Date in milliseconds, covering 1, 3, 5, 7 and 9 minutes; for
     * example 3 * 60 * 1000 = 180000. eq2Date picks an index uniformly over the array length, so
     * adding or removing entries changes the odds.
     */
    public static final long[] TIMESTAMP = {1 * 60 * 1000, 3 * 60 * 1000, 5 * 60 * 1000, 7 * 60 * 1000, 9 * 60 * 1000};

	public BFTimeUtil() {
	}

	/**
	 * 获取当前时间(年)
	 * @return
	 */
	public static int getYear(){
		Date     date   = new Date();
		SimpleDateFormat sdf      = new SimpleDateFormat("yyyy");
		String   dateTime = sdf.format(date);
		return Integer.parseInt(dateTime);
	}

	/**
	 * 获取当前时间(月份)
	 * @return
	 */
	public static int getMonth() {
		Date     date   = new Date();
		SimpleDateFormat sdf      = new SimpleDateFormat("MM");
		String   dateTime = sdf.format(date);
		return Integer.parseInt(dateTime);
	}

	/**
	 * 获取当前时间(天)
	 * @return
	 */
	public static int getDay() {
		Date     date   = new Date();
		SimpleDateFormat sdf      = new SimpleDateFormat("dd");
		String   dateTime = sdf.format(date);
		return Integer.parseInt(dateTime);
	}

	/**
	 * 获取当前时间(分秒毫秒)
	 * @return
	 */
	public static int getMinuteSecond(){
		Date     date   = new Date();
		// Minutes, seconds and milliseconds become one number of at most 5959999, which fits in an
		// int. Leading zeros are lost, so 00 min 05 s 007 ms gives 5007.
		SimpleDateFormat sdf      = new SimpleDateFormat("mmssSSS");
		String   dateTime = sdf.format(date);
        return Integer.parseInt(dateTime);
	}
	
	/**
	 * 获取当前时间
	 * @return
	 */
	public static String getDateTimeStr() {
		Date     date   = new Date();
		SimpleDateFormat sdf      = new SimpleDateFormat("yyyyMMddHHmmss");
		return  sdf.format(date);		
	}

	/**
	 * 获取当前时间
	 * @return
	 */
	public static String getTimestamp() {
		Date     date   = new Date();
		SimpleDateFormat sdf      = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		return  sdf.format(date);
	}

	/**
	 * 获取当前时间
	 * @return
	 */
	public static String getDateStr() {
		Date     date   = new Date();
		SimpleDateFormat sdf      = new SimpleDateFormat("yyMMddss");
		return  sdf.format(date);
	}

	/**
	 * 获取当前时间
	 * @return
	 */
	public static long getDateNumber() {
		Date     date   = new Date();
		// A 14-digit yyyyMMddHHmmss value exceeds the int range, which is why Long.parseLong is
		// used.
		SimpleDateFormat sdf      = new SimpleDateFormat("yyyyMMddHHmmss");
		return Long.parseLong(sdf.format(date));
	}

	/**
	 * 格式化时间戳
	 * @param timestamp
	 * @return
	 */
	public static String formatTimestamp(String timestamp) {
		String data = null;
		try {
			// Input must be the 17-digit form that getTimestamp produces. The output separates
			// milliseconds with a colon. Returns null if parsing fails.
			DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			long t = df.parse(timestamp).getTime();
			Date date = new Date(t);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			data = sdf.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 格式化日期
	 * @param date
	 * @return
	 */
	public static String formatDate(String date) {
		String data = null;
		try {
			// Parsing and then formatting with the same lenient pattern normalizes the text. A
			// single-digit month or day comes back zero-padded, and out-of-range fields roll over,
			// so month 13 becomes January of the next year.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			long t = df.parse(date).getTime();
			Date d1 = new Date(t);
			data = df.format(d1);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * 格式化时间
	 * @return
	 */
	public static String formatMonthDayTime(String date) {
		String data = null;
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long t = df.parse(date).getTime();
			Date d1 = new Date(t);
			// Keeps month, day, hour and minute and drops the year and seconds. Returns null when
			// the input does not match yyyy-MM-dd HH:mm:ss.
			DateFormat df1 = new SimpleDateFormat("MM-dd HH:mm");
			data = df1.format(d1);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 获取当前时间
	 * @return
	 */
	public static String getYearMonthDay() {
		Date     date   = new Date();
		SimpleDateFormat sdf      = new SimpleDateFormat("yyyy-MM-dd");
		return  sdf.format(date);		
	}
	
	/**
	 * 获取当前时间
	 * @return
	 */
	public static String getDate() {
		Date     date   = new Date();
		SimpleDateFormat sdf      = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return  sdf.format(date);		
	}
	
	/**
	 * 获取当前时间
	 * @return
	 */
	public static String getDateTime() {
		Date     date   = new Date();
		SimpleDateFormat sdf      = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		return  sdf.format(date);		
	}
	
	/**
	 * 计算两个时间的差值(毫秒)，解析失败返回-1
	 * @param startTime
	 * @param stopTime
	 * @return
	 */
	public static long date2Difference(String startTime, String stopTime) {
		// The pattern has whole-second precision, so any real difference is a multiple of 1000 and
		// cannot equal the -1 failure value. A stop time earlier than the start time gives a
		// negative result.
		long betweenDates = -1;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			long time1 = simpleDateFormat.parse(startTime).getTime();
			long time2 = simpleDateFormat.parse(stopTime).getTime();
			betweenDates = time2 - time1;

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return betweenDates;
	}

	/**
	 * 日期比较，如果A >= B，返回true
	 * @param firstTime
	 * @param secondTime
	 * @return
	 */
	public static boolean compare2Date(String firstTime, String secondTime) {
		//日期比较，如果A >= B，返回true
		boolean isThan = false;
		// Compares by calendar day only, because the pattern has no time fields. The same day
		// gives true, and a parse failure gives false.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			long time1 = simpleDateFormat.parse(firstTime).getTime();
			long time2 = simpleDateFormat.parse(secondTime).getTime();
			if (time2 <= time1) {
				isThan = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return isThan;
	}
	
	/**
	 * 如果A - B 超过随机选取的时间间隔，返回true
	 * @param newDateTime
	 * @param oldDateTime
	 * @return
	 */
	public static boolean eq2Date(String newDateTime, String oldDateTime) {
		boolean isThan = false;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			long time1 = simpleDateFormat.parse(newDateTime).getTime();
			long time2 = simpleDateFormat.parse(oldDateTime).getTime();
            // Each call draws a new threshold, so the same two times can give different answers.
            // For example, 10:05:00 against 10:00:00 differs by 300000 ms: the result is true if 1
            // or 3 minutes is drawn and false for 5, 7 or 9, because the test is strictly greater.
            int rand = (int) (Math.random() * TIMESTAMP.length);
            long timeStamp = TIMESTAMP[rand];
            BaseLog.log(TAG, "timeStamp:" + timeStamp);
            long interval = time1 - time2;
			if (interval > timeStamp) {
				isThan = true;
			}
            return isThan;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return isThan;
	}
	
	
	public static String get2TimeDifference(String dateTime1, String dateTime2){
		String dateDifference = "";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            long date1 = df.parse(dateTime1).getTime();
            long date2 = df.parse(dateTime2).getTime();
			
            long time = date2 - date1;
            
            // Branches are checked in order using truncated integer division. For example, 5000 ms
            // gives the fixed just-now label, 45000 ms gives 45 seconds, 150000 ms gives 2 minutes
            // and 10800000 ms gives 3 hours. Anything from 24 hours up falls through to the day
            // count. A parse failure returns an empty string.
            if(time / 1000 < 10 && time / 1000 >= 0){
            	dateDifference = "刚刚";
            }else if (time / 1000 < 60 && time / 1000 > 0) {
            	int second = (int) ((time % (1000 * 60)) / 1000);
            	dateDifference = second + "秒前";
			}else if (time / 1000 / 60 < 60 && time / 1000 / 60 > 0) {
	            int minute = (int) ((time % (1000 * 60 * 60)) / (1000 * 60));
	            dateDifference = minute + "分钟前";
			}else if (time / 1000 / 60 / 60 < 24 && time / 1000 / 60 / 60 >= 0) {
	            int hour = (int) (time / (1000 * 60 * 60));
	            dateDifference = hour + "小时前";
			}else {
				 int hour = (int) (time / (1000 * 60 * 60));
		         int days = hour / 24;
		         dateDifference = (days) + " 天前";
			}

        } catch (ParseException e) {
            e.printStackTrace();
        }
		return dateDifference;
	}

	public static String newsDate(String createTime){
		String showTime = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long create = sdf.parse(createTime).getTime();

			Calendar now = Calendar.getInstance();
			// 今天已过去的毫秒数
			long ms = (now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)) * 1000;
			long ms_now = now.getTimeInMillis();

			Date t = sdf.parse(createTime);
			// Times from today show HH:mm, the previous day shows the fixed yesterday label, and
			// older times show MM-dd. Any exception leaves the result null.
			if (ms_now - create < ms) {
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
				showTime = sdf1.format(t);
			}else if (ms_now - create < ms + 24 * 60 * 60 * 1000) {
				showTime =  "昨天";
			}else if (ms_now - create < ms + 48 * 60 * 60 * 1000) {
				SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd");
				showTime = sdf1.format(t);
			}else {
				SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd");
				showTime = sdf1.format(t);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return showTime;
	}
}
