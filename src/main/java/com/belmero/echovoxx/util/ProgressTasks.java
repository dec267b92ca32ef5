/*
 * Runs blocking I/O on a fresh thread while a modal spinner dialog covers the activity. runTask
 * shows the dialog, calls the task on the worker, posts the dismissal to the UI thread, then
 * reports the result to the callback. runAction adapts a void IoAction and a boolean
 * ResultCallback onto the same path.
 */
package com.belmero.echovoxx.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import java.io.IOException;

public final class ProgressTasks {

    private final static String logTag = ProgressTasks.class.getSimpleName();

    public interface IoTask<T> {
        T call() throws IOException;
    }

    public interface IoAction {
        void perform() throws IOException;
    }

    public interface ResultCallback {
        void onFinished(boolean success);
    }

    public static <T> void runTask(final Activity activity, final IoTask<T> task, final TaskCallback<T> callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Its loading....");
        dialog.setTitle("ProgressDialog bar example");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancellable, so the dialog stays until the task ends.
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.show();
        try {
            final Thread t = new Thread(new Runnable() {
                public void run() {
                    boolean failed = false;
                    T result = null;
                    try {
                        // Any throwable, not only IOException, counts as failure and is logged.
                        result = task.call();
                    } catch (Throwable t) {
                        Log.w(logTag, t);
                        failed = true;
                    } finally {
                        try {
                            // The worker cannot touch the dialog directly, so dismissal is posted
                            // to the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            });
                        } catch (Throwable t) {
                            Log.w(logTag, t);
                        }
                    }

                    // The callback runs on the worker thread, possibly before the dismissal has
                    // run; a null callback is skipped.
                    if (callback != null) {
                        if (failed)
                            callback.onFailure();
                        else
                            callback.onSuccess(result);
                    }
                }
            });
            t.start();

        } catch (Throwable t) {
            // Reached only if the thread could not be created or started, so the failure is
            // reported here instead.
            Log.w(logTag, t);
            dialog.dismiss();
            if (callback != null)
                callback.onFailure();
        }
    }

    public interface TaskCallback<T> {
        void onFailure();

        void onSuccess(T result);
    }

    /**
     * The callback must not be null here: both adapter methods call it without a check, unlike
     * runTask.
     */
    public static <T> void runAction(Activity activity, final IoAction action, final ResultCallback callback) {
        runTask(activity, new IoTask<Void>() {
            @Override
            public Void call() throws IOException {
                action.perform();
                return null;
            }
        }, new TaskCallback<Void>() {
            @Override
            public void onFailure() {
                callback.onFinished(false);
            }

            @Override
            public void onSuccess(Void result) {
                callback.onFinished(true);
            }
        });
    }

}
