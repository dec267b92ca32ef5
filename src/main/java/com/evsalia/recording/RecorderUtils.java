/*
 * Null-safe wrappers around MediaRecorder start, stop and release that log a null recorder and
 * ignore any exception, so callers need no error handling.
 */
package com.evsalia.recording;

import android.media.MediaRecorder;
import android.util.Log;

public final class RecorderUtils {

    public static final String TAG = RecorderUtils.class.getSimpleName();

    public static void start(final MediaRecorder mrec) {
        if (mrec == null) {
            Log.d(TAG, "mrec is null in start");
        } else {
            try {
                mrec.start();
            } catch (final Exception ignored) {}
        }
    }

    public static void stop(final MediaRecorder mrec) {
        if (mrec == null) {
            Log.d(TAG, "mrec is null in stop");
        } else {
            try {
                mrec.stop();
            } catch (final Exception ignored) {}
        }
    }

    public static void release(final MediaRecorder mrec) {
        if (mrec == null) {
            Log.d(TAG, "mrec is null in release");
        } else {
            // Stopping first covers a recorder still running; a stop on one already stopped throws
            // and is ignored.
            stop(mrec);
            try {
                mrec.release();
            } catch (final Exception ignored) {}
        }
    }
}
