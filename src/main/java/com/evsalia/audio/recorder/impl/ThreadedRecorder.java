/*
 * Records to a file on a RecordingThread, with one worker at a time. start stops any existing
 * worker, then builds a new one from the stored sample rate, delay, gains, playback flag and
 * callbacks. stop asks the worker to end, waits briefly and forgets it.
 */
package com.evsalia.audio.recorder.impl;

import android.util.Log;

import com.evsalia.audio.ErrorListener;
import com.evsalia.observable.MutableValue;
import com.evsalia.observable.Settable;
import com.evsalia.observable.Value;
import com.evsalia.recorder.RecordingThread;

import java.io.File;

public class ThreadedRecorder implements Recorder {
	private static final String tag = ThreadedRecorder.class.getSimpleName();

	private final File file;
	private final int sampleRate;
	private final int delayMs;
	private final Settable<Boolean> recordingStatus;
	private final Value<Float> outputGain;
	private final Value<Float> inputGain;
	private final Value<Boolean> playbackEnabled;
	private final MutableValue<ErrorListener> errorListener;
	private final Settable<Integer> durationCallback;
	/**
	 * Null when idle. It is not guarded by a lock, so start and stop expect a single calling
	 * thread.
	 */
	private RecordingThread worker = null;

	public ThreadedRecorder(File file, int sampleRate, int delayMs, Settable<Boolean> recordingStatus, Value<Float> outputGain, Value<Float> inputGain, Value<Boolean> playbackEnabled, MutableValue<ErrorListener> errorListener, Settable<Integer> durationCallback) {
		this.file = file;
		this.sampleRate = sampleRate;
		this.delayMs = delayMs;
		this.recordingStatus = recordingStatus;
		this.outputGain = outputGain;
		this.inputGain = inputGain;
		this.playbackEnabled = playbackEnabled;
		this.errorListener = errorListener;
		this.durationCallback = durationCallback;
	}

	@Override
	public void start() {
		if (worker != null) {
			stop();
		}
		worker = new RecordingThread(file,recordingStatus,playbackEnabled,delayMs,sampleRate,outputGain,inputGain,durationCallback);
		// The listener holder itself is passed, not its current value.
		worker.setErrorListener(errorListener);
		worker.start();
	}

	@Override
	public void stop() {
		if (worker == null) {
			return;
		}
		try {
			// The join happens only when requestStop reports true, and it waits at most 16 ms, so
			// the thread may still be running after stop returns.
			if (worker.requestStop()) {
				worker.join(16);
			}
			Log.d(tag, "Stopped");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Cleared even when stopping threw, so the next start always creates a fresh worker.
		worker = null;
	}
}
