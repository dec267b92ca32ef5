/*
 * Stores the session name under one key in a preferences store named SessionPreferencesManager,
 * returning echovox-x when none is saved.
 */
package com.belmero.echovoxx.control;

import android.content.Context;

import com.evsalia.prefs.BasePreferences;

public class SessionPreferences extends BasePreferences {

    public SessionPreferences(Context context) {
        super(context, "SessionPreferencesManager");
    }

    public String getSessionName() {
        return prefs.getString("P_SESSION_NAME", "echovox-x");
    }

    public void setSessionName(String name) {
        putString("P_SESSION_NAME", name);
    }
}
