/*
 * Keeps one process-wide MainAudioSource, created on the first getSource or initSource call from
 * the Context passed then; later contexts are ignored. Every access is synchronized on the single
 * instance.
 */
package com.belmero.echovoxx.audio;

import android.content.Context;

import com.belmero.audio.StreamConfig;
import com.belmero.echovoxx.radiopref.RadioPrefs;

public final class AudioSourceHolder {

    private static final AudioSourceHolder INSTANCE = new AudioSourceHolder();

    private MainAudioSource audioSource;

    private AudioSourceHolder() {

    }

    public static AudioSourceHolder getInstance() {
        return INSTANCE;
    }

    private synchronized void ensureSource(Context context) {
        if(audioSource == null) {
            audioSource = new MainAudioSource(context, RadioPrefs.getInstance(context));
        }
    }

    public synchronized MainAudioSource getSource(Context context) {
        ensureSource(context);
        return audioSource;
    }

    public synchronized StreamConfig getStreamConfig() {
        // Reads the config without creating the source, so getSource or initSource must have run
        // first.
        return audioSource.streams.config;
    }

    public synchronized void initSource(Context context) {
        ensureSource(context);
    }

}
