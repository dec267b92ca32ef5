/*
 * Slider whose progress is a float from 0 to 1, stored in a SliderHelper that also holds the
 * orientation, the track geometry and the drawing. Touch events turn a position into a fraction of
 * the track. That fraction is clamped, optionally snapped to evenly spaced steps, and stored. The
 * view then redraws and notifies the listeners. The start listener fires on down, the change
 * listener on every stored update and the end listener on up or cancel. Size changes pass the
 * helper a width and height converted by the wrapped view's RelativeViewHelper.
 */
package com.galratec.relativeui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galratec.relativeui.drawables.DrawableCreator;
import com.galratec.relativeui.views.wrapped.RelativeWrappedView;

public class RelativeSlider extends RelativeWrappedView {

    public static interface ProgressStartedListener {
        void onProgressStarted(float progress);
    }

    public static interface ProgressEndedListener {
        void onProgressEnded(float progress);
    }

    public static interface ProgressChangedListener {
        void onProgressChanged(float progress, boolean inProgress);
    }

    private final SliderHelper sliderHelper = new SliderHelper(this);
    /**
     * -1 means no snapping; any value of 1 or less leaves progress continuous.
     */
    private int steps = -1;

    private ProgressChangedListener progressListener;
    private ProgressStartedListener startedListener;
    private ProgressEndedListener endedListener;

    public RelativeSlider(Context context) {
        super(context);
    }

    public RelativeSlider(Context context, AttributeSet attributes) {
        super(context, attributes);
        initAttributes(attributes);
    }

    public RelativeSlider(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        initAttributes(attributes);
    }

    private static float clamp(float value, float min, float max) {
        if (value < min)
            value = min;

        if (value > max)
            value = max;

        return value;
    }

    /**
     * Example: trackStart 20, trackLength 200, touch x 120 gives 0.5; vertically, y 70 gives 1 -
     * 50/200 = 0.75, so the top end is 1. Touches outside the track give values beyond 0..1, which
     * applyProgress clamps.
     */
    private float progressFromTouch(MotionEvent event) {
        int orientation = sliderHelper.getOrientation();

        // orientation 2 is vertical
        final boolean vertical = (orientation == 2);
        final int trackStart = sliderHelper.getTrackStart();
        final int trackLength = sliderHelper.getTrackLength();

        if (trackLength == 0)
            return 0f;

        if(vertical)
            return 1f - (event.getY() - trackStart) / trackLength;
        else
            return (event.getX() - trackStart) / trackLength;
    }

    private void applyProgress(float p, boolean inProgress) {
        p = clamp(p, 0f, 1f);

        if (steps > 1) {
            // Example: with 5 steps, 0.6 gives round(2.4) = 2, so 0.5; reachable values are 0,
            // 0.25, 0.5, 0.75 and 1.
            p = Math.round(p * (steps - 1)) / (float) (steps - 1);
        }

        updateProgress(p, inProgress);
    }

    private void initAttributes(AttributeSet attributes) {
        sliderHelper.initAttributes(attributes);
    }

    private void updateProgress(float progress, boolean inProgress) {
        // Clamped again because setProgressIgnoringSteps calls this directly, skipping
        // applyProgress.
        progress = clamp(progress, 0f, 1f);

        sliderHelper.setProgressValue(progress);
        invalidate();

        if (progressListener != null)
            progressListener.onProgressChanged(sliderHelper.getProgress(), inProgress);

    }

    public float getProgress() {
        return sliderHelper.getProgress();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        sliderHelper.draw(canvas, getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        RelativeViewHelper relativeHelper = getRelativeViewHelper();
        sliderHelper.setSize(relativeHelper.toWidth(w), relativeHelper.toHeight(h));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // true is returned whether or not the view is enabled, so a disabled slider still consumes
        // touches without changing progress.
        if (isEnabled()) {
            final float p = progressFromTouch(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The start listener gets the raw touch fraction, before clamping and
                    // snapping.
                    if (startedListener != null)
                        startedListener.onProgressStarted(p);

                    applyProgress(p, true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (endedListener != null)
                        endedListener.onProgressEnded(getProgress());
                    break;
                case MotionEvent.ACTION_MOVE:
                    applyProgress(p, true);
                    break;
            }

            return true;
        }
        return true;
    }


    public void setOnSizeChangedProgressDrawableCreator(DrawableCreator drawableCreator) {
        sliderHelper.setProgressDrawableCreator(drawableCreator);
    }

    public void setOnSizeChangedThumbDrawableCreator(DrawableCreator drawableCreator) {
        sliderHelper.setThumbDrawableCreator(drawableCreator);
    }

    public void setOnSliderProgressChangedListener(ProgressChangedListener listener) {
        progressListener = listener;
    }

    public void setOnSliderProgressEndedChangingListner(ProgressEndedListener listener) {
        endedListener = listener;
    }

    public void setOnSliderProgressStartedChangingListner(ProgressStartedListener listener) {
        startedListener = listener;
    }

    /**
     * Snaps to steps and reports inProgress false; setProgressFromUser does the same but reports
     * true.
     */
    public void setProgress(float progress) {
        applyProgress(progress, false);
    }

    public void setProgressFromUser(float progress) {
        applyProgress(progress, true);
    }

    public void setProgressIgnoringSteps(float progress) {
        updateProgress(progress, false);
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

}
