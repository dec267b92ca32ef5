/*
 * Loads the Speed & Echo layout into a bare activity and drives its RelativeSlider views with
 * synthetic touches. It checks that progress follows the thumb centre along the padded track, is
 * clamped to 0..1, and runs bottom-up on the vertical slider.
 */
package com.galratec.relativeui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import com.belmero.echovoxx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelativeSliderTest {
    private Activity activity;

    @Before
    public void setUp() {
        // the Speed & Echo screen's layout, without its controller, so no binding moves the sliders
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.tab_left);
        // Running the main looper lays the views out, so the widths, heights and paddings read in
        // the tests are real.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The progress is read straight after dispatch, so the slider must update it while handling
     * the event.
     */
    private static float touch(RelativeSlider slider, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        slider.dispatchTouchEvent(event);
        event.recycle();
        return slider.getProgress();
    }

    @Test
    public void horizontalSliderTakesProgressFromTheTouchAlongItsTrack() {
        RelativeSlider slider = activity.findViewById(R.id.tabLeft_sliderDelay);
        int w = slider.getWidth(), h = slider.getHeight();
        // the thumb is as thick as the area inside the padding; its centre runs along the track
        float thumb = h - slider.getPaddingTop() - slider.getPaddingBottom();
        // For example, w = 300, h = 40 and padding 5 all round give a thumb of 30, a start of 20
        // and a length of 260, so 0.25 lies at x = 85.
        float start = slider.getPaddingLeft() + thumb / 2;
        float length = w - slider.getPaddingLeft() - slider.getPaddingRight() - thumb;

        assertEquals(0.25f, touch(slider, MotionEvent.ACTION_DOWN, start + 0.25f * length, h / 2f), 0.01f);
        // w / 2 equals start + length / 2 only when the left and right padding are equal.
        assertEquals(0.5f, touch(slider, MotionEvent.ACTION_MOVE, w / 2f, h / 2f), 0.01f);
        // beyond the ends it stays at 0..1
        assertEquals(1f, touch(slider, MotionEvent.ACTION_MOVE, w + 50, h / 2f), 0f);
        assertEquals(0f, touch(slider, MotionEvent.ACTION_MOVE, 0, h / 2f), 0f);
        // lifting the finger keeps the last progress
        assertEquals(0f, touch(slider, MotionEvent.ACTION_UP, w, h / 2f), 0f);
    }

    @Test
    public void verticalSliderHasZeroAtTheBottom() {
        RelativeSlider slider = activity.findViewById(R.id.tabLeft_slider1);
        int w = slider.getWidth(), h = slider.getHeight();
        float thumb = w - slider.getPaddingLeft() - slider.getPaddingRight();
        float start = slider.getPaddingTop() + thumb / 2;
        float length = h - slider.getPaddingTop() - slider.getPaddingBottom() - thumb;

        // y grows downwards, so progress 0.25 lies three quarters of the way down the track.
        assertEquals(0.25f, touch(slider, MotionEvent.ACTION_DOWN, w / 2f, start + 0.75f * length), 0.01f);
        assertEquals(0f, touch(slider, MotionEvent.ACTION_MOVE, w / 2f, h), 0f);
        assertEquals(1f, touch(slider, MotionEvent.ACTION_MOVE, w / 2f, 0), 0f);
    }
}
