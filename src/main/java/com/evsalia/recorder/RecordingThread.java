/*
 * Captures mono 16-bit microphone audio on an audio-priority thread, optionally writes it to a WAV
 * file, and plays it back through an AudioTrack after a delay. Each loop pass reads one buffer
 * from a ring of 32, scales it by the input gain, writes it to the file and queues a copy in a
 * pool, from which up to two buffers per pass are played. requestStop only sets a flag; the loop
 * then captures one final buffer, and cleanup closes the writer, releases the recorder and track,
 * clears the status and finishes the writer with the outcome.
 */
package com.evsalia.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import com.evsalia.audio.ErrorListener;
import com.evsalia.audio.RecordingException;
import com.evsalia.recording.PendingWriter;
import com.evsalia.audio.io.wav.WavWriter;
import com.evsalia.observable.Settable;
import com.evsalia.observable.Value;
import com.evsalia.observable.util.Observables;

import java.io.File;
import java.util.LinkedList;

// поток записи с микрофона с одновременным воспроизведением записанного
public class RecordingThread extends Thread {

    public interface RecordListener {
		public void onRecord(AudioRecord record);
	}
	public interface PlayListener {
		public void onPlay(AudioTrack track);
	}
	
	// если не null, то в этот listener передаем сгенерированный в потоке объект
	private static RecordListener recordListener;
	/**
	 * Read once per run under the RecordingThread class lock together with the other two hooks, so
	 * a change affects only later recordings.
	 */
	private static PlayListener playListener;
	/**
	 * When set, the track sends its output to this aux effect at full level.
	 */
	private static Integer auxEffectId;


    /**
     * Shared stop flag, touched only under this object's lock; set by requestStop or stopWriter
     * and polled by the loop through isRunning.
     */
    private boolean stopped = false;
    /**
     * The WAV writer while a file is recorded, kept so stopWriter can finish it with the outcome;
     * null when there is no file.
     */
    private PendingWriter writer = null;
    private final int sampleRate;
    private final int delayMs;

    private final File outputFile;
    private Value<ErrorListener> errorListener;
    private final Settable<Boolean> recordingStatus;
    private final Value<Boolean> playbackEnabled;
    private final Value<Float> inputGain, outputGain;
    private final Settable<Integer> progressListener;

    public RecordingThread(File file, Settable<Boolean> recordingStatus,
                           Value<Boolean> playbackEnabled,
                           int delayMs, int sampleRate,
                           Value<Float> outputGain,
                           Value<Float> inputGain,
                           Settable<Integer> progressListener) {
        this.sampleRate = sampleRate;
        this.delayMs = delayMs;
        this.outputFile = file;
        this.recordingStatus = recordingStatus;
        this.playbackEnabled = playbackEnabled;
        this.inputGain = inputGain;
        if (outputGain == null) {
            outputGain = Observables.createVariable(1.0f);
        }
        this.outputGain = outputGain;
        this.progressListener = progressListener;
    }

    private synchronized void stopWriter(boolean success) {
        // Sets stopped too, so isRunning is false once run ends; clearing the writer means finish
        // is called at most once.
        stopped = true;
        if (this.writer != null) {
            this.writer.finish(success);
            this.writer = null;
        }
    }

    /**
     * Multiplies each little-endian 16-bit sample in place, narrowing the product by truncation.
     * Callers pass gains up to 0.99 only, so the product stays in the short range.
     */
    private static void scale(byte[] buf, float coeff) {
        // length is one below the buffer size, so an odd trailing byte is skipped. Samples are
        // read low byte first, e.g. bytes 0x10 and 0x02 give 528, which at 0.5 becomes 264, stored
        // as 0x08 and 0x01.
        for (int i = 0, length = buf.length - 1; i < length; i += 2) {
            int scaled = (int) ((short) ((buf[i] & 0xff) | (buf[i + 1] << 8)) * coeff);
            buf[i] = (byte) scaled;
            buf[i + 1] = (byte) (scaled >> 8);
        }
    }

	public void setErrorListener(Value<ErrorListener> errorListener) {
        this.errorListener = errorListener;
	}
	
