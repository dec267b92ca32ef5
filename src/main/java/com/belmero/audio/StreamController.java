/*
 * Owns four AudioBuffers that share one config and an active flag, and starts a single Runner with
 * the controller itself as argument.
 */
package com.belmero.audio;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class StreamController {
    public final AudioBuffer[] buffers;
    public final AtomicBoolean active = new AtomicBoolean(false);
    public final StreamConfig config;
    private static final String TAG = StreamController.class.getSimpleName();
    private Runner runner;

    public StreamController(StreamConfig config) {
        this.config = config;
        buffers = new AudioBuffer[4];
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = new AudioBuffer(config);
        }
    }

    public synchronized void start() {
        // runner is never cleared here, so only the first start per controller launches one; later
        // calls only log.
        if (runner != null) {
            Log.w(TAG, "Already running");
        } else {
            runner = new Runner();
            runner.start(this);
        }
    }
}
