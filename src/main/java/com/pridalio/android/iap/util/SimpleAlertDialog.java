/*
 * Builds and shows a titled dialog with a positive and a negative button, posting the work through
 * Activity.runOnUiThread so callers on any thread can use it.
 */
package com.pridalio.android.iap.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a two-button alert dialog on the activity's UI thread.
 */
public final class SimpleAlertDialog {

    private SimpleAlertDialog() {
    }

    public static void show(final Activity activity, final String title, final String message,
                            final String positiveText, final DialogInterface.OnClickListener positive,
                            final String negativeText, final DialogInterface.OnClickListener negative,
                            final boolean cancelable) {
        // runOnUiThread runs the Runnable at once when already on the UI thread and otherwise
        // queues it, so show() can return before the dialog appears.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positiveText, positive)
                        .setNegativeButton(negativeText, negative)
                        .setCancelable(cancelable)
                        .show();
            }
        });
    }
}
