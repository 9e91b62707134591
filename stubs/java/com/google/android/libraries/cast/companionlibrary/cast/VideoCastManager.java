// Stand-in for the Cast Companion Library's VideoCastManager (not served by any registry).
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * No cast device is ever found, so it reports not connected, keeps the registered consumers without calling
 * them, and refuses media commands the way the real one does without a connection.
 */
public class VideoCastManager extends BaseCastManager {
    private static VideoCastManager sInstance;

    private final Set<VideoCastConsumer> mVideoConsumers = new CopyOnWriteArraySet<VideoCastConsumer>();

    private VideoCastManager(Context context, CastConfiguration castConfiguration) {
        super(context, castConfiguration);
    }

    public static synchronized VideoCastManager initialize(Context context, CastConfiguration castConfiguration) {
        if (sInstance == null) {
            sInstance = new VideoCastManager(context, castConfiguration);
        }
        return sInstance;
    }

    public static VideoCastManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("No VideoCastManager instance was found, did you forget to initialize it?");
        }
        return sInstance;
    }

    public void addVideoCastConsumer(VideoCastConsumer listener) {
        if (listener != null) {
            mVideoConsumers.add(listener);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumer listener) {
        if (listener != null) {
            mVideoConsumers.remove(listener);
        }
    }

    /** Without a remote player the state stays idle. */
    public int getPlaybackStatus() {
        return MediaStatus.PLAYER_STATE_IDLE;
    }

    /**
     * Fails through checkConnectivity with IllegalStateException; the real media methods declare
     * the checked NoConnectionException and TransientNetworkDisconnectionException instead.
     */
    public void loadMedia(MediaInfo media, boolean autoPlay, int position) {
        checkConnectivity();
    }

    public void togglePlayback() {
        checkConnectivity();
    }

    public void stop() {
        checkConnectivity();
    }

    public void seek(int position) {
        checkConnectivity();
    }

    public void adjustVolume(double delta) {
        checkConnectivity();
    }

    public long getMediaDuration() {
        checkConnectivity();
        return 0;
    }

    public long getCurrentMediaPosition() {
        checkConnectivity();
        return 0;
    }
}
