package com.belnolio.mycloudplayer.utils;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver of hardware media buttons (headset, Bluetooth) with the audio manager.
 */
public class MediaButtonHelper {

    @SuppressWarnings("deprecation")
    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    @SuppressWarnings("deprecation")
    public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.unregisterMediaButtonEventReceiver(receiver);
    }
}
