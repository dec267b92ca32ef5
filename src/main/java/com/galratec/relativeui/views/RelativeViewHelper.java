/*
 * Combines two sources of padding for a host view: a fixed part set through setPadding, and
 * fractions parsed from hxr_relativePadding. The fractions are multiplied by the current width or
 * height and truncated. loadAttributes only stores the fractions. setPadding, onSizeChanged and
 * setBackgroundDrawableCreator recompute the sum and push it through the PaddingListener, always
 * after any new background, because setting a background can reset a view's padding. toWidth and
 * toHeight use the same per-side formulas, so a view can measure its content area for any
 * candidate size.
 */
package com.galratec.relativeui.views;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.belmero.echovoxx.R;
import com.galratec.relativeui.drawables.DrawableCreator;
import com.galratec.relativeui.drawables.DrawableCreatorFactory;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Owns a view's padding and background. The padding is a fixed part, set through setPadding, plus
 * a part relative to the view's size that is recomputed on each size change; the sum reaches the
 * view through the PaddingListener. The background is made by its creator at each size.
 */
public class RelativeViewHelper {
    private static final String TAG = RelativeViewHelper.class.getSimpleName();

    public static interface PaddingListener {
        /**
         * Sets the view's real padding. It must bypass the view's own setPadding, which routes
         * back into the helper.
         */
        void applyPadding(int left, int top, int right, int bottom);
    }

    private final View view;
    private final PaddingListener paddingListener;

    // The fixed part starts at zero: padding the view had from XML or its style before the helper
    // existed is replaced at the first size change.
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;

    // Left and right are fractions of the width, top and bottom of the height.
    private float relativePaddingLeft = 0f;
    private float relativePaddingTop = 0f;
    private float relativePaddingRight = 0f;
    private float relativePaddingBottom = 0f;

    private int width = 0;
    private int height = 0;

    /**
     * This stays null until an attribute or the setter supplies a creator.
     */
    private DrawableCreator backgroundDrawableCreator;

    public RelativeViewHelper(View view, PaddingListener paddingListener) {
        this.view = view;
        this.paddingListener = paddingListener;
    }

    /**
     * hxr_relativePadding is "left top right bottom" or one value for all four. hxr_backgroundDrawable
     * is a spec for DrawableCreatorFactory.
     */
    public void loadAttributes(AttributeSet attributes) {
        final TypedArray attribs = view.getContext().obtainStyledAttributes(attributes, R.styleable.RelativeViewHelper);
        try {
            if (attribs.hasValue(R.styleable.RelativeViewHelper_hxr_relativePadding)) {
                try {
                    // The fractions are only stored here. They reach the view at the next
                    // onSizeChanged, setPadding or background change.
                    parseRelativePadding(attribs.getString(R.styleable.RelativeViewHelper_hxr_relativePadding));
                } catch (ParseException e) {
                    // A malformed value is only logged, and the fractions keep their previous
                    // values, so inflation still succeeds.
                    Log.w(TAG, e);
                }
            }

            if (attribs.hasValue(R.styleable.RelativeViewHelper_hxr_backgroundDrawable)) {
                backgroundDrawableCreator = DrawableCreatorFactory.createFromArray(view.getContext(), attribs,
                        R.styleable.RelativeViewHelper_hxr_backgroundDrawable);
            }
        } finally {
            // The array is recycled even when the factory throws, since TypedArrays are pooled.
            attribs.recycle();
        }
    }

    /**
     * Any token count other than one or four leaves the relative padding unchanged.
     */
    private void parseRelativePadding(String attribute) throws ParseException {
        // An empty attribute trims to "" and splits into one empty token, whose parse throws
        // ParseException. Two or three tokens fall through and change nothing.
        final String[] tokens = attribute.trim().split("\\s+");
        // Locale.US makes '.' the decimal separator whatever the device locale is.
        final NumberFormat format = NumberFormat.getInstance(Locale.US);

        if (tokens.length == 1) {
            // parse reads the longest numeric prefix, so "0.1dp" gives 0.1, while a token that
            // does not start with a number throws.
            final float all = format.parse(tokens[0]).floatValue();
            relativePaddingLeft = all;
            relativePaddingTop = all;
            relativePaddingRight = all;
            relativePaddingBottom = all;
        } else if (tokens.length == 4) {
            relativePaddingLeft = format.parse(tokens[0]).floatValue();
            relativePaddingTop = format.parse(tokens[1]).floatValue();
            relativePaddingRight = format.parse(tokens[2]).floatValue();
            relativePaddingBottom = format.parse(tokens[3]).floatValue();
        }
    }

    private int leftFor(int w) {
        // The cast truncates toward zero. Relative 0.05 of a width of 333 is 16.65, so with a
        // fixed part of 4 the left padding is 20.
        return paddingLeft + (int) (relativePaddingLeft * w);
    }

    private int rightFor(int w) {
        return paddingRight + (int) (relativePaddingRight * w);
    }

    private int topFor(int h) {
        return paddingTop + (int) (relativePaddingTop * h);
    }

    private int bottomFor(int h) {
        return paddingBottom + (int) (relativePaddingBottom * h);
    }

    private void updatePadding() {
        // Before the first size change, width and height are 0, so only the fixed part is applied.
        paddingListener.applyPadding(leftFor(width), topFor(height), rightFor(width), bottomFor(height));
    }

    /**
     * With no creator the view keeps whatever background it has.
     */
    private void updateBackground() {
        if (backgroundDrawableCreator != null) {
            view.setBackground(backgroundDrawableCreator.create(width, height));
        }
    }

    /**
     * The background goes first: a drawable with padding would otherwise replace the helper's
     * padding.
     */
    public void onSizeChanged(int w, int h) {
        width = w;
        height = h;

        updateBackground();
        updatePadding();
    }

    public void setBackgroundDrawableCreator(DrawableCreator creator) {
        backgroundDrawableCreator = creator;

        // Once the view has a size, the background is made now instead of at the next size change.
        if (width > 0 && height > 0) {
            updateBackground();
            // Padding goes after the background here too, for the same reason as in onSizeChanged.
            updatePadding();
        }
    }

    /**
     * Sets the fixed part; the relative part is added on top.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;

        // The padding is applied at once, even before the view has a size.
        updatePadding();
    }

    /**
     * The width inside the padding of a view w wide.
     */
    public int toWidth(int w) {
        // Example: w is 200, with a fixed 10 and a relative 0.1 on each side. Each side is 30, so
        // 140 remain. Fractions that sum to more than 1 make the result negative.
        return w - leftFor(w) - rightFor(w);
    }

    /**
     * The height inside the padding of a view h high.
     */
    public int toHeight(int h) {
        return h - topFor(h) - bottomFor(h);
    }
}
