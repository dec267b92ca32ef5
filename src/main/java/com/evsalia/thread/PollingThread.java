/*
 * Background-priority thread that sleeps in 39 ms steps until requestStop sets its flag. It then
 * calls the callback's onLoopFinished and then onCleanup, each in its own try, so a failure in the
 * first does not skip the second. The callback is copied from ThreadController.callback when the
 * thread object is constructed, so it must be set before that.
 */
package com.evsalia.thread;

import android.os.Process;
import android.util.Log;

final class PollingThread extends Thread {

	private static final String logTag = PollingThread.class.getSimpleName();

    /**
     * Read once at construction; later changes to ThreadController.callback do not reach this
     * thread.
     */
    private ThreadCallback callback = ThreadController.callback;

	private boolean stopped;

	private void waitInterval() {
		try {
			Thread.sleep(39);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void onStart() {
	}

	private void onStop() {
	}

	/**
	 * Returns true only for the call that actually sets the flag; later calls return false.
	 */
	public final synchronized boolean requestStop() {
		boolean requested = !stopped;
		if (stopped) {
            Log.d(logTag, "cannot close, thread is stopped");
        } else {
			Log.d(logTag, "close");
			stopped = true;
		}
		return requested;
	}

	public final synchronized boolean isStopped() {
		return stopped;
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		onStart();
		// isStopped is synchronized like requestStop, so a stop set from another thread is seen
		// here.
		while (!isStopped()) {
			waitInterval();
        }
		onStop();
		try {
            if (callback != null) {
                callback.onLoopFinished();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		try {
            if (callback != null) {
                callback.onCleanup();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
}
