// Stand-in for the Cast SDK's CastMediaControlIntent (not served by any registry): only the constant this app uses.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    /** Google's default media receiver application. */
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

    private CastMediaControlIntent() {
    }
}
