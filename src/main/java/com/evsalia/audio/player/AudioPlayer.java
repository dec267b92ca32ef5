/*
 * Plays 16-bit mono or stereo PCM from an AudioSource through a streaming Android AudioTrack,
 * optionally passing it through SoundTouch to change tempo, pitch and rate. Changes to observable
 * inputs (play state, frame index, tempo, pitch, rate) become StateMessages, which handleRequest
 * dispatches under receiverLock to the current RequestHandler. IdleRequestHandler echoes values to
 * the outputs and starts a playback thread on a play request. While that thread runs,
 * PlayerSession is the handler and hands each request to the thread, blocking until the thread
 * consumes it. The thread's playLoop repeatedly calls PlaybackLoop.step, which reads a chunk,
 * feeds a processor and writes its output to the track, while a PositionListener publishes the
 * playback position.
 */
package com.evsalia.audio.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.badlogic.gdx.audio.transform.SoundTouch;
import com.badlogic.gdx.audio.transform.SoundTouchBytesBuffer;
import com.evsalia.audio.ErrorListener;
import com.evsalia.audio.RecordingException;
import com.evsalia.recorder.PlaybackState;
import com.evsalia.observable.Observer;
import com.evsalia.observable.Settable;
import com.evsalia.observable.Value;
import com.evsalia.observable.ValueObserverBase;
import com.evsalia.observable.util.Observables;

import java.util.concurrent.locks.ReentrantLock;

public class AudioPlayer {

    /**
     * Called with false after the source has been played to its end, and with true when the loop
     * ends some other way without a stop or pause request; a stop or pause request gives no
     * callback.
     */
    public interface EndListener {
        void onFinished(boolean stopped);
    }
    /**
     * Two implementations take turns in requestHandler: IdleRequestHandler while nothing plays,
     * and the running PlayerSession during playback.
     */
    private interface RequestHandler {
        void handleRequest(StateMessage message);
    }

    /**
     * The payload is boxed into value, and each getter casts it to the type that kind implies, so
     * calling the wrong getter throws ClassCastException.
     */
    private static class StateMessage {
        public enum MessageType {
            PLAYING_STATE,
            FRAME_INDEX,
            TEMPO,
            PITCH,
            RATE
        }

        public final MessageType kind;
        public final Object value;

        /**
         * Used for TEMPO, PITCH and RATE; the kind passed in is not checked against the float
         * payload.
         */
        public StateMessage(MessageType kind, float value) {
            this.kind = kind;
            this.value = value;
        }

        public StateMessage(PlaybackState state) {
            this.kind = MessageType.PLAYING_STATE;
            this.value = state;
        }

        /**
         * A null Long leaves value null, and handleRequest then drops the message.
         */
        public StateMessage(Long frameIndex) {
            this.kind = MessageType.FRAME_INDEX;
            this.value = frameIndex;
        }

        public PlaybackState getState() {
            return (PlaybackState)value;
        }
        public Long getFrameIndex() { return (Long)value; }
        public Float getFloatValue() { return (Float)value; }

        /**
         * Used only to build log lines.
         */
        @Override
        public String toString() {
            String type;
            switch (kind) {
                case PLAYING_STATE:
                    type = "playingState: " + getState().name();
                    break;

                case FRAME_INDEX:
                    type = " frameIndex: " + getFrameIndex();
                    break;

                default:
                    type = kind.name() + ": " + getFloatValue();
            }
            return type;
        }
    }

    /**
     * HAVE_TO_EXIT makes playLoop leave its outer loop; MAY_CONTINUE lets it check requests again
     * and run another step.
     */
    private enum LoopResult {
        MAY_CONTINUE,
        NEED_REENTER,
        HAVE_TO_EXIT
    }

    private static final String logTag = AudioPlayer.class.getSimpleName();

    /**
     * Contract used by step: put with a null array or a negative length marks the end of input,
     * hasOutput is true once output is ready or input has ended, and a negative result means the
     * stream is over.
     */
    private interface AudioProcessor {
        int receive(short[] output);
        void put(byte[] input, int length);
        boolean hasOutput();
        void release();
    }

    /**
     * Collects raw bytes unchanged; step writes them from getBuffer and then resets, instead of
     * calling receive.
     */
    private class PassThroughProcessor implements AudioProcessor {

        private byte[] buffer = new byte[4096];
        private int length = 0;
        private boolean inputEnded = false;

        @Override
        public int receive(short[] output) {
            return 0;
        }

        @Override
        public void put(byte[] input, int newLength) {
            if (input == null || newLength < 0) {
                inputEnded = true;
                return;
            }
            // Grows to exactly the needed size. For example, with length 3000 and 2000 new bytes,
            // 5000 > 4096, so a 5000-byte array gets the old contents and the new bytes land at
            // offset 3000.
            int newArrayLength = length + newLength;
            if (newArrayLength > buffer.length) {
                byte[] oldBuffer = buffer;
                buffer = new byte[newArrayLength];
                System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
            }
            System.arraycopy(input, 0, buffer, length, newLength);
            length = newArrayLength;
        }

