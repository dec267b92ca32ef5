/*
 * Starts the app the way the launcher would: it takes the package's launch intent and runs it
 * through create, start, resume and visible. It then prints every visible, non-empty text in the
 * main window's view tree, in depth-first layout order. If a dialog is up, it also prints that
 * dialog's title, message and positive button.
 */
package com.belmero.echovoxx;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the launcher's part (the launcher intent through create, start and resume) and
 * prints what the main screen shows. Run with {@code mvn -B -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // The intent comes from the package manager rather than being built by hand, so the
        // activity receives the same action and category a launcher tap would give it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        EvxMainActivity activity = Robolectric.buildActivity(EvxMainActivity.class, launch)
                .create().start().resume().visible().get();
        // Idling the main looper runs work that was posted during the lifecycle, such as a dialog
        // shown after resume, before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Main screen:");
        print(activity.getWindow().getDecorView());
        // getLatestDialog gives null when no dialog was ever shown, which is why the null check is
        // needed; the cast takes the latest dialog to be an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - "
                    + shadowOf(dialog).getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
    }

    /**
     * Walks the tree depth-first, so texts print in child order: a TextView is printed if it is
     * visible and non-empty, and any ViewGroup is descended into.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
