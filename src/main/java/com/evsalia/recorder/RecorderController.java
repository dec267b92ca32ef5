/*
 * Holds the observable settings for recording and turns writes to the recording flag into starting
 * or stopping a recorder. Setting it true stops any running recorder and builds a new one from the
 * current mode, file, delay, gains, playback flag, error listener and progress holder; setting it
 * false stops the recorder. Reading the flag returns recordingState, which is handed to each
 * recorder, and every change to recordingState notifies the flag's observers.
 */
package com.evsalia.recorder;

import com.evsalia.audio.ErrorListener;
import com.evsalia.observable.CombinedValue;
import com.evsalia.observable.MutableValue;
import com.evsalia.observable.MutableValueBase;
import com.evsalia.observable.Value;
import com.evsalia.observable.ValueWrapper;
import com.evsalia.observable.Variable;
import com.evsalia.observable.util.Observables;
import com.evsalia.audio.recorder.impl.MediaRecorderSession;
import com.evsalia.audio.recorder.impl.Recorder;
import com.evsalia.audio.recorder.impl.ThreadedRecorder;

import java.io.File;

public class RecorderController {

    /**
     * The private constructor turns any mode outside 0 and 1 into 0, so an instance only ever
     * holds one of those two values.
     */
    public static class OutputMode {
        public final int mode;
        public final int sampleRate;

        private OutputMode(int mode, int sampleRate) {
            this.mode = mode < 0 || mode > 1 ? 0 : mode;
            this.sampleRate = sampleRate;
        }

        public static OutputMode forLive() {
            return new OutputMode(1, 0);
        }

        public static OutputMode forFile(int sampleRate) {
            return new OutputMode(0, sampleRate);
        }
    }


    private Recorder recorder = null;
    /**
     * Built by rebuildGain as baseGain alone, or baseGain times an extra gain read on every
     * access, e.g. 0.5 and 0.8 give 0.4; only ThreadedRecorder receives it.
     */
    private Value<Float> gainSource;

    private final MutableValue<Boolean> playbackEnabled = Observables.createVariable(true);
    private final MutableValue<OutputMode> mode = Observables.createVariable(OutputMode.forLive());
    private final MutableValue<File> outputFile = Observables.createVariable((File) null);
    private final MutableValue<Float> baseGain = Observables.createVariable(1f);


    private final MutableValue<Float> gain = Observables.createVariable(1f);

    private MutableValue<ErrorListener> errorListener = Observables.createVariable((ErrorListener) null);

    /**
     * Stores no value of its own: reads come from recordingState, and writes start or stop a
     * recorder instead. The value must not be null, since it is unboxed.
     */
    private final MutableValue<Boolean> recording = new MutableValueBase<Boolean>() {
        @Override
        public synchronized Boolean getValue() {
            return recordingState.getValue();
        }

        @Override
        public synchronized void setValue(Boolean value) {
            if (value) {
                startRecording();
            } else {
                stopRecording();
            }
        }
    };

    /**
     * Also notifies the observers of recording, which would otherwise never signal a change
     * because it keeps no value.
     */
    private final MutableValue<Boolean> recordingState = new Variable<Boolean>(false) {
        @Override
        public synchronized void setValue(Boolean value) {
            super.setValue(value);
            recording.notifyObservers();
        }
    };

    private final MutableValue<Integer> progress = Observables.createVariable(0);
    private final MutableValue<Integer> delayMs = Observables.createVariable(0);

    public RecorderController() {
        rebuildGain(null);
    }

    private synchronized void rebuildGain(Value<Float> extraGain) {
        if (extraGain == null) {
            gainSource = new ValueWrapper<>(baseGain);
        } else {
            gainSource = new CombinedValue<Float, Float, Float>(baseGain, extraGain) {
                @Override
                public Float getValue() {
                    return getFirstInput().getValue() * getSecondInput().getValue();
                }
            };
        }
    }

    private synchronized void startRecording() {
        // Starting while a recorder is held stops it first, so at most one recorder exists at a
        // time.
        if (recorder != null) {
            stopRecording();
        }

        // Mode, file and delay are read once here; later changes take effect on the next start.
        OutputMode mode = this.mode.getValue();
        // Mode 0 builds a ThreadedRecorder with sampleRate; any other mode builds a
        // MediaRecorderSession.
        if (mode.mode == 0) {
            recorder = new ThreadedRecorder(
                    outputFile.getValue(),
                    mode.sampleRate,
                    delayMs.getValue(),
                    recordingState,
                    gainSource,
                    gain,
                    playbackEnabled,
                    errorListener,
                    progress);
        } else {
            recorder = new MediaRecorderSession(
                    outputFile.getValue(),
                    recordingState,
                    errorListener,
                    progress);
        }

        recorder.start();
    }

    private synchronized void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            // Cleared so a repeated stop finds nothing to stop.
            recorder = null;
        }
    }

    public MutableValue<Float> getGain() {
        return gain;
    }

    public MutableValue<Boolean> getRecording() {
        return recording;
    }

    public MutableValue<OutputMode> getMode() {
        return mode;
    }

    public MutableValue<ErrorListener> getErrorListener() {
        return errorListener;
    }

    public MutableValue<Boolean> getPlaybackEnabled() {
        return playbackEnabled;
    }

    public MutableValue<Integer> getDelayMs() {
        return delayMs;
    }

    public MutableValue<File> getOutputFile() {
        return outputFile;
    }
}
