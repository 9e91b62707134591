package com.belnolio.mycloudplayer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Alert with a title, a message and one OK button that only closes it (as GenericDialog.DismissListener does).
 */
public class GenericOKDialog {

    private final AlertDialog.Builder builder;

    public GenericOKDialog(Context ctx, int titleRes, int messageRes) {
        this(ctx, ctx.getString(titleRes), ctx.getString(messageRes));
    }

    public GenericOKDialog(Context ctx, String title, String message) {
        builder = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
    }

    public void show() {
        builder.show();
    }
}
