/*
 * Color ints parsed once when the class loads, shared by this package's drawing views for their
 * fills.
 */
package com.evsalia.views;

import android.graphics.Color;

final class ColorPalette {
    static final int accentColor = Color.parseColor("#CC6600");
    static final int darkColor = Color.parseColor("#080808");
    static final int blackColor = Color.parseColor("#000000");
}