	public synchronized boolean isRunning() {
		return !stopped;
	}

    /**
     * Returns false if already stopped; otherwise only sets the flag, and the final buffer and
     * cleanup happen on the recording thread once the loop sees it.
     */
    public synchronized boolean requestStop() {
		if (stopped) {
            Log.d(TAG, "cannot close, thread is stopped");
            return false;
		}

        Log.d(TAG, "close");
		stopped = true;

		return true;
	}

    /**
     * Queue of copies of recorded buffers awaiting playback: push copies data in, reusing the
     * oldest buffer handed out by acquire when there is one, and acquire returns the oldest queued
     * copy. acquire must only be called when isEmpty is false.
     */
    final static class BufferPool {
        public final class PooledBuffer {
            final byte[] data;
            public PooledBuffer(byte[] prefill) {
                data = new byte[prefill.length];
                copyFrom(prefill);
            }
            public void copyFrom(byte[] buf) {
                System.arraycopy(buf, 0, data, 0, buf.length);
            }
        }

        private final LinkedList<PooledBuffer> available = new LinkedList<>(), inUse = new LinkedList<>();

        public PooledBuffer acquire() {
            PooledBuffer buffer = available.poll();
            inUse.add(buffer);
            return buffer;
        }

        public void push(byte[] data) {
            PooledBuffer buffer;
            if (inUse.size() > 0) {
                buffer = inUse.poll();
                buffer.copyFrom(data);
            } else {
                buffer = new PooledBuffer(data);
            }
            available.add(buffer);
        }


        public boolean isEmpty() {
            return available.isEmpty();
        }
    }

