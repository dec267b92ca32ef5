/*
 * Hooks PollingThread runs after its loop ends, onLoopFinished first, then onCleanup.
 */
package com.evsalia.thread;

public interface ThreadCallback {

    void onLoopFinished();
    void onCleanup();
}
