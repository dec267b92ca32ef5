/*
 * Robolectric tests that open the reverb screen and check that its knobs, slider, start/stop
 * button and preset save/load drive the shared EnvironmentalReverb handed out by the reverb
 * holder, and that the settings come back when the screen is closed and reopened. setUp fetches
 * that holder and switches it off, so every test starts with the effect disabled. Helpers open the
 * activity, turn knobs with synthetic touches, answer the name dialog and drive the file picker.
 * Every UI step is followed by idling the main looper, so posted work has run before the asserts
 * read the effect.
 */
package com.belmero.echovoxx.reverb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.audiofx.EnvironmentalReverb;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belmero.echovoxx.R;
import com.belmero.echovoxx.ReverbActivity;
import com.belmero.echovoxx.StorageDirs;
import com.belmero.echovoxx.audio.AudioSourceHolder;
import com.evsalia.filepicker.FilePickerActivity;
import com.evsalia.filepicker.PickerDriver;
import com.evsalia.views.RotaryKnobView;
import com.galratec.relativeui.views.RelativeSlider;


import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ReverbScreenTest {
    private Context app;
    /**
     * Shared across tests in the process, so state left by one test carries into the next; that is
     * why setUp resets enabled.
     */
    private ReverbHolder holder;
    private EnvironmentalReverb reverb;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The holder that replay's throttles feed (one per process); start with the effect off.
        holder = AudioSourceHolder.getInstance().getSource(app).reverbHolder;
        holder.enabled.setValue(false);
        // The effect the tests read back to see what the screen wrote into it.
        reverb = holder.getReverb();
    }

    private static void idle() {
        // Runs every task queued on the main looper. Without it, posted updates such as observer
        // callbacks and dialog results would not yet be visible to the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<ReverbActivity> open() {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // measured and laid out before any touches reach them.
        ActivityController<ReverbActivity> c = Robolectric.buildActivity(ReverbActivity.class).setup();
        idle();
        return c;
    }

    private static RotaryKnobView knob(ReverbActivity a, int groupId) {
        // Each knob sits inside an included group layout, so the group id chooses the knob and
        // tb_knob finds the dial inside that group.
        return a.findViewById(groupId).findViewById(R.id.tb_knob);
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** Drags a finger a quarter turn clockwise (or back) around the knob's centre. */
    private static void turn(RotaryKnobView knob, boolean clockwise) {
        // r is half of the smaller half-size, which keeps the touch points well inside the view;
        // for example, a 200x100 knob gives centre (100,50) and r 25.
        float cx = knob.getWidth() / 2f, cy = knob.getHeight() / 2f, r = Math.min(cx, cy) / 2f;
        assertTrue("knob is laid out", r > 0);
        // The finger goes down at three o'clock. It then moves to six o'clock for clockwise
        // (screen y grows downward) or to twelve o'clock otherwise, a 90 degree sweep.
        knob.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, cx + r, cy));
        knob.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, cx, clockwise ? cy + r : cy - r));
        knob.dispatchTouchEvent(event(MotionEvent.ACTION_UP, cx, clockwise ? cy + r : cy - r));
        idle();
    }

    /** The value a knob at its angle stands for, over min..max on the 45..315 degree sweep. */
    private static int knobValue(RotaryKnobView knob, int min, int max) {
        // Linear map from angle to value, truncated by the int cast. With min 100 and max 20000,
        // an angle of 180 gives 100 + 135/270*19900 = 10050. The tests expect the reverb to hold
        // exactly this truncated value.
        return (int) (min + (knob.getAngle() - 45f) / 270f * (max - min));
    }

    private static void answer(String text) {
        // The latest dialog is the one just opened by the save button; its view is the EditText
        // for the name.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses LOAD PRESET, opens the picker from the started intent and taps the named row. */
    private static void loadThroughPicker(ReverbActivity activity, String name) {
        // The press starts the picker as a new activity, which Robolectric records instead of
        // running; PickerDriver then builds it from that recorded intent.
        activity.findViewById(R.id.tabBottom_buttonLoadPreset).performClick();
        PickerDriver.clickRow(PickerDriver.openStarted(activity), name);
    }

    @Test
    public void knobsSliderToggleAndPresetsDriveTheReplayReverb() throws Exception {
        ActivityController<ReverbActivity> controller = open();
        ReverbActivity activity = controller.get();
        View decayGroup = activity.findViewById(R.id.tabBottom_decay);
        // The labels show the decay range 100..20000, and the effect starts at a decay of 500.
        assertEquals("100", ((TextView) decayGroup.findViewById(R.id.tb_knob_textLeft)).getText().toString());
        assertEquals("20000", ((TextView) decayGroup.findViewById(R.id.tb_knob_textRight)).getText().toString());
        assertEquals(500, reverb.getDecayTime());

        RotaryKnobView decay = knob(activity, R.id.tabBottom_decay);
        turn(decay, true);
        // The expected value is worked out from the knob's final angle, so the assert doesn't
        // depend on exactly how far the touch turned it.
        int turned = knobValue(decay, 100, 20000);
        assertTrue(turned > 500);
        assertEquals(turned, reverb.getDecayTime());

        RelativeSlider slider = activity.findViewById(R.id.tabBottom_slider);
        assertEquals(1f, slider.getProgress(), 0f);
        // A single ACTION_DOWN at 30% of the width sets the progress; the test only requires it to
        // land between 0 and 0.5.
        slider.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, slider.getWidth() * 0.3f, slider.getHeight() / 2f));
        float progress = slider.getProgress();
        assertTrue(progress > 0f && progress < 0.5f);
        // Room level follows -9000 + progress*9000, so progress 0.3 gives -6300 and full progress
        // 1 gives 0.
        assertEquals((int) (-9000 + progress * 9000), reverb.getRoomLevel());

        Button toggle = activity.findViewById(R.id.tabBottom_buttonStartReverb);
        assertEquals("START REVERB", toggle.getText().toString());
        // The button text flips between START and STOP together with the reverb's enabled flag.
        toggle.performClick();
        idle();
        assertTrue(reverb.getEnabled());
        assertEquals("STOP REVERB", toggle.getText().toString());
        toggle.performClick();
        idle();
        assertFalse(reverb.getEnabled());
        assertEquals("START REVERB", toggle.getText().toString());

        activity.findViewById(R.id.tabBottom_buttonSavePreset).performClick();
        answer("hall");
        // The typed name gets the .evrp extension in the reverb presets folder, and the file
        // stores the decay as a decayTime=value; pair.
        File preset = new File(StorageDirs.reverbPresetsDir(), "hall.evrp");
        String text = FileUtils.readFileToString(preset, StandardCharsets.UTF_8);
        assertTrue(text, text.contains("decayTime=" + turned + ";"));

        // The angle is kept so the test can check that loading moves the knob back, not just the
        // effect.
        float savedAngle = decay.getAngle();
        // This second turn changes the decay, so loading the preset has something to undo.
        turn(decay, true);
        assertNotEquals(turned, reverb.getDecayTime());
        loadThroughPicker(activity, "hall.evrp");
        assertEquals(turned, reverb.getDecayTime());
        assertEquals((int) (-9000 + progress * 9000), reverb.getRoomLevel());
        assertEquals(savedAngle, decay.getAngle(), 0.01f);

        // Leave the screen after one more turn: that turn is what a reopened screen shows.
        turn(decay, false);
        int left = knobValue(decay, 100, 20000);
        float leftAngle = decay.getAngle();
        // After the screen is destroyed the decay is overwritten directly on the effect. The
        // reopened screen must therefore restore the stored setting rather than read what the
        // effect holds.
        controller.pause().stop().destroy();
        reverb.setDecayTime(100);

        ReverbActivity again = open().get();
        assertEquals(leftAngle, knob(again, R.id.tabBottom_decay).getAngle(), 0.01f);
        assertEquals(left, reverb.getDecayTime());
        assertEquals(progress, ((RelativeSlider) again.findViewById(R.id.tabBottom_slider)).getProgress(), 0.001f);
    }

    @Test
    public void aClosedScreenNoLongerFollowsTheReverbSwitch() {
        ActivityController<ReverbActivity> closed = open();
        TextView button = closed.get().findViewById(R.id.tabBottom_buttonStartReverb);
        // Once destroyed, the screen must no longer react to holder.enabled: switching it on and
        // idling leaves the old button's text unchanged.
        closed.pause().stop().destroy();
        holder.enabled.setValue(true);
        idle();
        assertEquals("START REVERB", button.getText().toString());
    }

    @Test
    public void presetsThatDoNotParseAreRefusedAndTheSettingsKept() throws Exception {
        ReverbActivity activity = open().get();
        RotaryKnobView decay = knob(activity, R.id.tabBottom_decay);
        turn(decay, true);
        int turned = reverb.getDecayTime();
        // The roomLevel value cannot be parsed as a number, so the whole preset must be rejected.
        FileUtils.writeStringToFile(new File(StorageDirs.reverbPresetsDir(), "bad.evrp"),
                "EnvironmentalReverb;roomLevel=oops", StandardCharsets.UTF_8);

        loadThroughPicker(activity, "bad.evrp");

        assertEquals("Couldn't load preset", ShadowToast.getTextOfLatestToast());
        // Both the effect and the knob keep the values they had before the failed load.
        assertEquals(turned, reverb.getDecayTime());
        assertEquals(turned, knobValue(decay, 100, 20000));
    }

    @Test
    public void aCorruptStoredSettingFallsBackToTheDefaults() {
        // Garbage is stored under the screen's preferences file and settings key. The effect is
        // set away from the defaults first, so the asserts show that the screen wrote the defaults
        // rather than leaving the effect alone.
        app.getSharedPreferences("ReverbPreferencesManager", 0).edit()
                .putString("P_REVERB_SETTINGS", "not a reverb").commit();
        reverb.setDecayTime(7000);
        reverb.setDiffusion((short) 900);

        ReverbActivity activity = open().get();

        assertEquals(500, reverb.getDecayTime());
        assertEquals(1000, reverb.getDecayHFRatio());
        assertEquals(5, reverb.getDiffusion());
        assertEquals(0, reverb.getRoomLevel());
        // The default decay of 500 maps to 45 + 400/19900*270, about 50.43 degrees.
        assertEquals(45 + (500 - 100) / 19900f * 270, knob(activity, R.id.tabBottom_decay).getAngle(), 0.01f);
    }
}
