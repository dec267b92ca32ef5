/*
 * Lays out children around a centered square whose side is a fixed fraction of the layout's width.
 * A child either fills one of the nine regions that the square's edges cut the layout into, or
 * becomes a small tile centered on one of the square's corners. Each child's placement comes from
 * its EvxLayoutParams, read from XML align flags and a quadrant number, and the generate and check
 * overrides make sure every child carries that type before onLayout casts it. Padding, attribute
 * loading and size changes are forwarded to a RelativeViewHelper, which applies padding back
 * through the superclass setter.
 */
package com.evsalia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.belmero.echovoxx.R;
import com.galratec.relativeui.drawables.DrawableCreator;
import com.galratec.relativeui.views.RelativeViewHelper;

/**
 * This Layout uses R.styleable.EvxLayout_LayoutParams to allow the alignment of
 * the children to any inner edges or corners of the layout.
 */
public class EvxLayout extends ViewGroup {

    /**
     * The listener calls the superclass setPadding directly, so padding that the helper applies
     * does not re-enter the override below and loop back into the helper.
     */
    private final RelativeViewHelper relativeViewHelper = new RelativeViewHelper(this, new RelativeViewHelper.PaddingListener() {
        @Override
        public void applyPadding(int left, int top, int right, int bottom) {
            EvxLayout.super.setPadding(left, top, right, bottom);
        }
    });

    
    /**
     * Without attributes, nothing is loaded into the helper.
     */
    public EvxLayout(Context context) {
        super(context);
    }

