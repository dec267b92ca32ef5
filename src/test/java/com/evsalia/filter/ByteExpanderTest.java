/*
 * Checks that ByteExpander widens an unsigned 8-bit mono source to signed 16-bit little-endian
 * samples. A one-shot fake source feeds it three bytes, and the output is decoded back to shorts
 * for comparison.
 */
package com.evsalia.filter;

import static org.junit.Assert.assertEquals;

import com.evsalia.audio.player.AudioSource;

import org.junit.Test;

public class ByteExpanderTest {

    /** 8-bit mono source that hands out the given samples once, then -1. */
    private static AudioSource source(final byte[] samples) {
        return new AudioSource() {
            private boolean done;

            @Override
            public int read(byte[] dest, int frameCount) {
                // The samples go out on the first read only, whatever frameCount asks for; every
                // later read ends the stream with -1.
                if (done) return -1;
                done = true;
                System.arraycopy(samples, 0, dest, 0, samples.length);
                return samples.length;
            }

            @Override public long getPosition() { return 0; }
            @Override public void setPosition(long frameOffset) { }
            @Override public int getChannels() { return 1; }
            @Override public int getSampleRate() { return 8000; }
            @Override public int getBitsPerSample() { return 8; }
            @Override public long getFrameCount() { return samples.length; }
            @Override public void close() { }
        };
    }

    private static short sample(byte[] buf, int i) {
        // The low byte is masked to unsigned and the high byte keeps its sign, so the pair reads
        // as a little-endian short.
        return (short) ((buf[2 * i] & 0xFF) | (buf[2 * i + 1] << 8));
    }

    @Test
    public void expandsUnsignedBytesToSigned16BitLittleEndian() {
        ByteExpander expander = new ByteExpander(source(new byte[]{0, (byte) 128, (byte) 255}));
        byte[] buf = new byte[6];

        // The count is in output bytes: three frames of two bytes each.
        assertEquals(6, expander.read(buf, 3));
        assertEquals(16, expander.getBitsPerSample());
        // unsigned 0 is the lowest, 128 just above the middle, 255 the highest
        assertEquals(-32640, sample(buf, 0));
        // The three expectations lie on 256 * x - 32640, so 128 gives 128 and the scale is
        // symmetric about 127.5.
        assertEquals(128, sample(buf, 1));
        assertEquals(32640, sample(buf, 2));

        // the end of the stream passes through
        assertEquals(-1, expander.read(buf, 3));
    }
}
