/*
 * Builds an ACTION_SEND intent of type audio/wav that carries the file as a file-scheme stream,
 * and opens it through a chooser titled "Share record".
 */
package com.belmero.echovoxx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Sends a recording to another app through the system chooser.
 */
public class ShareHelper {
    public static void share(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/wav");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        activity.startActivity(Intent.createChooser(intent, "Share record"));
    }
}
