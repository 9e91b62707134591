/*
 * Supplies a dialog button listener that dismisses the dialog whichever button triggered it.
 */
package com.belnolio.mycloudplayer.dialogs;

import android.content.DialogInterface;

/**
 * Holds the dialog's button handler.
 */
public class AboutScreen {

    public static class DismissListener implements DialogInterface.OnClickListener {

        DismissListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            return;
        }
    }
}
