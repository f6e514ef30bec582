package com.dortenix.bbqunhu.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载图片到SD卡应用目录（与拍照、选图的文件同一目录），文件名为 name，SD卡不可用时失败。
 * 完成后给 handler 发 what 为 WHAT 的消息，arg1 为 1 表示成功、0 表示失败
 */
public class BFDownloadThread implements Runnable {

	public static final String TAG = BFDownloadThread.class.getName();
	public static final int WHAT = 1111;

	private Context context;
	private Handler handler;
	private String downUrl;
	private String name;

	public BFDownloadThread(Context context, Handler handler, String downUrl, String name) {
		this.context = context;
		this.handler = handler;
		this.downUrl = downUrl;
		this.name = name;
	}

	@Override
	public void run() {
		Message msg = new Message();
		msg.what = WHAT;
		File file = null;
		try {
			String sdPath = BFFileUtil.getSDPath();
			if (sdPath == null) {
				throw new IOException("SD card is not mounted");
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(downUrl).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			InputStream is = conn.getInputStream();
			String dir = sdPath + File.separator + context.getPackageName() + File.separator;
			file = BFFileUtil.createDirAndFile(dir, name);
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024 * 4];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
			msg.arg1 = 1;
		} catch (Exception e) {
			e.printStackTrace();
			msg.arg1 = 0;
			if (file != null) {
				file.delete();
			}
		}
		handler.sendMessage(msg);
	}
}