    public EvxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public EvxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        relativeViewHelper.loadAttributes(attrs);
    }

    protected EvxLayoutParams createDefaultLayoutParams() {
        return new EvxLayoutParams();
    }

    public EvxLayoutParams createLayoutParams(AttributeSet attrs) {
        return new EvxLayoutParams(getContext(), attrs);
    }

    /**
     * The given params are discarded and the result is zero-sized with no flags and quadrant 0, so
     * a converted child fills the square itself.
     */
    protected EvxLayoutParams createLayoutParams(LayoutParams lp) {
        return new EvxLayoutParams();
    }

    /**
     * ViewGroup runs this check when a child is added and converts failing params through
     * generateLayoutParams, which keeps the cast in onLayout valid.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof EvxLayoutParams;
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

    /**
     * Child sizes come only from this geometry: each child is measured here with EXACTLY specs, so
     * its own width and height params are ignored.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();

        final int layoutWidth = r-l;
        final int layoutHeight = b-t;
        // side of the centered inner square
        final int minSize = (int)(layoutWidth * 0.7083333f);
        // For a 100 x 120 layout, minSize = (int)70.83 = 70, offsetTop = 25, left = 15, right = 85
        // and bottom = 95, which leaves rightDiff = 15 and bottomDiff = 25 outside the square.
        final int offsetTop = (layoutHeight - minSize) / 2;
        final int left = (layoutWidth - minSize) / 2;
        final int right = left + minSize;
        final int bottom = offsetTop + minSize;
        final int bottomDiff = layoutHeight - bottom;
        final int rightDiff = layoutWidth - right;

        for(int i = 0; i< childCount; i++) {
            View v = getChildAt(i);

            EvxLayoutParams lp = (EvxLayoutParams)v.getLayoutParams();

            int childLeft = 0;
            int childTop = 0;
            int childWidth = 0;
            int childHeight = 0;

            if(lp.quadrant != 0) {
                // overrides alignFlags if quadrant is used
                int hAlignTo = 0;
                int vAlignTo = 0;
                // A quadrant child is a tile one third of the square's side, centered on a corner.
                // In the example, minSize / 3 = 23, and quadrant 1 lands at (15 - 11, 25 - 11) =
                // (4, 14).
                childWidth = minSize / 3;
                childHeight = minSize / 3;

                // Quadrant 1 is top-left, 2 top-right, 3 bottom-left and 4 bottom-right; any other
                // nonzero value keeps both anchors at 0, which centers the tile on the layout's
                // own top-left corner.
                switch (lp.quadrant) {
                    case 1:
                        hAlignTo = left;
                        vAlignTo = offsetTop;
                        break;
                    case 2:
                        hAlignTo = right;
                        vAlignTo = offsetTop;
                        break;
                    case 3:
                        hAlignTo = left;
                        vAlignTo = bottom;
                        break;
                    case 4:
                        hAlignTo = right;
                        vAlignTo = bottom;
                        break;
                }

                childLeft = hAlignTo - childWidth/2;
                childTop = vAlignTo - childHeight/2;
            } else {
                // LEFT wins over RIGHT if both are set, and with neither the child spans the
                // square's width. Horizontal and vertical bits combine, so LEFT|TOP gives the 15 x
                // 25 top-left region in the example.
                if((lp.alignFlags & EvxLayoutParams.ALIGN_FLAG_LEFT) != 0) {
                    childLeft = 0;
                    childWidth = left;
                } else if((lp.alignFlags & EvxLayoutParams.ALIGN_FLAG_RIGHT) != 0) {
                    childLeft = right;
                    childWidth = rightDiff;
                }
                else {
                    childLeft = left;
                    childWidth = minSize;
                }

                // TOP likewise wins over BOTTOM, and with neither the child spans the square's
                // height.
                if((lp.alignFlags & EvxLayoutParams.ALIGN_FLAG_TOP) != 0) {
                    childTop = 0;
                    childHeight = offsetTop;
                } else if((lp.alignFlags & EvxLayoutParams.ALIGN_FLAG_BOTTOM) != 0) {
                    childTop = bottom;
                    childHeight = bottomDiff;
                } else {
                    childTop = offsetTop;
                    childHeight = minSize;
                }
            }

            v.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));

            v.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Forwards the new size to the helper after the base class handler has run.
        relativeViewHelper.onSizeChanged(w, h);
    }

    public void setOnSizeChangedBackgroundDrawableCreator(DrawableCreator drawableCreator) {
        relativeViewHelper.setBackgroundDrawableCreator(drawableCreator);
    }

    @Override
    public void setPadding(int l, int t, int r, int b) {
        // The field is assigned only after the superclass constructor returns, so calls made
        // during that construction find it null and are ignored. Later calls go through the
        // helper, which applies padding through the listener.
        if(relativeViewHelper != null)
            relativeViewHelper.setPadding(l, t, r, b);
    }

    /**
     * Per-child placement read from XML; onLayout never uses the base width and height.
     */
    static class EvxLayoutParams extends ViewGroup.LayoutParams {
        /**
         * Single-bit flags, so a horizontal and a vertical choice can be combined in one int.
         */
        static final int ALIGN_FLAG_LEFT = 0x1;
        static final int ALIGN_FLAG_RIGHT = 0x2;
        static final int ALIGN_FLAG_TOP = 0x4;
        static final int ALIGN_FLAG_BOTTOM = 0x8;
        
        /**
         * Flags of 0 mean the child fills the square on both axes, and quadrant 0 means the flags
         * are used instead of a corner tile.
         */
        int alignFlags = 0;
        int quadrant = 0;
        
        EvxLayoutParams() {
            super(0, 0);
        }

        EvxLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // The base constructor has already read the layout width and height. This reads the
            // two custom attributes, defaulting each to 0, and recycles the array even if reading
            // throws.
            final TypedArray array = c.obtainStyledAttributes(attrs, R.styleable.EvxLayout_LayoutParams);

            try {
                this.alignFlags = array.getInt(R.styleable.EvxLayout_LayoutParams_evx_layout_alignFlags, 0);
                this.quadrant = array.getInt(R.styleable.EvxLayout_LayoutParams_evx_layout_quadrant, 0);
            } finally {
                array.recycle();
            }
        }
    }
}
