/*
 * ImageView that hands its padding and its size-dependent background handling to
 * RelativeViewHelper. The overridden setPadding passes values to the helper. The helper applies
 * them through a listener that calls the superclass setPadding, which avoids recursion. Attributes
 * are read only in the constructors given an AttributeSet. Every size change is forwarded to the
 * helper after the superclass handles it.
 */
package com.galratec.relativeui.views.wrapped;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galratec.relativeui.drawables.DrawableCreator;
import com.galratec.relativeui.views.RelativeViewHelper;

public class RelativeWrappedImageView extends ImageView {
    private final RelativeViewHelper relativeViewHelper = new RelativeViewHelper(this, new RelativeViewHelper.PaddingListener() {
        @Override
        public void applyPadding(final int left, final int top, final int right, final int bottom) {
            // Goes to super directly so the overridden setPadding is not re-entered.
            RelativeWrappedImageView.super.setPadding(left, top, right, bottom);
        }
    });

    /**
     * Without an AttributeSet the helper keeps its defaults.
     */
    public RelativeWrappedImageView(final Context context) {
        super(context);
    }

    public RelativeWrappedImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public RelativeWrappedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(final AttributeSet attrs) {
        relativeViewHelper.loadAttributes(attrs);
    }

    public RelativeViewHelper getRelativeViewHelper() {
        return relativeViewHelper;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        relativeViewHelper.onSizeChanged(w, h);
    }

    public void setOnSizeChangedBackgroundDrawableCreator(final DrawableCreator backgroundDrawableCreator) {
        relativeViewHelper.setBackgroundDrawableCreator(backgroundDrawableCreator);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // The helper field is still null while the superclass constructor runs, so padding set
        // then is dropped.
        if (relativeViewHelper != null) {
            relativeViewHelper.setPadding(left, top, right, bottom);
        }
    }
}
