/*
 * Multiplies a box's width and height by two factors to give a size. The mode decides which box
 * dimension each factor applies to. Any mode other than 2 to 5, including the default 1, scales
 * each axis by its own dimension.
 */
package com.galratec.relativeui.drawables;

import android.graphics.PointF;

public class RelativeSize {
    private int mode;
    private float scaleX;
    private float scaleY;

    public RelativeSize(float scaleX, float scaleY) {
        this(1, scaleX, scaleY);
    }

    public RelativeSize(int mode, float scaleX, float scaleY) {
        this.mode = mode;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * Changes only the factors; the mode stays as it was unless copyFrom replaces it.
     */
    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void copyFrom(RelativeSize other) {
        mode = other.mode;
        scaleX = other.scaleX;
        scaleY = other.scaleY;
    }

    public PointF scalePoint(float width, float height) {
        float sx;
        PointF newSize;
        // 2: both from width, 3: both from height, 4: from the smaller, 5: from the larger; otherwise per axis
        switch (mode) {
            case 2:
                newSize = new PointF(width * scaleX, width * scaleY);
                break;
            case 3:
                newSize = new PointF(height * scaleX, height * scaleY);
                break;
            case 4:
                // For a 200 by 100 box with factors 0.5 and 0.25, the smaller side is 100, which
                // gives a size of 50 by 25.
                sx = Math.min(width, height);
                newSize = new PointF(sx * scaleX, sx * scaleY);
                break;
            case 5:
                sx = Math.max(width, height);
                newSize = new PointF(sx * scaleX, sx * scaleY);
                break;
            default:
                newSize = new PointF(width * scaleX, height * scaleY);
                break;
        }
        return newSize;
    }
}
