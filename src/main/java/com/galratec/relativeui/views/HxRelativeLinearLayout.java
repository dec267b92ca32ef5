/*
 * Stacks visible children along one axis and spreads the fraction they leave unused evenly as
 * space around them. A first pass sums the visible children's width and height fractions. The
 * leftover (1 minus that sum, floored at 0) divided by the visible count gives the spacing per
 * child. A second pass centers each child in a slot of spacing plus its own size along the main
 * axis. On the cross axis it keeps the child's own relative position, then applies the same aspect
 * fit as the parent. relativeX is ignored when horizontal, relativeY when vertical, and the
 * place-as-next flags are never read.
 */
package com.galratec.relativeui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.belmero.echovoxx.R;

public class HxRelativeLinearLayout extends HxRelativeLayout {

    // 0 = horizontal, 1 = vertical
    private int orientation = 0;


    public HxRelativeLinearLayout(Context context) {
        super(context);
    }

    public HxRelativeLinearLayout(Context context, AttributeSet attributes) {
        super(context, attributes);
        readAttributes(attributes);
    }

    public HxRelativeLinearLayout(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        readAttributes(attributes);
    }

    /**
     * The parent's private readAttributes has already run from super(...); this one reads only the
     * orientation, defaulting to 0 (horizontal).
     */
    private void readAttributes(AttributeSet attributes) {
        final TypedArray attribs = getContext().obtainStyledAttributes(attributes, R.styleable.HxRelativeLinearLayout, 0, 0);
        orientation = attribs.getInt(R.styleable.HxRelativeLinearLayout_hxr_orientation, 0);
        attribs.recycle();
    }

    @Override
    protected RelativeLayoutParams createDefaultLayoutParams() {
        return new RelativeLayoutParams(0f, 0f, 1f, 1f);
    }

    @Override
    public RelativeLayoutParams createLayoutParams(AttributeSet attributes) {
        return new RelativeLayoutParams(getContext(), attributes);
    }

    @Override
    protected RelativeLayoutParams createLayoutParamsFrom(LayoutParams layoutParams) {
        return new RelativeLayoutParams(0f, 0f, 1f, 1f);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof RelativeLayoutParams;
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
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return createLayoutParamsFrom(p);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        // Any orientation value other than 1 counts as horizontal.
        final boolean horizontal = (orientation != 1);

        final int w = r - l;
        final int h = b - t;
        float lastOriginX = 0;
        float lastOriginY = 0;

        float xScale = 0;
        float yScale = 0;
        int visibleChildren = 0;
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final RelativeLayoutParams lp = (RelativeLayoutParams) child.getLayoutParams();

            if (child.getVisibility() == View.GONE)
                continue;
            xScale += lp.relativeWidth;
            yScale += lp.relativeHeight;
            visibleChildren++;
        }
        // Example: three visible children of width 0.2 sum to 0.6, leaving 0.4, so spacing is
        // about 0.133. Left edges then fall at about 0.067, 0.4 and 0.733 of the width. Both axes
        // are computed, but only the main axis is used.
        xScale = 1f - xScale;
        // If the children's fractions sum past 1, spacing is 0 and they are packed edge to edge,
        // running past the far side.
        xScale = xScale < 0 ? 0 : xScale;
        yScale = 1f - yScale;
        yScale = yScale < 0 ? 0 : yScale;

        float spacing = 0f;
        if (visibleChildren > 0) {
            if (horizontal)
                spacing = xScale / visibleChildren;
            else
                spacing = yScale / visibleChildren;
        }

        float actualLeft = 0f;
        float actualTop = 0f;
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            // GONE children get no slot, matching the first pass that left them out of the sums
            // and the count.
            if (child.getVisibility() == View.GONE)
                continue;
            final RelativeLayoutParams lp = (RelativeLayoutParams) child.getLayoutParams();


            float x = 0f;
            float y = 0f;

            if (horizontal) {
                // Half a spacing goes before the child and the rest after it once actualLeft
                // advances, so the outer gaps are half the inner ones.
                x = w * (actualLeft + (spacing / 2)) + lastOriginX;

                y = h * lp.relativeY + lastOriginY;
                actualLeft += spacing + lp.relativeWidth;
            } else {
                x = w * lp.relativeX + lastOriginX;

                y = h * ((spacing / 2) + actualTop) + lastOriginY;
                actualTop += lp.relativeHeight + spacing;
            }

            float childWidth = lp.relativeWidth * w;
            float childHeight = lp.relativeHeight * h;

            // scale type 2 keeps the fit ratio inside the relative bounds;
            // gravity bits: 1 = left, 2 = right, 4 = top, 8 = bottom, otherwise centered
            if (lp.scaleType == 2) {
                if (lp.fitRatio != 0 && childHeight != 0) {
                    final float p = childWidth / childHeight;

                    if (p > lp.fitRatio) {
                        final float fitWidth = childHeight * lp.fitRatio;

                        if ((lp.scaleGravity & 2) != 0) {
                            x += childWidth - fitWidth;
                        } else if ((lp.scaleGravity & 1) == 0) {
                            x += (childWidth - fitWidth) / 2f;
                        }
                        childWidth = fitWidth;
                    } else if (p < lp.fitRatio) {
                        final float fitHeight = childWidth / lp.fitRatio;

                        if ((lp.scaleGravity & 8) != 0) {
                            y += childHeight - fitHeight;
                        } else if ((lp.scaleGravity & 4) == 0) {
                            y += (childHeight - fitHeight) / 2f;
                        }
                        childHeight = fitHeight;
                    }
                } else {
                    childWidth = 0;
                }
            }

            child.measure(MeasureSpec.makeMeasureSpec((int) childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) childHeight, MeasureSpec.EXACTLY));

            child.layout((int) x, (int) y, (int) x + (int) childWidth, (int) y + (int) childHeight);
        }
    }
}
