/*
 * Binds the left tab's four sliders and four switches to the four AdaptiveThrottle channels of the
 * current MainAudioSource. subscribe registers a SettingsStore binder; when the store runs it,
 * bindSliders and then bindSwitches look up the tab content and the source again and attach the
 * listeners. Sliders write each throttle's minIntervalMillis AtomicInteger and switches its
 * enabled flag, so the controls change state that the throttles themselves hold.
 */
package com.belmero.echovoxx;

import android.view.ViewGroup;

import com.belmero.echovoxx.audio.AudioSourceHolder;
import com.belmero.echovoxx.audio.MainAudioSource;
import com.belmero.echovoxx.settings.SettingsStore;
import com.belmero.echovoxx.widget.ToggleSwitch;
import com.galratec.relativeui.views.RelativeSlider;
import com.evsalia.thread.throttle.AdaptiveThrottle;

import java.util.concurrent.atomic.AtomicInteger;

class LeftTabBinder {
    private static void setupSlider(ViewGroup tabLeft, int resId, final AdaptiveThrottle throttle) {
        RelativeSlider slider = (RelativeSlider)tabLeft.findViewById(resId);
        // The AtomicInteger object is captured, so the listener writes into the same object the
        // throttle reads.
        final AtomicInteger minIntervalMillis = throttle.minIntervalMillis;
        // slider range 0..1 maps onto 25..3000
        slider.setProgress((minIntervalMillis.get() - 25) / 2975.0f);
        slider.setOnSliderProgressChangedListener(new RelativeSlider.ProgressChangedListener() {
            @Override
            public void onProgressChanged(float progress, boolean fromUser) {
                // The cast truncates: progress 0.5 gives 25 + 1487.5 = 1512.5, stored as 1512.
                minIntervalMillis.set((int) (25.0f + 2975.0f * progress));
            }
        });
    }

    /**
     * The source is fetched from the holder on every call, so each binding uses whatever source
     * the holder returns for this activity at that moment.
     */
    private MainAudioSource currentSource() {
        return AudioSourceHolder.getInstance().getSource(activity);
    }

    private static void setupSwitch(ViewGroup tabLeft, int resId, final AdaptiveThrottle throttle) {
        new ToggleSwitch(
                (ViewGroup) tabLeft.findViewById(resId), throttle.enabled.get(), new ToggleSwitch.ToggleListener() {
            @Override
            public void onChanged(boolean on, boolean changedByUser) {
                // Only user changes are written, so setting the switch from code does not feed
                // back into the throttle.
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
        // All four slider ids are looked up inside slidingTabEvpContent, so they must be children
        // of that view.
        final ViewGroup tabContent = (ViewGroup) activity.findViewById(R.id.slidingTabEvpContent);

        setupSlider(tabContent, R.id.tabLeft_slider1, currentSource().channelOne);
        setupSlider(tabContent, R.id.tabLeft_slider2, currentSource().channelTwo);
        setupSlider(tabContent, R.id.tabLeft_slider3, currentSource().channelThree);
        setupSlider(tabContent, R.id.tabLeft_slider4, currentSource().channelFour);
    }

    private void bindSwitches() {
        final ViewGroup tabContent = (ViewGroup) activity.findViewById(R.id.slidingTabEvpContent);

        setupSwitch(tabContent, R.id.tabLeft_switch1, currentSource().channelOne);
        setupSwitch(tabContent, R.id.tabLeft_switch2, currentSource().channelTwo);
        setupSwitch(tabContent, R.id.tabLeft_switch3, currentSource().channelThree);
        setupSwitch(tabContent, R.id.tabLeft_switch4, currentSource().channelFour);
    }

    /**
     * SettingsStore decides when the binder runs; sliders and switches are always bound together,
     * sliders first.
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
