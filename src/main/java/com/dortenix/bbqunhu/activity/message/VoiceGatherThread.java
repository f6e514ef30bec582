/*
 * Records into the given file on its own thread. Until stopMe is called, it posts the recorder's
 * amplitude to the handler every 500 ms as a Double under WHAT_VOLUME. stopMe sets the volatile
 * flag, interrupts the sleep and stops the recorder, so run leaves its loop within one interval.
 * The file stays with the caller, who reads it back through getFile.
 */
package com.dortenix.bbqunhu.activity.message;

import android.os.Handler;
import android.os.Message;

import com.dortenix.bbqunhu.core.BaseLog;
import com.dortenix.bbqunhu.voice.AudioRecorder;

import java.io.File;

/**
 * 录音线程：把声音录进文件，录音期间每半秒把音量（Double）以what 101报给界面，两次为一秒。
 */
public class VoiceGatherThread extends Thread {
	public static final String TAG = VoiceGatherThread.class.getName();
	public static final int WHAT_VOLUME = 101;
	private static final int INTERVAL = 500;

	private File file;
	private Handler handler;
	private AudioRecorder audioRecorder;
	private volatile boolean stop = false;

	public VoiceGatherThread(File file, Handler handler, AudioRecorder audioRecorder) {
		this.file = file;
		this.handler = handler;
		this.audioRecorder = audioRecorder;
	}

	@Override
	public void run() {
		BaseLog.log(TAG, "run(),file:" + file);
		audioRecorder.start(file);
		// stopMe() before start() reset the recorder's flags
		if (stop) {
			audioRecorder.stop();
		}
		while (!stop) {
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				break;
			}
			// Checked again after waking, so no volume is posted once stopMe has been called.
			if (stop) {
				break;
			}
			Message msg = new Message();
			msg.what = WHAT_VOLUME;
			msg.obj = Double.valueOf(audioRecorder.getAmplitude());
			handler.sendMessage(msg);
		}
	}

	/**
	 * 停止录音，文件留给调用者
	 */
	public void stopMe() {
		stop = true;
		interrupt();
		audioRecorder.stop();
	}

	public File getFile() {
		return file;
	}
}
