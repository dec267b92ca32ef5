/*
 * Keeps a knob angle clamped to the range minAngle to maxAngle, which is 0 to 360 here, and
 * reports each set to an optional KnobListener with byUser false.
 */
package com.belmero.echovoxx.rotary;

import com.evsalia.views.RotaryKnobView.KnobListener;

public class AngleController {
    private float angle = 0;
    private float minAngle = 0;
    private float maxAngle = 360;
    private KnobListener listener;

    /**
     * With no listener registered, the change is simply not reported.
     */
    private void notifyListener(float angle, boolean byUser) {
        if (listener != null) {
            listener.onAngleChanged(angle, byUser);
        }
    }

    private void clamp() {
        if (angle < minAngle) angle = minAngle;
        if (angle > maxAngle) angle = maxAngle;
    }

    private void onValueSet() {
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Example: 400 is stored as 360 and the listener receives 360, so it only ever sees clamped
     * values.
     */
    public void setAngle(float angle) {
        this.angle = angle;
        clamp();
        notifyListener(this.angle, false);
        onValueSet();
    }

    public void setListener(KnobListener listener) {
        this.listener = listener;
    }
}