        @Override
        public boolean hasOutput() {
            int usedLength = length;
            // True when bytes are pending or input has ended, so the read loops in step stop in
            // either case.
            return usedLength > 0 || usedLength <= 0 && inputEnded;
        }

        @Override
        public void release() {
        }

        /**
         * Keeps the grown array and only forgets its contents.
         */
        public void reset() {
            length = 0;
        }

        public byte[] getBuffer() {
            return buffer;
        }

        public int getLength() {
            // Returns -1 once input has ended and nothing is left, and step takes that as the end
            // of playback.
            return length <= 0 && inputEnded ? -1 : length;
        }
    }
    /**
     * The field initializers read audioSource from the enclosing player, so the channel count is
     * fixed when the processor is built.
     */
    private class TempoProcessor implements AudioProcessor {

        private boolean inputEnded = false;
        private final SoundTouch soundTouch = new SoundTouch();
        private final SoundTouchBytesBuffer bytesBuffer = soundTouch.newBytesBuffer();
        private final int channels = audioSource.getChannels();

        @Override
        public int receive(short[] output) {
            // The limit and the result are per-channel counts, converted back to shorts by the
            // channel factor. With 8192 shorts and 2 channels, at most 4096 are asked for; 3000
            // received gives 6000 shorts.
            int receivedSamples = soundTouch.receiveSamples(output, 0, output.length / channels);
            // Zero means no output yet, while -1 means no output and input has ended.
            return receivedSamples <= 0 && inputEnded
                    ? -1
                    : receivedSamples * channels;
        }

        public void setTransform(float tempo, float pitch, float rate) {
            soundTouch.setTempo(tempo);
            soundTouch.setPitch(pitch);
            soundTouch.setRate(rate);
        }

        /**
         * highQuality true sets quick-seek to 0 (off); step always passes true.
         */
        public TempoProcessor(boolean highQuality) {
            soundTouch.setSampleRate(audioSource.getSampleRate());
            soundTouch.setChannels(channels);
            soundTouch.setSetting(
                    SoundTouch.SETTING_USE_QUICKSEEK,
                    highQuality ? 0 : 1
            );
        }

        @Override
        public void put(byte[] input, int length) {
            if (input == null || length < 0) {
                if (!inputEnded) {
                    // Flushes only once, although the source keeps returning a negative count
                    // after its end, so the tail left inside SoundTouch is pushed out a single
                    // time.
                    soundTouch.flush();
                    inputEnded = true;
                }
                return;
            }

            // Two bytes per 16-bit sample. For example, 4096 bytes of stereo gives 4096 / 2 / 2 =
            // 1024 samples per channel.
            final int samples = length / 2 / channels;
            bytesBuffer.putSamples(input, 0, length, samples);
        }

        @Override
        public boolean hasOutput() {
            int samples = soundTouch.numSamples();
            // Lets the read loop stop once SoundTouch holds output or input has ended, even if it
            // holds nothing.
            return samples > 0 || samples <= 0 && inputEnded;
        }

        @Override
        public void release() {
            if (soundTouch != null)
                soundTouch.dispose();
            if (bytesBuffer != null)
                bytesBuffer.dispose();
        }

        /**
         * Empties SoundTouch's internal sample buffers.
         */
        public void clearBuffers() {
            soundTouch.clear();
        }
    }

    /**
     * Counts the track's periodic notifications and turns them into source frame positions,
     * scaling by rate because a track frame covers rate source frames after time stretching.
     */
    private class PositionListener implements AudioTrack.OnPlaybackPositionUpdateListener {
        /**
         * Cleared by takeFrames so that notifications already queued after a stop publish nothing.
         */
        private volatile boolean running = true;
        private final Object lock = new Object();
        long frames = 0;
        final long startFrame;
        final long periodFrames;
        final double rate;

        public PositionListener(long startFrame, long periodFrames, double rate) {
            this.startFrame = startFrame;
            this.periodFrames = periodFrames;
            this.rate = rate;
        }

        /**
         * Returns the scaled source frames counted since attach, without startFrame, and stops any
         * later publishing; the lock keeps this from overlapping a notification.
         */
        public long takeFrames() {
            synchronized (lock) {
                running = false;
                return Math.round(frames * rate);
            }
        }

        @Override
        public void onMarkerReached(AudioTrack audioTrack) {

        }

        /**
         * Each notification adds periodFrames. For example, with period 1000 and rate 2, after
         * three calls frames is 3000, so startFrame + 6000 is published.
         */
        @Override
        public void onPeriodicNotification(AudioTrack audioTrack) {
            synchronized (lock) {
                if (running) {
                    frames += periodFrames;
                    long playedFrames = Math.round(frames * rate);
                    frameIndexOutput.setValue(playedFrames + startFrame);
                }
            }
        }
    }

