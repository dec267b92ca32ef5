package com.belmero.echovoxx.util;

import android.util.Log;

import com.evsalia.thread.throttle.AdaptiveThrottle;

import java.util.concurrent.atomic.AtomicBoolean;

// Polling loop helper; the loop thread is started only once
// Only works with a single loop

public final class PollingLoop {

    private final static String logTag = PollingLoop.class.getSimpleName();

    private void sleep(long v) {
        try {
            Thread.sleep(v);
        } catch (InterruptedException e) {
            Log.w(logTag, e);
        }
    }

    /**
     * This class only ever sets running to true, so once started the thread loops for the life of
     * the process.
     */
    private void runLoop(AdaptiveThrottle throttle, AtomicBoolean pause) {
        while (running.get()) {
            throttle.reset();
            // While pause is false the thread only idles. While pause is true, throttle.update()
            // runs roughly once per millisecond.
            if (!pause.get()) {
                // Inactive: idle for a while before checking again
                sleep(28);
                continue;
            }
            try {
                while (pause.get()) {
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
    public synchronized void start3(final AdaptiveThrottle throttle, final AtomicBoolean pause) {
        if (running.get())
            return;

        running.set(true);

        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runLoop(throttle, pause);
            }
        });
        t.start();
    }

}
