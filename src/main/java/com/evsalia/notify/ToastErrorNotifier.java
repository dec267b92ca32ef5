/*
 * Shows each recording error as a long toast by posting the work onto the activity's UI thread;
 * any throwable from posting or from showing is swallowed, so reporting an error never throws back
 * into the caller.
 */
package com.evsalia.notify;

import android.app.Activity;
import android.widget.Toast;

import com.evsalia.audio.ErrorListener;
import com.evsalia.audio.RecordingException;

public class ToastErrorNotifier implements ErrorListener {
    private final Activity activity;
    public ToastErrorNotifier(Activity activity) {
        this.activity = activity;
    }
    @Override
    public void onError(final RecordingException error) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(activity, error.getDisplayText(), Toast.LENGTH_LONG).show();
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