    /**
     * Holds the state of one playback thread; playLoop creates it, and request threads and the
     * playback thread both read it.
     */
    private class PlayerSession implements RequestHandler {
        public volatile boolean running = true;
        public volatile boolean stopped = false;
        public boolean playbackStarted = false;
        public boolean prepared = false;
        public double playbackRate = 1;
        /**
         * These snapshots are taken when the session is created. Later changes are dropped by
         * handleRequest while PLAYING, so they stay fixed for the session.
         */
        public long startFrame = frameIndexInput.getValue();
        public float tempo = tempoInput.getValue();
        public float pitch = pitchInput.getValue();
        public float rate = rateInput.getValue();
        private final Object waitLock = new Object();
        private volatile StateMessage pendingRequest = null;
        private volatile PositionListener positionListener = null;
        private final ReentrantLock positionLock = new ReentrantLock(true);

        /**
         * Releases the request thread waiting in handleRequest; handleSession calls it once the
         * request is consumed.
         */
        public void wakeWaiter() {
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
        }

        /**
         * The period is in track frames. playbackRate must already be set, as step does before
         * calling this, because the listener keeps it.
         */
        public void attachListener(AudioTrack track, long startFrame) {
            track.setPlaybackPositionUpdateListener(null);
            final int period = 1000;

            track.setPositionNotificationPeriod(period);
            positionListener = new PositionListener(startFrame, period, playbackRate);
            track.setPlaybackPositionUpdateListener(positionListener);
        }

        /**
         * Runs on the request thread, which holds receiverLock, so at most one request is pending.
         * The message is set while holding waitLock and the thread keeps it until wait releases
         * it, so the playback thread's wakeWaiter cannot notify before the wait starts.
         */
        @Override
        public void handleRequest(StateMessage message) {
            if (message != null) {
                if (message.kind == StateMessage.MessageType.PLAYING_STATE && message.getState() == PlaybackState.PLAYING) {
                    Log.w(logTag, "Received 'startRunning()' while running. It will be ignored.");
                    return;
                }

                Log.d(logTag, "PlayingStateRequestHandler going to handle -> " + message);
                synchronized (waitLock) {
                    pendingRequest = message;
                    Log.d(logTag, "PlayingStateRequestHandler -> waiting for someone to receive");
                    try {
                        waitLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    pendingRequest = null;
                    Log.d(logTag, "PlayingStateRequestHandler -> received");
                }
            }
        }

        /**
         * Read by the playback thread without locking; the field is volatile so the write made
         * before waiting is seen.
         */
        public StateMessage getPendingRequest() {
            return pendingRequest;
        }

        /**
         * Uses the listener's count if one is attached, otherwise the session's starting frame,
         * and detaches the listener either way.
         */
        public long takeFrame() {
            long startFrame;
            if (positionListener != null) {
                startFrame = positionListener.takeFrames();
                positionListener = null;
            }
            else {
                startFrame = this.startFrame;
            }

            return startFrame;
        }

        /**
         * positionLock keeps this from overlapping finishPlayback; the listener is silenced before
         * it is removed from the track under trackLock.
         */
        public void detachListener() {
            positionLock.lock();
            try {
                if (positionListener != null) {
                    positionListener.takeFrames();
                    positionListener = null;
                }

                synchronized (trackLock) {
                    if (audioTrack != null) {
                        audioTrack.setPlaybackPositionUpdateListener(null);
                    }
                }
            }
            finally {
                positionLock.unlock();
            }
        }

        /**
         * After the listener is silenced, publishes the source's frame count, so the reported
         * position ends at the end of the source.
         */
        public void finishPlayback() {
            positionLock.lock();
            try {
                if (positionListener != null) {
                    positionListener.takeFrames();
                    positionListener = null;
                }
                publishFrameIndex(audioSource.getFrameCount());
            }
            finally {
                positionLock.unlock();
            }
        }
    }

    /**
     * Both buffers hold bufferSize * 2 elements. For example, with a minimum buffer of 3528 bytes
     * and 4-byte stereo frames, byteBuffer is 7056 bytes and each read asks for 1764 frames.
     */
    private class PlaybackLoop {
        private final byte[] byteBuffer;
        private final short[] shortBuffer;
        public boolean finished = false;
        private AudioProcessor processor = null;
        private boolean usingTempo = false;

        public PlaybackLoop() {
            byteBuffer = new byte[bufferSize * 2];
            shortBuffer = new short[bufferSize * 2];
        }

