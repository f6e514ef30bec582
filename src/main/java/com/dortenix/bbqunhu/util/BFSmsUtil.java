/*
 * Sends one text to every number in the list through the default SmsManager. The text is split
 * once with divideMessage, and multipart sending is used only when the split gives more than one
 * part.
 */
package com.dortenix.bbqunhu.util;

import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

public class BFSmsUtil {

	/**
	 * 发送短信，超长内容拆分为多条
	 * @param phoneNums 电话号码组
	 * @param content 短信内容
	 */
	public static void sendSMS(List<String> phoneNums, String content) {
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(content);
		for (String phoneNum : phoneNums) {
			if (parts.size() > 1) {
				smsManager.sendMultipartTextMessage(phoneNum, null, parts, null, null);
			} else {
				smsManager.sendTextMessage(phoneNum, null, content, null, null);
			}
		}
	}
}
