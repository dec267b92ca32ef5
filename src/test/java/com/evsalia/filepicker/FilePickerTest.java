/*
 * Robolectric tests launch the picker from a plain host activity, using the bank file filter and a
 * listener that writes picks and cancels into events. They then check the listing, folder
 * navigation, the buttons, the remembered folder and the New Folder dialog. setUp builds a tree:
 * root holds top.evxb, notes.txt and a folder lists; lists holds b.evxb, a.evxb, c.wav and the
 * empty folder deeper. launch relies on the builder starting an intent from host, which the test
 * then builds into the picker activity.
 */
package com.evsalia.filepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belmero.echovoxx.R;
import com.belmero.echovoxx.util.BankFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file picker browses folders, filters by extension, makes folders, remembers, returns. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records listener calls in order, so a test can assert the exact sequence of picks and
     * cancels.
     */
    private final List<String> events = new ArrayList<>();
    private final PickerConfig.PickListener listener = new PickerConfig.PickListener() {
        @Override
        public void onFilePicked(File file) {
            events.add("picked " + file.getAbsolutePath());
        }

        @Override
        public void onCancelled() {
            events.add("cancelled");
        }
    };
    /** The activity the picker is launched from, as the app's screens do. */
    private Activity host;
    private File root;
    private File lists;

    @Before
    public void setUp() throws IOException {
        // The builder launches from an activity; Robolectric records the started intent on this
        // host instead of showing it.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        root = new File(app.getFilesDir(), "picker");
        lists = new File(root, "lists");
        assertTrue(new File(lists, "deeper").mkdirs());
        for (File f : new File[]{new File(root, "top.evxb"), new File(root, "notes.txt"),
                new File(lists, "b.evxb"), new File(lists, "a.evxb"), new File(lists, "c.wav")}) {
            assertTrue(f.createNewFile());
        }
    }

    private FilePickerActivity launch(FilePickerIntentBuilder builder) {
        // The filter is passed as a class, not an instance, and the listener is handed over
        // through the builder.
        builder.setFileFilterClass(BankFiles.BankFileFilter.class).setPickListener(listener).launch();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
    }

    /** The names the rows show, top to bottom. */
    private static List<String> rows(FilePickerActivity picker) {
        ListView list = picker.findViewById(R.id.com_evsalia_filepicker_listViewFiles);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // With a null convertView each call inflates a fresh row, and the row's text is read
            // from it; the first row is "..".
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.evsalia_filepicker_textView1)).getText().toString());
        }
        return names;
    }

    private static void clickRow(FilePickerActivity picker, String name) {
        ListView list = picker.findViewById(R.id.com_evsalia_filepicker_listViewFiles);
        // Matches on the text a row shows, whereas PickerDriver matches on the file item's name.
        int i = rows(picker).indexOf(name);
        if (i < 0) {
            fail("no row " + name);
        }
        // The position is passed again as the row id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button button(FilePickerActivity picker, String text) {
        ViewGroup buttons = picker.findViewById(R.id.com_evsalia_filepicker_linearLayoutForButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Assumes every child of the button bar is a Button.
            Button b = (Button) buttons.getChildAt(i);
            if (b.getText().toString().equals(text)) {
                return b;
            }
        }
        // Returns null when no button has that text, which lets a test assert that New Folder is
        // absent.
        return null;
    }

    private static String path(FilePickerActivity picker) {
        return ((TextView) picker.findViewById(R.id.com_evsalia_filepicker_topLabel)).getText().toString();
    }

    @Test
    public void browsesIntoASubfolderShowingOnlyFilteredFilesAndCancels() {
        FilePickerActivity picker = launch(new FilePickerIntentBuilder(host).setStartingFolder(root));
        assertEquals("Path: " + root.getAbsolutePath(), path(picker));
        // ".." comes first, then folders, then the files the filter accepts; notes.txt is hidden.
        assertEquals(Arrays.asList("..", "lists", "top.evxb"), rows(picker));
        // Back is disabled in the starting folder because nothing has been visited before it.
        assertFalse(button(picker, "Back").isEnabled());
        // New Folder is absent unless the builder enabled it.
        assertNull(button(picker, "New Folder"));

        clickRow(picker, "lists");
        assertEquals("Path: " + lists.getAbsolutePath(), path(picker));
        // a.evxb is listed before b.evxb although b was created first, and c.wav is filtered out.
        assertEquals(Arrays.asList("..", "deeper", "a.evxb", "b.evxb"), rows(picker));
        assertTrue(button(picker, "Back").isEnabled());
        button(picker, "Back").performClick();
        assertEquals(Arrays.asList("..", "lists", "top.evxb"), rows(picker));

        button(picker, "Close").performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Arrays.asList("cancelled"), events);
        // Closing also clears the listener held statically by PickerConfig.
        assertNull(PickerConfig.getListener());
    }

    @Test
    public void picksAFileRemembersItsFolderAndMakesNewFolders() {
        FilePickerActivity picker = launch(new FilePickerIntentBuilder(host).setStartingFolder(root));
        clickRow(picker, "lists");
        clickRow(picker, "a.evxb");
        assertTrue(picker.isFinishing());
        assertEquals(Arrays.asList("picked " + new File(lists, "a.evxb").getAbsolutePath()), events);

        // without a starting folder the next picker opens where the last pick was made
        FilePickerActivity next = launch(new FilePickerIntentBuilder(host).setNewFolderAvailable(true));
        // The builder sets no starting folder here, so the picker opens in lists, where the last
        // pick was made.
        assertEquals("Path: " + lists.getAbsolutePath(), path(next));
        button(next, "New Folder").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("fresh");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(lists, "fresh").isDirectory());
        assertEquals("Folder created.", ShadowToast.getTextOfLatestToast());
        // After creating the folder the picker moves into it; the new folder is empty, so only
        // ".." is listed.
        assertEquals("Path: " + new File(lists, "fresh").getAbsolutePath(), path(next));
        assertEquals(Arrays.asList(".."), rows(next));

        // a folder that exists already can't be made again
        clickRow(next, "..");
        button(next, "New Folder").performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("deeper");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You cannot create folder: `deeper` here.", ShadowToast.getTextOfLatestToast());
        // The failed create leaves the picker in lists.
        assertEquals("Path: " + lists.getAbsolutePath(), path(next));
    }
}
