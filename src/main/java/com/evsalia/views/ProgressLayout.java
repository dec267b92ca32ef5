/*
 * Sizes the strip from the layout's width alone: its width and its top and bottom margins are
 * fixed fractions of the width, and its height is whatever height remains. Every child is measured
 * exactly to that strip and laid out over the same rectangle, so children overlap and their size
 * params are ignored. Params conversion, padding, attributes and size changes follow the same
 * RelativeViewHelper pattern, with the helper applying padding through the superclass setter.
 */
package com.evsalia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galratec.relativeui.drawables.DrawableCreator;
import com.galratec.relativeui.views.RelativeViewHelper;

/**
 * Places every child in a horizontally centered vertical strip of the layout.
 */
public class ProgressLayout extends ViewGroup {

    /**
     * Calling the superclass setter avoids re-entering the override, which would hand the padding
     * straight back to the helper.
     */
    private final RelativeViewHelper relativeViewHelper = new RelativeViewHelper(this, new RelativeViewHelper.PaddingListener() {
        @Override
        public void applyPadding(int left, int top, int right, int bottom) {
            ProgressLayout.super.setPadding(left, top, right, bottom);
        }
    });

    
    public ProgressLayout(Context context) {
        super(context);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        relativeViewHelper.loadAttributes(attrs);
    }

    protected ProgressLayoutParams createDefaultLayoutParams() {
        return new ProgressLayoutParams();
    }

    public ProgressLayoutParams createLayoutParams(AttributeSet attrs) {
        return new ProgressLayoutParams(getContext(), attrs);
    }

    /**
     * Any existing params are replaced by zero-sized ones, which onLayout never reads.
     */
    protected ProgressLayoutParams createLayoutParams(LayoutParams lp) {
        return new ProgressLayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof ProgressLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams lp) {
        return createLayoutParams(lp);
    }

    public RelativeViewHelper getRelativeViewHelper() {
        return relativeViewHelper;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();

        final int layoutWidth = r-l;
        // For a 140 x 400 layout, marginVertical = 60, childWidth = (int)42.0 = 42, childHeight =
        // 400 - 120 = 280 and childLeft = (140 - 42) / 2 = 49.
        final int marginVertical = (int)(layoutWidth * 0.42857143f);
        final int childWidth = (int)(layoutWidth * 0.3f);
        // The height is the layout height minus both margins, so the strip is centered vertically
        // as well.
        final int childHeight = b-t - marginVertical*2;
        
        final int childLeft = (layoutWidth - childWidth) / 2;
        
        for(int i = 0; i< childCount; i++) {
            View v = getChildAt(i);

            v.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));

            v.layout(childLeft, marginVertical, childLeft + childWidth, marginVertical + childHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        relativeViewHelper.onSizeChanged(w, h);
    }

    /**
     * Stores the creator in the helper; this class never calls it directly.
     */
    public void setOnSizeChangedBackgroundDrawableCreator(DrawableCreator drawableCreator) {
        relativeViewHelper.setBackgroundDrawableCreator(drawableCreator);
    }

    @Override
    public void setPadding(int l, int t, int r, int b) {
        // The field is null while the superclass constructor runs, since field initializers
        // execute after it, so such calls are ignored.
        if(relativeViewHelper != null)
            relativeViewHelper.setPadding(l, t, r, b);
    }

    /**
     * Has no extra fields; it only marks children as belonging to this layout for
     * checkLayoutParams.
     */
    private static class ProgressLayoutParams extends ViewGroup.LayoutParams {

        ProgressLayoutParams() {
            super(0, 0);
        }

        ProgressLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
    }
}
