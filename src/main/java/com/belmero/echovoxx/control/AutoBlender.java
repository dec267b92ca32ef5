package com.belmero.echovoxx.control;

import android.os.SystemClock;

import com.belmero.echovoxx.audio.MainAudioSource;

/**
 * Turns the knob continuously in the positive direction while running.
 */
public class AutoBlender {

    /**
     * Static, so every AutoBlender shares it and start() never spawns a second thread while one is
     * set.
     */
    private static BlendThread thread = null;

    private final AutoBlendController controller;
    private final MainAudioSource source;

    AutoBlender(AutoBlendController controller, MainAudioSource source) {
        this.controller = controller;
        this.source = source;
    }

    public synchronized void start() {
        setActive(true);
        if(thread == null) {
            thread = new BlendThread();
            thread.start();
        }
    }

    synchronized void setActive(boolean value) {
    }

    public synchronized void stop() {
        setActive(false);
        if(thread != null) {
            // The thread exits at its next loop check; stop() does not wait for it.
            thread.running = false;
            thread = null;
        }
    }

    public synchronized boolean isRunning() {
        return (thread != null);
    }

    private class BlendThread extends Thread {

        volatile boolean running = true;

        @Override
        public void run() {
            // Angle steps come from elapsed real time, so the speed does not depend on how often
            // the loop runs.
            long timeA = SystemClock.elapsedRealtime();
            long timeB = timeA;
            long elapsed = 0;
            double angle = 0;
            float speed;
            while(running) {
                // read speed mod
                speed = (0.05f + source.shuffleSpeed.getValue() * 0.95f);
                // get new time
                timeB = SystemClock.elapsedRealtime();
                // get the current angle
                angle = controller.knob.getAngle();
                // determine our elapsed time
                elapsed += (timeB - timeA);
                // advance the angle in steps of 10 ms
                while(elapsed > 10) {
                    // consume one step
                    elapsed -= 10;
                    // determine the new angle
                    angle += 14.4d * speed;
                    // Each 10 ms step adds 14.4 * speed degrees, with speed = 0.05 + 0.95 *
                    // source speed. A source speed of 1 gives 1440 degrees a second, and 0 gives
                    // 72. Leftover time of up to 10 ms carries into the next pass.
                    if(angle > 360d) {
                        angle = angle - 360d;
                    }
                    if(angle < 0d) {
                        angle = 360d - angle;
                    }
                }
                // set the angle
                controller.knob.setAngle((float)angle);
                // wait a moment
                try {
                    // Short pause between knob updates.
                    Thread.sleep(5);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
                // carry the time over
                timeA = timeB;
            }
        }
    }
}
