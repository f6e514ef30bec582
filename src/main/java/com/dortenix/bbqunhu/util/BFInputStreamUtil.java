package com.dortenix.bbqunhu.util;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BFInputStreamUtil {

	/**
	 * 读取 content:// 或 file:// 的内容
	 * @param context
	 * @param uri
	 * @return
	 * @throws IOException
	 */
	public static byte[] Uri2Bytes(Context context, Uri uri) throws IOException {
		InputStream is = context.getContentResolver().openInputStream(uri);
		if (is == null) {
			throw new IOException("can not open " + uri);
		}
		return inputStream2byte(is);
	}

	/**
	 * 直接读取文件路径（可带 file:// 前缀）
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public static byte[] Uri2Bytes(String path) throws IOException {
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		}
		return inputStream2byte(new FileInputStream(path));
	}

	/**
	 * 读完输入流并关闭
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static byte[] inputStream2byte(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024 * 4];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			return bos.toByteArray();
		} finally {
			is.close();
		}
	}
}
