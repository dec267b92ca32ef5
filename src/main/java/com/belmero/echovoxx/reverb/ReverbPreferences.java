/*
 * Persists reverb settings as a single string in a preferences file named
 * "ReverbPreferencesManager". Loading starts from fixed defaults and replaces them only when a
 * stored string exists and parses.
 */
package com.belmero.echovoxx.reverb;

import android.content.Context;
import android.media.audiofx.EnvironmentalReverb;

import com.evsalia.prefs.BasePreferences;

public class ReverbPreferences extends BasePreferences {
    public ReverbPreferences(Context context) {
        super(context, "ReverbPreferencesManager");
    }

    public EnvironmentalReverb.Settings loadSettings() {
        EnvironmentalReverb.Settings settings = new EnvironmentalReverb.Settings();

        settings.decayHFRatio = 1000;
        settings.decayTime = 500;
        settings.diffusion = 5;
        settings.roomLevel = 0;

        // getString's fallback is reached only when the key exists. A parse failure is printed and
        // the defaults are returned.
        if (prefs.contains("P_REVERB_SETTINGS")) {
            try {
                String s = prefs.getString("P_REVERB_SETTINGS", settings.toString());
                settings = new EnvironmentalReverb.Settings(s);
            } catch (Throwable t) {
                t.printStackTrace();
                // ignore
            }
        }

        return settings;
    }

    public void saveSettings(EnvironmentalReverb.Settings settings) {
        // Stored in the Settings toString form, which the Settings(String) constructor used in
        // loadSettings parses back.
        putString("P_REVERB_SETTINGS", settings.toString());
    }
}
