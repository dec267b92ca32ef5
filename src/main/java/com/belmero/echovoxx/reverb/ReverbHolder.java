/*
 * Owns one EnvironmentalReverb and keeps its on/off state tied to the observable enabled flag.
 * Changes to the flag reach the engine through a registered observer. refreshEnabled replays the
 * flag to the engine as an off-then-on pair. Every engine on/off call is made while holding this
 * holder's lock.
 */
package com.belmero.echovoxx.reverb;

import android.media.audiofx.EnvironmentalReverb;

import com.evsalia.observable.MutableValue;
import com.evsalia.observable.Observer;
import com.evsalia.observable.Value;
import com.evsalia.observable.ValueObserverBase;
import com.evsalia.observable.util.Observables;

public class ReverbHolder {
    public final MutableValue<Float> level = Observables.createVariable(1f);
    public final MutableValue<Boolean> enabled = Observables.createVariable(false);
    private final EnvironmentalReverb reverb;

    /**
     * Runs on whichever thread sets enabled. Locking on the holder keeps this call from landing
     * between refreshEnabled's two setEnabled calls.
     */
    private final Observer<Boolean> enabledListener = new ValueObserverBase<Boolean>() {
        @Override
        public void onValue(Value<Boolean> value) {
            synchronized (ReverbHolder.this) {
                reverb.setEnabled(value.getValue());
            }
        }
    };

    public ReverbHolder() {
        // Priority 1 on audio session 0. The engine is switched off here so it matches the flag's
        // initial false before the observer is attached.
        reverb = new EnvironmentalReverb(1, 0);

        reverb.setEnabled(false);

        enabled.addObserver(enabledListener);
    }

    public synchronized int getId() {
        return reverb.getId();
    }

    public EnvironmentalReverb getReverb() {
        return reverb;
    }

    /**
     * Brings the effect back in step with the enabled flag before saved settings are applied.
     */
    public void reset() {
        refreshEnabled();
    }

    // Toggles the effect off and on again so it picks up the current state.
    public synchronized void refreshEnabled() {
        boolean enabled = this.enabled.getValue();
        // Writing the opposite value first makes the engine see a real state change even when it
        // already matches the flag.
        this.reverb.setEnabled(!enabled);
        this.reverb.setEnabled(enabled);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            // Any exception from either step is discarded, so finalization still completes.
            enabled.removeObserver(enabledListener);
            reverb.release();
        } catch (Throwable e) {
        }
    }
}
