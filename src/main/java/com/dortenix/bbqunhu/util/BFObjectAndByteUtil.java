/*
 * Converts an object to Java serialization bytes and back with object streams. Both methods print
 * any failure and return null instead of throwing, so callers must check the result for null.
 */
package com.dortenix.bbqunhu.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象与字节数组互转，对象需实现 Serializable 接口
 */
public class BFObjectAndByteUtil {

	/**
	 * 对象转字节数组
	 * @param obj
	 * @return 失败时返回 null
	 */
	public static byte[] toByteArray(Object obj) {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			// Flushing first pushes the object stream's buffered block data into bos; without it
			// the copied array could miss the end of the object.
			oos.flush();
			bytes = bos.toByteArray();
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * 字节数组转对象
	 * @param bytes
	 * @return 失败时返回 null
	 */
	public static Object toObject(byte[] bytes) {
		Object obj = null;
		try {
			// A null or malformed array, or a class this process cannot load, ends in the catch
			// and yields null.
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			obj = ois.readObject();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
}
