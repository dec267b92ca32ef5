/*
 * Robolectric tests that drive the main screen's bank buttons end to end. They fill the four
 * AudioBuffers with known blocks, snapshot them, and press STORE, CLEAR and RESTORE through real
 * clicks, dialogs and the file picker. The banks are then compared with the snapshots. Completion
 * is detected by polling the latest toast with CaptureTest's pass and waitFor, which also move the
 * main looper. The second test checks that a truncated bank file and a file deleted after the
 * picker listed it both leave the banks unchanged.
 */
package com.belmero.echovoxx;

import static com.belmero.echovoxx.CaptureTest.pass;
import static com.belmero.echovoxx.CaptureTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.belmero.audio.AudioBuffer;
import com.belmero.audio.BlockGroup;
import com.belmero.audio.ShortBlock;
import com.evsalia.filepicker.FilePickerActivity;
import com.evsalia.filepicker.PickerDriver;
import com.evsalia.views.ProgressView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** STORE, CLEAR and RESTORE of the four banks from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BanksTest {
    private EvxMainActivity activity;
    private AudioBuffer[] banks;

    private void startWithBanksHoldingSamples() {
        activity = Robolectric.buildActivity(EvxMainActivity.class).setup().get();
        banks = activity.getAudioSource().streams.buffers;
        for (int b = 0; b < 4; b++) {
            banks[b].clear();
            // Each bank gets two blocks with different rates and channel counts, and values offset
            // by 1000 per bank, so a restore that mixes up formats or bank order fails the
            // comparison.
            banks[b].write(samples(b * 1000, 800), 8000, 1);
            banks[b].write(samples(b * 1000 + 500, 1200), 22050, 2);
        }
    }

    private static short[] samples(int first, int count) {
        short[] s = new short[count];
        for (int i = 0; i < count; i++) {
            // The largest value is 3500 + 1199 × 3 = 7097, which fits in a short.
            s[i] = (short) (first + i * 3);
        }
        return s;
    }

    private static void assertSameBanks(BlockGroup[] expected, AudioBuffer[] banks) {
        for (int b = 0; b < 4; b++) {
            BlockGroup actual = banks[b].snapshot();
            // Checks the total size and block count first, then each block's rate, channels and
            // samples in order.
            assertEquals(expected[b].size, actual.size);
            assertEquals(expected[b].blocks.size(), actual.blocks.size());
            for (int i = 0; i < actual.blocks.size(); i++) {
                ShortBlock want = expected[b].blocks.get(i);
                ShortBlock got = actual.blocks.get(i);
                assertEquals(want.sampleRate, got.sampleRate);
                assertEquals(want.channels, got.channels);
                assertArrayEquals(want.samples, got.samples);
            }
        }
    }

    private BlockGroup[] snapshots() {
        BlockGroup[] groups = new BlockGroup[4];
        for (int b = 0; b < 4; b++) {
            groups[b] = banks[b].snapshot();
        }
        return groups;
    }

    private void waitForToast(String text) {
        // Polls for up to about 10 s, moving the looper, until the most recent toast has exactly
        // this text.
        waitFor("toast " + text, 10000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Presses RESTORE and builds the file picker it starts. */
    private FilePickerActivity openRestorePicker() {
        activity.findViewById(R.id.buttonRestore).performClick();
        return PickerDriver.openStarted(activity);
    }

    @Test
    public void storeClearAndRestoreTheFourBanks() {
        startWithBanksHoldingSamples();
        BlockGroup[] stored = snapshots();

        activity.findViewById(R.id.buttonStore).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save Banks", shadowOf(nameDialog).getTitle().toString());
        ((EditText) shadowOf(nameDialog).getView()).setText("night session");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Saved");
        // The typed name, space included, becomes the file name with the .evxb suffix.
        assertTrue(new File(StorageDirs.banksDir(), "night session.evxb").isFile());

        activity.findViewById(R.id.buttonClear).performClick();
        waitForToast("Cleared");
        for (AudioBuffer bank : banks) {
            assertEquals(0, bank.snapshot().size);
            assertTrue(bank.snapshot().blocks.isEmpty());
        }
        // Meter A reads exactly 0 once its bank is empty, and above 0 again after the restore.
        assertEquals(0f, ((ProgressView) activity.findViewById(R.id.progressViewA)).getProgress(), 0f);

        FilePickerActivity picker = openRestorePicker();
        PickerDriver.clickRow(picker, "night session.evxb");
        // Choosing a row finishes the picker at once; the load and its toast come later, which is
        // why the toast is awaited.
        assertTrue(picker.isFinishing());
        waitForToast("Loaded");
        assertSameBanks(stored, banks);
        assertTrue(((ProgressView) activity.findViewById(R.id.progressViewA)).getProgress() > 0f);
    }

    @Test
    public void restoreRefusesFilesItCannotReadAndKeepsTheBanks() throws IOException {
        startWithBanksHoldingSamples();
        BlockGroup[] kept = snapshots();
        // a bank file cut short: four groups announced, the first one's block count missing
        try (FileOutputStream out = new FileOutputStream(new File(StorageDirs.banksDir(), "cut.evxb"))) {
            out.write(new byte[]{0, 0, 0, 4, 0, 0, 0, 9});
        }
        // The file is created empty so the picker lists it. It is deleted only after the picker is
        // open, so the click targets a file that no longer exists.
        File gone = new File(StorageDirs.banksDir(), "gone.evxb");
        assertTrue(gone.createNewFile());

        PickerDriver.clickRow(openRestorePicker(), "cut.evxb");
        waitForToast("Couldn't load");
        assertSameBanks(kept, banks);

        FilePickerActivity picker = openRestorePicker();
        assertTrue(gone.delete());
        PickerDriver.clickRow(picker, "gone.evxb");
        // The message is checked at once and again after 200 ms, which shows that no later load
        // toast replaced it.
        assertEquals("You cannot read this file.", ShadowToast.getTextOfLatestToast());
        pass(200);
        assertEquals("You cannot read this file.", ShadowToast.getTextOfLatestToast());
        assertSameBanks(kept, banks);
        assertFalse(new File(StorageDirs.banksDir(), "gone.evxb").exists());
    }
}
