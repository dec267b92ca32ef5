/*
 * Names the three playback states: playing, stopped and paused.
 */
package com.evsalia.recorder;

public enum PlaybackState {
    PLAYING,
    STOPPED,
    PAUSED
}
