package com.belmero.audio;

/**
 * Every callback carries the token of the run it came from, so receivers can skip stale runs.
 */
public interface DecoderListener {
    //Called when the output format is known
    void onFormat(Object token, int sampleRate, int channels);

    //Called when samples are decoded
    //shorts are valid from index 0 to count-1
    void onSamples(Object token, short[] shorts, int count);

    //Called when decoding stops
    void onEnd(Object token);
}
