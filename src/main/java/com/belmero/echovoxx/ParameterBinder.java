/*
 * Keeps observable MutableValues, on-screen controls (a toggle, a slider, a rotary knob) and
 * SettingsStore entries in step. Each bind method first sets the control from the value, registers
 * an observer in the shared BindingGroup that updates the control on the UI thread, and writes
 * user changes back into the value while locked on that value. It also registers a listener so
 * stored settings set the value, and a supplier so the store can read the current state. Changes
 * flow control → value → observer → control, and store → value → observer → control.
 */
package com.belmero.echovoxx;

import android.app.Activity;
import android.view.ViewGroup;

import com.belmero.echovoxx.settings.SettingKey;
import com.belmero.echovoxx.settings.SettingKeys;
import com.belmero.echovoxx.settings.SettingsStore;
import com.belmero.echovoxx.widget.ToggleSwitch;
import com.galratec.relativeui.views.RelativeSlider;
import com.galratec.relativeui.views.wrapped.RelativeWrappedTextView;
import com.evsalia.observable.MutableValue;
import com.evsalia.observable.Value;
import com.evsalia.observable.ValueObserverBase;
import com.evsalia.observable.util.BindingGroup;
import com.evsalia.views.RotaryKnobView;

public class ParameterBinder {
    private final Activity activity;
    /**
     * Every observer registration goes into this group, so its owner decides how long the bindings
     * stay active.
     */
    private final BindingGroup bindings;

    public ParameterBinder(Activity activity, BindingGroup bindings) {
        this.activity = activity;
        this.bindings = bindings;
    }

    public void bindToggle(final ViewGroup view, final MutableValue<Boolean> value) {
        final ToggleSwitch toggle = new ToggleSwitch(view, value.getValue(), new ToggleSwitch.ToggleListener() {
            @Override
            public void onChanged(boolean on, boolean changedByUser) {
                if (changedByUser) {
                    // User writes lock on the value object itself; bindSlider and bindKnob use the
                    // same lock.
                    synchronized (value) {
                        value.setValue(on);
                    }
                }
            }
        });

        // The observer's parameter shadows the outer value and the toggle shows whatever value it
        // is given.
        bindings.bind(new ValueObserverBase<Boolean>() {
            @Override
            public void onValue(final Value<Boolean> value) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggle.setOn(value.getValue());
                    }
                });
            }
        }, value);

        // The key is always RECORDING_ENABLED, whatever value is passed, so binding a second
        // toggle registers a second listener and supplier on the same key.
        final SettingKey<Boolean> settingKey = SettingKeys.RECORDING_ENABLED;
        SettingsStore.getInstance().listenBoolean(settingKey, new SettingsStore.ValueListener<Boolean>() {
            @Override public void onChanged(final Boolean newValue) {
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        value.setValue(newValue);
                    }
                });
            }
            // onReset writes the default directly on the calling thread, whereas onChanged posts
            // its write to the UI thread.
            @Override public void onReset() {
                value.setValue(settingKey.getDefault());
            }
        });
        // The store reads the toggle's displayed state, not the MutableValue.
        SettingsStore.getInstance().supplyBoolean(settingKey, new SettingsStore.ValueSupplier<Boolean>() {
            @Override public Boolean getValue() {
                return toggle.isOn();
            }
        });
    }

    /**
     * Converts a value to slider progress and back, and to label text; toProgress and fromProgress
     * should invert each other, because the store saves progress and restores it through
     * fromProgress.
     */
    public interface ValueMapper<ValueType> {
        float toProgress(ValueType value);
        ValueType fromProgress(float progress);
        CharSequence toLabel(ValueType value);
    }

    /**
     * label may be null; it is then skipped both here and in the observer.
     */
    public <ValueType> void bindSlider(final RelativeSlider slider, final RelativeWrappedTextView label, final MutableValue<ValueType> value, final ValueMapper<ValueType> mapper, final SettingKey<Float> floatKey) {
        slider.setProgress(mapper.toProgress(value.getValue()));
        if (label != null) {
            label.setTextWithAdjustedSize(mapper.toLabel(value.getValue()));
        }
        ValueObserverBase<ValueType> observer = new ValueObserverBase<ValueType>() {
            @Override
            public void onValue(final Value<ValueType> value) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        slider.setProgress(mapper.toProgress(value.getValue()));
                        if (label != null) {
                            label.setTextWithAdjustedSize(mapper.toLabel(value.getValue()));
                        }
                    }
                });
            }
        };
        bindings.bind(observer, value);

        slider.setOnSliderProgressChangedListener(new RelativeSlider.ProgressChangedListener() {
            @Override
            public void onProgressChanged(float progress, boolean changedByUser) {
                if (changedByUser) {
                    synchronized (value) {
                        value.setValue(mapper.fromProgress(progress));
                    }
                }
            }
        });

        // The store holds slider progress in 0..1, not the value itself: incoming floats go
        // through fromProgress, and the supplier below returns toProgress of the current value.
        SettingsStore.getInstance().listenFloat(floatKey, new SettingsStore.ValueListener<Float>() {
            @Override public void onChanged(Float newValue) {
                // The mapping runs on the listener's thread; only the setValue call is posted to
                // the UI thread.
                final ValueType v = mapper.fromProgress(newValue);
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        value.setValue(v);
                    }
                });
            }
            @Override public void onReset() {
                // The key's default is treated as a progress, like any stored float.
                final ValueType v = mapper.fromProgress(floatKey.getDefault());
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        value.setValue(v);
                    }
                });
            }
        });
        SettingsStore.getInstance().supplyFloat(floatKey, new SettingsStore.ValueSupplier<Float>() {
            @Override public Float getValue() {
                return mapper.toProgress(value.getValue());
            }
        });
    }

    public void bindKnob(final RotaryKnobView knob, final MutableValue<Float> value) {
        // Value 0..1 maps linearly onto 45°..315°: 0 gives 45°, 0.5 gives 45 + 135 = 180°, 1 gives
        // 315°.
        knob.setAngleRange(45.0f, 315.0f, 45.0f + value.getValue() * 270.0f);
        ValueObserverBase<Float> observer = new ValueObserverBase<Float>() {
            @Override
            public void onValue(final Value<Float> value) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        knob.setAngle(45.0f + value.getValue() * 270.0f);
                    }
                });
            }
        };
        bindings.bind(observer, value);

        knob.setKnobListener(new RotaryKnobView.KnobListener() {
            @Override
            public void onAngleChanged(float v, boolean changedByUser) {
                if (changedByUser) {
                    synchronized (value) {
                        // Inverse of the angle mapping: 180° gives (180 − 45) / 270 = 0.5.
                        value.setValue((v - 45.0f) / 270.0f);
                    }
                }
            }
        });

        // This key stores the value directly, the same 0..1 fraction the knob maps to angles, as
        // the supplier below shows.
        final SettingKey<Float> settingKey = SettingKeys.MIC_GAIN_ANGLE;
        SettingsStore.getInstance().listenFloat(settingKey, new SettingsStore.ValueListener<Float>() {
            @Override public void onChanged(Float newValue) {
                final float v = newValue;
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        value.setValue(v);
                    }
                });
            }
            @Override public void onReset() {
                final float v = settingKey.getDefault();
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        value.setValue(v);
                    }
                });
            }
        });
        SettingsStore.getInstance().supplyFloat(settingKey, new SettingsStore.ValueSupplier<Float>() {
            @Override public Float getValue() {
                return value.getValue();
            }
        });
    }
}
