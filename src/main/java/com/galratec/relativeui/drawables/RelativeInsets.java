/*
 * Maps four fractions to a rectangle inside a box of a given size. Each fraction is multiplied by
 * the box width or height to give a coordinate.
 */
package com.galratec.relativeui.drawables;

import android.graphics.RectF;

public class RelativeInsets {
    private int mode;
    private float left;
    private float top;
    private float right;
    private float bottom;

    public RelativeInsets(float left, float top, float right, float bottom) {
        this(1, left, top, right, bottom);
    }

    public RelativeInsets(int mode, float left, float top, float right, float bottom) {
        this.mode = mode;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Modes 2 to 5 first replace both sides with one length. With mode 4, a 200 by 100 box and
     * fractions 0.1, 0.2, 0.9 and 0.8, the side is 100 and the rect is 10, 20, 90, 80.
     */
    public RectF rectFor(float width, float height) {
        // 2: both from width, 3: both from height, 4: from the smaller, 5: from the larger; otherwise unchanged
        switch (mode) {
            case 2:
                height = width;
                break;
            case 3:
                width = height;
                break;
            case 4:
                height = Math.min(width, height);
                width = height;
                break;
            case 5:
                height = Math.max(width, height);
                width = height;
                break;
        }
        return new RectF(left * width, top * height, right * width, bottom * height);
    }
}
