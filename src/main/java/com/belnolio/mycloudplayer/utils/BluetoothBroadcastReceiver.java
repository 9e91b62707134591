/*
 * Reacts to Bluetooth bond-state and ACL connection broadcasts. When a device connects and the
 * shared mcpVars.enableBTAutoPlay flag is on, it forwards the broadcast's extras to this app's
 * service under a BT_CONNECTED action. Preferences are reloaded on every broadcast and checked for
 * the bond-state and disconnect-request cases, which are logged.
 */
package com.belnolio.mycloudplayer.utils;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Broadcast receiver for Bluetooth bond and connection state intents.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {

	final class Key {
	}

	public final String TAG = "BluetoothBroadcastReceiver";
	public SharedPreferences prefs;

	public BluetoothBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent i) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final BluetoothDevice device = i
				.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		final String action = i.getAction();
		if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			// Falls back to BOND_NONE when the extra is absent, so a missing state reads as
			// unbonded.
			final int bondState = i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
			Utils.l("Bond state changed to " + bondState);
			// Each preference defaults to true, so an unset key counts as enabled.
			if ((bondState == BluetoothDevice.BOND_BONDED
					&& prefs.getBoolean("key_paired", true))
					|| (bondState == BluetoothDevice.BOND_BONDING
							&& prefs.getBoolean("key_pairing", true))
					|| (bondState == BluetoothDevice.BOND_NONE
							&& prefs.getBoolean("key_unpaired", true))) {

			}
		}
		else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			if (mcpVars.enableBTAutoPlay) {
				try {
					Utils.l("Connected");
					Intent i2 = new Intent("com.belnolio.mycloudplayer.action.BT_CONNECTED");
					// Copies all extras, including the EXTRA_DEVICE parcel, so the service can see
					// which device connected.
					i2.putExtras(i.getExtras());
					// Pinning the package keeps the intent inside this app; newer Android versions
					// reject implicit service intents.
					i2.setPackage(context.getPackageName());
					context.startService(i2);
				} catch (Exception e) {
					// A failure to start the service is only logged, so the receiver still returns
					// normally.
					e.printStackTrace();
				}
			}

		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			if(mcpVars.enableBTAutoPlay){

			}
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
				.equals(action)) {
			if (prefs.getBoolean("key_disconnect_requested", true)) {
				Utils.l("Disconnect requested");

			}
		}

	}

}
