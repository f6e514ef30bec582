package com.dortenix.bbqunhu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class BFBitmapUtil {

	/**
	 * 读取图片
	 * @param context
	 * @param uri
	 * @return 不是图片或读取失败时返回 null
	 */
	public static Bitmap getBitmap(Context context, Uri uri) {
		Bitmap bitmap = null;
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 把 uri 的内容复制到文件
	 * @param context
	 * @param uri 来源
	 * @param file 目标文件
	 * @return 是否成功
	 */
	public static boolean createFile(Context context, Uri uri, File file) {
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			OutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[1024 * 4];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.close();
			is.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 图片宽高，不解码像素
	 * @param context
	 * @param uri
	 * @return {宽, 高}，不是图片或读取失败时返回 null
	 */
	public static int[] getImageWidth2Height(Context context, Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream is = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			is.close();
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			return new int[] { options.outWidth, options.outHeight };
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 比屏幕宽的图片缩小到屏幕宽度（等比），压缩为 JPEG
	 * @param context
	 * @param uri
	 * @return 失败时返回 null
	 */
	public static byte[] getImageData(Context context, Uri uri) {
		int[] size = getImageWidth2Height(context, uri);
		if (size == null) {
			return null;
		}
		int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
		try {
			// 先按 2 的倍数缩小解码，宽度不小于屏幕宽
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (size[0] / (options.inSampleSize * 2) >= displayWidth) {
				options.inSampleSize *= 2;
			}
			InputStream is = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
			if (bitmap == null) {
				return null;
			}
			if (bitmap.getWidth() > displayWidth) {
				int height = (int) ((long) bitmap.getHeight() * displayWidth / bitmap.getWidth());
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, displayWidth, Math.max(height, 1), true);
				if (scaled != bitmap) {
					bitmap.recycle();
				}
				bitmap = scaled;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			bitmap.recycle();
			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
