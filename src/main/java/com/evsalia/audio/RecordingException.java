/*
 * A checked exception whose message is the text shown to the user, which getDisplayText returns.
 * wrap keeps one RecordingException from being nested inside another.
 */
package com.evsalia.audio;

/**
 * An error of recording or playback, with the text shown to the user.
 */
public class RecordingException extends Exception {
    public RecordingException(String message) {
        super(message);
    }

    public RecordingException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns the cause itself when it already is a RecordingException, else wraps it.
     */
    public static RecordingException wrap(String message, Throwable cause) {
        // An existing RecordingException is returned unchanged, and the message passed here is
        // then ignored.
        if (cause instanceof RecordingException) {
            return (RecordingException) cause;
        }
        return new RecordingException(message, cause);
    }

    /**
     * Delegates to wrap, so it behaves the same way.
     */
    public static RecordingException create(String message, Throwable cause) {
        return wrap(message, cause);
    }

    public String getDisplayText() {
        return getMessage();
    }
}
