/*
 * Decodes the audio at a URL on a background thread and passes the PCM to a DecoderListener
 * through a Resampler. start creates a fresh running flag and launches a thread that runs decode.
 * decode opens the source, takes the first track's format, and builds a MediaCodec decoder and a
 * Resampler. pump then moves data from extractor to codec to resampler until end of stream, a
 * stall or a cleared flag. stop only clears the flag; decode's cleanup releases everything, makes
 * sure the listener gets one onEnd, and marks the run as ended.
 */
package com.belmero.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class RadioDecoder {
    private static final String TAG = RadioDecoder.class.getSimpleName();
    /**
     * Flag of the latest run, shared with that run's thread; it is null until the first start.
     */
    private AtomicBoolean running;

    /**
     * Runs the MediaCodec buffer loop on the calling thread. Each pass queues at most one
     * compressed sample and handles at most one output event, so input and output advance together
     * until the codec reports end of stream.
     */
    private static void pump(MediaExtractor extractor,
                             MediaCodec codec,
                             Resampler resampler,
                             AtomicBoolean active) {
        ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
        //Choose first track
        extractor.selectTrack(0);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        int loops = 0;
        // Only passes without non-empty output count toward this limit, and both dequeue calls
        // wait up to one second each, so a stalled stream is given up after 5000 such passes.
        final int maxLoops = 5000;
        //Kept across iterations, the end of stream reuses the last sample time
        long presentationTimeUs = 0;
        short[] pcm = new short[0];
        // active is read once per pass, so after stop the loop can still block in the two dequeue
        // calls for about two seconds before it exits.
        while (!sawOutputEOS && loops < maxLoops && active.get()) {
            loops++;
            if (!sawInputEOS) {
                int inputIdx = codec.dequeueInputBuffer(1000000);
                if (inputIdx >= 0) {
                    //Copy compressed audio data to buffer
                    int sampleSize = extractor.readSampleData(codecInputBuffers[inputIdx], 0);
                    // A negative size means the extractor has no more data. An empty buffer
                    // carrying the end-of-stream flag is then queued, so the codec drains and
                    // later reports end of stream on its output side.
                    if (sampleSize < 0) {
                        Log.d(TAG, "Got input EOS");
                        sampleSize = 0;
                        sawInputEOS = true;
                    } else {
                        presentationTimeUs = extractor.getSampleTime();
                    }
                    //Queue input buffer to decode
                    codec.queueInputBuffer(
                            inputIdx,
                            0,
                            sampleSize,
                            presentationTimeUs,
                            sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    if (!sawInputEOS) {
                        //Move to next sample data, to be used at next readSampleData() call
                        extractor.advance();
                    }
                } else {
                    if (inputIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Log.w(TAG, "currently no input buffer to return");
                    } else {
                        Log.e(TAG, "inputIdx < -1 -> " + inputIdx);
                    }
                }
            }

            int outputIdx = codec.dequeueOutputBuffer(bufferInfo, 1000000);
            if (outputIdx >= 0) {
                if (bufferInfo.size > 0) {
                    // Any real output resets the stall counter, so only a long run of passes
                    // without decoded data ends the loop.
                    loops = 0;
                }
                ShortBuffer outputBuffer = codecOutputBuffers[outputIdx]
                        .order(ByteOrder.nativeOrder())
                        .asShortBuffer();
                // bufferInfo.size counts bytes and the PCM is 16-bit, so for example 4096 bytes
                // become 2048 shorts. The count is then clamped to what the short view actually
                // holds.
                int size = bufferInfo.size / 2;
                size = Math.min(size, outputBuffer.remaining());
                // The scratch array only grows and is reused across passes, so resampler.write is
                // given the valid count rather than the array length.
                if (pcm.length < size) {
                    pcm = new short[size];
                }
                outputBuffer.get(pcm, 0, size);
                if (size > 0) {
                    //Report decoded pcm samples
                    resampler.write(pcm, size);
                }
                // The buffer goes back to the codec only after its data has been copied into pcm.
                // The end-of-stream flag of this same buffer is checked afterwards.
                codec.releaseOutputBuffer(outputIdx, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "Got output EOS");
                    sawOutputEOS = true;
                }
            } else if (outputIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // From now on, output indexes refer to the new array, so the cached array must be
                // replaced.
                codecOutputBuffers = codec.getOutputBuffers();
                Log.d(TAG, "output buffers have changed.");
            } else if (outputIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outputFormat = codec.getOutputFormat();
                Log.d(TAG, "output format has changed to " + outputFormat);
                // The resampler rebuilds itself only if the rate or channel count differs from
                // what it already has.
                int sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                //Notify receiver about format change
                resampler.configure(sampleRate, channels);
            } else if (outputIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.d(TAG, "no output for now, try again later");
            } else {
                Log.d(TAG, "dequeueOutputBuffer returned " + outputIdx);
            }
        }
    }


    private static void decode(
            String url,
            Integer targetRate,
            DecoderListener listener,
            AtomicBoolean running,
            Object token) {
        MediaCodec codec = null;
        MediaExtractor extractor = null;
        Resampler resampler = null;
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        Log.d(TAG, "Starting radio thread");
        String mime = null;
        int inputChannels = 0;
        MediaFormat format = null;
        try {
            extractor = new MediaExtractor();
            try {
                extractor.setDataSource(url);
            } catch (Exception e) {
                Log.e(TAG, "exception while setting extractor's data source", e);
                throw new Exception(e);
            }
            format = extractor.getTrackFormat(0);
            mime = format.getString(MediaFormat.KEY_MIME);
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            inputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Only tracks whose mime begins with "audio/" get a decoder; anything else is thrown
            // and ends in the cleanup below.
            if (format != null && mime.trim().startsWith("audio/")) {
                codec = MediaCodec.createDecoderByType(mime);
            } else {
                throw new Exception(String.format("invalid format %s or mime %s", format, mime));
            }
            if (codec != null) {
                codec.configure(format, null, null, 0);
                codec.start();
                //Without a target rate the input rate is kept
                if (targetRate == null) {
                    targetRate = rate;
                }
                // With equal rates the Resampler builds no engine and forwards samples unchanged.
                // Its constructor also sends the first onFormat to the listener.
                resampler = new Resampler(listener, rate, targetRate, inputChannels, token);
                pump(extractor, codec, resampler, running);
                // Flushes any buffered resampled audio and sends onEnd; this is reached only when
                // pump returns without throwing.
                resampler.finish();
            } else {
                throw new Exception(String.format("Didn't create codec for format %s and mime %s",
                        format,
                        mime));
            }
        } catch (Throwable e) {
            Log.e(TAG, "Exception", e);
        } finally {
            // If finish already ran, it has sent onEnd. So the listener gets exactly one onEnd per
            // run, whether decoding ended normally, failed partway, or never built a resampler.
            if (!(resampler != null && resampler.isFinished())) {
                try {
                    listener.onEnd(token);
                } catch (Throwable e) {
                    Log.w(TAG, e);
                }
            }
            // Each release step has its own try, so one failure does not skip releasing the rest.
            if (resampler != null) {
                try {
                    resampler.release();
                } catch (Throwable e) {
                    Log.w(TAG, e);
                }
            }
            Log.d(TAG, "Stopping codec and extractor");
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Throwable e) {
                    Log.w(TAG, e);
                }
                try {
                    codec.release();
                } catch (Throwable e) {
                    Log.w(TAG, e);
                }
            }
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Throwable e) {
                    Log.w(TAG, e);
                }
            }
            // Marks this run's flag as ended even when the run stopped on its own, so a later
            // start can launch a new run.
            running.set(false);
            Log.d(TAG, "Stopped codec and extractor");
        }
    }

    public synchronized void stop() {
        if (isRunning()) {
            // Only signals the thread; cleanup and onEnd happen later on that thread.
            running.set(false);
        }
    }

    public synchronized boolean start(final String url,
                                      final Integer targetRate,
                                      final DecoderListener listener,
                                      final Object token) {
        boolean started;
        if (isRunning()) {
            started = false;
        } else {
            // Each run gets its own flag, and the old thread keeps a reference to its own. Its
            // final set(false) therefore cannot end a newer run.
            final AtomicBoolean flag = running = new AtomicBoolean(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    decode(url, targetRate, listener, flag, token);
                }
            }).start();
            started = true;
        }
        return started;
    }

    public synchronized boolean isRunning() {
        return running == null ? false : running.get();
    }
}
