package com.belnolio.mycloudplayer.widget;

import android.media.AudioManager;

/**
 * Registers the player's remote control client with the audio manager.
 */
public class RemoteControlHelper {

    @SuppressWarnings("deprecation")
    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        // Registers the wrapped platform client; AudioManager knows only that one.
        audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
    }
}
