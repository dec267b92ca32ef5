/*
 * Loads and saves station URL lists as JSON files in the radio lists storage directory. Loading
 * opens a file picker that shows only list files, reads the chosen file as text, parses it with
 * StationJson and hands the result to the caller's listener. Saving asks for a name in a dialog
 * and writes the serialized list there, replacing any file of that name. Both paths share the
 * charset, the extension and the storage directory. Every failure is logged and shown as a toast
 * rather than thrown to the caller.
 */
package com.belmero.echovoxx.radiopref;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.belmero.echovoxx.StorageDirs;
import com.belmero.echovoxx.control.SessionManager;
import com.evsalia.filepicker.FilePickerIntentBuilder;
import com.evsalia.filepicker.PickerConfig;
import com.evsalia.filepicker.extensions.DotExtensionFilter;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class PlaylistIO {
    private static final String TAG = PlaylistIO.class.getSimpleName();
    /**
     * UTF-8 is looked up by name, and if that lookup throws, the platform default charset is used,
     * so reading and writing always have a charset.
     */
    private static final Charset CHARSET;
    /**
     * Both the picker filter and the save file name use this value, so the load picker lists the
     * files that saving creates.
     */
    private static String extension = "evxrl";

    static {
        Charset c;
        try {
            c = Charset.forName("UTF-8");
        } catch (Throwable th) {
            c = Charset.defaultCharset();
        }
        CHARSET = c;
    }

    /**
     * Receives the parsed list after a pick; the list is null when reading or parsing failed.
     */
    public interface OnListSelectedListener {
        void onListSelected(ArrayList<String> list);
    }

    public static void showLoadDialog(final Activity activity, final OnListSelectedListener listener) {
        File dir = getStorageDir();
        FilePickerIntentBuilder builder = new FilePickerIntentBuilder(activity);
        builder.setPickFolder(false);
        builder.setNewFolderAvailable(false);
        builder.setStartingFolder(dir);
        builder.setFileFilterClass(ListFileFilter.class);
        builder.setPickListener(new PickerConfig.PickListener() {
            @Override
            public void onFilePicked(File file) {
                // An unreadable file stops here with a toast, so the listener is not called for
                // it.
                if (!file.canRead()) {
                    Toast.makeText(activity, "You cannot read this file.", Toast.LENGTH_SHORT).show();
                    return;
                }
                ArrayList<String> list = loadList(activity, file);
                listener.onListSelected(list);
            }

            @Override
            public void onCancelled() {

            }
        });
        // The session is disabled before the picker opens, and neither the pick callback nor the
        // cancel callback here enables it again.
        SessionManager.getInstance(activity).setEnabled(false);
        builder.launch();
    }

    public static class ListFileFilter extends DotExtensionFilter {
        public ListFileFilter() {
            super(new String[]{PlaylistIO.extension}, true);
        }
    }

    public static void showSaveDialog(final Activity activity, final List<String> list) {
        final EditText input = new EditText(activity);

        new AlertDialog.Builder(activity)
                .setTitle("Save List")
                .setMessage("Enter file name")
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        Editable value = input.getText();
                        File dir = getStorageDir();
                        // The typed text is used as is with a dot and the extension appended, so
                        // entering rock gives a file named rock plus the extension in the lists
                        // directory.
                        File fileToSave = new File(dir, value.toString() + "." + extension);
                        saveList(activity, fileToSave, list);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int whichButton) {
                // no code goes here
            }
        }).show();
    }

    /**
     * The audio source is disabled before reading and stays disabled even if loading fails. A
     * thrown error, or a file that fromJson cannot parse, shows a toast and returns null.
     */
    private static ArrayList<String> loadList(Activity activity, File file) {
        try {
            SessionManager.getInstance(activity).getAndSetEnabled(false);
            String json = FileUtils.readFileToString(file, CHARSET);
            ArrayList<String> list = StationJson.fromJson(json);
            // A null parse result is turned into an exception so that it goes through the same
            // log-and-toast path as a read error.
            if (list == null) throw new IllegalArgumentException("Not a list file: " + file);
            return list;
        } catch (Throwable ex) {
            Log.e(TAG, "Couldn't load list", ex);
            StorageDirs.showToast(activity, "Couldn't load list");
            return null;
        }
    }

    private static void saveList(Activity activity, final File toFile, final List<String> list) {
        try {
            String json = StationJson.toJson(list);
            // The false append flag makes the write replace the contents of an existing file.
            FileUtils.writeStringToFile(toFile, json, CHARSET, false);
            StorageDirs.showToast(activity, "Saved");
        } catch (Throwable ex) {
            Log.e(TAG, "Couldn't save list", ex);
            StorageDirs.showToast(activity, "Couldn't save list");
        }
    }

    private static File getStorageDir() {
        return StorageDirs.radiosListsDir();
    }
}
