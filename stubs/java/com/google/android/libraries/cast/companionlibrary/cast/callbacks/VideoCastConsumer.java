// Stand-in for the Cast Companion Library's VideoCastConsumer (not served by any registry): the callbacks this app overrides.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;

public interface VideoCastConsumer {
    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

    void onRemoteMediaPlayerStatusUpdated();

    void onRemoteMediaPlayerMetadataUpdated();

    void onFailed(int resourceId, int statusCode);

    void onConnectionSuspended(int cause);

    void onCastDeviceDetected(MediaRouter.RouteInfo info);

    void onCastAvailabilityChanged(boolean castPresent);

    void onConnectivityRecovered();

    void onConnected();

    void onDisconnected();
}
