/*
 * Supplies a dialog button click handler that ignores which button was pressed and closes the
 * dialog; it keeps no state of its own.
 */
package com.belnolio.mycloudplayer.dialogs;

import android.content.DialogInterface;

/**
 * Holds the dialog's button handler.
 */
public class GenericDialog
{
    public static class DismissListener
        implements android.content.DialogInterface.OnClickListener
    {

        @Override
        public void onClick(DialogInterface dialog, int id)
        {
            dialog.dismiss();
        }
    }
}
