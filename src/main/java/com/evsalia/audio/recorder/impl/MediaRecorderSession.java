package com.evsalia.audio.recorder.impl;

import android.media.MediaRecorder;
import android.os.SystemClock;

import com.evsalia.audio.ErrorListener;
import com.evsalia.observable.MutableValue;
import com.evsalia.observable.Settable;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MediaRecorderSession implements Recorder {
	private final File file;
	private final Settable<Boolean> recordingStatus;
	private final MutableValue<ErrorListener> errorListener;
	private final Object lock = new Object();
	private volatile com.evsalia.recording.AudioRecorder recorder = null;
	private final Settable<Integer> durationCallback;
	private Timer timer;

	public MediaRecorderSession(File file, Settable<Boolean> recordingStatus, MutableValue<ErrorListener> errorListener, Settable<Integer> durationCallback) {
		this.file = file;
		this.recordingStatus = recordingStatus;
		this.errorListener = errorListener;
		this.durationCallback = durationCallback;
	}

	/**
	 * Clears state, then posts false on a new thread that waits for lock. The notification cannot
	 * interleave with the true sent inside start's locked block, and is dropped once a newer start
	 * has set a recorder.
	 */
	private void notifyStoppedAndReset() {
		recorder = null;
		cancelTimer();
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (recorder == null) {
						recordingStatus.setValue(false);
					}
				}
			}
		}).start();
	}

	/**
	 * Cancel failures are swallowed so that stop and error paths always finish.
	 */
	private void cancelTimer() {
		if (timer == null) {
			return;
		}
		try {
			timer.cancel();
			timer = null;
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Synchronized so a restart cannot overlap with stop. The error listener is read once here, so
	 * later changes to errorListener do not reach this recorder.
	 */
	@Override
	public synchronized void start() {
		if (recorder != null) {
			stop();
		}
		recorder = new com.evsalia.recording.AudioRecorder();
		recorder.setErrorListener(errorListener.getValue());
		synchronized (lock) {
			final boolean started = this.recorder.start(this.file, new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder mediaRecorder, int what, int extra) {
					notifyStoppedAndReset();
				}
			});
			// Duration is reported every 250 ms from start, as elapsed milliseconds.
			final long startedAtTime = SystemClock.elapsedRealtime();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (recorder == null) {
						cancelTimer();
					} else if (durationCallback != null) {
						durationCallback.setValue((int) (SystemClock.elapsedRealtime() - startedAtTime));
					}
				}
			}, 250, 250);
			// True is only signalled on a successful start; a failed start leaves the callback
			// untouched.
			if (started) {
				recordingStatus.setValue(true);
			}
		}
	}

	@Override
	public synchronized void stop() {
		if (recorder == null) {
			return;
		}
		// Stop or release failures are only printed; the session is cleared either way.
		try {
			recorder.stop();
			recorder.release();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		recorder = null;
		notifyStoppedAndReset();
	}
}
