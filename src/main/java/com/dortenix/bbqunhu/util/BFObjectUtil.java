/*
 * Delegates to BFObjectAndByteUtil.toByteArray, so it also returns null when serialization fails.
 */
package com.dortenix.bbqunhu.util;

public class BFObjectUtil {

	/**
	 * 对象转字节数组，同 BFObjectAndByteUtil.toByteArray
	 * @param obj
	 * @return
	 */
	public static byte[] objectToByteArray(Object obj) {
		return BFObjectAndByteUtil.toByteArray(obj);
	}
}
