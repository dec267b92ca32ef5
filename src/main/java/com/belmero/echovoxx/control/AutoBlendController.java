/*
 * Connects an AngleController knob to MainAudioSource's pan hub and toggles between AutoBlender
 * and ShuffleController, both of which move that knob, so each knob change becomes a pan push that
 * sets the channel gains. Turning a mode on first stops the other, and turning either off stops
 * both, so at most one runs after a toggle.
 */
package com.belmero.echovoxx.control;

import com.belmero.echovoxx.audio.MainAudioSource;
import com.belmero.echovoxx.rotary.AngleController;
import com.evsalia.views.RotaryKnobView;

public class AutoBlendController {

    /**
     * Package-private so the blend and shuffle threads can read and set it.
     */
    final AngleController knob = new AngleController();
    public final AutoBlender autoBlend;
    public final ShuffleController shuffle;


    public AutoBlendController(final MainAudioSource source) {
        knob.setListener(new RotaryKnobView.KnobListener() {
            @Override
            public void onAngleChanged(float angle, boolean fromUser) {
                source.pan.push((double)angle);
            }
        });
        // Starts the knob at pan's current value so the threads continue from the present angle.
        knob.setAngle(source.pan.getValue().floatValue());
        autoBlend = new AutoBlender(this, source);
        shuffle = new ShuffleController(this, source);
    }

    public void stopAll() {
        autoBlend.stop();
        shuffle.stop();
    }

    public synchronized String toggleAutoBlend() {
        String result;
        if(autoBlend.isRunning()) {
            autoBlend.stop();
            shuffle.stop();
            result = "AUTOBLEND AND SHUFFLE: OFF";
        } else {
            shuffle.stop();
            autoBlend.start();
            result = "AUTOBLEND: ON";
        }
        return result;
    }

    public synchronized String toggleShuffle() {
        String result;
        if(shuffle.isRunning()) {
            shuffle.stop();
            autoBlend.stop();
            result = "AUTOBLEND AND SHUFFLE: OFF";
        } else {
            autoBlend.stop();
            shuffle.start();
            result = "SHUFFLE: ON";
        }
        return result;
    }
}
