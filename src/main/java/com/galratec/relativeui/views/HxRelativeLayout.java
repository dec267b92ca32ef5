/*
 * Lays out children by fractions of this layout's own width and height, so their pixel sizes
 * follow the parent's size. Each child's RelativeLayoutParams holds x, y, width and height as
 * fractions, taken from XML attributes or from the constructor. onLayout walks the children in
 * index order. For each one it scales the fractions to pixels and, if asked, shrinks the box to a
 * fixed aspect ratio. It then measures the child with exact specs and places it. A child can also
 * be pushed right or down past the previous child's edge, so child order matters. Padding and size
 * changes go to a RelativeViewHelper, which applies padding back through the ViewGroup's own
 * setPadding.
 */
package com.galratec.relativeui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galratec.relativeui.drawables.DrawableCreator;
import com.belmero.echovoxx.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class HxRelativeLayout extends ViewGroup {

    /**
     * Per-child fractions of the parent size; the defaults (0, 0, 1, 1) fill the whole parent.
     * Only scaleType 2 changes the box in onLayout; any other value leaves the scaled fractions as
     * they are.
     */
    public static class RelativeLayoutParams extends ViewGroup.LayoutParams {
        /* package */ float relativeX = 0f;
        /* package */ float relativeY = 0f;
        /* package */ float relativeWidth = 1f;
        /* package */ float relativeHeight = 1f;

        /* package */ int scaleType = 1;
        /* package */ int scaleGravity = 0;
        /* package */ float fitRatio = 1f;

        /* package*/ boolean placeAsNextVertical;
        /* package*/ boolean placeAsNextHorizontal;

        public RelativeLayoutParams(float x, float y, float width, float height) {
            // The base pixel width and height are set to 0; onLayout sizes children from the
            // fractions alone.
            super(0, 0);
            relativeX = x;
            relativeY = y;
            relativeWidth = width;
            relativeHeight = height;
        }

        public RelativeLayoutParams(Context context, AttributeSet attributes) {
            super(context, attributes);
            final TypedArray attribs = context.obtainStyledAttributes(attributes, R.styleable.HxRelativeLayout_LayoutParams);
            try {

                scaleType = attribs.getInt(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_scaleType, 1);
                scaleGravity = attribs.getInt(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_scaleGravity, 0);
                fitRatio = attribs.getFloat(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_fitRatio, 1f);

                relativeX = attribs.getFloat(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_relativeX, 0);
                relativeY = attribs.getFloat(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_relativeY, 0);
                relativeWidth = attribs.getFloat(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_relativeWidth, 1);
                relativeHeight = attribs.getFloat(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_relativeHeight, 1);

                placeAsNextVertical = attribs.getBoolean(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_placeAsNextVertical, false);
                placeAsNextHorizontal = attribs.getBoolean(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_placeAsNextHorizontal, false);

                // relativeBounds, when present, overrides the four separate fractions, read as
                // "left top right bottom" edges and turned into width and height; "0.1 0.2 0.6
                // 0.8" gives x 0.1, y 0.2, width 0.5, height 0.6. A single number sets all four
                // edges equal, so width and height become 0.
                if (attribs.hasValue(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_relativeBounds)) {
                    String relativeBounds = attribs.getString(R.styleable.HxRelativeLayout_LayoutParams_hxr_layout_relativeBounds);
                    try {
                        RectF bounds = HxRelativeLayout.parseBounds(relativeBounds);
                        relativeX = bounds.left;
                        relativeY = bounds.top;
                        relativeWidth = bounds.right - bounds.left;
                        relativeHeight = bounds.bottom - bounds.top;
                    } catch (Throwable t) {
                        // A parse error, or a null result from a token count other than 1 or 4,
                        // lands here; the warning is logged and the separately read fractions stay
                        // in effect.
                        Log.w(RelativeViewHelper.class.getSimpleName(), t);
                    }
                }

            } finally {
                // Recycled in finally so the TypedArray is returned even when reading an attribute
                // throws.
                attribs.recycle();
            }
        }
    }

    /**
     * The listener calls super.setPadding so the helper's padding reaches ViewGroup directly,
     * bypassing this class's setPadding override, which forwards back to the helper.
     */
    private final RelativeViewHelper viewHelper = new RelativeViewHelper(this, new RelativeViewHelper.PaddingListener() {
        @Override
        public void applyPadding(int left, int top, int right, int bottom) {
            HxRelativeLayout.super.setPadding(left, top, right, bottom);
        }
    });

    public HxRelativeLayout(Context context) {
        super(context);
    }

    public HxRelativeLayout(Context context, AttributeSet attributes) {
        super(context, attributes);
        readAttributes(attributes);
    }

    public HxRelativeLayout(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        readAttributes(attributes);
    }

    /**
     * Float version of the placement math in onLayout, without the place-as-next offsets. It
     * writes into outRect and allocates nothing.
     */
    protected static void computeChildBounds(View child, RectF outRect, int width, int height) {
        final RelativeLayoutParams lp = (RelativeLayoutParams) child.getLayoutParams();

        float x = lp.relativeX * width;
        float y = lp.relativeY * height;
        float childWidth = lp.relativeWidth * width;
        float childHeight = lp.relativeHeight * height;

        // scale type 2 keeps the fit ratio inside the relative bounds;
        // gravity bits: 1 = left, 2 = right, 4 = top, 8 = bottom, otherwise centered
        if (lp.scaleType == 2) {
            // With a zero fitRatio or zero scaled height the ratio cannot be computed, so the
            // width is set to 0 and the child collapses rather than dividing by zero.
            if (lp.fitRatio != 0 && childHeight != 0) {
                final float p = childWidth / childHeight;

                // Example: parent 200x100, fractions 0,0,1,1, fitRatio 1, gravity 0. Then p = 2 >
                // 1, fitWidth = 100, and centering adds 50 to x, giving the rect (50, 0, 150,
                // 100).
                if (p > lp.fitRatio) {
                    final float fitWidth = childHeight * lp.fitRatio;

                    // The right bit is tested before the left bit, so right wins when both are
                    // set; likewise bottom wins over top below.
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

        outRect.set(x, y, x + childWidth, y + childHeight);
    }

    /**
     * Trims, then splits on runs of whitespace. It parses with a US NumberFormat, so '.' is the
     * decimal separator whatever the device locale. Only 1 or 4 tokens produce a RectF; any other
     * count returns null.
     */
    private static RectF parseBounds(String attribute) throws ParseException {
        attribute = attribute.trim();
        RectF bounds = null;

        final String delims = "\\s+";
        final String[] tokens = attribute.split(delims);
        if (tokens.length == 1) {
            NumberFormat format = NumberFormat.getInstance(Locale.US);
            float allValues = format.parse(tokens[0]).floatValue();
            bounds = new RectF(allValues, allValues, allValues, allValues);
        } else if (tokens.length == 4) {
            NumberFormat format = NumberFormat.getInstance(Locale.US);
            float l = format.parse(tokens[0]).floatValue();
            float t = format.parse(tokens[1]).floatValue();
            float r = format.parse(tokens[2]).floatValue();
            float b = format.parse(tokens[3]).floatValue();

            bounds = new RectF(l, t, r, b);
        }
        return bounds;
    }

    private void readAttributes(AttributeSet attributes) {
        viewHelper.loadAttributes(attributes);
    }

    protected RelativeLayoutParams createDefaultLayoutParams() {
        return new RelativeLayoutParams(0f, 0f, 1f, 1f);
    }

    public RelativeLayoutParams createLayoutParams(AttributeSet attributes) {
        return new RelativeLayoutParams(getContext(), attributes);
    }

    /**
     * The passed params are not consulted; the child gets full-size defaults.
     */
    protected RelativeLayoutParams createLayoutParamsFrom(LayoutParams layoutParams) {
        return new RelativeLayoutParams(0f, 0f, 1f, 1f);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Returning false for other params types makes ViewGroup convert them through
        // generateLayoutParams(LayoutParams) when a child is added, so the casts in onLayout hold.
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

    public RelativeViewHelper getRelativeViewHelper() {
        return viewHelper;
    }

    /**
     * Children are measured and placed here from the full r - l by b - t size, with no padding
     * subtracted. lastR and lastB carry the previous child's right and bottom edges and start at 0
     * for the first child.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();

        final int w = r - l;
        final int h = b - t;
        int lastR = 0;
        int lastB = 0;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            final RelativeLayoutParams lp = (RelativeLayoutParams) child.getLayoutParams();

            int extraX = 0;
            int extraY = 0;
            // Example: the previous child ended at right 120, and this child has
            // placeAsNextHorizontal with relativeX 0.1 in a 400-wide parent; it starts at x = 40 +
            // 120 = 160.
            if (lp.placeAsNextHorizontal) {
                extraX = lastR;
            }

            if (lp.placeAsNextVertical) {
                extraY = lastB;
            }

            float x = w * lp.relativeX + extraX;
            float y = h * lp.relativeY + extraY;
            float childWidth = lp.relativeWidth * w;
            float childHeight = lp.relativeHeight * h;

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

            // Each child is measured with EXACTLY specs of the truncated sizes just before layout,
            // so its measured size matches the box it is given.
            child.measure(MeasureSpec.makeMeasureSpec((int) childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) childHeight, MeasureSpec.EXACTLY));

            // Every child updates lastR and lastB, whatever its visibility. Right and bottom are
            // the truncated position plus the truncated size.
            lastR = (int) x + (int) childWidth;
            lastB = (int) y + (int) childHeight;
            child.layout((int) x, (int) y, lastR, lastB);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The helper is notified after the framework's own size bookkeeping.
        viewHelper.onSizeChanged(w, h);
    }

    public void setOnSizeChangedBackgroundDrawableCreator(DrawableCreator creator) {
        viewHelper.setBackgroundDrawableCreator(creator);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Field initializers run only after the ViewGroup constructor returns, so a setPadding
        // call made during super construction sees a null viewHelper and is skipped.
        if (viewHelper != null) {
            viewHelper.setPadding(left, top, right, bottom);
        }
    }
}
