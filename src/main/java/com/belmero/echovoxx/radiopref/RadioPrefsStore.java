/*
 * Persists the four radio settings as ints under fixed keys in the preferences file
 * RadioPreferencesManager, through prefs and putInt from BasePreferences. Defaults when a key is
 * unset are bank size 2, resample 8000, recording time 10 and idle time 0.
 */
package com.belmero.echovoxx.radiopref;

import android.content.Context;

import com.evsalia.prefs.BasePreferences;

class RadioPrefsStore extends BasePreferences {
    RadioPrefsStore(Context context) {
        super(context, "RadioPreferencesManager");
    }

    synchronized int getBankSize() {
        return prefs.getInt("P_RADIO_BANK_SIZE", 2);
    }

    synchronized void setBankSize(int megabytes) {
        putInt("P_RADIO_BANK_SIZE", megabytes);
    }

    /**
     * -1 means no resampling here; RadioPrefs converts it to and from null.
     */
    synchronized int getResampleRate() {
        return prefs.getInt("P_RADIO_RESAMPLE", 8000);
    }

    synchronized void setResampleRate(int resampleRate) {
        putInt("P_RADIO_RESAMPLE", resampleRate);
    }

    synchronized int getRecordingTime() {
        return prefs.getInt("P_RADIO_PREFERRED_RECORDING_TIME", 10);
    }

    synchronized void setRecordingTime(int seconds) {
        putInt("P_RADIO_PREFERRED_RECORDING_TIME", seconds);
    }

    synchronized int getIdleTime() {
        return prefs.getInt("P_RADIO_IDLE_TIME", 0);
    }

    synchronized void setIdleTime(int seconds) {
        putInt("P_RADIO_IDLE_TIME", seconds);
    }
}
