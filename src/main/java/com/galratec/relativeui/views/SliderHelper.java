/*
 * Handles the geometry and drawing of a slider view. The host passes the size inside its padding
 * to setSize, which rebuilds both drawables, and later calls draw with the full view size. draw
 * reads the view's current padding, so setSize must be called again whenever size or padding
 * changes, or the thumb and bounds will not match the drawables. Progress is used exactly as given
 * and is not clamped, so values outside 0 to 1 put the thumb beyond the ends of the track.
 * Creators set before the first setSize are kept and used at that call.
 */
package com.galratec.relativeui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.belmero.echovoxx.R;
import com.galratec.relativeui.drawables.DrawableCreator;
import com.galratec.relativeui.drawables.DrawableCreatorFactory;

/**
 * Draws a slider inside the view's padding: the progress drawable, covering that area and shown
 * up to the thumb, and the thumb, a square as thick as that area. The thumb's centre runs along
 * the track, which is the area's length less one thumb. Orientation 1 is horizontal with 0 at the
 * left, 2 is vertical with 0 at the bottom.
 */
public class SliderHelper {
    private final View view;

    /**
     * Only 2 means vertical; any other value read from the attribute draws horizontally.
     */
    private int orientation = 1;
    private float progress = 0f;

    // size inside the padding
    private int width = 0;
    private int height = 0;

    private DrawableCreator progressDrawableCreator;
    private DrawableCreator thumbDrawableCreator;
    private Drawable progressDrawable;
    private Drawable thumbDrawable;

    public SliderHelper(View view) {
        this.view = view;
    }

    public void initAttributes(AttributeSet attributes) {
        final Context context = view.getContext();
        final TypedArray attribs = context.obtainStyledAttributes(attributes, R.styleable.RelativeSlider);
        try {
            orientation = attribs.getInt(R.styleable.RelativeSlider_hxr_sliderOrientation, 1);

            if (attribs.hasValue(R.styleable.RelativeSlider_hxr_progressDrawable)) {
                setProgressDrawableCreator(DrawableCreatorFactory.createFromArray(context, attribs,
                        R.styleable.RelativeSlider_hxr_progressDrawable));
            }
            if (attribs.hasValue(R.styleable.RelativeSlider_hxr_thumbDrawable)) {
                setThumbDrawableCreator(DrawableCreatorFactory.createFromArray(context, attribs,
                        R.styleable.RelativeSlider_hxr_thumbDrawable));
            }
        } finally {
            attribs.recycle();
        }
    }

    public int getOrientation() {
        return orientation;
    }

    private boolean isVertical() {
        return orientation == 2;
    }

    private int getThumbSize() {
        // The thumb is as thick as the slider: the inner height when horizontal, the inner width
        // when vertical.
        return isVertical() ? width : height;
    }

    /**
     * Where the track starts on the slider's axis: the padding on that side plus half a thumb. It
     * is a y offset when the slider is vertical.
     */
    public int getTrackStart() {
        final int padding = isVertical() ? view.getPaddingTop() : view.getPaddingLeft();
        // Example: horizontal, left padding 10, inner height 40, so the thumb is 40 and the track
        // starts at 30.
        return padding + getThumbSize() / 2;
    }

    /**
     * Zero when the area inside the padding is no longer than the thumb.
     */
    public int getTrackLength() {
        final int length = (isVertical() ? height : width) - getThumbSize();
        // With an inner width of 200 and a thumb of 40, the length is 160, so the thumb centre
        // runs from 30 to 190 in the example above.
        return Math.max(0, length);
    }

    public void setProgressValue(float progress) {
        this.progress = progress;
    }

    public float getProgress() {
        return progress;
    }

    public void draw(Canvas canvas, int viewWidth, int viewHeight) {
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = viewWidth - view.getPaddingRight();
        final int bottom = viewHeight - view.getPaddingBottom();

        final int thumbSize = getThumbSize();
        final int trackStart = getTrackStart();
        final float thumbCenter;
        // Vertical uses 1 - progress so that 0 sits at the bottom. Horizontally, with the numbers
        // above, progress 0.25 puts the centre at 30 + 40 = 70.
        if (isVertical())
            thumbCenter = trackStart + (1f - progress) * getTrackLength();
        else
            thumbCenter = trackStart + progress * getTrackLength();

        // The drawables are not the view's own, so they get its state here; state lists made by
        // the factory draw nothing without state_enabled.
        final int[] state = view.getDrawableState();

        if (progressDrawable != null) {
            progressDrawable.setState(state);
            progressDrawable.setBounds(left, top, right, bottom);
            // save and restore limit the clip to the progress drawable, so the thumb is drawn
            // unclipped.
            canvas.save();
            // The drawable keeps its full bounds and is cut at the thumb centre, so it is revealed
            // rather than stretched. Horizontally it shows from the left edge; vertically it shows
            // from the centre down to the bottom.
            if (isVertical())
                canvas.clipRect(left, thumbCenter, right, bottom);
            else
                canvas.clipRect(left, top, thumbCenter, bottom);
            progressDrawable.draw(canvas);
            canvas.restore();
        }

        if (thumbDrawable != null) {
            thumbDrawable.setState(state);
            // The centre is truncated to whole pixels before half a thumb is subtracted. For
            // example, a centre of 70.8 with a thumb of 40 gives bounds from 50 to 90.
            final int thumbStart = (int) thumbCenter - thumbSize / 2;
            if (isVertical())
                thumbDrawable.setBounds(left, thumbStart, right, thumbStart + thumbSize);
            else
                thumbDrawable.setBounds(thumbStart, top, thumbStart + thumbSize, bottom);
            thumbDrawable.draw(canvas);
        }
    }

    private void updateDrawables() {
        final int thumbSize = getThumbSize();
        // Both drawables are rebuilt whenever either creator or the size changes. A null creator
        // leaves its drawable null, and draw then skips it.
        progressDrawable = (progressDrawableCreator != null) ? progressDrawableCreator.create(width, height) : null;
        thumbDrawable = (thumbDrawableCreator != null) ? thumbDrawableCreator.create(thumbSize, thumbSize) : null;
    }

    /**
     * Takes the size inside the padding and makes the drawables for it.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        updateDrawables();
    }

    public void setProgressDrawableCreator(DrawableCreator drawableCreator) {
        progressDrawableCreator = drawableCreator;
        // Before the first size change the drawables wait for setSize.
        if (width > 0 && height > 0)
            updateDrawables();
    }

    public void setThumbDrawableCreator(DrawableCreator drawableCreator) {
        thumbDrawableCreator = drawableCreator;
        if (width > 0 && height > 0)
            updateDrawables();
    }
}
