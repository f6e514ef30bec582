/*
 * Records microphone audio to a file as AMR-NB, mono at 8 kHz, through one shared instance. start
 * creates, prepares and starts a fresh MediaRecorder, stop stops and releases it, and getAmplitude
 * reads the peak level while one exists. The volatile flags coordinate stop with a start still in
 * progress: stop touches the recorder only once isRun is set, and start checks isStop after
 * starting.
 */
package com.dortenix.bbqunhu.voice;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;

import com.dortenix.bbqunhu.core.BaseLog;

import java.io.File;

@SuppressLint("NewApi")
public class AudioRecorder {
	public static final String TAG = AudioRecorder.class.getName();

	private MediaRecorder recorder;
	private static AudioRecorder audioRecorder;
	private volatile boolean isRun = false;
	private volatile boolean isStop = false;

	// Amr audio attributes
	private static final int AUDIO_ENCODING_BITRATE = 4750;
	private static final int AUDIO_SAMPLING_RATE = 8000;
	private static final int AUDIO_CHANNELS = 1;

	/**
	 * Creates the instance on first call and returns that same one afterwards.
	 */
	public static AudioRecorder getMediaRecorderInstance() {
		if (audioRecorder == null) {
			audioRecorder = new AudioRecorder();
		}
		return audioRecorder;
	}

	private AudioRecorder() {
		BaseLog.log(TAG, "AudioRecorder()");
	}

	private void initMediaRecorder(File f) throws Exception {

		recorder = new MediaRecorder();
		recorder.setAudioChannels(AUDIO_CHANNELS);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
		recorder.setAudioEncodingBitRate(AUDIO_ENCODING_BITRATE);
		recorder.setOutputFile(f.toString());
		// prepare has to follow every setter and precede start, or MediaRecorder rejects the
		// calls.
		recorder.prepare();
		recorder.start();
	}

	public void start(File f) {
		try {
			isRun = false;
			isStop = false;
			BaseLog.log(TAG, "start(),f:" + f.toString());
			initMediaRecorder(f);
			// A stop that arrived while setup ran found isRun false and left the recorder alone,
			// so it is torn down here.
			if (isStop) {
				try {
					recorder.stop();
				} finally {
					recorder.release();
					recorder = null;
				}
				BaseLog.log(TAG, "start(),stop");
			}
			isRun = true;
			BaseLog.log(TAG, "start(),end");
		} catch (Exception e) {
			e.printStackTrace();
			// Releasing a partly set-up recorder and nulling it makes stop and getAmplitude see no
			// recorder.
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
		}
	}

	public void stop() {
		BaseLog.log(TAG, "stop(),recorder," + recorder + ",isRun:" + isRun);
		try {
			isStop = true;
			if (recorder != null && isRun) {
				// stop() throws when no audio was captured yet, e.g. right after start; the
				// recorder is released all the same.
				try {
					recorder.stop();
				} finally {
					recorder.release();
					recorder = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public double getAmplitude() {
		BaseLog.log(TAG, "getAmplitude(),recorder:" + recorder);
		if (recorder != null) {
			// MediaRecorder reports the peak since the previous call, so each read resets it;
			// returns 0 when no recorder exists.
			return recorder.getMaxAmplitude();
		} else {
			return 0;
		}
	}
}
