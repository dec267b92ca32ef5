/*
 * Process-wide holder of the session name, kept in SessionPreferences built from the first Context
 * passed to getInstance; later contexts are ignored. createNameDialog shows an edit field
 * prefilled with the current name and saves the entry on Ok, while an empty entry leaves the name
 * unchanged. It also holds an enabled flag, true by default.
 */
package com.belmero.echovoxx.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;

public final class SessionManager {

    private static SessionManager instance;

    private SessionPreferences prefs;
    private boolean enabled = true;

    private SessionManager(Context context) {
        prefs = new SessionPreferences(context);
    }

    public static synchronized SessionManager getInstance(Context context) {
        if(instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    private synchronized void saveSessionName(String value) {
        prefs.setSessionName(value);
    }

    public synchronized AlertDialog createNameDialog(Activity context) {
        final EditText input = new EditText(context);
        input.setText(getSessionName());
        return new AlertDialog.Builder(context).setTitle("Session Name").setMessage("Please enter session's name").setView(input).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Editable text = input.getText();
                // A null Editable counts as empty.
                String value = (text == null) ? "" : text.toString();
                if(value.length() < 1) {
                    return;
                }
                saveSessionName(value);
            }
        }).create();
    }

    public synchronized String getSessionName() {
        return prefs.getSessionName();
    }

    public synchronized void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Returns the old flag and stores the new one in one locked step, so of several callers
     * passing false only the first sees true.
     */
    public synchronized boolean getAndSetEnabled(boolean value) {
        boolean result = enabled;
        enabled = value;
        return result;
    }
}
