package com.belmero.echovoxx.util;

import android.util.Log;

import com.evsalia.thread.throttle.AdaptiveThrottle;

import java.util.concurrent.atomic.AtomicBoolean;

// Polling loop helper; the loop thread is started only once
// Only works with a single loop

public final class PollingLoop {

    private final static String logTag = PollingLoop.class.getSimpleName();

    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Log.w(logTag, e);
        }
    }

    /**
     * This class only ever sets running to true, so once started the thread loops for the life of
     * the process.
     */
    private void runLoop(AdaptiveThrottle throttle, AtomicBoolean active) {
        while (running.get()) {
            throttle.reset();
            // While active is false the thread only idles. While active is true, throttle.update()
            // runs roughly once per millisecond.
            if (!active.get()) {
                // Inactive: idle for a while before checking again
                sleep(28);
                continue;
            }
            try {
                while (active.get()) {
                    throttle.update();
                    sleep(1);
                }
            } catch (Throwable t) {
                Log.w(logTag, t);
            }
        }
    }


    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * The lock plus this check mean repeated calls never start a second thread. Arguments from
     * later calls are ignored.
     */
    public synchronized void start(final AdaptiveThrottle throttle, final AtomicBoolean active) {
        if (running.get())
            return;

        running.set(true);

        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runLoop(throttle, active);
            }
        });
        t.start();
    }

}
