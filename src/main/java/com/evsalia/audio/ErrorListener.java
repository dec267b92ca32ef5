/*
 * A single callback that hands each RecordingException to the listener that registered it.
 */
package com.evsalia.audio;

/**
 * Receives the errors of recording and playback, possibly from a worker thread.
 */
public interface ErrorListener {
    void onError(RecordingException e);
}
