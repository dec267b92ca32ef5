/*
 * Feeds random audio blocks into a reverb target at an adaptive rate. Each update call checks
 * whether minIntervalMillis plus the length of the last dispatched block has passed. If so, it
 * takes a random block from the source and hands it, with the current gain, to EffectDispatcher.
 * reset sets the baseline time; before it, lastCheckTime is 0, so the first update passes at once.
 */
package com.evsalia.thread.throttle;

import android.os.SystemClock;

import com.belmero.audio.AudioBuffer;
import com.belmero.audio.ShortBlock;
import com.belmero.echovoxx.EffectDispatcher;
import com.belmero.echovoxx.util.FloatValue;
import com.belmero.echovoxx.reverb.ReverbHolder;
import com.evsalia.audio.player.AudioPlayer2;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AdaptiveThrottle {

    private final AudioBuffer source;
    private final ReverbHolder target;

    /**
     * Atomic, so another thread can change the interval or switch the throttle off while update
     * runs.
     */
    public final AtomicInteger minIntervalMillis = new AtomicInteger(25);
    public final AtomicBoolean enabled = new AtomicBoolean(true);

    private long lastCheckTime;
    private long nextDelayMillis;
    private final FloatValue gain = new FloatValue(1f);

    public AdaptiveThrottle(ReverbHolder target, AudioBuffer source) {
        this.source = source;
        this.target = target;
    }

    public void reset() {
        lastCheckTime = SystemClock.elapsedRealtime();
        nextDelayMillis = 0L;
    }

    public void setGain(float newGain) {
        gain.setValue(newGain);
    }

    public void update() {
        if (enabled.get()) {
            long now = SystemClock.elapsedRealtime();
            // Example: with a 25 ms minimum and a last block of 0.5 s, the next dispatch comes 525
            // ms after the previous check.
            if (now - lastCheckTime >= minIntervalMillis.get() + nextDelayMillis) {
                lastCheckTime = now;
                final ShortBlock block = source.peekRandom();
                boolean freshBlockDispatched = block != null && EffectDispatcher.tryDispatch(block, gain.getValue(), target);
                // Block length in seconds is turned into milliseconds. A missing block or a failed
                // dispatch sets 0, so the next try waits only the minimum interval.
                nextDelayMillis = freshBlockDispatched ? (long)(AudioPlayer2.getDurationSeconds(block.sampleRate, block.channels, block.samples) * 1000.0) : 0L;
            }
        }
    }
}
