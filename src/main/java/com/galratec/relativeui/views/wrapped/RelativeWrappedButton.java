/*
 * Button that hands padding and size-dependent background handling to RelativeViewHelper and text
 * sizing to TextAdjuster. setPadding is routed to the helper, which applies the result through its
 * listener. The listener calls the superclass setPadding directly, so the override is not
 * re-entered. Attributes are loaded only by the constructors that receive an AttributeSet. On each
 * size change the helper runs first, then the text size is fitted to the new width and height.
 */
package com.galratec.relativeui.views.wrapped;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.galratec.relativeui.drawables.DrawableCreator;
import com.galratec.relativeui.views.RelativeViewHelper;
import com.galratec.relativeui.views.TextAdjuster;

public class RelativeWrappedButton extends Button {
    private final TextAdjuster textAdjuster = new TextAdjuster();
    private final RelativeViewHelper relativeViewHelper = new RelativeViewHelper(this, new RelativeViewHelper.PaddingListener() {
        @Override
        public void applyPadding(final int left, final int top, final int right, final int bottom) {
            // Calling super here, not this.setPadding, avoids looping back into the helper.
            RelativeWrappedButton.super.setPadding(left, top, right, bottom);
        }
    });

    /**
     * No AttributeSet here, so neither helper loads attributes and both keep their defaults.
     */
    public RelativeWrappedButton(final Context context) {
        super(context);
    }

    public RelativeWrappedButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public RelativeWrappedButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(final AttributeSet attrs) {
        relativeViewHelper.loadAttributes(attrs);
        textAdjuster.loadAttributes(this, attrs);
    }

    public RelativeViewHelper getRelativeViewHelper() {
        return relativeViewHelper;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        relativeViewHelper.onSizeChanged(w, h);
        textAdjuster.adjustTextSize(this, w, h);
    }

    public void setOnSizeChangedBackgroundDrawableCreator(final DrawableCreator backgroundDrawableCreator) {
        relativeViewHelper.setBackgroundDrawableCreator(backgroundDrawableCreator);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Fields are assigned only after the superclass constructor returns. A setPadding call
        // made during that constructor finds null here and is dropped.
        if (relativeViewHelper != null) {
            relativeViewHelper.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Sets the text TextAdjuster measures with, not the shown text, then refits using the current
     * width and height. Before layout these are 0.
     */
    public void setTextForAdjustment(final CharSequence text) {
        textAdjuster.setAdjustmentText(text);
        textAdjuster.adjustTextSize(this, getWidth(), getHeight());
    }

    /**
     * Changes the shown text and refits its size to the current bounds.
     */
    public void setTextWithAdjustedSize(final CharSequence text) {
        setText(text);
        textAdjuster.adjustTextSize(this, getWidth(), getHeight());
    }
}
