/*
 * Hashes the string's UTF-8 bytes with MD5 and writes the 16-byte digest as 32 lowercase hex
 * characters, high nibble first for each byte.
 */
package com.dortenix.bbqunhu.util;

import java.security.MessageDigest;

public class BFMD5Util {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * MD5，32位小写十六进制（UTF-8）
	 * @param str
	 * @return
	 */
	public static String Md5(String str) {
		// A null str fails inside the try and comes out wrapped in a RuntimeException, like the
		// digest errors.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			char[] chars = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// The mask drops the sign bits that >> copies in for negative bytes: byte 0xAB
				// (-85) gives -6 & 0x0f = 10 and 0xB, so the characters are 'a' then 'b'.
				chars[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
				chars[i * 2 + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(chars);
		} catch (Exception e) {
			// MD5 与 UTF-8 在所有平台上都有
			throw new RuntimeException(e);
		}
	}
}
