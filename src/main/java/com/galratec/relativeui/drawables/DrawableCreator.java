package com.galratec.relativeui.drawables;

import android.graphics.drawable.Drawable;

/**
 * Makes a drawable for a given size; views call it again whenever their size changes.
 */
public interface DrawableCreator {
    Drawable create(int width, int height);
}
