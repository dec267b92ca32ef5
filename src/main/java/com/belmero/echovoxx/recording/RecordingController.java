/*
 * Connects the recording tab to a RecorderController: a gain knob and a delay slider are bound
 * through ParameterBinder, some controls are locked while recording runs, and a START/STOP button
 * flips the recorder's recording flag. When a recording starts with saving on, a file named from
 * the session name and the current second becomes the recorder's output, and a repeat of the
 * previous name is refused. Settings can be saved to and reloaded from RecordingPreferences. The
 * static attach loads them into the shared audio source without building any UI.
 */
package com.belmero.echovoxx.recording;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belmero.echovoxx.EvxMainActivity;
import com.belmero.echovoxx.ParameterBinder;
import com.belmero.echovoxx.R;
import com.belmero.echovoxx.StorageDirs;
import com.belmero.echovoxx.control.SessionManager;
import com.belmero.echovoxx.audio.AudioSourceHolder;
import com.belmero.echovoxx.audio.MainAudioSource;
import com.belmero.echovoxx.settings.SettingKeys;
import com.galratec.relativeui.views.RelativeSlider;
import com.galratec.relativeui.views.wrapped.RelativeWrappedButton;
import com.galratec.relativeui.views.wrapped.RelativeWrappedTextView;
import com.evsalia.observable.MutableValue;
import com.evsalia.observable.Value;
import com.evsalia.observable.ValueObserverBase;
import com.evsalia.observable.Variable;
import com.evsalia.observable.util.BindingGroup;
import com.evsalia.recorder.RecorderController;
import com.evsalia.views.RotaryKnobView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Manages EchoVox recording UI.
 */
public final class RecordingController {

    private static final String TAG = RecordingController.class.getSimpleName();

    private final RecorderController recorder;
    /**
     * Whether a started recording is written to a file; it is read when the toggle turns recording
     * on and is bound to the record switch.
     */
    private final Variable<Boolean> recordingEnabled;

    private final BindingGroup binder = new BindingGroup();
    private final RecordingPreferences prefs;

    /**
     * Last file name handed out by createRecordingFile, guarded by fileLock; each new name is
     * compared with it to reject a repeat.
     */
    private String pendingFileName = null;
    private final Object fileLock = new Object();
    private final Activity activity;

    public RecordingController(final Activity activity,
                               final RecorderController recorder,
                               final Variable<Boolean> recordingEnabled) {
        this.activity = activity;
        this.recorder = recorder;
        this.recordingEnabled = recordingEnabled;
        // Binding runs in the constructor, so every view looked up below must already be in the
        // activity's layout.
        this.prefs = new RecordingPreferences(activity);

        bindSliders();
        bindStartButton();
    }

    /**
     * Applies a view's enabled rule after bindEnabled has set the raw value, letting a caller
     * invert it.
     */
    private interface ViewEnabler {
        void apply(View view, boolean enabled);
    }

    private static String timestampedName(String prefix, String suffix) {
        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, out of shared
        // state; the name is the prefix, a 19-character stamp down to the second, then the suffix.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
        return prefix + format.format(new Date()) + suffix;
    }

