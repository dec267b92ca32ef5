/*
 * Fits the text by binary search on the text size in pixels. The search starts between 0 and the
 * available height, and each of the SEARCH_STEPS probes measures the text with a copy of the
 * view's paint. The result is applied in pixels. adjustTextSize must be called after every size
 * change; loadAttributes and setAdjustmentText only choose which text is measured.
 */
package com.galratec.relativeui.views;

import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.belmero.echovoxx.R;

/**
 * Sets a TextView's text size to the largest at which its text fits on one line in the view less
 * its padding. When an adjustment text is set, that text is measured instead of the shown one, so
 * views can share a size whatever they show.
 */
public class TextAdjuster {
    // steps of the search; each halves the interval between a fitting and a failing size
    private static final int SEARCH_STEPS = 20;

    private CharSequence adjustmentText;

    public void loadAttributes(TextView view, AttributeSet attributes) {
        final TypedArray attribs = view.getContext().obtainStyledAttributes(attributes, R.styleable.TextAdjuster);
        try {
            adjustmentText = attribs.getText(R.styleable.TextAdjuster_hxr_adjustmentText);
        } finally {
            attribs.recycle();
        }
    }

    public void setAdjustmentText(CharSequence text) {
        adjustmentText = text;
    }

    private static boolean fits(TextPaint paint, CharSequence text, int width, int height) {
        // top to bottom is the line height of a TextView that includes font padding, the default
        final Paint.FontMetrics metrics = paint.getFontMetrics();
        // The width check uses the advance of the whole text on one line, and the height check
        // uses the font's top-to-bottom extent. Empty text always fits the width, so then only the
        // height limits the size.
        return paint.measureText(text, 0, text.length()) <= width && metrics.bottom - metrics.top <= height;
    }

    /**
     * Does nothing while the size less padding is zero, as before the first layout.
     */
    public void adjustTextSize(TextView view, int width, int height) {
        final int availableWidth = width - view.getPaddingLeft() - view.getPaddingRight();
        final int availableHeight = height - view.getPaddingTop() - view.getPaddingBottom();
        if (availableWidth <= 0 || availableHeight <= 0)
            return;

        CharSequence text = (adjustmentText != null) ? adjustmentText : view.getText();
        // Measures what is shown, e.g. the upper case a Button's all-caps style shows.
        final TransformationMethod transformation = view.getTransformationMethod();
        if (transformation != null)
            text = transformation.getTransformation(text, view);

        // A line is taller than its text size, so the available height bounds the search.
        final TextPaint paint = new TextPaint(view.getPaint());
        float fitting = 0f;
        float failing = availableHeight;
        // After 20 halvings of a 100-pixel range, the gap between the fitting and failing sizes is
        // under 0.0001 px.
        for (int i = 0; i < SEARCH_STEPS; i++) {
            final float size = (fitting + failing) / 2f;
            paint.setTextSize(size);
            if (fits(paint, text, availableWidth, availableHeight))
                fitting = size;
            else
                failing = size;
        }

        // fitting changes only when a probe fits, so the applied size always passed fits. If no
        // probe fit, it stays 0.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitting);
    }
}
