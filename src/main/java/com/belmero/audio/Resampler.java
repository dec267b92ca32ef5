/*
 * Passes decoded 16-bit PCM to a DecoderListener at a fixed output rate. When the input rate
 * differs, samples go through a SoundTouch engine, whose output is drained after every write;
 * otherwise they are forwarded as they are. A format change from the decoder flushes and rebuilds
 * the engine. finish flushes what is left before sending onEnd.
 */
package com.belmero.audio;

import android.util.Log;

import com.badlogic.gdx.audio.transform.SoundTouch;

//Resample audio and send to DecoderListener
public class Resampler {
    private static final String TAG = Resampler.class.getSimpleName();
    private final short[] outBuffer = new short[4096];
    private final DecoderListener listener;
    private final int outRate;
    private final Object token;
    private boolean finished = false;
    private int inRate;
    private int channels;
    private SoundTouch engine;

    public Resampler(DecoderListener listener,
                     int inRate,
                     int outRate,
                     int channels,
                     Object token) {
        this.listener = listener;
        this.outRate = outRate;
        this.token = token;
        configure(inRate, channels, true);
    }

    /**
     * force is used only by the constructor; it skips the same-format check and always reports
     * onFormat. Later calls drain the old engine before replacing it, so audio already put in is
     * still delivered.
     */
    private void configure(int inRate, int channels, boolean force) {
        if (!force) {
            if (this.inRate == inRate && this.channels == channels) {
                Log.d(TAG, "no need for configure, same rate and channels");
                return;
            }
            flushEngine();
            release();
        }
        int oldChannels = this.channels;
        this.inRate = inRate;
        this.channels = channels;
        if (force || oldChannels != channels) {
            // The listener is given the output rate, which never changes, so it is told only on
            // the first call or on a channel change.
            listener.onFormat(token, outRate, channels);
        }
        if (inRate != outRate) {
            engine = new SoundTouch();
            engine.setSampleRate(inRate);
            engine.setChannels(channels);
            Log.d(TAG, "Change sample rate from " + inRate + " to " + outRate);
            // For example, 48000 in and 44100 out gives 48000/44100, about 1.088.
            float rate = (float) inRate / (float) outRate;
            engine.setRate(rate);
            engine.setSetting(SoundTouch.SETTING_USE_QUICKSEEK, 0);
        }
    }

    private void flushEngine() {
        if (engine != null) {
            engine.flush();
            drain();
        }
    }

    //Get resampled data
    private void drain() {
        while (true) {
            // receiveSamples counts frames, so the request is the number of frames that fit
            // outBuffer, e.g. 2048 for stereo. The result is turned back into a short count. The
            // listener also receives a last call with zero.
            int size = outBuffer.length / channels;
            int got = engine.receiveSamples(outBuffer, 0, size);
            got *= channels;
            listener.onSamples(token, outBuffer, got);
            if (got == 0) {
                break;
            }
        }
    }

    public void release() {
        if (engine != null) {
            engine.dispose();
            engine = null;
        }
    }

    public void configure(int inRate, int channels) {
        configure(inRate, channels, false);
    }

    //New samples available
    public void write(short[] samples, int count) {
        if (engine == null) {
            listener.onSamples(token, samples, count);
        } else {
            int frames = count / channels;
            engine.putSamples(samples, 0, frames);
            drain();
        }
    }

    public void finish() {
        flushEngine();
        finished = true;
        listener.onEnd(token);
    }

    public boolean isFinished() {
        return finished;
    }
}
