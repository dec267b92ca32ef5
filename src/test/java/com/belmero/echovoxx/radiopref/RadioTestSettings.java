/*
 * Writes a single station plus the recording time, pause, resample rate and bank size into the
 * RadioPrefs instance for the context; a null resampleRate is passed straight through.
 */
package com.belmero.echovoxx.radiopref;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Sets the radio settings through RadioPrefs, the instance the capture reads, so tests don't depend
 * on which test built it first.
 */
public final class RadioTestSettings {
    private RadioTestSettings() {
    }

    public static void use(Context context, String url, int secondsPerStation, int pauseSeconds,
                           Integer resampleRate, int bankMegabytes) {
        RadioPrefs prefs = RadioPrefs.getInstance(context);
        // replaceAll gets a new, mutable single-entry list.
        prefs.getStations().replaceAll(new ArrayList<String>(Collections.singletonList(url)));
        prefs.setRecordingTime(secondsPerStation);
        prefs.setIdleTime(pauseSeconds);
        prefs.setResampleRate(resampleRate);
        prefs.setBankSize(bankMegabytes);
    }
}
