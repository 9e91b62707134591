package com.belnolio.mycloudplayer.utils;

/**
 * Used to handle audio focus changes caused by other applications running on the device.
 */
public interface MusicFocusable {
    /**
     * Signals that audio focus was gained.
     */
    void onGainedAudioFocus();

    /**
     * Signals that audio focus was lost.
     *
     * @param canDuck If set, the app can lower its output volume. If not, it must pause
     *                playback entirely.
     */
    void onLostAudioFocus(boolean canDuck);
}
