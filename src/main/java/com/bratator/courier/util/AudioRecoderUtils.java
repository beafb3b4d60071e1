/*
 * startRecord sets up a MediaRecorder for AMR-NB into a file named by timestamp inside the
 * constructor's folder. It then starts a 100 ms loop, updateMicStatus, that reports loudness and
 * elapsed time on the main thread until stopRecord removes it. stopRecord releases the recorder,
 * deletes the file when stop fails, and otherwise passes the path to onStop. mMediaRecorder is the
 * shared state: null means idle, and both the loop and stopRecord check it.
 */
package com.bratator.courier.util;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to an AMR file, reporting its loudness and length while it runs.
 */
public class AudioRecoderUtils {

	public interface OnAudioStatusUpdateListener {
		/** db: loudness in decibels; time: ms recorded so far. */
		void onUpdate(double db, long time);

		/** filePath: the finished recording. */
		void onStop(String filePath);
	}

	private static final String TAG = "AudioRecoderUtils";
	private static final int SPACE = 100; // ms between updates

	private String filePath;
	private String folderPath;
	private MediaRecorder mMediaRecorder;
	private long startTime;
	private OnAudioStatusUpdateListener audioStatusUpdateListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			updateMicStatus();
		}
	};

	public AudioRecoderUtils() {
		// The default folder is "record" under external storage, with a trailing slash because
		// file names are appended to the path directly.
		this(Environment.getExternalStorageDirectory() + "/record/");
	}

	/**
	 * The argument is a folder path; without a trailing separator, each file name is joined onto
	 * the folder's own name.
	 */
	public AudioRecoderUtils(String filePath) {
		File path = new File(filePath);
		if (!path.exists()) {
			path.mkdirs();
		}
		this.folderPath = filePath;
	}

	public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener audioStatusUpdateListener) {
		this.audioStatusUpdateListener = audioStatusUpdateListener;
	}

	public void startRecord() {
		if (mMediaRecorder == null) {
			mMediaRecorder = new MediaRecorder();
		}
		try {
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// Each start writes a new file named by the current time in ms.
			filePath = folderPath + System.currentTimeMillis() + ".amr";
			mMediaRecorder.setOutputFile(filePath);
			// Caps a single recording at 600000 ms, which is 10 minutes.
			mMediaRecorder.setMaxDuration(1000 * 60 * 10);
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			// The start time is taken after start(), so reported times begin near zero.
			startTime = System.currentTimeMillis();
			updateMicStatus();
		} catch (IllegalStateException | IOException e) {
			// On failure the update loop is cancelled and the recorder released and nulled, so a
			// later stopRecord returns 0 and onStop is not called.
			Log.i(TAG, "call startAmr(File mRecAudioFile) failed!" + e.getMessage());
			mHandler.removeCallbacks(mUpdateMicStatusTimer);
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	/** Stops recording and hands over the file; returns the length in ms. */
	public long stopRecord() {
		// Returns 0 when nothing is recording, including after a failed start.
		if (mMediaRecorder == null) {
			return 0L;
		}
		// The length is wall-clock ms measured before stopping.
		long time = System.currentTimeMillis() - startTime;
		mHandler.removeCallbacks(mUpdateMicStatusTimer);
		boolean stopped = true;
		try {
			// MediaRecorder.stop throws a RuntimeException when no valid audio was received, for
			// example when called right after start; the file is then deleted and 0 returned.
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			Log.i(TAG, "stop failed: " + e.getMessage());
			stopped = false;
		}
		mMediaRecorder.reset();
		mMediaRecorder.release();
		mMediaRecorder = null;
		if (!stopped) {
			new File(filePath).delete();
			return 0L;
		}
		if (audioStatusUpdateListener != null) {
			audioStatusUpdateListener.onStop(filePath);
		}
		return time;
	}

	private void updateMicStatus() {
		if (mMediaRecorder != null) {
			// getMaxAmplitude gives the peak since the previous call, so each update covers
			// roughly the last 100 ms. For example, 1000 gives 20*log10(1000)=60 dB, while 0 or 1
			// give 0.
			double ratio = (double) mMediaRecorder.getMaxAmplitude();
			double db = 0;
			if (ratio > 1) {
				db = 20 * Math.log10(ratio);
			}
			if (audioStatusUpdateListener != null) {
				audioStatusUpdateListener.onUpdate(db, System.currentTimeMillis() - startTime);
			}
			// Reschedules itself while a recorder exists; stopRecord and the failed-start path
			// remove the pending run.
			mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
		}
	}
}
