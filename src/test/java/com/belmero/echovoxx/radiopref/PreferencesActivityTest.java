/*
 * Opens PreferencesActivity, picks values in the list dialogs its buttons open, and checks both
 * the button captions and what RadioPrefs reads back. The values are also checked after RadioPrefs
 * is rebuilt over the same store and after the screen is reopened. Setup clears RadioPrefs's
 * static instance so each test reads its own application's preferences.
 */
package com.belmero.echovoxx.radiopref;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;

import com.belmero.echovoxx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // RadioPrefs is a process singleton bound to the first test's context; rebind it to this
        // test's preferences.
        ReflectionHelpers.setStaticField(RadioPrefs.class, "instance", null);
    }

    private PreferencesActivity open() {
        // setup takes the activity through create, start and resume; idling afterwards runs work
        // it posted.
        ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Clicks the button, then the row labelled {@code label} in the dialog it opens. */
    private static String[] pick(PreferencesActivity activity, int buttonId, String label) {
        activity.findViewById(buttonId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) labels[i] = items[i].toString();
        int index = Arrays.asList(labels).indexOf(label);
        if (index < 0) throw new AssertionError(label + " not in " + Arrays.toString(labels));
        shadowOf(dialog).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return labels;
    }

    private static String caption(PreferencesActivity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachButtonPicksAValueThatRadioPrefsReadsBack() {
        // A 256 MB heap is capped to 128, whose quarter (32) is the largest bank size.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
        PreferencesActivity activity = open();

        pick(activity, R.id.buttonRadioIdleTime, "15 s");
        pick(activity, R.id.buttonRadioPreferredRecordingTime, "30 s");
        String[] sizes = pick(activity, R.id.buttonSizeLimit, "8 MB");
        pick(activity, R.id.buttonRequestedSampleRate, "22050 Hz");

        // Five bank sizes are offered, doubling from 2 MB up to the 32 MB cap.
        assertArrayEquals(new String[]{"2 MB", "4 MB", "8 MB", "16 MB", "32 MB"}, sizes);
        assertEquals("PAUSE BETWEEN STATIONS : 15 s", caption(activity, R.id.buttonRadioIdleTime));
        assertEquals("SIZE PER BANK : 8 MB", caption(activity, R.id.buttonSizeLimit));
        RadioPrefs prefs = RadioPrefs.getInstance(app);
        assertEquals(15, prefs.retryDelaySeconds());
        assertEquals(30, prefs.playingTimeoutSeconds());
        // bufferSize is half of the bank's byte count: 8 MB is 8388608 bytes, giving 4194304.
        assertEquals(8 * 1024 * 1024 / 2, prefs.bufferSize());
        assertEquals(Integer.valueOf(22050), prefs.targetRate());

        // ORIGINAL means no resampling, and survives a fresh RadioPrefs over the same store.
        pick(activity, R.id.buttonRequestedSampleRate, "ORIGINAL");
        // Clearing the instance makes the next getInstance read from the store, so these checks
        // prove that ORIGINAL and the earlier 15 s were persisted.
        ReflectionHelpers.setStaticField(RadioPrefs.class, "instance", null);
        assertNull(RadioPrefs.getInstance(app).targetRate());
        assertEquals(15, RadioPrefs.getInstance(app).retryDelaySeconds());

        // Reopened, the screen shows what was stored.
        PreferencesActivity again = open();
        assertEquals("TIME PER STATION : 30 s", caption(again, R.id.buttonRadioPreferredRecordingTime));
        assertEquals("SIZE PER BANK : 8 MB", caption(again, R.id.buttonSizeLimit));
        assertEquals("RESAMPLE TO : ORIGINAL", caption(again, R.id.buttonRequestedSampleRate));
    }

    @Test
    public void untouchedScreenShowsAndStoresTheDefaults() {
        // Nothing is picked here, so the captions and RadioPrefs must show the defaults.
        PreferencesActivity activity = open();

        assertEquals("PAUSE BETWEEN STATIONS : 0 s", caption(activity, R.id.buttonRadioIdleTime));
        assertEquals("TIME PER STATION : 10 s", caption(activity, R.id.buttonRadioPreferredRecordingTime));
        assertEquals("SIZE PER BANK : 2 MB", caption(activity, R.id.buttonSizeLimit));
        assertEquals("RESAMPLE TO : 8000 Hz", caption(activity, R.id.buttonRequestedSampleRate));
        RadioPrefs prefs = RadioPrefs.getInstance(app);
        assertEquals(Integer.valueOf(8000), prefs.targetRate());
        assertEquals(2 * 1024 * 1024 / 2, prefs.bufferSize());
        // Opening the screen writes the shown defaults into the store.
        assertEquals(8000, app.getSharedPreferences("RadioPreferencesManager", 0).getInt("P_RADIO_RESAMPLE", 0));
    }
}
