/*
 * Moves the shared knob toward random multiples of 60 degrees, choosing a new target once the
 * angle lies inside the 60-degree arc between the target and the next multiple of 60 in the
 * direction of travel. One static thread serves every instance; start creates it only when none is
 * held. Each pass turns elapsed time into 10 ms steps of 14.4 × speed degrees and writes the angle
 * back to the knob.
 */
package com.belmero.echovoxx.control;

import android.os.SystemClock;

import com.belmero.echovoxx.audio.MainAudioSource;

import java.util.Random;

public class ShuffleController {

    /**
     * Every target is a multiple of 60, so a target and the bound offsetAngle derives from it are
     * 60 apart before wrapping.
     */
    private static final int[] targets = new int[] { 0, 60, 120, 180, 240, 300 };

    private static ShuffleThread thread = null;

    private final AutoBlendController controller;
    private final MainAudioSource source;

    ShuffleController(AutoBlendController controller, MainAudioSource source) {
        this.controller = controller;
        this.source = source;
    }

    public synchronized void start() {
        setActive(true);
        if(thread == null) {
            thread = new ShuffleThread();
            thread.start();
        }
    }

    synchronized void setActive(boolean value) {

    }

    /**
     * Clears the flag instead of interrupting, so the thread finishes its current pass, including
     * the 5 ms sleep, before exiting.
     */
    public synchronized void stop() {
        setActive(false);
        if(thread != null) {
            thread.running = false;
            thread = null;
        }
    }

    public synchronized boolean isRunning() {
        return (thread != null);
    }

    private class ShuffleThread extends Thread {

        volatile boolean running = true;
        final Random random = new Random();

        int pickTarget() {
            return targets[random.nextInt(targets.length)];
        }

        /**
         * Compares the distance up to the target with the distance down, both measured around the
         * circle, and returns the direction of the longer one, 1 meaning increasing angle; ties
         * return -1. Angle 10 and target 60 give 50 up against 310 down, so -1.
         */
        int direction(double angle, double target) {
            double delta;
            if(angle < target) {
                delta = target - angle;
                if(delta > (360d - target + angle)) {
                    return 1;
                } else {
                    return -1;
                }
            } else {
                delta = 360d - angle + target;
                if(delta > (angle - target)) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }

        /**
         * Adds offset × 60 to base and wraps once; only offsets of ±1 and bases from targets reach
         * here, so one wrap suffices: offsetAngle(300, 1) is 0 and offsetAngle(0, -1) is 300.
         */
        int offsetAngle(int base, int offset) {
            int value = (offset * 60) + base;
            if(value >= 360) {
                value -= 360;
            }
            if(value < 0) {
                value = 360 + value;
            }
            return value;
        }

        @Override
        public void run() {
            long timeA = SystemClock.elapsedRealtime(), timeB;
            long elapsed = 0;
            double angle;
            float speed;
            int left, right;
            // pick the first target
            int target = pickTarget();
            // the direction to travel in
            int direction = direction(controller.knob.getAngle(), target);
            // the neighbouring bound
            right = offsetAngle(target, direction);
            // order the bounds
            if(target > right) {
                // Orders target and bound into left < right: angle 200 with target 120 gives
                // direction 1 and bound 180, so the arc is 120 to 180, entered only after the
                // angle rises past 360, wraps and passes 120.
                left = right;
                right = target;
            } else {
                left = target;
            }
            // the bounds 0 and 300 stand for the wrapped arc from 300 to 360
            if(right - left > 60) {
                left = right;
                right = 360;
            }
            // main loop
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
                    angle += (14.4d * direction) * speed;
                    if(angle > 360d) {
                        angle = angle - 360d;
                    }
                    if(angle < 0d) {
                        angle = 360d + angle;
                    }
                    // pick a new target once the angle is between the bounds
                    if(angle > left && angle < right) {
                        // determine new target
                        right = pickTarget();
                        // get new direction
                        direction = direction(angle, right);
                        // get the neighbouring bound
                        int offset = offsetAngle(right, direction);
                        // order the bounds
                        if(right > offset) {
                            left = offset;
                        } else {
                            left = right;
                            right = offset;
                        }
                        if(right - left > 60) {
                            left = right;
                            right = 360;
                        }
                    }
                }
                // set the angle
                controller.knob.setAngle((float)angle);
                // wait a moment
                try {
                    // The pause lets elapsed grow across passes; a step runs only once more than
                    // 10 ms has built up, and the remainder carries over.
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
