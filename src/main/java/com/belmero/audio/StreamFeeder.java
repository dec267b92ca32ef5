package com.belmero.audio;

import android.os.SystemClock;
import android.util.Log;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

//Feed audio to AudioBuffer
public class StreamFeeder {
    private static final String TAG = StreamFeeder.class.getSimpleName();
    private final Random random = RandomSource.get().next();
    private final AudioBuffer buffer;
    private final StreamConfig config;
    private final RadioDecoder decoder;
    private final AtomicLong played = new AtomicLong(0);
    private final ChunkWriter chunkWriter;

    private long lastActiveTime = 0;
    private boolean wasPlaying = false;
    private long lastPlayedMs = 0;
    private long lastProgressTime = 0;

    public StreamFeeder(AudioBuffer buffer, StreamConfig config) {
        this.buffer = buffer;
        this.config = config;
        chunkWriter = new ChunkWriter();
        decoder = new RadioDecoder();
    }

    //Write audio to Buffer
    private class ChunkWriter implements DecoderListener {
        /**
         * Collects decoder output into chunks sized by allocate() and writes each one to the
         * buffer only once it is full.
         */
        short[] pending;
        int filled;
        int sampleRate;
        int channels;
        boolean formatKnown = false;
        /**
         * Callbacks carrying any other token are ignored, so a stopped decoder thread can't write
         * into a newer run.
         */
        Object token = null;

        void flushChunk() {
            if (pending != null) {
                int needed = pending.length;
                // Only a completely filled chunk is written; onEnd then discards a partial one.
                if (filled >= needed) {
                    short[] chunk = pending;
                    pending = null;
                    //Write data to buffer
                    buffer.write(chunk, sampleRate, channels);
                    // Chunk length in seconds. Example: 55124 shorts at 44100 Hz stereo is about
                    // 0.625 s, adding 624 ms to played.
                    double chunkSeconds = (double) chunk.length / (double) (sampleRate * channels);
                    //Keep played time updated
                    played.addAndGet((long) (chunkSeconds * 1000));
                }
            }
        }

        public synchronized void setToken(Object token) {
            this.token = token;
        }

        @Override
        public synchronized void onFormat(Object token, int sampleRate, int channels) {
            if (this.token == token) {
                //Flush pending current contents before format change
                flushChunk();
                this.sampleRate = sampleRate;
                this.channels = channels;
                // A zero rate or channel count clears formatKnown and the unfinished chunk, so
                // samples are ignored until a valid format arrives.
                if (sampleRate > 0 && channels > 0) {
                    formatKnown = true;
                    allocate();
                } else {
                    formatKnown = false;
                    pending = null;
                    Log.w(TAG, "Invalid sampleRate=" + sampleRate + " or channels" + channels);
                }
            }
        }

        @Override
        public synchronized void onSamples(Object token, short[] src, int srcLength) {
            if (this.token == token) {
                int offset = 0;
                while (offset < srcLength && ensureBuffer()) {
                    int space = pending.length - filled;
                    int copy = Math.min(space, srcLength - offset);
                    System.arraycopy(src, offset, pending, filled, copy);
                    filled += copy;
                    offset += copy;
                    // Writes the chunk as soon as it is full; the rest of src goes into a newly
                    // allocated one.
                    flushChunk();
                }
            }
        }

        @Override
        public synchronized void onEnd(Object token) {
            if (this.token == token) {
                flushChunk();
                formatKnown = false;
                pending = null;
            }
        }

        /**
         * Returns false while the format is unknown, so samples arriving before onFormat are
         * dropped.
         */
        boolean ensureBuffer() {
            if (pending == null) {
                if (formatKnown) {
                    allocate();
                }
                if (pending == null) {
                    return false;
                }
            }
            return true;
        }

        void allocate() {
            //Just fill the buffer a bit, not full
            float randomFill = random.nextFloat();
            //Add some randomness
            float minFill = 0.25f;
            float fillRange = 0.75f;
            // Fill fraction runs from 0.25 up to just under 1.0. Example: nextFloat 0.5 gives 0.25
            // + 0.375 = 0.625.
            float fillFraction = Math.max(minFill, Math.min(minFill + (randomFill * fillRange), 1f));
            // Shorts for that fraction of one second: 0.625 × 44100 × 2 = 55125.
            int fill = (int) (fillFraction * (sampleRate * channels));
            // Rounds down to whole frames, so 55125 in stereo becomes 55124.
            fill = Math.max(fill - (fill % channels), 0);
            // Makes room in the buffer now; the chunk only counts toward its size once written.
            pending = buffer.reserve(fill);
            filled = 0;
        }
    }

    /**
     * Called periodically: stops a run that stalls or exceeds its playing limit, and starts a new
     * stream when idle.
     */
    public void update() {
        long now = SystemClock.elapsedRealtime();
        if (decoder.isRunning()) {
            lastActiveTime = now;
            wasPlaying = true;
            int playLimitSeconds = config.playingTimeoutSeconds();
            long playLimitMs = playLimitSeconds * 1000;
            long currentPlayed = played.get();
            //Timeout if playing no progress
            if (currentPlayed != lastPlayedMs) {
                lastProgressTime = now;
                lastPlayedMs = currentPlayed;
            }
            // No change in played time for more than 15 s counts as stalled.
            boolean stuck = (now - lastProgressTime) > 15000;
            if (stuck || currentPlayed >= playLimitMs) {
                // Replacing the token with this feeder makes late callbacks from the stopping
                // thread mismatch, while onEnd(this) still matches and ends the chunk.
                decoder.stop();
                //Change token so if old decoder thread is writing, it'll skip
                chunkWriter.setToken(this);
                //Flush and send end notication to ChunkWriter
                chunkWriter.onEnd(this);
                if (stuck) {
                    Log.d(TAG, "Timeout");
                }
            }
        } else {
            long retryInterval = config.retryDelaySeconds() * 1000;
            long timeSinceActive = now - lastActiveTime;
            // The first start happens at once; after a run ends, the next waits retryDelaySeconds
            // from when it was started or last seen running.
            if (!wasPlaying || (timeSinceActive > retryInterval)) {
                String url = config.pickUrl(random);
                if (url == null) {
                    Log.d(TAG, "No radio url given");
                } else {
                    // Progress tracking starts fresh, so a new stream isn't judged stalled from
                    // the previous run's timestamps.
                    played.set(0);
                    lastPlayedMs = 0;
                    lastProgressTime = now;
                    // A run that ends before the next update sees it still counts as played.
                    wasPlaying = true;
                    lastActiveTime = now;
                    final Object token = new Object();
                    chunkWriter.setToken(token);
                    decoder.start(url, config.targetRate(), chunkWriter, token);
                }
            }
        }
    }

    public void stop() {
        decoder.stop();
        //Flush and cleanup
        chunkWriter.setToken(this);
        chunkWriter.onEnd(this);
    }
}
