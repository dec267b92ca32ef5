/*
 * Saves, loads and clears the audio buffers of the current source as bank files. Each dialog hands
 * its file work to the caller's ActionRunner as an IoAction. writeBanks snapshots every buffer
 * into a BlockGroup and writes the list with BlockIo, and readBanks parses a file into groups and
 * restores them into the buffers by position. Bank files sit under the banks directory with the
 * evxb extension.
 */
package com.belmero.echovoxx.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.belmero.audio.AudioBuffer;
import com.belmero.audio.BlockGroup;
import com.belmero.audio.BlockIo;
import com.belmero.echovoxx.StorageDirs;
import com.belmero.echovoxx.control.SessionManager;
import com.belmero.echovoxx.audio.AudioSourceHolder;
import com.evsalia.filepicker.FilePickerIntentBuilder;
import com.evsalia.filepicker.PickerConfig;
import com.evsalia.filepicker.extensions.DotExtensionFilter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class BankFiles {
    /**
     * Passed to the load picker by class, with the bank extension supplied in its no-argument
     * constructor.
     */
    public static class BankFileFilter extends DotExtensionFilter {
        public BankFileFilter() {
            super(new String[]{bankExtension},true);
        }
    }

    /**
     * Stored without the dot; the save dialog adds it, so the input "live" becomes live.evxb in
     * the banks directory.
     */
    private static String bankExtension = "evxb";

    public static void showSaveDialog(final Activity activity, final ActionRunner runner) {
        final EditText input = new EditText(activity);

        new AlertDialog.Builder(activity)
                .setTitle("Save Banks")
                .setMessage("Enter banks file name")
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final File bankFile = new File(
                            StorageDirs.banksDir(),
                                input.getText().toString() + "." + bankExtension
                        );
                        // The write goes through the runner rather than running inside the click
                        // handler.
                        runner.run(new ProgressTasks.IoAction() {
                            public void perform() throws IOException {

                                writeBanks(activity, bankFile);
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    public static void showLoadDialog(final Activity activity, final ActionRunner runner) {
        File startingPath = StorageDirs.banksDir();
        FilePickerIntentBuilder intentBuilder = new FilePickerIntentBuilder(activity);
        intentBuilder.setPickFolder(false);
        intentBuilder.setNewFolderAvailable(false);
        intentBuilder.setStartingFolder(startingPath);
        intentBuilder.setFileFilterClass(BankFileFilter.class);
        intentBuilder.setPickListener(new PickerConfig.PickListener() {
            @Override
            public void onFilePicked(final File file) {
                // An unreadable pick is rejected with a toast before any action is queued.
                if (!file.canRead()) {
                    Toast.makeText(activity, "You cannot read this file.", Toast.LENGTH_SHORT).show();
                    return;
                }

                runner.run(new ProgressTasks.IoAction() {
                    @Override
                    public void perform() throws IOException {
                        readBanks(activity, file);
                    }
                });
            }

            @Override
            public void onCancelled() { }
        });
        // The session is switched off before the picker activity is launched.
        SessionManager.getInstance(activity).setEnabled(false);
        intentBuilder.launch();
    }

    public static void resetBanks(final Activity activity, final ActionRunner runner) {
        runner.run(new ProgressTasks.IoAction() {
            @Override
            public void perform() {
                // Clears each buffer of the current source in place; no file is touched.
                AudioBuffer[] buffers = AudioSourceHolder.getInstance().getSource(activity).streams.buffers;
                for (AudioBuffer buffer : buffers) {
                    buffer.clear();
                }
            }
        });
    }

    public interface ActionRunner {
        void run(ProgressTasks.IoAction action);
    }

    private static void writeBanks(Activity activity, File bankFile) throws IOException {
        AudioBuffer[] buffers = AudioSourceHolder.getInstance().getSource(activity).streams.buffers;
        ArrayList<BlockGroup> groups = new ArrayList<>();
        for (AudioBuffer buffer : buffers) {
            // Groups are added in buffer order, and readBanks relies on that order to put each
            // group back into the same buffer index.
            groups.add(buffer.snapshot());
        }
        // All groups are built before the file is opened, so a failure in snapshot leaves no
        // file behind.
        final FileOutputStream output = new FileOutputStream(bankFile);
        try {
            DataOutputStream stream = new DataOutputStream(output);
            BlockIo.writeGroups(stream, groups);
            // Flushing inside the try means a failed write of buffered data reaches the catch and
            // removes the file, while close errors are ignored.
            stream.flush();
            try {
                stream.close();
            } catch (Throwable t) {
            }
        } catch (Throwable t) {
            // On any failure the half-written file is closed and deleted, and the original error
            // is rethrown to the runner.
            try {
                output.close();
            } catch (Throwable t2) {
            }
            bankFile.delete();
            throw t;
        }
        // The output is closed again after the wrapper was closed; any error is ignored since the
        // data was already flushed.
        try {
            output.close();
        } catch (Throwable t) {
        }
    }

    private static void readBanks(Activity activity, File bankFile) throws IOException {
        AudioBuffer[] buffers = AudioSourceHolder.getInstance().getSource(activity).streams.buffers;
        ArrayList<BlockGroup> groups;
        {
            FileInputStream input = new FileInputStream(bankFile);
            try {
                DataInputStream stream = new DataInputStream(input);
                // The whole file is parsed before any buffer changes, so a read failure leaves
                // every buffer as it was.
                groups = BlockIo.readGroups(stream);
                try {
                    stream.close();
                } catch (Throwable t2) {
                }
            } finally {
                try {
                    input.close();
                } catch (Throwable t2) {
                }
            }
        }
        // Group i goes into buffer i; buffers beyond the file's group count keep their contents,
        // and a file with more groups than buffers throws after the earlier buffers are restored.
        for (int i = 0; i < groups.size(); i++) {
            BlockGroup g = groups.get(i);
            buffers[i].restore(g);
        }
    }
}
