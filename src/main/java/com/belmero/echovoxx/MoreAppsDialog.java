/*
 * Builds a cancelable dialog from R.layout.popup whose five buttons each open a fixed web address
 * through an ACTION_VIEW intent. Before launching, openUrl disables the SessionManager obtained
 * for the held context, so leaving the app for a browser or store always goes together with the
 * session being turned off. createDialog only builds and returns the dialog; the caller shows it.
 */
package com.belmero.echovoxx;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.belmero.echovoxx.control.SessionManager;

public final class MoreAppsDialog {
    private final Context context;

    public MoreAppsDialog(Context context) {
        this.context = context;
    }

    private void openUrl(String url) {
        // The session is disabled before the intent starts, so it stays disabled even if
        // startActivity throws, for example when no app can handle the address.
        SessionManager.getInstance(context).setEnabled(false);

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(i);
    }

    public Dialog createDialog() {
        // Each call builds a new dialog with its own listeners.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.popup);
        dialog.setTitle("More ghost hunting apps");
        dialog.setCancelable(true);
        // Lets the user close the dialog with back or by touching outside it.
        dialog.setCanceledOnTouchOutside(true);

        // These ids must exist in R.layout.popup, or findViewById returns null and setting the
        // listener throws.
        dialog.findViewById(R.id.pbSoundCloud).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openUrl("http://soundcloud.com/examplestudio");
            }
        });
        dialog.findViewById(R.id.pbGetMore).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openUrl("https://play.google.com/store/apps/developer?id=Example+Studio");
            }
        });
        dialog.findViewById(R.id.pbBlog).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openUrl("http://blog.examplestudio.example/");
            }
        });
        dialog.findViewById(R.id.pbTwitter).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openUrl("https://twitter.com/examplestudio");
            }
        });
        dialog.findViewById(R.id.pbYoutube).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openUrl("http://www.youtube.com/user/examplestudio");
            }
        });
        return dialog;
    }
}
