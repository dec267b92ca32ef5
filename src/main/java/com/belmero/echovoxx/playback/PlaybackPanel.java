/*
 * Wires the playback tab's buttons, sliders and labels to the player inside a MainAudioSource.
 * Taps and drags become writes to the player's state, position and tempo observables. Observers
 * registered in one BindingGroup push value changes back onto the views through runOnUiThread.
 * Seek buttons and the tempo slider pause playback briefly and then restore the earlier state. The
 * file buttons open a picker rooted at the recordings folder that either loads the picked WAV file
 * or shares it.
 */
package com.belmero.echovoxx.playback;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.belmero.echovoxx.ParameterBinder;
import com.belmero.echovoxx.PlaybackMath;
import com.belmero.echovoxx.R;
import com.belmero.echovoxx.ShareHelper;
import com.belmero.echovoxx.StorageDirs;
import com.belmero.echovoxx.control.SessionManager;
import com.belmero.echovoxx.audio.MainAudioSource;
import com.belmero.echovoxx.settings.SettingKeys;
import com.galratec.relativeui.views.RelativeSlider;
import com.galratec.relativeui.views.wrapped.RelativeWrappedButton;
import com.galratec.relativeui.views.wrapped.RelativeWrappedTextView;
import com.evsalia.audio.player.AudioSource;
import com.evsalia.audio.player.PlaybackController;
import com.evsalia.filepicker.PickerConfig;
import com.evsalia.filepicker.FilePickerIntentBuilder;
import com.evsalia.filepicker.extensions.DotExtensionFilter;
import com.evsalia.observable.MutableValue;
import com.evsalia.observable.Value;
import com.evsalia.observable.ValueObserverBase;
import com.evsalia.observable.util.BindingGroup;
import com.evsalia.recorder.PlaybackState;

import java.io.File;

public class PlaybackPanel {

    /**
     * Host activity; it supplies the views, the UI thread for observer callbacks, and the context
     * for toasts and the picker.
     */
    private final Activity activity;
    /**
     * Collects every observer registered by bindSlider and bindTextView, and is also handed to
     * ParameterBinder for the shuffle slider.
     */
    private final BindingGroup binder = new BindingGroup();
    private final MainAudioSource audio;
    /**
     * Shuffle speed value from the caller; bound with an identity mapping, so it holds the raw
     * slider progress.
     */
    private final MutableValue<Float> shuffleSpeed;

    public PlaybackPanel(Activity activity, MainAudioSource audio, MutableValue<Float> shuffleSpeed) {
        this.activity = activity;
        this.audio = audio;
        this.shuffleSpeed = shuffleSpeed;
        // Binding runs at construction, so every findViewById below must already resolve; a
        // missing view yields null and the first call on it throws a NullPointerException.
        bindControls();
    }

