// Stand-in for the native SoundTouch library, which no registry serves, written for this project.
// Pure Java: a time stretch (overlap-add at the best-matching offset, WSOLA-like) followed by a
// linear-interpolation resampler, over interleaved 16-bit frames of 1 or 2 channels.
package com.badlogic.gdx.audio.transform;

import java.util.Arrays;

public class SoundTouch {
    public static final int SETTING_USE_QUICKSEEK = 2;

    // Lengths of the stretch, in milliseconds: one sequence, the crossfade, the search range.
    private static final int SEQUENCE_MS = 40;
    /**
     * These lengths are fixed in this stub, unlike the SoundTouch library, which by default picks
     * its sequence and seek lengths from the tempo.
     */
    private static final int OVERLAP_MS = 8;
    private static final int SEEK_MS = 15;

    private int sampleRate = 44100;
    private int channels = 1;
    private float tempo = 1f;
    private float pitch = 1f;
    private float rate = 1f;
    private boolean quickSeek = false;

    private final Fifo input = new Fifo();
    private final Fifo stretched = new Fifo();
    private final Fifo output = new Fifo();
    // End of the last sequence, crossfaded into the start of the next one.
    private float[] mid;
    private double skipFraction;
    private double resamplePos;
    // Frames put and produced since the last flush or clear, so flush knows the length due.
    private long framesIn;
    private long framesOut;

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    /** Length changes by 1 / tempo, pitch is kept. */
    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    /** Pitch changes by this ratio, length is kept. */
    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    /** Input frames per output frame: speed and pitch change together. */
    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setSetting(int setting, int value) {
        // Any other setting is ignored in this stub, unlike the SoundTouch library, where the same
        // call also sets its anti-alias filter and its sequence, seek and overlap lengths.
        if (setting == SETTING_USE_QUICKSEEK) {
            quickSeek = value != 0;
        }
    }

    public SoundTouchBytesBuffer newBytesBuffer() {
        return new SoundTouchBytesBuffer(this);
    }

    /** offset is an index into samples; frames counts interleaved frames. */
    public void putSamples(short[] samples, int offset, int frames) {
        int count = frames * channels;
        input.ensure(count);
        for (int i = 0; i < count; i++) {
            input.data[input.size + i] = samples[offset + i];
        }
        input.size += count;
        framesIn += frames;
        process();
    }

    /** offset is an index into samples. Returns the number of frames written. */
    public int receiveSamples(short[] samples, int offset, int maxFrames) {
        int frames = Math.min(maxFrames, numSamples());
        int count = frames * channels;
        for (int i = 0; i < count; i++) {
            float v = Math.round(output.data[i]);
            samples[offset + i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        }
        output.remove(count);
        return frames;
    }

    /** Frames ready to receive. */
    public int numSamples() {
        return output.size / channels;
    }

    /** Pushes silence through until all input is out, then cuts the output to its due length. */
    public void flush() {
        long due = Math.round(framesIn / ((double) tempo * rate));
        int silence = sampleRate / 10 * channels;
        while (framesOut < due) {
            input.ensure(silence);
            Arrays.fill(input.data, input.size, input.size + silence, 0f);
            input.size += silence;
            process();
        }
        int extra = (int) Math.min(framesOut - due, numSamples());
        output.size -= extra * channels;
        clearStages();
    }

    public void clear() {
        output.size = 0;
        clearStages();
    }

    public void dispose() {
        clear();
    }

    private void clearStages() {
        input.size = 0;
        stretched.size = 0;
        mid = null;
        skipFraction = 0;
        resamplePos = 0;
        framesIn = 0;
        framesOut = 0;
    }

    private void process() {
        stretch(tempo / pitch);
        resample(rate * pitch);
    }

    private void stretch(float t) {
        int c = channels;
        if (t == 1f) {
            stretched.append(input.data, 0, input.size);
            input.size = 0;
            return;
        }
        int sequence = sampleRate * SEQUENCE_MS / 1000;
        int overlap = sampleRate * OVERLAP_MS / 1000;
        int seek = sampleRate * SEEK_MS / 1000;
        double skip = t * (sequence - overlap);
        int need = Math.max((int) skip + 1 + overlap, sequence) + seek;
        if (mid == null && input.size >= overlap * c) {
            // The first search then matches offset 0 exactly, so the stream starts unfaded.
            mid = Arrays.copyOf(input.data, overlap * c);
        }
        while (input.size >= need * c) {
            int offset = bestOffset(overlap, seek);
            stretched.ensure(overlap * c);
            for (int i = 0; i < overlap; i++) {
                float w = (float) i / overlap;
                for (int ch = 0; ch < c; ch++) {
                    int k = i * c + ch;
                    stretched.data[stretched.size + k] =
                            mid[k] * (1 - w) + input.data[offset * c + k] * w;
                }
            }
            stretched.size += overlap * c;
            int body = sequence - 2 * overlap;
            stretched.append(input.data, (offset + overlap) * c, body * c);
            System.arraycopy(input.data, (offset + overlap + body) * c, mid, 0, overlap * c);
            // Each step outputs sequence - overlap frames and moves the input on by skip.
            skipFraction += skip;
            int moved = (int) skipFraction;
            skipFraction -= moved;
            input.remove(moved * c);
        }
    }

    /** The offset in [0, seek) where the input best matches mid (normalized correlation). */
    private int bestOffset(int overlap, int seek) {
        int c = channels;
        int step = quickSeek ? 8 : 1;
        double best = Double.NEGATIVE_INFINITY;
        int bestOffset = 0;
        for (int offset = 0; offset < seek; offset += step) {
            double corr = 0;
            double norm = 0;
            for (int i = 0; i < overlap * c; i++) {
                float b = input.data[offset * c + i];
                corr += mid[i] * b;
                norm += b * b;
            }
            double score = corr / Math.sqrt(norm + 1e-9);
            if (score > best) {
                best = score;
                bestOffset = offset;
            }
        }
        return bestOffset;
    }

    /**
     * Resampling in this stub is plain linear interpolation with no anti-alias filter, unlike the
     * SoundTouch library, which low-pass filters by default.
     */
    private void resample(float r) {
        int c = channels;
        int frames = stretched.size / c;
        while (resamplePos + 1 < frames) {
            int i = (int) resamplePos;
            float f = (float) (resamplePos - i);
            output.ensure(c);
            for (int ch = 0; ch < c; ch++) {
                output.data[output.size + ch] =
                        stretched.data[i * c + ch] * (1 - f) + stretched.data[(i + 1) * c + ch] * f;
            }
            output.size += c;
            framesOut++;
            resamplePos += r;
        }
        int used = Math.min((int) resamplePos, frames);
        stretched.remove(used * c);
        resamplePos -= used;
    }

    /** A growable queue of interleaved samples. */
    private static final class Fifo {
        float[] data = new float[4096];
        int size;

        void ensure(int more) {
            if (size + more > data.length) {
                data = Arrays.copyOf(data, Math.max(size + more, data.length * 2));
            }
        }

        void append(float[] src, int from, int count) {
            ensure(count);
            System.arraycopy(src, from, data, size, count);
            size += count;
        }

        void remove(int count) {
            System.arraycopy(data, count, data, 0, size - count);
            size -= count;
        }
    }
}
