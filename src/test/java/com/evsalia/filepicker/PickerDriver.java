/*
 * Shared helper with which screen tests drive the picker as a user would. openStarted turns the
 * intent the host recorded into a running picker, and clickRow taps the row whose file item has
 * the given name. Both idle the main looper, so the pick has reached the listener before the
 * caller asserts.
 */
package com.evsalia.filepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.belmero.echovoxx.R;

import org.robolectric.Robolectric;

/**
 * Drives the file picker as a user does: builds the picker that a screen started and taps a row.
 */
public final class PickerDriver {
    private PickerDriver() {
    }

    /** Builds the FilePickerActivity that {@code host} started last. */
    public static FilePickerActivity openStarted(Activity host) {
        // getNextStartedActivity takes the recorded intent off the host's list, so each call
        // returns the next one in order.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), intent.getComponent().getClassName());
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** Taps the row of the file named {@code name}; fails when the picker doesn't list it. */
    public static void clickRow(FilePickerActivity picker, String name) {
        ListView list = picker.findViewById(R.id.com_evsalia_filepicker_listViewFiles);
        FileListAdapter adapter = (FileListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches on the file item's name rather than the text the row shows.
            if (adapter.getFileItem(i).getName().equals(name)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(name + " not offered by the picker");
    }
}
