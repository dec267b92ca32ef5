/*
 * Settings read by the stream classes; pickUrl draws from the caller's Random.
 */
package com.belmero.audio;

import java.util.Random;

//Configuration settings
public interface StreamConfig {
    String pickUrl(Random random);
    Integer targetRate();
    int bufferSize();
    int playingTimeoutSeconds();
    int retryDelaySeconds();
}
