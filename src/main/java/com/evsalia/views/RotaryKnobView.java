/*
 * An image view that turns its drawing around its center by a knob angle plus a separately set
 * offset, and lets the user drag to rotate it. A drag keeps the knob angle relative to where the
 * finger first touched, wraps it into one turn and clamps it to the configured range. Each angle
 * change, from touch, setAngle, setAngleFromUser or setAngleRange, is reported to an optional
 * listener with a flag saying whether it came from the user; offset changes only redraw.
 */
package com.evsalia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class RotaryKnobView extends ImageView {

    public interface KnobListener {
        void onAngleChanged(float angle, boolean fromUser);
    }

    protected final static String TAG = RotaryKnobView.class.getSimpleName();

    /**
     * Called on each angle change; when null, no one is notified.
     */
    private KnobListener knobListener;

    /**
     * The knob angle in degrees, limited to minAngle..maxAngle; angleOffset is added to it only
     * when drawing.
     */
    private float angle = 0;
    private float angleOffset = 0;
    private float minAngle = 0;
    private float maxAngle = 360;

    /**
     * This constructor installs no touch listener, so the knob turns only through the setters
     * unless initTouchListener is called.
     */
    public RotaryKnobView(Context context) {
        super(context);
    }

    public RotaryKnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchListener();
    }

    public RotaryKnobView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTouchListener();
    }

    private static float normalizeAngle(float angle) {
        // Wraps into one turn: 725 becomes 5 and -30 becomes 330, but -360 comes out as 360, which
        // the modulo in onDraw then folds to 0.
        if(angle >= 360)
            angle -= ((int)(angle / 360)) * 360;
        if(angle < 0)
            angle = angle - ((int)(angle / 360)) * 360 + 360;

        return angle;
    }

    private void notifyListener(float angle, boolean fromUser) {
        if(knobListener != null)
            knobListener.onAngleChanged(angle, fromUser);
    }

    private float angleAt(float x, float y) {
        // Gives the angle of a point around the view center in degrees, within -180..180. Because
        // screen y points down, angles grow clockwise, so the right-middle point is 0 and the
        // bottom center is 90.
        x -= getWidth()/2.0f;
        y -= getHeight()/2.0f;
        final float distance = (float)Math.sqrt(x*x + y*y);
        // radians to degrees
        return (float)Math.atan2(y / distance, x / distance) * 57.29578f;
    }

    private void clampAngle() {
        // The minimum is applied first, so if minAngle exceeds maxAngle the result is maxAngle.
        if(angle < minAngle)
            angle = minAngle;
        if(angle > maxAngle)
            angle = maxAngle;
    }

    // signed shortest difference between two angles in degrees
    private static float angleDelta(float a1, float a2) {
        // Example: a1 = 170 and a2 = -170 give diff 340 and a difference outside both sign ranges,
        // so the result is -(360 - 340) = -20. a1 = 10 and a2 = 350 give +20.
        final float diff = Math.abs(a1 - a2) % 360.0f;
        final int sign = (((a1 - a2) >= 0.0f && (a1 - a2) <= 180.0f) || ((a1 - a2) <= -180.0f && (a1 - a2) >= -360.0f)) ? 1 : -1;

        return sign * (diff > 180.0f ? 360.0f - diff : diff);
    }

    public void initTouchListener() {
        // The anonymous listener keeps the touch-down finger angle and the knob angle between
        // events.
        setOnTouchListener(new OnTouchListener(){
            private float startAngle;
            private float startOffset;

            public boolean onTouch(View v, MotionEvent e)
            {
                // get masked (not specific to a pointer) action
                int maskedAction = e.getAction() & MotionEvent.ACTION_MASK;

                // Only pointer 0 is tracked, and the down event records both starting angles.
                if(maskedAction == MotionEvent.ACTION_DOWN) {
                    final float x = e.getX(0);
                    final float y = e.getY(0);
                    startAngle = angleAt(x, y);
                    startOffset = angle;
                }
                else if(maskedAction == MotionEvent.ACTION_MOVE)
                {
                    invalidate();
                    final float x = e.getX(0);
                    final float y = e.getY(0);
                    final float rotationAngle = angleAt(x, y);
                    // The delta is taken from the touch-down point, not from the last move, so it
                    // stays within ±180 and the knob moves at most half a turn from its starting
                    // angle during one drag.
                    angle = startOffset + angleDelta(rotationAngle, startAngle);

                    // Limits are applied before wrapping when they leave a margin from the 0/360
                    // seam. With maxAngle 300, an angle of 370 is held at 300 instead of wrapping
                    // to 10 and passing clampAngle.
                    if(maxAngle < 350 && angle > maxAngle)
                        angle = maxAngle;
                    if(minAngle > 10 && angle < minAngle)
                        angle = minAngle;

                    // Wraps into one turn as normalizeAngle does, so 370 becomes 10 and -30
                    // becomes 330.
                    if (angle >= 360) {
                        int angleRound = (int) (angle / 360.0f);
                        angle -= angleRound * 360;
                    }
                    if (angle < 0) {
                        int angleRound = ((int) (angle / 360.0f));
                        angle = angleRound * 360 + angle + 360;
                    }

                    // A final clamp to the range, applied after wrapping.
                    clampAngle();

                    notifyListener(angle, true);
                }
                // Consuming every event, including the down event, keeps move events coming to
                // this listener.
                return true;
            }
        });
    }

    /**
     * The limits are stored before setAngle, so the initial angle is clamped to the new range; the
     * listener is then told with fromUser false.
     */
    public void setAngleRange(float minAngle, float maxAngle, float initialAngle) {
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        setAngle(initialAngle);
    }

    public float getAngle()
    {
        return angle;
    }

    public synchronized float getAngleOffset()
    {
        return angleOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: angle 350 and offset 20 give 370, which normalizes to 10.
        float angleToSet = normalizeAngle(angle + angleOffset);
        angleToSet %= 360.0f;
        angleToSet = Math.max(0.0f, Math.min(angleToSet, 360.0f));
        // Rotating the canvas before the superclass draws turns the image around the view center;
        // the center is computed with integer division.
        canvas.rotate(angleToSet, getWidth()/2, getHeight()/2);
        super.onDraw(canvas);
    }

    public void setAngle(float angle)
    {
        // Clamps but does not wrap, so 400 with maxAngle 360 is stored as 360.
        this.angle = angle;
        clampAngle();

        notifyListener(this.angle, false);

        invalidate();
    }

    public void setAngleFromUser(float angle)
    {
        // Same as setAngle, except that the listener sees fromUser true.
        this.angle = angle;
        clampAngle();

        notifyListener(this.angle, true);

        invalidate();
    }

    public synchronized void setAngleOffset(float angleOffset)
    {
        // Only redraws: the listener is not called, and the knob angle and range are left
        // unchanged.
        this.angleOffset = angleOffset;
        invalidate();
    }

    public void setKnobListener(KnobListener knobListener) {
        this.knobListener = knobListener;
    }
}
