/*
 * Stores the recorder's mic volume, echo delay, and echo and recording switches in a named
 * preferences store. When nothing has been saved, the defaults are 1, 500, on and on.
 */
package com.belmero.echovoxx.recording;

import android.content.Context;

import com.evsalia.prefs.BasePreferences;

public class RecordingPreferences extends BasePreferences {

    public RecordingPreferences(Context context) {
        // This store name fixes where the four keys live, so changing it hides values saved under
        // the old name.
        super(context, "RecordingPreferencesManager");
    }

    public float getMicVolume() {
        return getFloat("P_RECORDING_MICROPHONE_VOLUME", 1f);
    }

    public void setMicVolume(float micVolume) {
        putFloat("P_RECORDING_MICROPHONE_VOLUME", micVolume);
    }

    public void setEchoDelay(int delay) {
        putInt("P_RECORDING_ECHO_DELAY", delay);
    }

    public int getEchoDelay() {
        return prefs.getInt("P_RECORDING_ECHO_DELAY", 500);
    }

    public void setEchoEnabled(boolean enabled) {
        putBoolean("P_RECORDING_ECHO_ENABLED", enabled);
    }

    public void setRecordingEnabled(boolean enabled) {
        putBoolean("P_RECORDING_RECORDING_ENABLED", enabled);
    }

    public boolean isRecordingEnabled() {
        return getBoolean("P_RECORDING_RECORDING_ENABLED", true);
    }

    public boolean isEchoEnabled() {
        return getBoolean("P_RECORDING_ECHO_ENABLED", true);
    }
}
