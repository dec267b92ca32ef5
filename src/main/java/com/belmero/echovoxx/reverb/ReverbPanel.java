/*
 * Drives the reverb screen. A working EnvironmentalReverb.Settings object is loaded from
 * preferences, shown on nine knobs and one slider, and pushed to the shared engine as it changes.
 * The same object is written back to preferences, exported to preset files and handed to
 * SettingsStore. ParamBinding maps each parameter's engine range to a 0..1 fraction used by the
 * views. ControlBinder reads the current settings on every applyAll, so applyAll must run after
 * settings is replaced. The START/STOP button toggles the holder's enabled flag, and its label
 * follows that flag through a BindingGroup.
 */
package com.belmero.echovoxx.reverb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.audiofx.EnvironmentalReverb;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.belmero.echovoxx.R;
import com.belmero.echovoxx.ReverbActivity;
import com.belmero.echovoxx.StorageDirs;
import com.belmero.echovoxx.audio.AudioSourceHolder;
import com.belmero.echovoxx.control.SessionManager;
import com.belmero.echovoxx.settings.SettingKey;
import com.belmero.echovoxx.settings.SettingKeys;
import com.belmero.echovoxx.settings.SettingsStore;
import com.galratec.relativeui.views.RelativeSlider;
import com.galratec.relativeui.views.wrapped.RelativeWrappedButton;
import com.galratec.relativeui.views.wrapped.RelativeWrappedTextView;
import com.evsalia.observable.MutableValue;
import com.evsalia.observable.Value;
import com.evsalia.observable.ValueObserverBase;
import com.evsalia.observable.util.BindingGroup;
import com.evsalia.filepicker.FilePickerIntentBuilder;
import com.evsalia.filepicker.extensions.DotExtensionFilter;
import com.evsalia.filepicker.PickerConfig.PickListener;
import com.evsalia.views.RotaryKnobView;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class ReverbPanel {
    private static final String TAG = ReverbPanel.class.getSimpleName();
    private final ReverbActivity activity;
    private final ControlBinder controls;
    /**
     * Shared by every panel, so the accessors and their index numbers are created once per class
     * load.
     */
    private static ReverbProperties properties = new ReverbProperties();
    private final ReverbPreferences preferences;
    /**
     * Working copy edited by the controls. It is replaced wholesale on preset load, on reload and
     * on SettingsStore changes.
     */
    private EnvironmentalReverb.Settings settings;
    private final ReverbHolder holder;
    private final BindingGroup bindings = new BindingGroup();

    /**
     * Ties a view id to one reverb parameter and the inclusive range that the view spans.
     */
    private static class ParamBinding {
        final int viewId;
        final ReverbProperties.PropertyAccessor accessor;
        final int minValue;
        final int maxValue;

        ParamBinding(int viewId, ReverbProperties.PropertyAccessor accessor, int minValue, int maxValue) {
            this.viewId = viewId;
            this.accessor = accessor;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        /**
         * Linear position inside the range, clamped to 0..1. Example for roomLevel (-9000..0):
         * -4500 gives 4500/9000 = 0.5, and 500 gives 1.0 after clamping.
         */
        float toFraction(int value) {
            float f = (float)(value - minValue) / (maxValue - minValue);
            if (f < 0f)
                f = 0f;
            if (f > 1f)
                f = 1f;
            return f;
        }

        /**
         * Inverse of toFraction. The int cast truncates toward zero. Example for decayTime
         * (100..20000): 0.5 gives 100 + 0.5*19900 = 10050. For -9000..0, 0.25 gives -6750.
         */
        int fromFraction(float fraction) {
            int value = (int) (minValue + fraction * (maxValue - minValue));
            if (value > maxValue)
                value = maxValue;
            if (value < minValue)
                value = minValue;
            return value;
        }
    }

    /**
     * Holds the knob bindings in the order they were added, plus the single slider binding for
     * roomLevel.
     */
    private class ControlBinder {
        private final ArrayList<ParamBinding> bindings = new ArrayList<>();
        private final ParamBinding sliderBinding;

        ControlBinder() {
            sliderBinding = new ParamBinding(R.id.tabBottom_slider, properties.roomLevel, -9000, 0);
        }

        private void applyBinding(final ParamBinding binding) {
            // Each container is expected to hold a knob and two labels with the shared ids
            // tb_knob, tb_knob_textLeft and tb_knob_textRight. The labels show the range ends.
            ViewGroup container = (ViewGroup) activity.findViewById(binding.viewId);
            final RotaryKnobView knob = (RotaryKnobView) container.findViewById(R.id.tb_knob);
            RelativeWrappedTextView textViewLeft = (RelativeWrappedTextView) container.findViewById(R.id.tb_knob_textLeft);
            RelativeWrappedTextView textViewRight = (RelativeWrappedTextView) container.findViewById(R.id.tb_knob_textRight);
            textViewLeft.setText(String.valueOf(binding.minValue));
            textViewRight.setText(String.valueOf(binding.maxValue));

            applyKnob(knob, binding);
        }

        private void applyKnob(final RotaryKnobView knob, final ParamBinding binding) {
            // The stored value is pushed to the engine before the knob is positioned, so the
            // engine and the settings agree after each apply. A value the engine adjusts is only
            // logged, with the accessor index.
            int value = binding.accessor.getSettingValue(settings);
            binding.accessor.setValue(holder.getReverb(), value);
            int valueFromEngine = binding.accessor.getValue(holder.getReverb());
            if (valueFromEngine != value)
                Log.d("different", String.format("%d vs %d in %d", value, valueFromEngine, binding.accessor.index));

            // The knob sweeps 270 degrees from 45 to 315. A fraction of 0.5 puts it at 45 + 135 =
            // 180.
            knob.setAngleRange(45, 315, 45 + binding.toFraction(value) * 270);
            knob.setKnobListener(new RotaryKnobView.KnobListener() {
                @Override
                public void onAngleChanged(float angle, boolean fromUser) {
                    // Programmatic moves are ignored, so positioning the knob above does not write
                    // back into the engine or the settings.
                    if (!fromUser)
                        return;

                    // Angle 180 gives (180-45)/270 = 0.5. The value goes to the engine and to the
                    // working settings, so later saves include user edits.
                    float fraction = (angle - 45f) / 270f;
                    int value = binding.fromFraction(fraction);
                    binding.accessor.setValue(holder.getReverb(), value);
                    binding.accessor.setSettingValue(settings, value);
                }
            });
        }

        private void applySlider(final ParamBinding binding) {
            RelativeSlider slider = (RelativeSlider) activity.findViewById(binding.viewId);

            int value = binding.accessor.getSettingValue(settings);
            binding.accessor.setValue(holder.getReverb(), value);
            int valueFromEngine = binding.accessor.getValue(holder.getReverb());
            if (valueFromEngine != value)
                Log.d("different", String.format("%d vs %d in slider", value, valueFromEngine));

            // The slider's progress is the fraction itself, with no angle mapping.
            slider.setProgress(binding.toFraction(value));
            slider.setOnSliderProgressChangedListener(new RelativeSlider.ProgressChangedListener() {
                @Override
                public void onProgressChanged(float progress, boolean fromUser) {
                    if (!fromUser)
                        return;

                    int value = binding.fromFraction(progress);
                    binding.accessor.setValue(holder.getReverb(), value);
                    binding.accessor.setSettingValue(settings, value);
                }
            });
        }

        /**
         * Knobs are applied in insertion order, then the slider, then the effect is toggled off
         * and on so it runs with the new parameters.
         */
        void applyAll() {
            for (ParamBinding binding : bindings)
                applyBinding(binding);
            applySlider(sliderBinding);

            holder.refreshEnabled();
        }

        void addBinding(ReverbProperties.PropertyAccessor accessor, int viewId, int minValue, int maxValue) {
            bindings.add(new ParamBinding(viewId, accessor, minValue, maxValue));
        }

    }

    /**
     * Used without a panel. It pushes every stored parameter to the engine in one setProperties
     * call and does not change the enabled flag.
     */
    public static void applySavedSettings(Context context, ReverbHolder holder) {
        ReverbPreferences preferences = new ReverbPreferences(context);
        EnvironmentalReverb.Settings settings = preferences.loadSettings();
        holder.getReverb().setProperties(settings);
    }

    private void bindToggleButton(final RelativeWrappedButton button, final String on, final String off) {
        final MutableValue<Boolean> enabled = holder.enabled;
        // The label is set from the current flag at once, because the observer only reports later
        // changes.
        boolean value = enabled.getValue();
        button.setTextWithAdjustedSize(value ? on : off);

        ValueObserverBase<Boolean> observer = new ValueObserverBase<Boolean>() {
            @Override
            public void onValue(final Value<Boolean> value) {
                // The flag can be set from any thread, so the label update is posted to the UI
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        button.setTextWithAdjustedSize(value.getValue() ? on : off);
                    }
                });
            }
        };
        // Registered through the group so unbind can detach it.
        bindings.bind(observer, enabled);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the flag. The holder's own observer turns the engine on or off.
                enabled.setValue(!enabled.getValue());
            }
        });
    }

    private void loadPreset(File file) {
        try {
            // Read, parse, apply, then persist. If reading or parsing throws, settings stays
            // unchanged and only the toast appears.
            String content = FileUtils.readFileToString(file);
            settings = new EnvironmentalReverb.Settings(content);
            controls.applyAll();
            preferences.saveSettings(settings);
        } catch (Throwable e) {
            StorageDirs.showToast(activity, "Couldn't load preset");
        }
    }

    private void savePreset(File file) {
        try {
            // Overwrites the file. If the UTF-8 write throws for any reason, it retries with the
            // default-encoding overload, and the toast shows only when both attempts fail.
            FileUtils.writeStringToFile(file, settings.toString(), "UTF-8", false);
        } catch (Throwable ignore) {
            try {
                FileUtils.writeStringToFile(file, settings.toString(), false);
            } catch (Throwable e) {
                StorageDirs.showToast(activity, "Couldn't save preset");
            }
        }
    }

    public ReverbPanel(ReverbActivity activity) {
        this.activity = activity;

        // The holder comes from the app-wide audio source, so edits here affect the engine that is
        // already playing.
        holder = AudioSourceHolder.getInstance().getSource(activity).reverbHolder;

        preferences = new ReverbPreferences(activity);
        // settings must be loaded before applyAll, which reads it for every control.
        settings = preferences.loadSettings();

        controls = buildControls();
        controls.applyAll();

        setupButtons();
        registerEventListeners();
    }

    private void registerEventListeners() {
        final SettingKey<String> reverbKey = SettingKeys.REVERB_STRING;
        // When the stored reverb string changes, it is parsed and re-applied on the UI thread. A
        // reset applies the key's default string the same way.
        SettingsStore.getInstance().listenString(reverbKey, new SettingsStore.ValueListener<String>() {
            @Override public void onChanged(final String newValue) {
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        settings = new EnvironmentalReverb.Settings(newValue);
                        controls.applyAll();
                    }
                });
            }
            @Override public void onReset() {
                onChanged(reverbKey.getDefault());
            }
        });
        // SettingsStore pulls the current working settings as a string on demand, so unsaved edits
        // are included.
        SettingsStore.getInstance().supplyString(reverbKey, new SettingsStore.ValueSupplier<String>() {
            @Override public String getValue() {
                return settings.toString();
            }
        });
    }

    private void setupButtons() {
        bindToggleButton((RelativeWrappedButton)activity.findViewById(R.id.tabBottom_buttonStartReverb), "STOP REVERB", "START REVERB");

        activity.findViewById(R.id.tabBottom_buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        activity.findViewById(R.id.tabBottom_buttonLoadPreset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadPresetDialog();
            }
        });

        activity.findViewById(R.id.tabBottom_buttonSavePreset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSavePresetDialog();
            }
        });
    }

    private ControlBinder buildControls() {
        ControlBinder controlBinder = new ControlBinder();

        // Each range sets both the end labels and the value mapping. Stored values outside a range
        // are shown clamped to its end, but they reach the engine unchanged.
        controlBinder.addBinding(properties.decayHFRatio, R.id.tabBottom_relativeDecay, 100, 2000);
        controlBinder.addBinding(properties.decayTime, R.id.tabBottom_decay, 100, 20000);
        controlBinder.addBinding(properties.density, R.id.tabBottom_modalDensity, 0, 1000);
        controlBinder.addBinding(properties.diffusion, R.id.tabBottom_echoDensity, 0, 1000);
        controlBinder.addBinding(properties.reflectionsDelay, R.id.tabBottom_reflectionDelay, 0, 300);
        controlBinder.addBinding(properties.reflectionsLevel, R.id.tabBottom_refVolume, -9000, 1000);
        controlBinder.addBinding(properties.reverbDelay, R.id.tabBottom_refTime, 0, 100);
        controlBinder.addBinding(properties.reverbLevel, R.id.tabBottom_lateReverbVol, -9000, 2000);
        controlBinder.addBinding(properties.roomHFLevel, R.id.tabBottom_volume5khz, -9000, 0);

        return controlBinder;
    }

    private void showSavePresetDialog() {
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle("Save Preset")
                .setMessage("Enter preset's name")
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text becomes the file name with ".evrp" appended, inside the
                        // presets folder. An empty name yields a file called just ".evrp".
                        Editable value = input.getText();
                        File dir = StorageDirs.reverbPresetsDir();
                        savePreset(new File(dir, value.toString() + ".evrp"));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    private void showLoadPresetDialog() {
        File initialDir = StorageDirs.reverbPresetsDir();

        FilePickerIntentBuilder intentBuilder = new FilePickerIntentBuilder(activity);
        intentBuilder.setPickFolder(false);
        intentBuilder.setNewFolderAvailable(false);
        intentBuilder.setStartingFolder(initialDir);
        // The picker receives the filter as a class rather than an instance, and it lists only
        // "evrp" files.
        intentBuilder.setFileFilterClass(PresetFileFilter.class);
        intentBuilder.setPickListener(new PickListener() {
            @Override
            public void onFilePicked(File file) {
                // An unreadable file gets a toast. Readable files go through loadPreset, which
                // also persists the result.
                if (!file.canRead()) {
                    Toast.makeText(activity, "You cannot read this file.", Toast.LENGTH_SHORT).show();
                } else {
                    loadPreset(file);
                }
            }

            @Override
            public void onCancelled() {

            }
        });

        SessionManager.getInstance(activity).setEnabled(false);

        intentBuilder.launch();
    }

    public static class PresetFileFilter extends DotExtensionFilter {
        public PresetFileFilter() {
            super(new String[] {"evrp"}, true);
        }
    }

    /**
     * Discards edits made since the last save and re-applies the stored values to the engine and
     * the views.
     */
    public void reloadSettings() {
        settings = preferences.loadSettings();
        controls.applyAll();
    }

    /**
     * Persists the working settings, including slider and knob edits.
     */
    public void storeSettings() {
        preferences.saveSettings(settings);
    }

    public void unbind() {
        // Detaches the START/STOP REVERB label from the app-wide holder once the screen is gone.
        bindings.clear();
    }
}
