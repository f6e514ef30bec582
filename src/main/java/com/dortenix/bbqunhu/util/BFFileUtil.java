package com.dortenix.bbqunhu.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class BFFileUtil {

	/**
	 * 获取SD卡路径
	 * @return SD卡不可用时返回 null
	 */
	public static String getSDPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	/**
	 * 创建目录（含上级目录）及其中的文件，文件已存在时直接返回
	 * @param dir
	 * @param fileName
	 * @return
	 */
	public static File createDirAndFile(String dir, String fileName) {
		File d = new File(dir);
		if (!d.exists()) {
			d.mkdirs();
		}
		File file = new File(d, fileName);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * 删除目录及其中的所有文件
	 * @param dir
	 */
	public static void deleteDirAndFiles(File dir) {
		if (dir == null || !dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteDirAndFiles(f);
			}
		}
		dir.delete();
	}

	/**
	 * 目录大小(MB)
	 * @param dir
	 * @return
	 */
	public static double getDirSizeMB(File dir) {
		return getSize(dir) / 1024.0 / 1024.0;
	}

	private static long getSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getSize(f);
			}
		}
		return size;
	}

	/**
	 * 服务器图片的小图地址：在扩展名前加 _small，如 a/b.jpg 为 a/b_small.jpg
	 * @param path 原图地址
	 * @return
	 */
	public static String getSmallImage(String path) {
		if (path == null) {
			return null;
		}
		int dot = path.lastIndexOf('.');
		if (dot <= path.lastIndexOf('/')) {
			return path + "_small";
		}
		return path.substring(0, dot) + "_small" + path.substring(dot);
	}
}
