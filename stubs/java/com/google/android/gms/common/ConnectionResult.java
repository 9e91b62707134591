// Stand-in for Google Play services' ConnectionResult (not served by any registry): only the members this app calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return statusCode;
    }

    /** No resolution intent ever exists here: there is no Play services app to resolve with. */
    public boolean hasResolution() {
        return false;
    }

    /** Like the real method, returns without starting anything when there is no resolution. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
