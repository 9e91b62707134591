package com.belnolio.mycloudplayer.dialogs;

import android.content.DialogInterface;

/**
 * Dialog button listener that only closes the dialog.
 */
public class AboutScreen$1 implements DialogInterface.OnClickListener {

    AboutScreen$1() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        return;
    }
}