        /**
         * One pass: handle requests, feed the processor, handle requests again, then write output.
         * startFrame begins as the source position before this step's read, so an exit at the
         * second check can rewind the source.
         */
        public LoopResult step(PlayerSession session) {
            final byte[] playBuffer = byteBuffer;

            long startFrame = audioSource.getPosition();

            LoopResult sessionResult = handleSession(session);
            if (sessionResult != LoopResult.MAY_CONTINUE)
                return sessionResult;

            int restBytes;

            // Once the first setup step has set playbackStarted and prepared, every later step
            // takes this branch. It only feeds the next chunk to the existing processor.
            if (session.playbackStarted && session.prepared) {
                AudioProcessor processor;
                do {
                    // The result is used as a byte count, and a negative value reaches the
                    // processor as the end marker.
                    int readBytes = audioSource.read(playBuffer, playBuffer.length / frameSize);
                    processor = this.processor;
                    processor.put(playBuffer, readBytes);
                } while (!processor.hasOutput());
            } else {

                // Setup path. It drops queued track audio, stops position reporting, seeks the
                // source and builds a processor. It reuses this.processor only when the session
                // was already marked prepared.
                boolean wasPrepared = session.prepared;
                // audioTrack is non-null here because playLoop started it before the first step;
                // flushing drops audio a paused track still holds.
                flushTrack();

                session.detachListener();
                // detachListener has just cleared the listener, so in both branches startFrame
                // ends up as session.startFrame.
                if (wasPrepared) {
                    startFrame = session.startFrame;
                } else {
                    startFrame = session.takeFrame();
                }

                audioSource.setPosition(startFrame);

                AudioProcessor processor;
                if (!wasPrepared) {
                    // Tempo and rate are held to 0.125 to 8 and pitch between AudioMath.pow2(-1f)
                    // and pow2(1f). For example, a tempo of 10 becomes 8.
                    float minPitch = AudioMath.pow2(-1f);
                    float maxPitch = AudioMath.pow2(1f);
                    float tempo = clamp(session.tempo, 0.125f, 8f);
                    float pitch = clamp(session.pitch, minPitch, maxPitch);
                    float rate = clamp(session.rate, 0.125f, 8f);

                    Log.d(logTag, "tempo: " + tempo + " pitch: " + pitch + " rate: " + rate);

                    // Only exact 1.0 values after clamping skip SoundTouch and copy bytes
                    // unchanged.
                    if (tempo == 1.0f && pitch == 1.0f && rate == 1.0f) {
                        Log.d(logTag, "using bytes passing buffer");
                        processor = new PassThroughProcessor();
                        usingTempo = false;
                    }
                    else {
                        processor = new TempoProcessor(true);
                        usingTempo = true;
                        ((TempoProcessor) processor).clearBuffers();
                        ((TempoProcessor) processor).setTransform(tempo, pitch, rate);
                    }

                    this.processor = processor;
                    // Tempo times rate sets how many source frames each played frame covers; pitch
                    // is left out. For example, tempo 1.5 and rate 1 give 1.5 for the position
                    // listener.
                    session.playbackRate = tempo * rate;
                }
                else {
                    processor = this.processor;
                }

                // Keeps reading until the processor has something to emit. A negative readBytes
                // from the source is passed on as the end-of-input marker.
                do {
                    int readBytes = audioSource.read(playBuffer, playBuffer.length / frameSize);
                    processor.put(playBuffer, readBytes);
                } while (!processor.hasOutput());

                // Attached only after the processor holds output, and after playbackRate is set,
                // so counting starts from startFrame at the new scale.
                session.attachListener(audioTrack, startFrame);
                session.playbackStarted = true;
                session.prepared = true;
            }

            // Re-checks so that a stop or pause that arrived during the read is honored before
            // writing, and rewinds the source to where this chunk began.
            sessionResult = handleSession(session);
            if (sessionResult != LoopResult.MAY_CONTINUE) {
                audioSource.setPosition(startFrame);
                return sessionResult;
            }

            // trackLock keeps stopTrack and the volume observer from releasing or changing the
            // track during these writes.
            synchronized (trackLock) {

                if (usingTempo) {
                    // Drains all ready output; the final result, 0 when empty or -1 at the end,
                    // becomes restBytes.
                    while (true) {
                        int samplesShort = processor.receive(shortBuffer);
                        if (samplesShort > 0) {
                            audioTrack.write(shortBuffer, 0, samplesShort);
                        } else {
                            restBytes = samplesShort;
                            break;
                        }
                    }
                }
                else {
                    PassThroughProcessor passThroughProcessor = (PassThroughProcessor)processor;
                    restBytes = passThroughProcessor.getLength();
                    if (restBytes > 0) {
                        audioTrack.write(passThroughProcessor.getBuffer(), 0, restBytes);
                    }
                    // Cleared after writing so the next step's bytes start at offset 0.
                    passThroughProcessor.reset();
                }
            }

            // Only a processor that has reported the end gives a negative value here; finished
            // tells playLoop to fire the end callback.
            if (restBytes < 0) {
                finished = true;
                return LoopResult.HAVE_TO_EXIT;
            }

            return LoopResult.MAY_CONTINUE;
        }