    private void bindControls() {
        bindPlayButton((RelativeWrappedButton) activity.findViewById(R.id.tabRight_buttonPlay));
        bindStopButton((RelativeWrappedButton) activity.findViewById(R.id.tabRight_buttonStop));
        bindPauseButton((RelativeWrappedButton) activity.findViewById(R.id.tabRight_buttonPause));
        // The two seek buttons share one handler and differ only in the signed step: five seconds
        // back here, five forward on the next line.
        bindSeekButton((RelativeWrappedButton) activity.findViewById(R.id.tabRight_buttonRew), -5);
        bindSeekButton((RelativeWrappedButton) activity.findViewById(R.id.tabRight_buttonFF), +5);
        bindTimeLabel();
        bindTempoSlider();

        bindShuffleSlider();

        // Both file buttons go through the same picker; the flag chooses loading for playback
        // (false) or sharing (true).
        activity.findViewById(R.id.tabRight_buttonLoadFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickFile(false);
            }
        });

        activity.findViewById(R.id.tabRight_buttonShareFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickFile(true);
            }
        });
        activity.findViewById(R.id.tabRight_buttonReverse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audio.toggleReverse();
            }
        });
        activity.findViewById(R.id.tabRight_buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        File recordingsDir = StorageDirs.recordingsDir();
        // When recordingsDir gives null, the label shows a placeholder instead of a path.
        String recordingsDirAbsolutePath = recordingsDir == null ? "<NO SDCARD>" : recordingsDir.getAbsolutePath();
        ((RelativeWrappedTextView) activity.findViewById(R.id.tabRight_labelRecordings))
                .setTextWithAdjustedSize(
                        "--RECORDINGS ARE LOCATED: " + recordingsDirAbsolutePath + "--");
    }

    /**
     * Two-way binding: the knob starts at the mapped current value, an observer moves it whenever
     * the value changes, and a SliderBinding writes drags back into the value.
     */
    private <T> void bindSlider(final RelativeSlider slider,
                       MutableValue<T> value,
                       ParameterBinder.ValueMapper<T> mapper) {

        slider.setProgress(mapper.toProgress(value.getValue()));

        ValueObserverBase<T> observer = new ValueObserverBase<T>(){
            @Override
            public void onValue(final Value<T> value) {
                // The view is touched only inside runOnUiThread, so the observer may be notified
                // on any thread; the value is read inside the runnable, so the knob shows whatever
                // is current when it runs.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final T v = value.getValue();
                        final float progress = mapper.toProgress(v);
                        slider.setProgress(progress);
                    }
                });
            }
        };
        binder.bind(observer, value);

        // One SliderBinding receives all three slider events, so the state saved when a drag
        // starts is still there when it ends.
        final SliderBinding<T> binding = new SliderBinding<>(slider, mapper, value);
        slider.setOnSliderProgressStartedChangingListner(binding);
        slider.setOnSliderProgressChangedListener(binding);
        slider.setOnSliderProgressEndedChangingListner(binding);
    }

    /**
     * Turns slider gestures into value writes and pauses playback for the length of a drag: the
     * start event records the player state and pauses, change events write through the mapper, and
     * the end event restores what was recorded.
     */
    private final class SliderBinding<T> implements
            RelativeSlider.ProgressChangedListener,
            RelativeSlider.ProgressStartedListener,
            RelativeSlider.ProgressEndedListener {

        final RelativeSlider slider;
        final ParameterBinder.ValueMapper<T> converter;
        final MutableValue<T> value;

        SliderBinding(RelativeSlider slider, ParameterBinder.ValueMapper<T> converter, MutableValue<T> value) {
            this.slider = slider;
            this.converter = converter;
            this.value = value;
        }

        /**
         * Player state recorded at drag start; it is written and read only inside runnables posted
         * with runOnPlayer, and stays PAUSED until the first drag begins.
         */
        private PlaybackState stateBeforeSeek = PlaybackState.PAUSED;

        @Override
        public void onProgressStarted(final float progress) {
            audio.player.runOnPlayer(new Runnable() {
                @Override
                public void run() {
                    stateBeforeSeek = audio.player.getStateObservable().getValue();
                    audio.player.getStateObservable().setValue(PlaybackState.PAUSED);
                }
            });
            // The value is written right away on the calling thread, without waiting for the
            // posted pause to run.
            value.setValue(converter.fromProgress(progress));
        }

        @Override
        synchronized public void onProgressChanged(float normalizedValue, boolean isUser) {
            if (isUser) {
                // Snaps a centre band to exactly 0.5 so the neutral setting is easy to hit: a drag
                // to 0.45 or 0.58 becomes 0.5 before mapping, while 0.4 and 0.6 themselves pass
                // through unchanged.
                if ((normalizedValue > 0.4) && (normalizedValue < 0.6)) {
                    normalizedValue = 0.5f;
                }
                T t = converter.fromProgress(normalizedValue);
                value.setValue(t);
                // Moves the knob to the snapped position so it visibly jumps to the centre; events
                // with isUser false write nothing.
                slider.setProgress(normalizedValue);
            }
        }

        @Override
        synchronized public void onProgressEnded(float progress) {
            audio.player.runOnPlayer(new Runnable() {
                @Override
                public void run() {
                    // A stop during the drag wins: the remembered state is put back only if the
                    // player is not STOPPED by now.
                    if (audio.player.getStateObservable().getValue() != PlaybackState.STOPPED) {
                        audio.player.getStateObservable().setValue(stateBeforeSeek);
                    }
                }
            });
        }
    }

    private void bindPlayButton(RelativeWrappedButton button) {
        final MutableValue<PlaybackState> state = audio.player.getStateObservable();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play needs a queued source; without one the tap writes STOPPED instead of
                // PLAYING.
                if (audio.player.getQueueObservable().getValue() == null) {
                    state.setValue(PlaybackState.STOPPED);
                } else {
                    state.setValue(PlaybackState.PLAYING);
                }
            }
        });
    }

    /**
     * One-way binding from a value to a label: the text is set once from the current value, then
     * rewritten on the UI thread for each change whose label differs from the last one shown.
     */
    private <T> void bindTextView(final RelativeWrappedTextView view,
                                  MutableValue<T> value,
                                  ParameterBinder.ValueMapper<T> mapper) {
        view.setTextWithAdjustedSize(mapper.toLabel(value.getValue()));

        ValueObserverBase<T> observer = new ValueObserverBase<T>(){
            // last shown label; the view is only updated when the text changes
            final StringBuilder sb = new StringBuilder();
            @Override
            public void onValue(final Value<T> value) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final T t = value.getValue();
                        final CharSequence label = mapper.toLabel(t);

                        // TextUtils.equals compares contents, so an equal label skips the
                        // resize-and-set call; copying into sb matters because the time mapper
                        // returns its own reused builder, which changes on its next call.
                        if (!TextUtils.equals(label, sb)) {
                            sb.setLength(0);
                            sb.append(label);
                            view.setTextWithAdjustedSize(label);
                        }
                    }
                });
            }
        };
        binder.bind(observer, value);
    }

    private void bindShuffleSlider() {
        // Identity mapping: the stored value is the raw slider progress, and no label text is
        // produced.
        ParameterBinder.ValueMapper<Float> mapper = new ParameterBinder.ValueMapper<Float>(){

            @Override
            public float toProgress(Float value) {
                return value;
            }

            @Override
            public Float fromProgress(float progress) {
                return progress;
            }

            @Override
            public CharSequence toLabel(Float value) {
                return null;
            }
        };

        final RelativeSlider slider = (RelativeSlider) activity.findViewById(R.id.tabRight_sliderChannelShuffleSpeed);

        // This slider goes through ParameterBinder, with no label view and a setting key, rather
        // than through the local bindSlider and SliderBinding.
        new ParameterBinder(activity, binder)
                .bindSlider(slider, null, shuffleSpeed, mapper, SettingKeys.CHANNEL_SHUFFLE_SPEED_PROGRESS);
    }

    private void bindTempoSlider() {
        // toProgress and fromProgress use inverseCurve and curve, so the pair must stay inverses
        // of each other, or the knob drifts away from the value it just wrote.
        ParameterBinder.ValueMapper<Float> mapper = new ParameterBinder.ValueMapper<Float>() {

            @Override
            public float toProgress(Float value) {
                return PlaybackMath.inverseCurve(value);
            }

            @Override
            public Float fromProgress(float progress) {
                return PlaybackMath.curve(progress);
            }


            @Override
            public CharSequence toLabel(Float value) {
                return "Relative Tempo: " + PlaybackMath.formatDecimal(value);
            }
        };

        final RelativeSlider slider = (RelativeSlider) activity.findViewById(R.id.tabRight_sliderPlaybackSpeed);

        // The bound value is the player's own tempo observable, so a tempo change made elsewhere
        // also moves this slider.
        bindSlider(slider, audio.player.getTempoScale(), mapper);
    }

    private void bindSeekButton(RelativeWrappedButton button, final int seconds) {
        final MutableValue<PlaybackState> state = audio.player.getStateObservable();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While playing, the player is paused for the jump and then set to PLAYING again;
                // in any other state only the position moves, so a seek never starts playback.
                if (state.getValue() == PlaybackState.PLAYING) {
                    state.setValue(PlaybackState.PAUSED);
                    seek(audio.player, seconds);
                    state.setValue(PlaybackState.PLAYING);
                } else {
                    seek(audio.player, seconds);
                }
            }
        });
    }

    private void seek(PlaybackController player, int seconds) {
        // With nothing queued there is nothing to seek, and the tap is ignored.
        final AudioSource source = player.getQueueObservable().getValue();
        if (source == null) return;

        final long frames = source.getFrameCount();
        final int sampleRate = source.getSampleRate();
        final long currentFrames = player.getPositionObservable().getValue();
        // Positions are frames, so the offset is seconds × sampleRate, computed in int before being
        // added to the long position; e.g. +5 s at 44100 Hz adds 220500 in mono and stereo alike.
        long newFrames = currentFrames + seconds * sampleRate;
        // Clamps to the source's bounds: at 44100 Hz, a -5 s step from frame 100000 gives -120500
        // and lands on 0, and a step past getFrameCount stops at the frame count.
        if (newFrames < 0) newFrames = 0;
        if (newFrames > frames) newFrames = frames;
        player.getPositionObservable().setValue(newFrames);
    }

    /**
     * Stopping always rewinds: the state is written only if it is not already STOPPED, but the
     * position is reset to 0 in every case.
     */
    private void stop() {
        final MutableValue<PlaybackState> state = audio.player.getStateObservable();
        if (state.getValue() != PlaybackState.STOPPED) state.setValue(PlaybackState.STOPPED);
        audio.player.getPositionObservable().setValue(0L);
    }

    private void bindStopButton(RelativeWrappedButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stop();
            }
        });
    }

    /**
     * Shows the player position as a time label; the progress mappings fill out the interface, but
     * bindTextView only calls toLabel.
     */
    private void bindTimeLabel() {
        ParameterBinder.ValueMapper<Long> mapper = new ParameterBinder.ValueMapper<Long>() {

            // Reused buffer returned by formatLabel; each call overwrites it, so a caller must
            // copy the text before the next call, as bindTextView does.
            final StringBuilder sb = new StringBuilder();

            @Override
            public float toProgress(Long value) {
                return PlaybackMath.positionToProgress(audio.player, value);
            }

            @Override
            public Long fromProgress(float progress) {
                return PlaybackMath.progressToPosition(audio.player, progress);
            }

            // Synchronized so two calls cannot clear and refill the shared buffer at the same
            // time.
            synchronized private CharSequence formatLabel(Long value) {
                sb.setLength(0);
                PlaybackMath.appendTimeLabel(audio.player, sb, value);
                return sb;
            }

            @Override
            public CharSequence toLabel(Long value) {
                return formatLabel(value);
            }
        };

        bindTextView((RelativeWrappedTextView)activity.findViewById(R.id.tabRight_labelTime),
                audio.player.getPositionObservable(), mapper);
    }

    private void bindPauseButton(RelativeWrappedButton button) {
        final MutableValue<PlaybackState> state = audio.player.getStateObservable();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes PAUSED only when the state differs, so a repeat tap makes no second
                // write.
                if (state.getValue() != PlaybackState.PAUSED) {
                    state.setValue(PlaybackState.PAUSED);
                }
            }
        });
    }

    /**
     * Limits the picker to names with a wav or wave extension.
     */
    public static class WavFileFilter extends DotExtensionFilter {
        public WavFileFilter() {
            super(new String[]{"wav", "wave"}, true);
        }
    }

    public static class FileIconProvider implements PickerConfig.FileIconProvider {
        /**
         * Icon for regular files; for anything that is not a regular file the provider returns
         * null.
         */
        private final Integer fileIcon = R.drawable.evsalia_filepicker_file72;

        @Override
        public Integer getIconResourceId(File file) {
            return file.isFile() ? fileIcon : null;
        }
    }

    /**
     * Static so it can run without a panel; it opens a files-only picker with no new-folder
     * option, starting in the recordings folder, and handles the choice in the listener below.
     */
    public static void pickFile(final boolean share,  final Activity activity, final MainAudioSource audio) {
        final File recordingsDir = StorageDirs.recordingsDir();

        final FilePickerIntentBuilder builder = new FilePickerIntentBuilder(activity);
        builder.setPickFolder(false);
        builder.setNewFolderAvailable(false);
        builder.setStartingFolder(recordingsDir);
        builder.setFileFilterClass(WavFileFilter.class);
        builder.setIconProviderClass(FileIconProvider.class);
        builder.setPickListener(new PickerConfig.PickListener() {
            @Override
            public void onCancelled() {
            }

            @Override
            public void onFilePicked(File file) {
                // An unreadable file gets a toast and nothing else; a readable one is shared or
                // loaded, depending on the captured flag.
                if (!file.canRead()) {
                    Toast.makeText(activity, "You cannot read this file.", Toast.LENGTH_SHORT).show();
                } else {
                    if (share) {
                        ShareHelper.share(activity, file);
                    } else {
                        // loadFile reports success as a boolean, which picks the toast text.
                        if (audio.loadFile(file)) {
                            StorageDirs.showToast(activity, "Selected file for playback.");
                        } else {
                            StorageDirs.showToast(activity, "Couldn't load file.");
                        }
                    }
                }
            }
        });
        // The session manager is switched off before the picker opens.
        SessionManager.getInstance(activity).setEnabled(false);
        builder.launch();
    }

    /**
     * Instance shortcut that passes the panel's own activity and audio source to the static
     * picker.
     */
    public void pickFile(boolean share) {
        pickFile(share, activity, audio);
    }
}
