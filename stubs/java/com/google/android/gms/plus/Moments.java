// Stand-in for Google+'s Moments API (not served by any registry): only the members this app calls.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.plus.model.moments.MomentBuffer;

public interface Moments {
    interface LoadMomentsResult extends Result {
        MomentBuffer getMomentBuffer();

        String getNextPageToken();
    }

    PendingResult<LoadMomentsResult> load(GoogleApiClient client);
}