        /**
         * Releases SoundTouch's resources when the processor is a TempoProcessor.
         */
        public void dispose() {
            if (processor != null)
                processor.release();
        }
    }

    /**
     * A NaN value fails both comparisons and is returned unchanged.
     */
    private static float clamp(float value, float min, float max) {
        float result = value;
        if (result < min) {
            result = min;
        }
        else if (result > max) {
            result = max;
        }
        return result;
    }

    private final boolean closed = false;
    private final AudioSource audioSource;
    /**
     * Null until initTrack runs and set back to null by stopTrack; every access shown holds
     * trackLock.
     */
    private AudioTrack audioTrack;
    private final Settable<PlaybackState> stateOutput;
    private final Value<PlaybackState> stateInput;
    private final Settable<Long> frameIndexOutput;
    private final Value<Long> frameIndexInput;
    private final ReentrantLock receiverLock = new ReentrantLock(true);
    private final Value<Float> tempoInput;
    private final Value<Float> pitchInput;
    private final Value<Float> rateInput;
    private final Settable<Float> tempoOutput;
    private final Settable<Float> pitchOutput;
    private final Settable<Float> rateOutput;
    /**
     * The last published state. It is volatile because handleRequest and IdleRequestHandler read
     * it without stateLock.
     */
    private volatile PlaybackState playState = PlaybackState.STOPPED;
    private final ReentrantLock stateLock = new ReentrantLock(true);

    private final int frameSize;
    /**
     * Minimum streaming buffer size in bytes reported by AudioTrack, used both for the track and
     * for PlaybackLoop's buffers.
     */
    private final int bufferSize;
    private final Object listenerLock = new Object();
    private EndListener finishListener;

    /**
     * Replaced by playLoop and handleSession on the playback thread, and read by handleRequest
     * under receiverLock.
     */
    private RequestHandler requestHandler = new IdleRequestHandler();
    private Value<ErrorListener> errorSource;

    public AudioPlayer(AudioSource audioSource,
                       Value<Float> volumeSource,
                       Settable<PlaybackState> stateOutput,
                       Settable<Long> frameIndexOutput,
                       Value<Long> frameIndexInput,
                       Settable<Float> tempoOutput,
                       Value<Float> tempoInput,
                       Settable<Float> pitchOutput,
                       Value<Float> pitchInput,
                       Settable<Float> rateOutput,
                       Value<Float> rateInput,
                       Value<ErrorListener> errorSource)
    {
        // Supplies a fresh state variable starting at STOPPED as stateInput; getPlayState returns
        // it only if that variable is Settable.
        this(audioSource, volumeSource, stateOutput, Observables.<PlaybackState>createVariable(PlaybackState.STOPPED), frameIndexOutput, frameIndexInput, tempoOutput, tempoInput, pitchOutput, pitchInput, rateOutput, rateInput, errorSource);
    }

