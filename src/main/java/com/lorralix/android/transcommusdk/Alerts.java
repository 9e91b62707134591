/*
 * Shows a one-button message dialog over an activity, optionally calling back when it closes; the
 * two-argument form passes no callback.
 */
package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** One-button message dialogs of the SDK screens. */
final class Alerts {

    /** Told when the user has closed the alert (OK or back). */
    interface AlertCallback {
        void onDismissed();
    }

    private Alerts() {
    }

    static void show(final Activity activity, final String message) {
        show(activity, message, null);
    }

    static void show(final Activity activity, final String message, final AlertCallback callback) {
        // On a finishing activity no dialog is shown and the callback is never called.
        if (activity.isFinishing()) {
            return;
        }
        // The OK button has no listener, so pressing it only dismisses the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        if (callback != null) {
            // The dismiss listener fires for OK, back, or any other dismissal, so the callback
            // runs once whichever way the dialog closes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(final DialogInterface d) {
                    callback.onDismissed();
                }
            });
        }
        dialog.show();
    }
}
