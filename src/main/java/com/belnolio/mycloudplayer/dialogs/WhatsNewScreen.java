/*
 * Handles dismissal of a what's-new dialog: a click saves the installed version code in shared
 * preferences, closes the dialog, then asks the owning activity to build its tutorial.
 */
package com.belnolio.mycloudplayer.dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.belnolio.mycloudplayer.MainActivity;

public class WhatsNewScreen
{
    public MainActivity activity;

    /**
     * Before any click, prefs, packageInfo, screen and screen.activity must be set, or onClick
     * throws a NullPointerException.
     */
    public static class DismissListener
        implements android.content.DialogInterface.OnClickListener
    {
        public SharedPreferences prefs;
        public PackageInfo packageInfo;
        public WhatsNewScreen screen;

        @Override
        public void onClick(DialogInterface dialog, int id) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("last_version_code", packageInfo.versionCode);
            // apply writes the preference in the background, so the tutorial starts without
            // waiting for the write.
            edit.apply();
            dialog.dismiss();
            screen.activity.buildTutorial();
        }
    }
}
