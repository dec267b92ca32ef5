package com.evsalia.recording;

/**
 * A writer whose output is settled only at the end: finish keeps it on success and discards it
 * otherwise.
 */
public interface PendingWriter {
    void finish(boolean success);
}
