/*
 * Finds, once at construction, which of six common sample rates the device can play as 16-bit
 * stereo PCM. AudioTrack.getMinBufferSize returns a negative error code for unsupported settings,
 * so only positive results are kept. get hands out a new copy on each call.
 */
package com.belmero.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SampleRates {
    private final List<Integer> rates;

    public SampleRates() {
        rates = Collections.unmodifiableList(findSupported());
    }

    private List<Integer> findSupported() {
        int[] allPosibleRates = new int[]{8000, 11025, 16000, 22050, 44100, 48000};
        List<Integer> rates = new ArrayList<Integer>(allPosibleRates.length);
        for (int rate : allPosibleRates) {
            int minBufferSize = AudioTrack.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize > 0) {
                rates.add(rate);
            }
        }
        return rates;
    }

    public List<Integer> get() {
        return new ArrayList<Integer>(rates);
    }
}
