/*
 * Holds permission name strings, one platform permission and one defined by the app.
 */
package com.belnolio.mycloudplayer;

public final class Manifest {
    public static final class permission {
        public static final String MEDIA_CONTENT_CONTROL =
                "android.permission.MEDIA_CONTENT_CONTROL";
        public static final String RESPOND = "com.belnolio.mycloudplayer.permission.RESPOND";
    }
}
