/*
 * Renders a red round-rect drawable into a 200 x 20 bitmap and checks single pixels to see how a
 * relative corner radius maps onto each axis.
 */
package com.galratec.relativeui.drawables.shapes;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.galratec.relativeui.drawables.RelativeSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes the canvas draw real pixels, which the getPixel checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class RoundRectDrawableCreatorTest {

    @Test
    public void cornersAreRoundedByTheirWidthAcrossAndTheirHeightDown() {
        RoundRectDrawableCreator creator = new RoundRectDrawableCreator();
        creator.setFillColor(Color.RED);
        // half the width across, a tenth of the height down: long flat corners on a 200 x 20 bar
        creator.setCornerRadii(new RelativeSize[] {new RelativeSize(0.5f, 0.1f)});
        Drawable drawable = creator.create(200, 20);
        Bitmap bitmap = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 200, 20);
        drawable.draw(new Canvas(bitmap));

        // The radii come to 100 px across and 2 px down. At x = 5, and at 194, five from the
        // right, the curve's top lies about 1.4 px below row 0. At x = 100, and on the left edge
        // at mid height, the shape is filled.
        assertEquals(Color.RED, bitmap.getPixel(100, 0));
        assertEquals(Color.RED, bitmap.getPixel(1, 10));
        // the top edge only reaches its full height towards the middle
        assertEquals(0, Color.alpha(bitmap.getPixel(5, 0)));
        assertEquals(0, Color.alpha(bitmap.getPixel(194, 0)));
    }
}
