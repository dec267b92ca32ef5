/*
 * Builds and runs the four-channel audio engine: the constructor starts a StreamController over
 * the given config, sets the recorder to file output at 44100, and wraps the first four stream
 * buffers in AdaptiveThrottle channels, each polled by a PollingLoop handed the shared active
 * flag. The pan hub turns a knob angle pushed by AutoBlendController into channel gains. Values
 * dispatched to this hub start or stop MyService, whose callbacks call setActive. loadFile and
 * toggleReverse replace the player's queued source while resetting or mirroring its position.
 */
package com.belmero.echovoxx.audio;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.belmero.audio.StreamConfig;
import com.belmero.audio.StreamController;
import com.belmero.echovoxx.control.AutoBlendController;
import com.belmero.echovoxx.util.PollingLoop;
import com.belmero.echovoxx.reverb.ReverbHolder;
import com.evsalia.audio.ErrorListener;
import com.evsalia.observable.MutableValue;
import com.evsalia.observable.MutableValueBase;
import com.evsalia.observable.Value;
import com.evsalia.observable.Variable;
import com.evsalia.recorder.PlaybackState;
import com.evsalia.recorder.RecorderController;
import com.evsalia.audio.player.AudioSource;
import com.evsalia.audio.player.PlaybackController;
import com.evsalia.audio.player.WavAudioSource;
import com.evsalia.thread.ThreadCallback;
import com.evsalia.thread.observer.ObserverHub;
import com.evsalia.thread.throttle.AdaptiveThrottle;
import com.evsalia.filter.ByteExpander;
import com.evsalia.filter.ReversingStream;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Owns the four output channels, the recorder, the reverb, the player and the blend
 * controller. As an observable, its value is the active flag.
 */
public class MainAudioSource extends ObserverHub implements ThreadCallback {

    /**
     * Called after every pan dispatch with the gain just set on each channel, in channel order one
     * to four.
     */
    public interface PanListener {
        void onGainsChanged(float one, float two, float three, float four);
    }

    private static final String TAG = MainAudioSource.class.getSimpleName();

    private final Context context;

    public final StreamController streams;
    public final RecorderController pipeline;
    public final ReverbHolder reverbHolder;
    public final PlaybackController player;
    //------------------------------------------------------------------
    public final AtomicReference<PanListener> panListener = new AtomicReference<>(null);
    public final ObserverHub<Double> pan = new ObserverHub<Double>() {
        private Double current = 0d;

        // Splits 0..max at half = max / 2: left is 1 up to half, then falls linearly to 0 at max,
        // and right rises linearly from 0 at angle 0 to 1 at half. With max 90, angle 30 gives
        // left 1 and right 1 - 15/45 ≈ 0.67, and angle 45 gives both 1.
        private Pair<Double, Double> gains(double angle, int max) {
            double right;
            double left;
            int half = (max / 2);
            // first case
            if(angle <= half) {
                left = 1d;
            } else {
                // determine gain
                left = 1d - (angle - half) / (double)half;
            }
            // second case
            if(angle >= half) {
                right = 1d;
            } else {
                // determine gain
                right = 1d - (half - angle) / (double)half;
            }
            // return gains
            return new Pair<Double, Double>(left, right);
        }

        @Override
        public Double getValue() {
            return current;
        }

        @Override
        protected void dispatch(Double item) {
            // set current value
            current = item;
            // convert to float
            float angle = item.floatValue();
            // check if we're past the 180 degree arc
            if(angle > 180f) {
                // reflect angle
                angle = 360f - angle;
            }
            // check if we're past the 90 degree arc
            if(angle > 90f) {
                // reflect angle
                angle = 180f - angle;
            }
            // After both reflections an angle from 0 to 360 lies in 0..90; for example 250 becomes
            // 110, then 70, giving left 1 - 25/45 ≈ 0.44 and right 1.
            Pair<Double, Double> gains = gains(angle, 90);
            // Channels one and four share the left gain and two and three the right, so the
            // channels change in two pairs.
            float gainOne = gains.first.floatValue();
            float gainFour = gains.first.floatValue();
            float gainTwo = gains.second.floatValue();
            float gainThree = gains.second.floatValue();
            // apply the gains to the channels
            channelOne.setGain(gainOne);
            channelFour.setGain(gainFour);
            channelTwo.setGain(gainTwo);
            channelThree.setGain(gainThree);
            // dispatch to listener if exists
            PanListener listener = panListener.get();
            // The listener is read once from the AtomicReference, so a concurrent replacement
            // cannot swap it between the null check and the call.
            if(listener != null) {
                listener.onGainsChanged(gainOne, gainTwo, gainThree, gainFour);
            }
        }
    };
    //------------------------------------------------------------------
    public final Variable<Boolean> recordingEnabled = new Variable<>(false);
    /**
     * Speed factor, 0.5 by default, that AutoBlender and ShuffleController read each pass and map
     * to 0.05 + 0.95 × value before scaling each 10 ms step.
     */
    public final Variable<Float> shuffleSpeed = new Variable<Float>(0.5f) {

        // Serialises reads and writes, since the blend and shuffle threads read the speed on every
        // pass.
        private final Object lock = new Object();

        @Override
        public Float getValue() {
            synchronized(lock) {
                return super.getValue();
            }
        }

        @Override
        public void setValue(Float item) {
            synchronized(lock) {
                super.setValue(item);
            }
        }
    };
    public final MutableValue<Boolean> playing = new MutableValueBase<Boolean>() {

        @Override
        public Boolean getValue() {
            // Backed by the streams' active flag; setting it also notifies observers.
            return streams.active.get();
        }

        @Override
        public void setValue(Boolean item) {
            streams.active.set(item);
            notifyObservers();
        }
    };
    //------------------------------------------------------------------
    private final AtomicBoolean active = new AtomicBoolean(false);

