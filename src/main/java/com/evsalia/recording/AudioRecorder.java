/*
 * Records microphone audio to a file through a single MediaRecorder held in a field. start tears
 * down any previous recorder, then configures and starts a new one, reporting failures to the
 * registered error listener. stop and release hand the recorder to RecorderUtils, which ignores a
 * missing recorder and swallows errors. Call release when done, since stop alone leaves the
 * recorder allocated.
 */
package com.evsalia.recording;

import android.media.MediaRecorder;
import android.util.Log;

import com.evsalia.audio.ErrorListener;
import com.evsalia.audio.RecordingException;

import java.io.File;

public final class AudioRecorder {
    private static final String TAG = AudioRecorder.class.getSimpleName();

    private MediaRecorder recorder = null;
    private ErrorListener errorListener;

    public synchronized void stop() {
        RecorderUtils.stop(recorder);
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Returns false if setup, prepare or MediaRecorder.start() throws; the error listener is told.
     */
    public synchronized boolean start(final File file,
                                      final MediaRecorder.OnErrorListener onErrorListener) {
        boolean isSuccess = true;

        try {
            // Frees the old instance's resources before the field is replaced.
            if (recorder != null) {
                release();
            }

            recorder = new MediaRecorder();
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    // Read at callback time, so a listener set after start still receives errors.
                    final ErrorListener errorListener = AudioRecorder.this.errorListener;

                    if (onErrorListener != null) {
                        onErrorListener.onError(mr, what, extra);
                    }
                    if (errorListener != null) {
                        errorListener.onError(new RecordingException(
                                        "Error while recording.",
                                        new Exception("MediaRecorder#onError" +
                                                String.format("( what: %d extra: %d )", what, extra))
                                )
                        );
                    }
                }
            });

            // MediaRecorder requires this order: source, then format, then encoder and file, then
            // prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());

            recorder.prepare();
            recorder.start();
        } catch (final Exception e) {
            // A recorder that failed part-way stays in the field until release or the next start.
            isSuccess = false;
            final ErrorListener errorListener = this.errorListener;
            Log.e(TAG, "Unable to play audio queue due to exception: " + e.getMessage(), e);
            if (errorListener != null) {
                errorListener.onError(new RecordingException("Error while recording.", e));
            }
        }

        return isSuccess;
    }

    public synchronized void release() {
        RecorderUtils.release(recorder);
        recorder = null;
    }
}
