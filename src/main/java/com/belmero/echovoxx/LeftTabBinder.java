package com.belmero.echovoxx;

import android.view.ViewGroup;

import com.belmero.echovoxx.audio.AudioSourceHolder;
import com.belmero.echovoxx.audio.MainAudioSource;
import com.belmero.echovoxx.settings.SettingsStore;
import com.belmero.echovoxx.widget.ToggleSwitch;
import com.galratec.relativeui.views.RelativeSlider;
import com.evsalia.thread.throttle.AdaptiveThrottle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Binds the four channel throttles of the current audio source to the left tab's sliders and
 * switches.
 */
class LeftTabBinder {
    /**
     * The slider writes minIntervalMillis directly, and int truncation drops the fraction:
     * progress 0.5 gives 25 + 1487.5, stored as 1512.
     */
    private static void setupSlider(ViewGroup tabLeft, int resId, final AdaptiveThrottle throttle) {
        RelativeSlider slider = (RelativeSlider)tabLeft.findViewById(resId);
        final AtomicInteger minIntervalMillis = throttle.minIntervalMillis;
        // slider range 0..1 maps onto 25..3000
        slider.setProgress((minIntervalMillis.get() - 25) / 2975.0f);
        slider.setOnSliderProgressChangedListener(new RelativeSlider.ProgressChangedListener() {
            @Override
            public void onProgressChanged(float progress, boolean fromUser) {
                minIntervalMillis.set((int) (25.0f + 2975.0f * progress));
            }
        });
    }

    private MainAudioSource currentParams() {
        return AudioSourceHolder.getInstance().getSource(activity);
    }

    private static void setupSwitch(ViewGroup tabLeft, int resId, final AdaptiveThrottle throttle) {
        final ToggleSwitch throttleSwitch = new ToggleSwitch(
                (ViewGroup) tabLeft.findViewById(resId), throttle.enabled.get(), new ToggleSwitch.ToggleListener() {
            @Override
            public void onChanged(boolean on, boolean changedByUser) {
                // Only user taps change the throttle's enabled flag.
                if (changedByUser) {
                    throttle.enabled.set(on);
                }
            }
        });
    }

    private final LeftTabActivity activity;

    public LeftTabBinder(LeftTabActivity activity) {
        this.activity = activity;
    }

    private void bindSliders() {
        final ViewGroup ttTab = (ViewGroup) activity.findViewById(R.id.slidingTabEvpContent);

        setupSlider(ttTab, R.id.tabLeft_slider1, currentParams().channelOne);
        setupSlider(ttTab, R.id.tabLeft_slider2, currentParams().channelTwo);
        setupSlider(ttTab, R.id.tabLeft_slider3, currentParams().channelThree);
        setupSlider(ttTab, R.id.tabLeft_slider4, currentParams().channelFour);
    }

    private void bindSwitches() {
        final ViewGroup ttTab = (ViewGroup) activity.findViewById(R.id.slidingTabEvpContent);

        setupSwitch(ttTab, R.id.tabLeft_switch1, currentParams().channelOne);
        setupSwitch(ttTab, R.id.tabLeft_switch2, currentParams().channelTwo);
        setupSwitch(ttTab, R.id.tabLeft_switch3, currentParams().channelThree);
        setupSwitch(ttTab, R.id.tabLeft_switch4, currentParams().channelFour);
    }

    /**
     * The widgets are bound inside the store's binder callback, not at the moment subscribe is
     * called.
     */
    public void subscribe() {
        SettingsStore.getInstance().bind(new SettingsStore.Binder() {
            @Override public void bind(SettingsStore store) {
                LeftTabBinder.this.bindSliders();
                LeftTabBinder.this.bindSwitches();
            }
        });
    }
}
