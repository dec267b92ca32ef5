/*
 * Resolves the app's folders under the external storage root, an "echovox-x" base folder and four
 * named subfolders, calling mkdirs on each every time before returning it, and also shows short
 * toasts.
 */
package com.belmero.echovoxx;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public final class StorageDirs {

    public static File baseDir() {
        File sdcardDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        File baseDir = new File(sdcardDir, "echovox-x");
        // The mkdirs result is ignored, so if creation fails the File is still returned and may
        // not exist.
        baseDir.mkdirs();
        return baseDir;
    }

    public static File recordingsDir() {
        // Going through baseDir creates the parent folder before the subfolder.
        File recsDir = new File(baseDir(), "recordings");
        recsDir.mkdirs();
        return recsDir;
    }

    public static File reverbPresetsDir() {
        File presetsDir = new File(baseDir(), "reverb_presets");
        presetsDir.mkdirs();
        return presetsDir;
    }

    public static File radiosListsDir() {
        File listsDir = new File(baseDir(), "radios_lists");
        listsDir.mkdirs();
        return listsDir;
    }

    public static File banksDir() {
        File bankDir = new File(baseDir(), "banks");
        bankDir.mkdirs();
        return bankDir;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