    public AudioPlayer(AudioSource audioSource,
                       Value<Float> volumeSource,
                       Settable<PlaybackState> stateOutput,
                       Value<PlaybackState> stateInput,
                       Settable<Long> frameIndexOutput,
                       Value<Long> frameIndexInput,
                       Settable<Float> tempoOutput,
                       Value<Float> tempoInput,
                       Settable<Float> pitchOutput,
                       Value<Float> pitchInput,
                       Settable<Float> rateOutput,
                       Value<Float> rateInput,
                       Value<ErrorListener> errorSource)
    {
        this.audioSource = audioSource;
        this.stateOutput = stateOutput;
        this.stateInput = stateInput;
        this.frameIndexOutput = frameIndexOutput;
        this.frameIndexInput = frameIndexInput;
        this.errorSource = errorSource;
        this.tempoOutput = tempoOutput;
        this.pitchOutput = pitchOutput;
        this.rateOutput = rateOutput;
        this.tempoInput = tempoInput;
        this.pitchInput = pitchInput;
        this.rateInput = rateInput;

        frameSize = AudioMath.getBytesPerFrame(audioSource);
        // Computed before initTrack checks the format, from the same channel mask and encoding the
        // track uses.
        bufferSize = AudioTrack.getMinBufferSize(audioSource.getSampleRate(), getChannelMask(), getEncoding());

        // Sets the same volume on both channels and ignores failures. A track created later does
        // not get the volume until the source changes again.
        volumeOutput = new ValueObserverBase<Float>() {
            @Override
            public void onValue(Value<Float> source) {
                synchronized (trackLock) {
                    if (audioTrack != null) {
                        final float stereoVolume = source.getValue();
                        try {
                            audioTrack.setStereoVolume(stereoVolume, stereoVolume);
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        };

        stateRelay = new ValueObserverBase<PlaybackState>() {
            @Override
            public void onValue(Value<PlaybackState> source) {
                handleRequest(new StateMessage(source.getValue()));
            }
        };

        frameIndexRelay = new ValueObserverBase<Long>() {
            @Override
            public void onValue(Value<Long> source) {
                handleRequest(new StateMessage(source.getValue()));
            }
        };

        // receiverLock is reentrant, so an observer firing during addObserver on this thread still
        // reaches handleRequest, while other threads wait until registration ends. The relays live
        // in fields, so the weak observers stay reachable as long as the player does; tempoRelay
        // and the other relays are field initializers, already set before this body runs.
        receiverLock.lock();
        volumeSource.addObserver(Observables.createWeakObserver(volumeOutput));
        this.stateInput.addObserver(stateRelay);
        frameIndexInput.addObserver(Observables.createWeakObserver(frameIndexRelay));
        tempoInput.addObserver(Observables.createWeakObserver(tempoRelay));
        pitchInput.addObserver(Observables.createWeakObserver(pitchRelay));
        rateInput.addObserver(Observables.createWeakObserver(rateRelay));
        receiverLock.unlock();
    }

    /**
     * Runs on the playback thread and consumes at most one pending request. The requester holds
     * receiverLock while it waits, so the handler swap here is in place before any later request
     * is dispatched.
     */
    private LoopResult handleSession(PlayerSession session) {
        LoopResult result;
        StateMessage pendingRequest = session.getPendingRequest();
        if (pendingRequest == null) {
            result = LoopResult.MAY_CONTINUE;
        } else if (pendingRequest.kind == StateMessage.MessageType.PLAYING_STATE) {
            // Stop releases the track while pause keeps it, so the next play resumes it through
            // playTrack, and that session's first step flushes it. The requester is woken in
            // finally even if stopping throws, and stopped keeps playLoop from stopping a second
            // time.
            if (pendingRequest.getState() == PlaybackState.STOPPED || pendingRequest.getState() == PlaybackState.PAUSED) {
                requestHandler = new IdleRequestHandler();
                session.running = false;
                try {
                    if (pendingRequest.getState() == PlaybackState.STOPPED) {
                        stopTrack();
                        session.detachListener();
                    }
                    else {
                        pauseTrack();
                        session.detachListener();
                    }
                    publishState(pendingRequest.getState());
                }
                finally {
                    session.wakeWaiter();
                    session.stopped = true;
                }
                result = LoopResult.HAVE_TO_EXIT;
            }
            else {
                // Any other state value only releases the requester; PLAYING never arrives here
                // because PlayerSession.handleRequest returns before queuing it.
                session.wakeWaiter();
                result = LoopResult.MAY_CONTINUE;
            }
        } else if (pendingRequest.kind == StateMessage.MessageType.FRAME_INDEX) {
            try {
                Log.w(logTag, "seek only while stop/pause, ignore");
                result = LoopResult.MAY_CONTINUE;
            }
            finally {
                session.wakeWaiter();
            }
        }
        else {
            try {
                Log.w(logTag, "modifiers only while stop/pause, ignore");
                result = LoopResult.MAY_CONTINUE;
            }
            finally {
                session.wakeWaiter();
            }
        }
        return result;
    }

    /**
     * Runs on the request thread. Frame index and modifier values are simply echoed to the
     * outputs, because a new session reads them from the inputs when it starts.
     */
    private class IdleRequestHandler implements RequestHandler {

        private void publishFrameIndex(long frameIndex) {
            AudioPlayer.this.publishFrameIndex(frameIndex);
        }

        private void publishValue(StateMessage.MessageType type, float value) {
            AudioPlayer.this.publishValue(type, value);
        }

        @Override
        public void handleRequest(StateMessage message) {
            Log.d(logTag, "NonPlayingStateRequestHandler going to handle -> " + message);
            if (message.kind == StateMessage.MessageType.FRAME_INDEX) {
                publishFrameIndex(message.getFrameIndex());
                return;
            }
            else if (message.kind != StateMessage.MessageType.PLAYING_STATE) {
                publishValue(message.kind, message.getFloatValue());
                return;
            }


            if (message.getState() == PlaybackState.STOPPED) {
                if (playState == PlaybackState.STOPPED)
                    Log.w(logTag, "NonPlayingStateRequestHandler-> stopping while stopped.");
                stopTrack();
                publishState(PlaybackState.STOPPED);
                return;
            }

            // Pausing from STOPPED releases any track instead of pausing it; neither branch
            // publishes PAUSED.
            if (message.getState() == PlaybackState.PAUSED) {
                if (playState == PlaybackState.PAUSED)
                    Log.w(logTag, "NonPlayingStateRequestHandler-> pausing while paused.");
                if (playState == PlaybackState.STOPPED) {
                    Log.w(logTag, "NonPlayingStateRequestHandler-> pausing while stopped.");
                    stopTrack();
                }
                else {
                    pauseTrack();
                }
                return;
            }

            if (playState == PlaybackState.PLAYING) {
                Log.w(logTag, "Received 'startRunning()' while running and in not supposed to do it handler.");
                return;
            }

            // The caller holds startLock until wait releases it, and playLoop must take that lock
            // before notifying, so its notification cannot come before the wait. The caller
            // therefore returns only after the track started or failed.
            final Object startLock = new Object();
            synchronized (startLock) {
                Log.d(logTag, "locked startLock");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            playLoop(startLock);
                        } catch (Throwable e) {
                            RecordingException exception = RecordingException.wrap("Error while playing.", e);
                            final ErrorListener errorListener = errorSource.getValue();
                            if (errorListener != null) {
                                errorListener.onError(exception);
                            }
                            Log.e(logTag, "Error while playing.", e);
                        }
                        finally {
                            synchronized (startLock) {
                                startLock.notifyAll();
                            }
                        }
                    }
                }).start();

                try {
                    Log.d(logTag, "waiting for startLock notify");
                    startLock.wait();
                } catch (InterruptedException e) {

                }
                Log.d(logTag, "ended waiting for startLock");
            }

        }

    }

