/*
 * Serves the radio settings store and the station list to audio code through StreamConfig.
 * getInstance creates one shared instance lazily and synchronized, from the application context,
 * so the instance does not hold a reference to an Activity.
 */
package com.belmero.echovoxx.radiopref;

import android.content.Context;

import com.belmero.audio.StreamConfig;

import java.util.Random;

public final class RadioPrefs implements StreamConfig {
    private static RadioPrefs instance = null;

    private final RadioPrefsStore prefs;
    private final StationList stations;

    private RadioPrefs(Context context) {
        prefs = new RadioPrefsStore(context);
        stations = new StationList(context);
    }

    public synchronized static RadioPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new RadioPrefs(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public int bufferSize() {
        // Half the bank size in bytes: the default 2 MB gives 2*1024*1024/2 = 1048576.
        final int megabytes = getBankSize();
        return megabytes * 1024 * 1024 / 2;
    }

    @Override
    public String pickUrl(Random random) {
        return stations.pick(random);
    }

    void setBankSize(int megabytes) {
        prefs.setBankSize(megabytes);
    }

    /**
     * null means no resampling and is stored as the sentinel -1.
     */
    void setResampleRate(Integer value) {
        prefs.setResampleRate(value == null ? -1 : value);
    }

    int getBankSize() {
        return prefs.getBankSize();
    }

    void setRecordingTime(int seconds) {
        prefs.setRecordingTime(seconds);
    }

    @Override
    public Integer targetRate() {
        // An unset key gives the store default 8000, so null comes back only after -1 has been
        // saved.
        final int value = prefs.getResampleRate();
        return value == -1 ? null : value;
    }

    void setIdleTime(int seconds) {
        prefs.setIdleTime(seconds);
    }

    @Override
    public int playingTimeoutSeconds() {
        return prefs.getRecordingTime();
    }

    @Override
    public int retryDelaySeconds() {
        return prefs.getIdleTime();
    }

    StationList getStations() {
        return stations;
    }
}