    /**
     * Starting MyService puts it in the foreground and sets active to true; stopping it leads
     * onDestroy to set active to false, so the flag follows the service rather than this call.
     */
    public void startStopService(boolean value) {
        if(value) {
            context.startService(new Intent(context, MyService.class));
        } else {
            context.stopService(new Intent(context, MyService.class));
        }
    }

    public Boolean isActive() {
        return active.get();
    }

    /**
     * The channels are assigned before the polling loops start on them and before
     * AutoBlendController is built, since its knob listener pushes angles to pan, whose dispatch
     * sets gains on all four channels.
     */
    MainAudioSource(Context context, StreamConfig config) {
        Log.d(TAG, "creating new MainAudioSource");
        this.context = context;
        streams = new StreamController(config);
        streams.start();
        pipeline = new RecorderController();
        pipeline.getMode().setValue(RecorderController.OutputMode.forFile(44100));
        reverbHolder = new ReverbHolder();
        player = new PlaybackController();
        channelOne = new AdaptiveThrottle(reverbHolder, streams.buffers[0]);
        channelTwo = new AdaptiveThrottle(reverbHolder, streams.buffers[1]);
        channelThree = new AdaptiveThrottle(reverbHolder, streams.buffers[2]);
        channelFour = new AdaptiveThrottle(reverbHolder, streams.buffers[3]);
        // These match pan at its initial angle 0: gains(0, 90) yields left 1 for channels one and
        // four and right 0 for two and three.
        channelOne.setGain(1f);
        channelTwo.setGain(0f);
        channelThree.setGain(0f);
        channelFour.setGain(1f);
        // spawn and start polling loops
        new PollingLoop().start(channelOne, active);
        new PollingLoop().start(channelTwo, active);
        new PollingLoop().start(channelThree, active);
        new PollingLoop().start(channelFour, active);
        // auto blend/shuffle
        autoBlend = new AutoBlendController(this);
    }

    /**
     * Copies the listener's current value to the recorder and the player once; later changes to
     * the passed Value are not forwarded here.
     */
    public synchronized void setErrorListener(Value<ErrorListener> errorListener) {
        pipeline.getErrorListener().setValue(errorListener.getValue());
        player.getErrorObservable().setValue(errorListener.getValue());
    }

    protected void applyActive(Boolean value) {
        startStopService((value == null ? false : value));
    }

    @Override
    protected void dispatch(Object value) {
        applyActive((Boolean) value);
    }

    //------------------------------------------------------------------

    synchronized void setActive(boolean value) {
        // MyService calls this with true from onStartCommand and false from onDestroy; observers
        // are notified after the flag is set.
        active.set(value);
        notifyObservers(null);
    }

    /**
     * Stops and rewinds the player, closes and clears the old source, then queues a WAV source,
     * wrapping 8-bit data in a ByteExpander. The first two steps each swallow their own failure,
     * so an empty queue, whose null source throws on close, does not block loading; only a failure
     * opening or queuing the new file returns false.
     */
    public synchronized boolean loadFile(final File file) {
        try {
            try {
                player.getStateObservable().setValue(PlaybackState.STOPPED);
                player.getPositionObservable().setValue(0l);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            try {
                player.getQueueObservable().getValue().close();
                player.getQueueObservable().setValue(null);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            AudioSource wavSource = new WavAudioSource(file);
            if (wavSource.getBitsPerSample() == 8) {
                Log.d(TAG, "Converting 8bit to 16bit samples.");
                wavSource = new ByteExpander(wavSource);
            }
            player.getQueueObservable().setValue(wavSource);
            player.getPositionObservable().setValue(0l);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onLoopFinished() {
        // Pushes false through this hub so dispatch stops MyService.
        push(Boolean.valueOf(false));
    }

    @Override
    public void onCleanup() {

    }

    //------------------------------------------------------------------

    public synchronized boolean isPlaying() {
        // Playing if any of these holds: active, recording, player state PLAYING, or the streams'
        // active flag.
        return (isActive() || pipeline.getRecording().getValue() || player.getStateObservable().getValue() == PlaybackState.PLAYING || playing.getValue());
    }

    /**
     * Stops playback for the swap and restores the prior state after, mirroring the position so
     * the same frame stays current: 300 of 1000 frames becomes 700. Toggling twice unwraps the
     * ReversingStream instead of nesting another; with nothing queued nothing happens.
     */
    public synchronized void toggleReverse() {
        AudioSource music = player.getQueueObservable().getValue();
        if(music != null) {
            PlaybackState state = player.getStateObservable().getValue();
            player.getStateObservable().setValue(PlaybackState.STOPPED);
            long maxFrame = music.getFrameCount();
            long position = maxFrame - player.getPositionObservable().getValue();
            // Clamps to 0..maxFrame in case the stored position exceeds the frame count.
            if(position < 0) position = 0;
            if(position > maxFrame) position = maxFrame;
            if(music instanceof ReversingStream) {
                music = ((ReversingStream)music).getSource();
            } else {
                music = new ReversingStream(music);
            }
            player.getQueueObservable().setValue(music);
            player.getPositionObservable().setValue(position);
            player.getStateObservable().setValue(state);
        }
    }

    //------------------------------------------------------------------

    public final AdaptiveThrottle channelOne, channelTwo, channelThree, channelFour;

    public final AutoBlendController autoBlend;

    @Override
    public Object getValue() {
        return isActive();
    }

}
