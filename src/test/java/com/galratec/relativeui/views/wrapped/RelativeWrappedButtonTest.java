/*
 * Sets texts of different lengths with setTextWithAdjustedSize. It checks that the chosen size is
 * the largest at which the text, as displayed, fits on one line inside the padding, within a 2%
 * margin for the size search.
 */
package com.galratec.relativeui.views.wrapped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Looper;
import android.text.TextPaint;

import com.belmero.echovoxx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Native graphics: text is measured at its size (in legacy graphics a text's width ignores it).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class RelativeWrappedButtonTest {

    /** Whether the button's text, as shown, fits on one line inside its padding at the given size. */
    private static boolean fits(RelativeWrappedButton button, float size) {
        // The paint is a copy, so changing its size leaves the button's own paint alone.
        TextPaint paint = new TextPaint(button.getPaint());
        paint.setTextSize(size);
        // A transformation method changes what is drawn, so the transformed text is what gets
        // measured.
        CharSequence shown = button.getTransformationMethod() == null ? button.getText()
                : button.getTransformationMethod().getTransformation(button.getText(), button);
        // The height check uses top to bottom, the most a line can take, rather than ascent to
        // descent.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return paint.measureText(shown, 0, shown.length())
                <= button.getWidth() - button.getPaddingLeft() - button.getPaddingRight()
                && metrics.bottom - metrics.top
                <= button.getHeight() - button.getPaddingTop() - button.getPaddingBottom();
    }

    /** The button's text size is the largest at which its text fits, within the search's bound. */
    private static float assertLargestFitting(RelativeWrappedButton button) {
        float size = button.getTextSize();
        assertTrue(size > 0);
        assertTrue(fits(button, size));
        // a line is taller than its text size, so the available height bounds the size
        float larger = size * 1.02f;
        assertTrue(larger > button.getHeight() - button.getPaddingTop() - button.getPaddingBottom()
                || !fits(button, larger));
        return size;
    }

    @Test
    public void textSizeIsTheLargestAtWhichTheTextFits() {
        // the Speed & Echo screen's layout; its echo button has padding relative to its size
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.tab_left);
        // Idling the main looper lays the layout out, so the button has its real size and padding.
        shadowOf(Looper.getMainLooper()).idle();
        RelativeWrappedButton button = activity.findViewById(R.id.buttonStartRecordEcho);

        button.setTextWithAdjustedSize("ECHO");
        float shortSize = assertLargestFitting(button);

        button.setTextWithAdjustedSize("STOP RECORDING AND ECHO OF THE MICROPHONE");
        float longSize = assertLargestFitting(button);
        // the short text is bound by the height, the long one by the width
        assertTrue(longSize < shortSize * 0.8f);

        // back to the short text: the size grows again
        button.setTextWithAdjustedSize("ECHO");
        // The 0.01 tolerance means the size depends only on the text and the bounds, not on the
        // size left by the previous call.
        assertEquals(shortSize, button.getTextSize(), 0.01f);
    }
}
