/*
 * Downloads downUrl with an HTTP GET into a file in dir named by the MD5 of the URL, then posts
 * exactly one Message with what = WHAT to the handler. On success arg1 is 1, arg2 is the list
 * position and obj is the MessageBean with its file path set. On any exception arg1 is 0 and the
 * partial file is deleted. run does the blocking network and disk work, and the handler delivers
 * the result on its own looper's thread.
 */
package com.dortenix.bbqunhu.activity.message;

import android.os.Handler;
import android.os.Message;

import com.dortenix.bbqunhu.bean.MessageBean;
import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.util.BFFileUtil;
import com.dortenix.bbqunhu.util.BFMD5Util;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread implements Runnable{

	public static final String TAG = DownloadThread.class.getName();
	public static final int WHAT = 100;

	private MessageBean message;
	private int position;
	private Handler handler;
	private String downUrl;
	private String dir;
	
	public DownloadThread(MessageBean message, int position, Handler handler, String downUrl, String dir)
	{
		this.message = message;
		this.position = position;
		this.handler = handler;
		this.downUrl = downUrl;
		this.dir = dir;
	}
	
	@Override
	public void run() {
		Message msg = new Message();
		msg.what = WHAT;
		// Declared outside the try so the catch block can delete a partly written file; it stays
		// null if the failure comes before the file is created.
		File file = null;
		try
		{
			BaseLog.log(TAG, "run(),downUrl:" + downUrl);
			URL url = new URL(downUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			int length = conn.getContentLength();
			file = BFFileUtil.createDirAndFile(dir, BFMD5Util.Md5(downUrl));
			
			// The file is preallocated to the reported content length (emptied when the reply
			// reports none, -1, as a chunked one) and opened with "rwd", so every write reaches
			// storage before returning.
			RandomAccessFile f = new RandomAccessFile(file, "rwd");
			f.setLength(Math.max(length, 0));
			
			InputStream inputStream = conn.getInputStream();
			byte[] buffer = new byte[1024 * 4];
			int len = 0;
			while((len = inputStream.read(buffer)) != -1)
			{
				f.write(buffer, 0, len);
			}
			
			f.close();
			inputStream.close();
			msg.arg1 = 1;
			msg.arg2 = position;
			message.setFile(file.toString());
			msg.obj = message;
		}catch(Exception e){
			e.printStackTrace();
			// On failure arg2 stays 0 and obj stays null, so the receiver gets no row position or
			// bean with the message.
			msg.arg1 = 0;
			if(file != null)
			{
				file.delete();
			}
		}
		handler.sendMessage(msg);
	}

}
