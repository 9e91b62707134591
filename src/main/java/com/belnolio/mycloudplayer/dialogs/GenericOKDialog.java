package com.belnolio.mycloudplayer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * Alert with a title, a message and one OK button that only closes it (as GenericDialog.DismissListener does).
 */
public class GenericOKDialog {

    /**
     * The builder is kept rather than a dialog, so show can build one later on whichever thread is
     * needed. Each call makes a new dialog.
     */
    private final AlertDialog.Builder builder;

    /**
     * Both resource ids are read through the given context.
     */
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

    /**
     * Shows the alert. A caller on a background thread, such as a failed load, gets it on the main
     * thread, as a dialog can only be made there.
     */
    public void show() {
        // On the main thread the alert shows at once. Otherwise it is posted, and show returns
        // before the alert appears.
        if (Looper.myLooper() == Looper.getMainLooper())
            builder.show();
        else
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
    }
}
