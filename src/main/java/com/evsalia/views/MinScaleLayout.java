/*
 * Gives every child the same rectangle. It is the whole layout when the width-to-height ratio lies
 * between 1:2 and 3:4; otherwise it is the largest centered rectangle at the nearer limit ratio.
 * Children overlap and are measured with exact sizes taken from this rectangle, so their own size
 * params do not matter. The generate and check overrides give children a bare params type, and
 * padding, attributes and size changes go through a RelativeViewHelper that applies padding back
 * through the superclass setter.
 */
package com.evsalia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galratec.relativeui.views.RelativeViewHelper;

public class MinScaleLayout extends ViewGroup {

    /**
     * The superclass setter is called directly, so padding applied by the helper does not come
     * back through the override below.
     */
    private final RelativeViewHelper relativeViewHelper = new RelativeViewHelper(this, new RelativeViewHelper.PaddingListener() {
        @Override
        public void applyPadding(int left, int top, int right, int bottom) {
            MinScaleLayout.super.setPadding(left, top, right, bottom);
        }
    });

    
    public MinScaleLayout(Context context) {
        super(context);
    }

    public MinScaleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public MinScaleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        relativeViewHelper.loadAttributes(attrs);
    }

    protected MinScaleLayoutParams createDefaultLayoutParams() {
        return new MinScaleLayoutParams();
    }

    public MinScaleLayoutParams createLayoutParams(AttributeSet attrs) {
        return new MinScaleLayoutParams(getContext(), attrs);
    }

    /**
     * Incoming params are replaced by zero-sized ones, which onLayout never reads.
     */
    protected MinScaleLayoutParams createLayoutParams(LayoutParams lp) {
        return new MinScaleLayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MinScaleLayoutParams;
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

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();

        // Floats keep the ratio and centering math fractional until the final truncation.
        float layoutWidth = r-l;
        float layoutHeight = b-t;

        for(int i = 0; i< childCount; i++) {
            View v = getChildAt(i);

            float childLeft = 0;
            float childTop = 0;
            float childWidth = layoutWidth;
            float childHeight = layoutHeight;

            // A zero height would divide by zero in the ratio, so the child is laid out with zero
            // size instead, since childHeight already equals the zero layout height.
            if(layoutHeight == 0) {
                childWidth = 0;
                childTop = 0;
                childLeft = 0;
            } else {
                float ratio = layoutWidth / layoutHeight;
                // For 400 x 300 the ratio is 1.33, so the height stays 300, the width becomes 225
                // and left is 87.5, truncated to 87.
                if (ratio > 3f / 4f)   // too wide -> limit childWidth
                {
                    childHeight = layoutHeight;
                    childWidth = childHeight * 3f / 4f;
                    childLeft += (layoutWidth - childWidth) / 2;
                } else if (ratio < 1f / 2f)   // too tall -> limit childHeight
                {
                    // For 100 x 400 the ratio is 0.25, so the width stays 100, the height becomes
                    // 100 / 0.5 = 200 and top is 100.
                    childWidth = layoutWidth;
                    childHeight = childWidth / (1f / 2f);
                    childTop += (layoutHeight - childHeight) / 2;
                }
            }

            v.measure(MeasureSpec.makeMeasureSpec((int)childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)childHeight, MeasureSpec.EXACTLY));

            // Position and size are truncated separately, so right and bottom are the truncated
            // start plus the truncated size.
            v.layout((int)childLeft, (int)childTop, (int)childLeft + (int)childWidth, (int)childTop + (int)childHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        relativeViewHelper.onSizeChanged(w, h);
    }


    @Override
    public void setPadding(int l, int t, int r, int b) {
        // The helper field is still null while the superclass constructor runs, because field
        // initializers execute after it, so calls made then are ignored; later calls go through
        // the helper.
        if(relativeViewHelper != null)
            relativeViewHelper.setPadding(l, t, r, b);
    }

    /**
     * Carries no fields and exists only so that checkLayoutParams can recognise this layout's
     * children.
     */
    private static class MinScaleLayoutParams extends ViewGroup.LayoutParams {

        MinScaleLayoutParams() {
            super(0, 0);
        }

        MinScaleLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
    }
}