    private void bindEnabled(final View view, Value<Boolean> enabledValue, final ViewEnabler enabler) {
        // The current value is applied at once, so the view is right before any change arrives;
        // with the inverting enablers used here, the enabler call overrides this setEnabled.
        final boolean value = enabledValue.getValue();
        view.setEnabled(value);
        enabler.apply(view, value);

        ValueObserverBase<Boolean> observer = new ValueObserverBase<Boolean>(){
            @Override
            public void onValue(final Value<Boolean> value) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean enabled = value.getValue();
                        view.setEnabled(enabled);
                        enabler.apply(view, enabled);
                    }
                });
            }
        };
        binder.bind(observer, enabledValue);
    }

    /**
     * Loads stored settings into audio.pipeline and audio.recordingEnabled using a fresh
     * RecordingPreferences; no views are bound.
     */
    public static void attach(EvxMainActivity activity) {
        final MainAudioSource audio = AudioSourceHolder.getInstance().getSource(activity);
        loadPreferences(audio.pipeline, audio.recordingEnabled,
                new RecordingPreferences(activity));
    }

    private void bindToggleButton(final RelativeWrappedButton button,
                                     final String onText,
                                     final String offText) {
        // The button both shows and flips the recorder's recording flag, and its label follows the
        // flag on the UI thread.
        final MutableValue<Boolean> state = recorder.getRecording();

        button.setTextWithAdjustedSize(state.getValue() ? onText : offText);

        ValueObserverBase<Boolean> observer = new ValueObserverBase<Boolean>(){
            @Override
            public void onValue(final Value<Boolean> value) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        button.setTextWithAdjustedSize(value.getValue() ? onText : offText);
                    }
                });
            }
        };
        binder.bind(observer, state);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locking on the recorder makes the read, the file setup and the write one step,
                // so two taps handled here cannot interleave.
                synchronized (recorder) {
                    final boolean newRecording = !state.getValue();
                    if (newRecording) {
                        if (recordingEnabled.getValue()) {
                            // Only a start with saving on creates a file; if the name repeats the
                            // last one, a toast is shown and the state is left unchanged.
                            Pair<File, Boolean> fileResult = createRecordingFile();

                            if (!fileResult.second) {
                                showFinalizingMessage();
                                return;
                            }

                            Log.d(TAG, "generated filename: " + fileResult.first.getAbsolutePath());
                            recorder.getOutputFile().setValue(fileResult.first);
                        } else {
                            // Starting with saving off clears the output file; stopping never
                            // touches it.
                            recorder.getOutputFile().setValue(null);
                        }
                    }
                    state.setValue(newRecording);
                }
            }
        });
    }

    /**
     * Static so attach can use it without an instance; applyPreferences passes this controller's
     * own fields.
     */
    private static void loadPreferences(RecorderController recorder, Variable<Boolean> recordingEnabled, RecordingPreferences prefs) {
        // loading values into controls without storing
        recorder.getGain().setValue(prefs.getMicVolume());
        recorder.getDelayMs().setValue(prefs.getEchoDelay());
        recorder.getPlaybackEnabled().setValue(prefs.isEchoEnabled());
        recordingEnabled.setValue(prefs.isRecordingEnabled());
    }

    private void showFinalizingMessage() {
        Toast.makeText(activity, "Please wait a moment, finalizing last recording.",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a file in the recordings folder named from the session name, an underscore, the
     * timestamp and .wav. Only the latest name is kept, and the stamp has one-second resolution,
     * so two starts in the same second give the same name. The second start is refused with a null
     * file and false.
     */
    private Pair<File,Boolean> createRecordingFile() {
        final File dir = StorageDirs.recordingsDir();
        final String name = SessionManager.getInstance(activity).getSessionName() + "_";
        final String filename = timestampedName(name, ".wav");

        synchronized (fileLock) {
            if (pendingFileName != null && pendingFileName.equals(filename)) {
                // always require a new filename for a new file creation
                return new Pair<File,Boolean>(null, false);
            }
            pendingFileName = filename;

            File f = new File(dir, filename);
            return new Pair<>(f, true);
        }

    }

    private void bindStartButton() {
        bindToggleButton((RelativeWrappedButton)activity.findViewById(R.id.buttonStartRecordEcho),
                "STOP", "START");
        activity.findViewById(R.id.tabLeft_buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    public void applyPreferences() {
        loadPreferences(recorder, recordingEnabled, prefs);
    }

    /**
     * Writes the current recorder settings back, mirroring the fields loadPreferences reads.
     */
    public void savePreferences() {
        prefs.setMicVolume(recorder.getGain().getValue());
        prefs.setEchoDelay(recorder.getDelayMs().getValue());
        prefs.setEchoEnabled(recorder.getPlaybackEnabled().getValue());
        prefs.setRecordingEnabled(recordingEnabled.getValue());
    }

    private void bindSliders() {
        // Maps echo delay from 0 to 10000 ms on a square-root curve: 2500 ms maps to progress
        // sqrt(0.25) = 0.5, and fromProgress(0.5) gives 0.25 × 10000 = 2500 back.
        final ParameterBinder.ValueMapper<Integer> controlMapper =
                new ParameterBinder.ValueMapper<Integer>() {

            final int min = 0;
            final int max = 10000;

            @Override
            public float toProgress(Integer value) {
                float progress = (value - min) / ((float)max - min);
                // A value below min gives a negative fraction, and sqrt would return NaN, so it is
                // held at 0.
                if (progress < 0) return 0;
                return (float) Math.sqrt(progress);
            }

            @Override
            public Integer fromProgress(float progress) {
                return (int) (progress * progress * (max - min) + min);
            }

            @Override
            public CharSequence toLabel(Integer value) {
                return String.format(Locale.US, "ECHO DELAY: %d MS", value);
            }
        };

        ParameterBinder bindingHelper = new ParameterBinder(activity, binder);

        final RotaryKnobView gainKnob = (RotaryKnobView) activity.findViewById(R.id.tabLeft_knobMicGain);
        bindingHelper.bindKnob(gainKnob, recorder.getGain());

        final RelativeSlider delaySlider = (RelativeSlider) activity.findViewById(R.id.tabLeft_sliderDelay);
        final RelativeWrappedTextView delayLabel =
                (RelativeWrappedTextView) activity.findViewById(R.id.tabLeft_labelEcho);
        bindingHelper.bindSlider(delaySlider, delayLabel, recorder.getDelayMs(),
                controlMapper, SettingKeys.ECHO_DELAY_PROGRESS);
        // The delay slider is locked while recording runs, because the enabler inverts the
        // recording flag.
        bindEnabled(delaySlider, recorder.getRecording(), new ViewEnabler() {
            @Override
            public void apply(View view, boolean enabled) {
                view.setEnabled(!enabled);
            }
        });

        final ViewGroup recOnOffSwitch = (ViewGroup) activity.findViewById(R.id.tabLeft_switchRec);
        // Both halves of the record switch are locked during recording, so saving cannot be
        // switched mid-recording.
        bindingHelper.bindToggle(recOnOffSwitch, recordingEnabled);

        bindEnabled(recOnOffSwitch.findViewById(R.id.tl_switch_on), recorder.getRecording(), new ViewEnabler() {
            @Override
            public void apply(View view, boolean enabled) {
                view.setEnabled(!enabled);
            }
        });
        bindEnabled(recOnOffSwitch.findViewById(R.id.tl_switch_off), recorder.getRecording(), new ViewEnabler() {
            @Override
            public void apply(View view, boolean enabled) {
                view.setEnabled(!enabled);
            }
        });
    }
}
