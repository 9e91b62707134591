/*
 * Wraps one system RemoteControlClient built from the media-button PendingIntent. The setters pass
 * playback state and transport flags straight through. editMetadata() returns a chaining editor
 * whose values reach the client only on apply(). The wrapped client is exposed package-private so
 * RemoteControlHelper can register it with AudioManager.
 */
package com.belnolio.mycloudplayer.widget;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Lock-screen and Bluetooth remote control of the player: wraps the system RemoteControlClient
 * fed with the media-button PendingIntent.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {

    private final RemoteControlClient client;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        client = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * Package-private accessor used for registration with AudioManager.
     */
    RemoteControlClient getActualRemoteControlClient() {
        return client;
    }

    public void setPlaybackState(int state) {
        client.setPlaybackState(state);
    }

    public void setTransportControlFlags(int flags) {
        client.setTransportControlFlags(flags);
    }

    /** Metadata editor; startEmpty drops the metadata shown so far. */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        // Each call wraps a fresh system editor.
        return new MetadataEditorCompat(client.editMetadata(startEmpty));
    }

    public static class MetadataEditorCompat {
        private final RemoteControlClient.MetadataEditor editor;

        MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        /**
         * Returns this so that puts can be chained before apply().
         */
        public MetadataEditorCompat putString(int key, String value) {
            editor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            editor.putBitmap(key, bitmap);
            return this;
        }

        /**
         * Nothing put on the editor takes effect until this commit.
         */
        public void apply() {
            editor.apply();
        }
    }
}