    /**
     * Publishes only on a change; stateLock keeps the check and the update together when request
     * and playback threads both publish.
     */
    private void publishState(PlaybackState state) {
        stateLock.lock();
        try {
            if (playState != state) {
                Log.d(logTag, "Publishing state: " + state.name());
                playState = state;
                stateOutput.setValue(state);
            }
        }
        finally {
            stateLock.unlock();
        }

    }

    /**
     * Types other than TEMPO, PITCH and RATE are ignored.
     */
    private void publishValue(StateMessage.MessageType type, float value) {
        Log.d(logTag, "Publishing type: " + type.name() + " with value: " + value);
        switch (type) {
            case TEMPO:
                tempoOutput.setValue(value);
                break;
            case PITCH:
                pitchOutput.setValue(value);
                break;
            case RATE:
                rateOutput.setValue(value);
                break;
        }
    }

    private void publishFrameIndex(Long frameIndex) {
        Log.d(logTag, "Publishing frame index: " + frameIndex.toString());
        frameIndexOutput.setValue(frameIndex);
    }


    /**
     * Each observer turns a new value of its input into a message of the given type.
     */
    private ValueObserverBase<Float> createFloatObserver(final StateMessage.MessageType type) {
        return new ValueObserverBase<Float>() {
            @Override
            public void onValue(Value<Float> source) {
                handleRequest(new StateMessage(type, source.getValue()));
            }
        };
    }


    private final Observer<Float> volumeOutput;

    private final Observer<PlaybackState> stateRelay;
    private final Observer<Long> frameIndexRelay;
    private final Observer<Float> tempoRelay = createFloatObserver(StateMessage.MessageType.TEMPO);
    private final Observer<Float> pitchRelay = createFloatObserver(StateMessage.MessageType.PITCH);
    private final Observer<Float> rateRelay = createFloatObserver(StateMessage.MessageType.RATE);

    /**
     * Every request from the observers and the caller's play requests goes through here one at a
     * time, in arrival order since the lock is fair. While PLAYING, only play-state messages go
     * on; for example, a seek during playback is dropped and the position is unchanged.
     */
    private void handleRequest(StateMessage message) {
        if (message.value == null || message.kind == null)
            return;

        Log.d(logTag,"new incoming state for receiverLock");
        receiverLock.lock();
        Log.d(logTag,"receiverLock locked");
        try {
            if (message.kind != StateMessage.MessageType.PLAYING_STATE && playState == PlaybackState.PLAYING) {
                Log.d(logTag, "drop " + message);
                return;
            }
            else {
                requestHandler.handleRequest(message);
            }
        } finally {
            receiverLock.unlock();
            Log.d(logTag,"receiverLock unlocked");
        }
    }

    /**
     * 8 bits per sample maps to 8-bit PCM and any other value to 16-bit; initTrack accepts only
     * 16.
     */
    private int getEncoding() {
        return audioSource.getBitsPerSample() == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
    }

    /**
     * One channel maps to mono and any other count to stereo; initTrack accepts only 1 or 2.
     */
    private int getChannelMask() {
        return audioSource.getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    }

    /**
     * Rejects anything but 16-bit mono or stereo with a RecordingException before building a
     * streaming music track with bufferSize bytes.
     */
    private void initTrack() throws RecordingException {
        if (audioSource.getBitsPerSample() != 16)
            throw new RecordingException("Only 16-bit file may be played.");

        if (audioSource.getChannels() != 1 && audioSource.getChannels() != 2)
            throw new RecordingException("Only mono/stereo file may be played.");

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                audioSource.getSampleRate(), getChannelMask(), getEncoding(),
                bufferSize, AudioTrack.MODE_STREAM);
    }

