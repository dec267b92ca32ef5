/*
 * Plays audio blocks on a shared thread pool, with each task passing a block's sample rate,
 * channels and samples, a gain and a reverb id to AudioPlayer2.play. tryDispatch compares a shared
 * count of running tasks against the 24-thread cap before submitting, and returns whether the
 * block was accepted. A rejection or any thrown error is logged and reported as false rather than
 * propagated. The pool keeps 4 core threads, grows to 24, and lets idle extra threads end after 15
 * seconds.
 */
package com.belmero.echovoxx;

import android.util.Log;

import com.belmero.audio.ShortBlock;
import com.belmero.echovoxx.reverb.ReverbHolder;
import com.evsalia.audio.player.AudioPlayer2;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class EffectDispatcher {
    private static final String TAG = EffectDispatcher.class.getSimpleName();
    private static final int maxThreads = 24;
    /**
     * A SynchronousQueue holds no tasks, so a submit while all 24 threads are busy is rejected by
     * the executor's default handler instead of waiting; tryDispatch catches that and returns
     * false.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            4, maxThreads,
            15, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            return new Thread(r);
        }
    });
    private static final AtomicInteger activeCount = new AtomicInteger(0);

    private static void submit(final ShortBlock block, final float gain, final int auxEffectId) {
        executor.execute(new Runnable() {
            @Override public void run() {
                // The count rises only when a task starts running, so tryDispatch's check sees
                // tasks already running, not ones just handed to the pool.
                activeCount.incrementAndGet();
                try {
                    AudioPlayer2.play(block.sampleRate, block.channels, block.samples, gain, auxEffectId);
                } catch (Throwable e) {
                    Log.w(TAG, e);
                }
                // Placed after the catch so a failed play that was logged still lowers the count.
                activeCount.decrementAndGet();
            }
        });
    }

    public static boolean tryDispatch(ShortBlock block, float gain, ReverbHolder reverbHolder) {
        boolean dispatched = false;
        try {
            if (activeCount.get() < maxThreads) {
                submit(block, gain, reverbHolder.getId());
                dispatched = true;
            }
        } catch (Throwable e) {
            Log.w(TAG, e);
        }
        return dispatched;
    }
}
