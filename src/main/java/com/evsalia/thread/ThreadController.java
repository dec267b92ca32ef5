/*
 * Holds the shared thread and callback in static fields. stopThread requests a stop, waits up to
 * 128 ms for the thread to end, and clears the reference even if the wait failed.
 */
package com.evsalia.thread;

public final class ThreadController {

	private static final String logTag = ThreadController.class.getSimpleName();

	public static PollingThread thread = null;
    public static ThreadCallback callback = null;

	public static synchronized void stopThread() {
		if (thread != null) {
			try {
				if (thread.requestStop()) {
                    thread.join(128);
                }
			} catch (Exception ignored) {
			}
		}
		thread = null;
	}
}
