// Stand-in for the native SoundTouch library, which no registry serves, written for this project.
// Feeds little-endian 16-bit PCM bytes to the SoundTouch that made it.
package com.badlogic.gdx.audio.transform;

public class SoundTouchBytesBuffer {
    private final SoundTouch soundTouch;
    private short[] samples = new short[0];

    SoundTouchBytesBuffer(SoundTouch soundTouch) {
        this.soundTouch = soundTouch;
    }

    /** Puts frames interleaved frames read from lengthBytes bytes of pcm16le at offset. */
    public void putSamples(byte[] pcm16le, int offset, int lengthBytes, int frames) {
        int count = lengthBytes / 2;
        if (samples.length < count) {
            samples = new short[count];
        }
        for (int i = 0; i < count; i++) {
            int p = offset + 2 * i;
            samples[i] = (short) ((pcm16le[p] & 0xff) | (pcm16le[p + 1] << 8));
        }
        soundTouch.putSamples(samples, 0, frames);
    }

    public void dispose() {
        samples = new short[0];
    }
}
