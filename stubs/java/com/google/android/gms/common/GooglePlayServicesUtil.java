// Stand-in for Google Play services' GooglePlayServicesUtil (not served by any registry): only the members this app calls.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** Play services are never installed on this stand-in's device. */
    public static int isGooglePlayServicesAvailable(Context context) {
        // The real method checks the device instead of returning a fixed value.
        return ConnectionResult.SERVICE_MISSING;
    }
}
