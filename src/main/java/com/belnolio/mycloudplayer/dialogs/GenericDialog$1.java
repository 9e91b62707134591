package com.belnolio.mycloudplayer.dialogs;

import android.content.DialogInterface;

public class GenericDialog$1
    implements android.content.DialogInterface.OnClickListener
{

    /**
     * Button handler that only closes the dialog, with no other side effect.
     */
    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        dialog.dismiss();
    }
}
