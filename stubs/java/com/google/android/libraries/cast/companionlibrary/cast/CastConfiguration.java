// Stand-in for the Cast Companion Library's CastConfiguration (not served by any registry): the receiver application id.
package com.google.android.libraries.cast.companionlibrary.cast;

public final class CastConfiguration {
    public static final class Builder {
        private final String applicationId;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        public CastConfiguration build() {
            return new CastConfiguration(applicationId);
        }
    }

    private final String applicationId;

    private CastConfiguration(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