    private final Object trackLock = new Object();

    /**
     * Does not check for null; step calls it only after playLoop has started the track.
     */
    private void flushTrack() {
        synchronized (trackLock) {
            audioTrack.flush();
        }
    }

    private void playTrack() {
        synchronized (trackLock) {
            audioTrack.play();
        }
    }

    /**
     * Creates and starts the track while holding trackLock once, so no other holder sees a created
     * but unstarted track.
     */
    private void initAndPlay() throws RecordingException {
        synchronized (trackLock) {
            initTrack();
            audioTrack.play();
        }
    }

    /**
     * Errors from stop and release are swallowed; clearing the field makes the next play create a
     * new track.
     */
    private void stopTrack() {
        synchronized (trackLock) {
            if (audioTrack != null) {
                try {
                    audioTrack.stop();
                }
                catch (Throwable e) {
                }
                try {
                    audioTrack.release();
                } catch (Throwable e) {
                }
                audioTrack = null;
            }
        }
    }

    private void pauseTrack() {
        synchronized (trackLock) {
            if (audioTrack != null) {
                try {
                    audioTrack.pause();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Runs on its own thread at audio priority. Installing the session and starting the track both
     * happen inside startLock, so when the starting caller returns, later requests already go to
     * the session.
     */
    private void playLoop(Object startLock) throws RecordingException {

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        PlayerSession session = new PlayerSession();

        Log.d(logTag, "Thread loop is going to lock startLock.");
        synchronized (startLock) {

            requestHandler = session;

            try {
                if (audioTrack != null) {
                    playTrack();
                }
                else {
                    initAndPlay();
                }

                publishState(PlaybackState.PLAYING);
            }
            catch (Throwable e) {
                // The track never started, so requests go back to the idle handler.
                requestHandler = new IdleRequestHandler();
                throw e;
            }
            finally {

                Log.d(logTag, "Thread loop is going to unlock startLock.");
                startLock.notifyAll();
            }
        }

        PlaybackLoop playbackLoop = null;

        try {
            playbackLoop = new PlaybackLoop();

            // Requests are checked before each call to step as well as inside it.
            while (true) {

                LoopResult loopResult;
                if (handleSession(session) == LoopResult.HAVE_TO_EXIT)
                    return;

                do {
                    loopResult = playbackLoop.step(session);
                    if (loopResult == LoopResult.HAVE_TO_EXIT)
                        break;
                }
                while (loopResult == LoopResult.NEED_REENTER);

                if (loopResult == LoopResult.HAVE_TO_EXIT)
                    break;
            }

            // The end callback runs before finishPlayback publishes the final frame index.
            if (playbackLoop.finished) {
                synchronized (listenerLock) {
                    if (finishListener != null) {
                        finishListener.onFinished(false);
                    }
                }

                session.finishPlayback();
            }
        }
        catch (UnsatisfiedLinkError e) {
            throw new RecordingException("Your app cannot link to native code." +
                    "Your system or data downloaded from Internet are corrupted.", e);
        }
        finally {
            Log.d(logTag,"Thread loop is gooing to end.");

            // running is false only after handleSession has already put back the idle handler.
            if (session.running) {
                requestHandler = new IdleRequestHandler();
            }

            // Reached when the loop finished or failed rather than being stopped or paused by a
            // request: the track is released, STOPPED is published and any waiting requester is
            // woken.
            if (!session.stopped) {
                try {
                    session.detachListener();
                    stopTrack();
                    publishState(PlaybackState.STOPPED);
                } finally {
                    session.wakeWaiter();
                }

                if (playbackLoop == null || !playbackLoop.finished) {
                    synchronized (listenerLock) {
                        if (finishListener != null) {
                            finishListener.onFinished(true);
                        }
                    }
                }
            }

            if (playbackLoop != null)
                playbackLoop.dispose();

            Log.d(logTag, "Thread loop has ended.");
        }
    }



    /**
     * Returns null when the state input cannot be set.
     */
    public Settable<PlaybackState> getPlayState() {
        return (stateInput instanceof Settable ? (Settable<PlaybackState>)stateInput : null);
    }

    /**
     * listenerLock is also held while playLoop calls the listener, so a swap never overlaps a
     * callback.
     */
    public void setFinishListener(EndListener finishListener) {
        synchronized (listenerLock) {
            this.finishListener = finishListener;
        }
    }

    /**
     * Holding receiverLock keeps requests from other threads out while the runnable runs; because
     * the lock is reentrant, inputs the runnable changes on this thread are still handled at once.
     */
    public void runLocked(Runnable runnable) {
        receiverLock.lock();
        Log.d(logTag, "receiverLock locked for runnable");
        try {
            runnable.run();
        } finally {
            receiverLock.unlock();
            Log.d(logTag, "receiverLock unlocked for runnable");
        }
    }
}
