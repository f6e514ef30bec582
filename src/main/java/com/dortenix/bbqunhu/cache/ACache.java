/*
 * File-backed key-value cache under the app's cache directory, where each key is used directly as
 * a file name. Byte arrays are written as they are, and Serializable objects pass through Java
 * serialization first. Reads return null when the file is missing or cannot be read, so callers
 * must treat null as a miss. A write replaces any earlier file for the same key.
 */
package com.dortenix.bbqunhu.cache;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 本地缓存: 每个key对应应用缓存目录下ACache文件夹中的一个文件, 应用重启后数据仍在
 */
public class ACache {
	private static final String CACHE_NAME = "ACache";

	private File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
		// mkdirs leaves an existing folder untouched, and its result is not checked.
		cacheDir.mkdirs();
	}

	/**
	 * 获取缓存实例
	 */
	public static ACache get(Context ctx) {
		// Each call builds a new instance over the same folder, so instances share data through
		// the files and not through memory.
		return new ACache(new File(ctx.getCacheDir(), CACHE_NAME));
	}

	/**
	 * 保存byte数据
	 */
	public void put(String key, byte[] value) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(cacheDir, key));
			out.write(value);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	/**
	 * 保存序列化对象
	 */
	public void put(String key, Serializable value) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// The object is fully serialized into memory first, so a serialization failure writes
			// nothing.
			oos.writeObject(value);
			oos.close();
			put(key, baos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取byte数据, 没有缓存时返回null
	 */
	public byte[] getAsBinary(String key) {
		File file = new File(cacheDir, key);
		if (!file.exists()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			// read may return fewer bytes than asked for, so the loop goes on until the buffer is
			// full or the stream ends.
			while (off < data.length) {
				int n = in.read(data, off, data.length - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * 读取序列化对象, 没有缓存或无法读取时返回null
	 */
	public Object getAsObject(String key) {
		byte[] data = getAsBinary(key);
		if (data == null) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			Object object = ois.readObject();
			ois.close();
			return object;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 删除缓存
	 */
	public boolean remove(String key) {
		return new File(cacheDir, key).delete();
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
