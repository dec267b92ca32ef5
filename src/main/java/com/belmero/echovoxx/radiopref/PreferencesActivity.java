/*
 * Builds the radio settings screen, where each of four buttons is tied to an OptionList of choices
 * and an IntSetting that reads and writes one RadioPrefs value. bindButton sets the caption from
 * the stored value at once. A click opens an item dialog, and the chosen value goes through the
 * same listener, which updates the caption and saves it. Bank sizes come from the heap limits that
 * ActivityManager reports and resample rates from SampleRates, with -1 standing for no resampling.
 */
package com.belmero.echovoxx.radiopref;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.belmero.audio.SampleRates;
import com.belmero.echovoxx.R;
import com.galratec.relativeui.views.wrapped.RelativeWrappedButton;
import com.evsalia.observable.util.BindingGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreferencesActivity extends Activity {
    private static final String TAG = PreferencesActivity.class.getSimpleName();
    private final BindingGroup bindings = new BindingGroup();
    /**
     * One callback does both jobs, relabelling the button and persisting the value, so the first
     * display and later picks follow the same path.
     */
    private interface ValueListener {
        void onValueChanged(int value);
    }

    /**
     * Adapts one RadioPrefs getter/setter pair so that bindButton can treat every setting the same
     * way.
     */
    private interface IntSetting {
        int getValue();

        void setValue(int value);
    }

    private void setupItems() {
        final OptionList idleOptions = new OptionList(new int[]{0, 5, 10, 15, 30, 60}, new OptionList.ValueFormatter() {
            @Override
            public String format(int value) {
                return value + " s";
            }
        });
        final OptionList recordingOptions = new OptionList(new int[]{0, 5, 10, 15, 30, 60}, new OptionList.ValueFormatter() {
            @Override
            public String format(int value) {
                return value + " s";
            }
        });
        // retryDelaySeconds and setIdleTime both reach the P_RADIO_IDLE_TIME key in
        // RadioPrefsStore, so this read and write refer to one stored value.
        bindButton(R.id.buttonRadioIdleTime, "PAUSE BETWEEN STATIONS", idleOptions, new IntSetting() {
            @Override
            public int getValue() {
                return getPrefs().retryDelaySeconds();
            }

            @Override
            public void setValue(int value) {
                getPrefs().setIdleTime(value);
            }
        });
        // playingTimeoutSeconds and setRecordingTime both reach the
        // P_RADIO_PREFERRED_RECORDING_TIME key.
        bindButton(R.id.buttonRadioPreferredRecordingTime, "TIME PER STATION", recordingOptions, new IntSetting() {
            @Override
            public int getValue() {
                return getPrefs().playingTimeoutSeconds();
            }

            @Override
            public void setValue(int value) {
                getPrefs().setRecordingTime(value);
            }
        });

        // 2 MB comes first and matches the store's default bank size; the sizes computed from the
        // heap, starting at 4, are appended after it.
        final OptionList bankSizeOptions = new OptionList(new int[]{2}, new OptionList.ValueFormatter() {
            @Override
            public String format(int value) {
                return value + " MB";
            }
        });
        for (Integer value : memoryBankSizes()) {
            bankSizeOptions.add(value);
        }
        bindButton(R.id.buttonSizeLimit, "SIZE PER BANK", bankSizeOptions, new IntSetting() {
            @Override
            public int getValue() {
                return getPrefs().getBankSize();
            }

            @Override
            public void setValue(int value) {
                getPrefs().setBankSize(value);
            }
        });

        // -1 leads the list as the ORIGINAL choice, and the detected rates follow it.
        final OptionList sampleRateOptions = new OptionList(new int[]{-1}, new OptionList.ValueFormatter() {
            @Override
            public String format(int value) {
                return value == -1 ? "ORIGINAL" : (value + " Hz");
            }
        });
        for (Integer value : sampleRates()) {
            sampleRateOptions.add(value);
        }
        bindButton(R.id.buttonRequestedSampleRate, "RESAMPLE TO", sampleRateOptions, new IntSetting() {
            @Override
            public int getValue() {
                // A null target rate is shown as -1 so the formatter labels it ORIGINAL.
                final Integer resample = getPrefs().targetRate();
                return resample == null ? -1 : resample;
            }

            @Override
            public void setValue(int value) {
                // -1 maps back to null, which RadioPrefs stores as -1 again.
                if (value == -1) {
                    getPrefs().setResampleRate(null);
                } else {
                    getPrefs().setResampleRate(value);
                }
            }
        });
    }

    /**
     * The view with this id must be a RelativeWrappedButton, or the cast throws
     * ClassCastException.
     */
    private void bindButton(int id, final String caption,
                            final OptionList options, final IntSetting setting) {
        final RelativeWrappedButton button = (RelativeWrappedButton) findViewById(id);
        final PreferencesActivity.ValueListener listener = new PreferencesActivity.ValueListener() {
            @Override
            public void onValueChanged(int value) {
                final String text = options.format(value);
                button.setTextWithAdjustedSize(caption + " : " + text);
                setting.setValue(value);
            }
        };
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(options, listener);
            }
        });
        // Fills the caption with the current value and writes that same value back. A stored value
        // that is not among the options is still formatted and shown.
        listener.onValueChanged(setting.getValue());
    }

    /**
     * Touching outside the dialog closes it without calling the listener, so the setting stays as
     * it was.
     */
    private void showPicker(final OptionList options, final ValueListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(options.labels(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onValueChanged(options.valueAt(which));
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private RadioPrefs getPrefs() {
        return RadioPrefs.getInstance(this);
    }

    /**
     * Example: a memory class of 64 and a large class of 256 give max 256, capped to 128, then
     * 128/4 = 32, so the sizes are 4, 8, 16 and 32. Any Throwable returns an empty list, which
     * leaves only the 2 MB option.
     */
    private List<Integer> memoryBankSizes() {
        try {
            final ArrayList<Integer> result = new ArrayList<Integer>();
            //noinspection ResourceType
            final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            final int onHeap = activityManager.getMemoryClass();
            final int largeHeap = activityManager.getLargeMemoryClass();
            // The larger heap limit is capped at 128 MB and floored at 0, so maxBankSize stays
            // between 0 and 32.
            final int inMegabytes = Math.max(0, Math.min(Math.max(onHeap, largeHeap), 128));
            final int maxBankSize = inMegabytes / 4;
            Log.d(TAG, "Heap: " + onHeap + " LargeHeap: " + largeHeap);
            Log.d(TAG, "Max size per bank detected: " + maxBankSize);
            for (int size = 4; size <= maxBankSize; size *= 2) {
                result.add(size);
            }
            return result;
        } catch (Throwable t) {
            Log.w(TAG, t);
            return Collections.emptyList();
        }
    }

    private List<Integer> sampleRates() {
        final List<Integer> rates = loadSupportedRates();
        // With no detected rates, 8000 is offered so the list always has a rate besides ORIGINAL.
        return rates.size() == 0 ? Collections.singletonList(8000) : rates;
    }

    private List<Integer> loadSupportedRates() {
        try {
            return new SampleRates().get();
        } catch (Throwable t) {
            Log.w(TAG, t);
            return Collections.emptyList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the screen turn on and stay on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.evx_preferences);

        ((AudioManager) getSystemService(AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupItems();
    }

    @Override
    protected void onDestroy() {
        bindings.clear();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
