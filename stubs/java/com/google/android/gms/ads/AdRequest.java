// Stand-in for the AdMob AdRequest (not served by any registry): only the members this app calls.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        /**
         * Ignores the id, where the real builder records it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }

    private AdRequest() {
    }
}
