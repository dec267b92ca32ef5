/*
 * Drives the main screen through Robolectric, started the way the home screen would start it, and
 * checks what each menu entry, button and dialog leads to. Every test begins in launch(), which
 * reopens the screen and runs pending main-thread work, so the session-name dialog is already
 * showing. Helpers tap a menu item by its index, take the next started intent, write a small mono
 * 16-bit WAV into the recordings folder and pick it through the file picker. SessionManager, the
 * audio source holder and the recordings folder outlive a single test, so tests put shared audio
 * state back when they finish.
 */
package com.belmero.echovoxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.belmero.echovoxx.audio.AudioSourceHolder;
import com.belmero.echovoxx.audio.MainAudioSource;
import com.belmero.echovoxx.control.AutoBlendController;
import com.belmero.echovoxx.control.SessionManager;
import com.belmero.echovoxx.radiopref.PreferencesActivity;
import com.belmero.echovoxx.radiopref.RadiosListActivity;
import com.evsalia.audio.player.AudioSource;
import com.evsalia.filepicker.FilePickerActivity;
import com.evsalia.filepicker.PickerDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Main screen (jobs 1 and 4): the launcher start, menu, About links, session name, Close app. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Kept so the session test can drive the screen through later lifecycle steps.
     */
    private ActivityController<EvxMainActivity> controller;
    private EvxMainActivity activity;

    @Before
    public void launch() {
        // SessionManager is a process-wide singleton: a screen opened by an earlier test leaves it
        // disabled, which would hide this test's name dialog.
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setEnabled(true);
        // Resolving the launcher intent through the package manager checks that the manifest makes
        // this screen the launcher entry, which buildActivity with a plain class would not show.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher activity", launch);
        controller = Robolectric.buildActivity(EvxMainActivity.class, launch).setup();
        activity = controller.get();
        // Runs the work the screen posted while starting, so its dialogs and views are in place
        // before a test inspects them.
        idle();
    }

    /**
     * Robolectric's paused main looper does not run posted messages on its own, so every click
     * that posts work is followed by this call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The item is the menu's list index. The tests use 0 for About, 1 for sharing a record, 2 for
     * selecting one, 3 and 4 for the two settings screens, 5 for the policy link and 6 for Close
     * app. The menu must be the latest dialog once the button's click has run.
     */
    private void clickMenu(int item) {
        activity.findViewById(R.id.buttonMenu).performClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        shadowOf(menu).clickOnItem(item);
        idle();
    }

    /**
     * Takes started intents in the order they were started, so each call sees the next one. A
     * failure here means the click started nothing.
     */
    private Intent nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    /**
     * Implicit view intents carry no component, so this returns null for them instead of throwing.
     */
    private static String className(Intent intent) {
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Writes a PCM WAV with a 44-byte header: mono, 44100 Hz, 16-bit. The data chunk therefore
     * holds frames * 2 bytes, and the RIFF size is 36 plus that. For 441 frames the buffer is 44 +
     * 882 = 926 bytes and the RIFF size field is 918.
     */
    private static File wav(String name, int frames) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(44100).putInt(44100 * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(frames * 2);
        // Sample i is i * 100 cast to short, so values wrap past 32767; i = 328 gives 32800, which
        // is stored as -32736. The content only has to be valid PCM.
        for (int i = 0; i < frames; i++) b.putShort((short) (i * 100));
        // The file is written straight into the folder the picker opens in, so pickInPicker finds
        // its row by name.
        File file = new File(StorageDirs.recordingsDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /** Builds the picker the app started, in the recordings folder, and taps the file's row. */
    private void pickInPicker(File file) {
        FilePickerActivity picker = PickerDriver.openStarted(activity);
        PickerDriver.clickRow(picker, file.getName());
        // A finishing picker shows that the row tap was taken and the picker closed.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void launcherIntentStartsMainScreen() {
        // Right after launch, the start button must read START and all four progress views and
        // letters must exist.
        assertEquals("START", ((TextView) activity.findViewById(R.id.btnStartStop)).getText().toString());
        for (int id : new int[] {R.id.progressViewA, R.id.progressViewB, R.id.progressViewC,
                R.id.progressViewD, R.id.letterA, R.id.letterB, R.id.letterC, R.id.letterD}) {
            assertNotNull(activity.findViewById(id));
        }
        // The session-name dialog is the latest dialog at launch, because launch() re-enables
        // SessionManager before opening the screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Session Name", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void aboutOpensEachLinkAndBackClosesItFirst() {
        clickMenu(0);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        List<String> urls = new ArrayList<>();
        for (int id : new int[] {R.id.pbSoundCloud, R.id.pbGetMore, R.id.pbBlog, R.id.pbTwitter,
                R.id.pbYoutube}) {
            // Each link button must start one ACTION_VIEW intent. nextStarted takes them in button
            // order, and the URL list below depends on that order.
            about.findViewById(id).performClick();
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            urls.add(intent.getDataString());
        }
        assertEquals(Arrays.asList("http://soundcloud.com/examplestudio",
                "https://play.google.com/store/apps/developer?id=Example+Studio",
                "http://blog.examplestudio.example/",
                "https://twitter.com/examplestudio",
                "http://www.youtube.com/user/examplestudio"), urls);

        // The first back only dismisses the About dialog and keeps the screen open; only the
        // second back finishes it.
        activity.onBackPressed();
        assertFalse(about.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuItemsAndScreenButtonsOpenTheirScreens() {
        // Items 3 and 4 open the two settings screens by explicit component. Item 5 opens the
        // policy page through a view intent carrying the app's package id.
        clickMenu(3);
        assertEquals(PreferencesActivity.class.getName(), className(nextStarted()));
        clickMenu(4);
        assertEquals(RadiosListActivity.class.getName(), className(nextStarted()));
        clickMenu(5);
        Intent policy = nextStarted();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://apps.example/policy/?android_app_id=com.belmero.echovoxx",
                policy.getDataString());

        activity.findViewById(R.id.buttonReverb).performClick();
        assertEquals(ReverbActivity.class.getName(), className(nextStarted()));
        activity.findViewById(R.id.buttonSpeedAndEcho).performClick();
        assertEquals(LeftTabActivity.class.getName(), className(nextStarted()));
        activity.findViewById(R.id.buttonBlendAndPlayback).performClick();
        assertEquals(RightTabActivity.class.getName(), className(nextStarted()));
    }

    @Test
    public void shareRecordSharesThePickedWav() throws IOException {
        // 441 frames at 44100 Hz is a tenth of a second of audio.
        File file = wav("shared.wav", 441);
        clickMenu(1);
        pickInPicker(file);

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, and its stream extra must be the file URI of
        // exactly the picked file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void selectRecordLoadsThePickedWavIntoThePlayer() throws IOException {
        // The source taken from the holder is the one the picked file is loaded into, so its
        // player's queue and position show the result of the pick.
        MainAudioSource audio = AudioSourceHolder.getInstance().getSource(activity);
        File bad = new File(StorageDirs.recordingsDir(), "bad.wav");
        // A zero-byte file has no header, so loading fails and the screen must report it with a
        // toast instead of queueing anything.
        new FileOutputStream(bad).close();
        clickMenu(2);
        pickInPicker(bad);
        assertEquals("Couldn't load file.", ShadowToast.getTextOfLatestToast());

        File good = wav("take.wav", 4410);
        clickMenu(2);
        pickInPicker(good);
        assertEquals("Selected file for playback.", ShadowToast.getTextOfLatestToast());
        // The queued source must carry the header's frame count and sample rate, and playback must
        // be reset to position 0.
        AudioSource queued = audio.player.getQueueObservable().getValue();
        assertNotNull(queued);
        assertEquals(4410, queued.getFrameCount());
        assertEquals(44100, queued.getSampleRate());
        assertEquals(0L, (long) audio.player.getPositionObservable().getValue());
    }

    /**
     * Types the name into the dialog's edit field and presses OK. It then idles so the click's
     * posted work has run before the caller reads SessionManager.
     */
    private AlertDialog nameDialog(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Session Name", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /**
     * Takes the screen through leaving and coming back (pause, stop, restart, start, resume),
     * which is what brings the session-name dialog up again.
     */
    private void leaveAndReturn() {
        controller.pause().stop().restart().start().resume();
        idle();
    }

    @Test
    public void sessionNameIsStoredEmptyIgnoredAndPrefixesTheNextRecording() {
        SessionManager session = SessionManager.getInstance(activity);
        AlertDialog first = nameDialog("night1");
        assertEquals("night1", session.getSessionName());

        leaveAndReturn();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returning shows a new dialog, prefilled with the stored name.
        assertNotSame(first, second);
        assertEquals("night1", ((EditText) shadowOf(second).getView()).getText().toString());
        // An empty entry is ignored, so the stored name stays night1.
        nameDialog("");
        assertEquals("night1", session.getSessionName());

        // Coming back from a screen the app opened asks for no name; the visit after that does.
        activity.findViewById(R.id.buttonReverb).performClick();
        leaveAndReturn();
        // Whether the same dialog object is still the latest is how the test tells that no new
        // dialog was shown.
        assertSame(second, ShadowDialog.getLatestDialog());
        leaveAndReturn();
        assertNotSame(second, ShadowDialog.getLatestDialog());

        MainAudioSource audio = AudioSourceHolder.getInstance().getSource(activity);
        // A separate Speed & Echo screen turns recording on and starts it. The file name it
        // produces shows whether the session name reaches the recorder.
        Activity left = Robolectric.buildActivity(LeftTabActivity.class).setup().get();
        left.findViewById(R.id.tabLeft_switchRec).findViewById(R.id.tl_switch_on).performClick();
        left.findViewById(R.id.buttonStartRecordEcho).performClick();
        try {
            File out = audio.pipeline.getOutputFile().getValue();
            assertNotNull(out);
            assertEquals(StorageDirs.recordingsDir(), out.getParentFile());
            // The expected name is the session name, then four digits, then five
            // underscore-separated two-digit fields, then .wav, all inside the recordings folder.
            assertTrue(out.getName(), out.getName().matches("night1_\\d{4}(_\\d\\d){5}\\.wav"));
        } finally {
            audio.pipeline.getRecording().setValue(false);
            // The shared recorder must be stopped, or later tests see something playing.
            for (int i = 0; i < 400 && audio.pipeline.getRecording().getValue(); i++) {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    break;
                }
                idle();
            }
            assertFalse(audio.pipeline.getRecording().getValue());
        }
    }

    @SuppressWarnings("removal")
    private static final class ExitTrap extends SecurityManager {
        /**
         * Stays null until checkExit runs, so the test can tell a missing exit call apart from
         * exit(0).
         */
        Integer status;

        @Override public void checkPermission(Permission perm) {
        }

        @Override public void checkPermission(Permission perm, Object context) {
        }

        @Override public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void closeAppStopsBlendAndShuffleBeforeExit() {
        // Shuffle is started first so the test can see Close app stop it.
        AutoBlendController blend = activity.getAudioSource().autoBlend;
        blend.toggleShuffle();
        assertTrue(blend.shuffle.isRunning());

        activity.findViewById(R.id.buttonMenu).performClick();
        idle();
        // The menu is opened by hand instead of through clickMenu, so that only the item click
        // runs with the trap installed.
        ShadowAlertDialog menu = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        ExitTrap trap = new ExitTrap();
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(trap);
        try {
            menu.clickOnItem(6);
        } catch (SecurityException expected) {
        } finally {
            // The previous manager is restored in finally, even when the click throws as expected,
            // so later tests run without the trap.
            System.setSecurityManager(before);
        }
        // checkExit throws, so the click handler stops at the exit call. Blend and shuffle found
        // stopped, and the screen found finishing, must therefore have been handled before exit
        // was called.
        assertEquals(Integer.valueOf(0), trap.status);
        assertFalse(blend.shuffle.isRunning());
        assertFalse(blend.autoBlend.isRunning());
        assertTrue(activity.isFinishing());
    }
}
