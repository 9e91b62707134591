/*
 * Shows a multi-choice dialog listing the Bluetooth device names in mcpVars.btDevices, with those
 * in mcpVars.btSelectedDevices ticked. Ticks edit the private set taken at construction. OK stores
 * that set as the global selection, saves it to the settings preferences and, when the host is
 * Settings, asks it to refresh. Cancel or dismissal leaves the global set as it was.
 */
package com.belnolio.mycloudplayer.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.Settings;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BtDevicesDialog {
    private final Set<String> mSelected;
    private final Activity mActivity;

    /**
     * Constructor of the dialog
     */
    public BtDevicesDialog(Activity activity) {
        mActivity = activity;
        // This is a copy of mcpVars.btSelectedDevices, so ticking a box changes the global set
        // only when the dialog is confirmed.
        mSelected = new HashSet<String>(mcpVars.btSelectedDevices);
    }

    /**
     * Shows the dialog for selecting bluetooth devices
     */
    public void show() {
        try {
            final List<String> devices = new ArrayList<String>();
            // Sized to all entries, nulls included, while only non-null names are listed, so j
            // indexes the list and this array together.
            boolean[] mCheckedItems = new boolean[mcpVars.btDevices.size()];

            // mark previously selected devices as checked
            int j = 0;
            for (String s : mcpVars.btDevices) {
                // Null names are skipped without advancing j, keeping each checked flag aligned
                // with its name.
                if (s == null) continue;
                devices.add(s);
                mCheckedItems[j] = mcpVars.btSelectedDevices.contains(s);
                j++;
            }

            //convert to list to charSequence items
            CharSequence[] devices_array = new CharSequence[devices.size()];
            devices.toArray(devices_array);

            new AlertDialog.Builder(mActivity)
                .setTitle(R.string.select_bt_devices)
                .setMultiChoiceItems(devices_array, mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        if (b) {
                            // i indexes the devices list, which matches devices_array entry for
                            // entry.
                            mSelected.add(devices.get(i).toString());
                        } else {
                            mSelected.remove(devices.get(i).toString());
                        }
                    }
                })

                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The global field now points at this dialog's set rather than receiving a
                        // copy of it.
                        mcpVars.btSelectedDevices = mSelected;
                        mcpVars.saveBTDevices(mcpVars.getPrefsSettings(mActivity));
                        // Only a Settings host gets the refresh call; other hosts just get the
                        // saved selection.
                        if (mActivity instanceof Settings) {
                            ((Settings)mActivity).setBtDevices();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                })
                .create().show();
        } catch (Exception e) {
            // Any failure while building or showing the dialog is printed and no dialog appears.
            e.printStackTrace();
        }
    }
}