	@Override
	public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        try {
            Log.d(TAG, "Waiting 10ms");
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        BufferPool bufferPool = new BufferPool();

		int buffersize;
		
		WavWriter writer = null;
        boolean success = false;
		AudioRecord record = null;
		AudioTrack track = null;
		byte[][] buffers = null;
	
		// Status turns true before any setup and false after cleanup even when setup fails,
		// because the catch absorbs every throwable.
		recordingStatus.setValue(true);
		try {
            // This one size is used for the recorder, the track, the WAV writer and every ring
            // buffer.
            buffersize = AudioRecord.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

            // With no file and playback disabled, a RecordingException is reported and the
            // microphone is never opened.
            if (outputFile != null || playbackEnabled.getValue()) {
                if (outputFile != null) {
                    final File raw = new File(outputFile.getAbsolutePath() + ".raw");
                    raw.deleteOnExit();
                    writer = new WavWriter(
                            outputFile,
                            raw, // outputFile + .raw
                            buffersize,
                            sampleRate, // sampleRate
                            1, // 1 channel
                            (byte) 16);
                    this.writer = writer;
                    writer.start();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                throw new RecordingException("File for recording not set.");
            }
			
			// The loop advances i before each read, so the first read uses entry 1 and the index
			// wraps to 0 after entry 31.
			buffers = new byte[32][buffersize];

            record = new AudioRecord(MediaRecorder.AudioSource.MIC,
					sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, buffersize);
			
			track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, buffersize,
                    AudioTrack.MODE_STREAM);

            // call listeners queried outside
            RecordListener localRecordListener;
            PlayListener localPlayListener;
            Integer localAuxEffectId;
            // The three hooks are copied under the class lock so they are read together as one
            // set.
            synchronized (RecordingThread.class) {
                localRecordListener = recordListener;
                localPlayListener = playListener;
                localAuxEffectId = auxEffectId;
            }
            if (localRecordListener != null) {
                localRecordListener.onRecord(record);
            }
            if (localPlayListener != null) {
                localPlayListener.onPlay(track);
            }


            // Volume starts at 0, so nothing is heard until the first pass past the delay sets the
            // real gain; setStereoVolume is then called only when the gain changes.
            float prevOutputGain = 0;
            track.setStereoVolume(prevOutputGain, prevOutputGain);

            record.startRecording();

            if (localAuxEffectId != null) {
                track.setAuxEffectSendLevel(1.f);
                track.attachAuxEffect(localAuxEffectId);
            }

            track.play();


            // время старта записи
			final long startTime = SystemClock.elapsedRealtime();
            long logTime = 0;

            // Buffers queue in the pool during the delay; afterwards each pass plays up to two and
            // adds one, so the queue shrinks by one per pass until at most one remains.
            long allowPlayTime = startTime + delayMs;
            int i = 0;
			while (isRunning()) {
				long curTime = SystemClock.elapsedRealtime();
				// Elapsed milliseconds are reported at most once a second; logTime starts at 0, so
				// the first pass reports at once.
				if (curTime - logTime > 1000) {
					if (progressListener != null) {
						progressListener.setValue((int)(curTime - startTime));
					}
					logTime = curTime;
				}
                ++i;
                i %= buffers.length;
				final byte[] buffer = buffers[i];

				record.read(buffer, 0, buffer.length);

                float coeff = inputGain.getValue();
                // Gains above 0.99 leave the samples untouched, so the input is never amplified;
                // e.g. 1.5 records at unchanged level.
                if (coeff <= 0.99f) {
                    scale(buffer, coeff);
                }


                if (curTime > allowPlayTime) { // воспроизводить только после задержки delayMs
					float curOutputGain;
                    if (playbackEnabled.getValue()) {
						curOutputGain = outputGain.getValue();
					} else {
                        curOutputGain = 0;
                    }
					if (curOutputGain != prevOutputGain) {
						track.setStereoVolume(curOutputGain, curOutputGain);
						prevOutputGain = curOutputGain;
					}
					
					// играем 2 буфера, если есть готовые
                    if (!bufferPool.isEmpty()) {
                        byte[] pooled = bufferPool.acquire().data;
                        track.write(pooled, 0, pooled.length);
                    }
                    if (!bufferPool.isEmpty()) {
						byte[] pooled = bufferPool.acquire().data;
						track.write(pooled, 0, pooled.length);
					}
				}

				// writer is non-null whenever outputFile is, since both come from the same branch.
				if (outputFile != null) {
					writer.write(buffer);
				}
                // Pushed after playback, so this pass's buffer is played on a later pass at the
                // earliest.
                bufferPool.push(buffer);
			}

            // мы завершили запись, записываем последний буфер
            ++i;
            {
                // The final capture goes only to the file, not to the track.
                byte[] buf = buffers[i %= buffers.length];
                record.read(buf, 0, buf.length);

                float coeff = inputGain.getValue();
                if (coeff <= 0.99f) {
                    scale(buf, coeff);
                }

                if (outputFile != null) {
					writer.write(buf);
				}
            }


            success = true;
		} catch (Throwable t) {
			success = false;
			Log.w(TAG, "Error while recording.", t);
			reportError(t);
		} finally {
			// A failed close marks the recording failed and still lets the recorder and the track
			// be released.
			try {
				if (writer != null) {
					try {
						writer.close();
					} catch (Throwable t) {
						success = false;
						Log.w(TAG, "Error while closing the recording.", t);
						reportError(t);
					}
				}
				if (record != null) {
					try {
						record.stop();
					} catch (Exception ignored) {
					}
					try {
						record.release();
					} catch (Exception ignored) {
					}
				}
				if (track != null) {
					try {
						track.stop();
					} catch (Exception ignored) {
					}
					try {
						track.release();
					} catch (Exception ignored) {
					}
				}
			} catch (Throwable ignored) {
			}
		}

		// Runs after the recorder and track are released; stopWriter also marks the thread
		// stopped, so isRunning is false even if the loop never ran.
		recordingStatus.setValue(false);
        stopWriter(success);
	}

	/**
	 * Hands the failure to the error listener, if one is set.
	 */
	private void reportError(Throwable t) {
		// Requires setErrorListener to have been called with a holder before any error is
		// reported.
		final ErrorListener errorListener = this.errorListener.getValue();
		if (errorListener != null) {
			errorListener.onError(RecordingException.create("Error while recording.", t));
		}
	}

	private final static String TAG = RecordingThread.class.getSimpleName();
}
