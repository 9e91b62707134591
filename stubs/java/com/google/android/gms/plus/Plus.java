// Stand-in for Google+'s Plus entry point (not served by any registry).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/**
 * The client never signs in, so a moments load never returns a result.
 */
public final class Plus {
    public static final Moments MomentsApi = new Moments() {
        @Override
        public PendingResult<LoadMomentsResult> load(GoogleApiClient client) {
            return new PendingResult<LoadMomentsResult>();
        }
    };

    private Plus() {
    }
}
