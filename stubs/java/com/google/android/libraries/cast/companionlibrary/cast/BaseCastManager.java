// Stand-in for the Cast Companion Library's BaseCastManager (not served by any registry).
package com.google.android.libraries.cast.companionlibrary.cast;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.MediaRouteButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Device discovery finds nothing here, so the manager is never connected or connecting.
 */
public abstract class BaseCastManager {
    protected final Context mContext;
    protected final CastConfiguration mCastConfiguration;
    private int mVisibilityCounter;

    protected BaseCastManager(Context context, CastConfiguration castConfiguration) {
        mContext = context.getApplicationContext();
        mCastConfiguration = castConfiguration;
    }

    /** Whether Play services (needed for casting) are usable on this device. */
    public static boolean checkGooglePlayServices(Activity activity) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    public boolean isConnected() {
        return false;
    }

    public boolean isConnecting() {
        return false;
    }

    /** Counts the visible UI screens that use casting (discovery would run while it is above 0). */
    public synchronized void incrementUiCounter() {
        mVisibilityCounter++;
    }

    public synchronized void decrementUiCounter() {
        if (mVisibilityCounter > 0) {
            mVisibilityCounter--;
        }
    }

    /** No route is ever available, so the button is left as the app set it up. */
    public void addMediaRouterButton(MediaRouteButton button) {
    }

    /** There is no previous cast session to go back to. */
    public void reconnectSessionIfPossible(int timeoutInSeconds) {
    }

    public void disconnect() {
    }

    /** Stops the receiver application; there is none running without a device. */
    public void stopApplication() {
        checkConnectivity();
    }

    protected void checkConnectivity() {
        if (!isConnected()) {
            // The real library throws the checked NoConnectionException here, not
            // IllegalStateException.
            throw new IllegalStateException("Not connected to a cast device");
        }
    }
}
