// Stand-in for App Indexing's AppIndex (not served by any registry).
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * The client never connects, so a reported action never reaches an index and its result never arrives;
 * the last started and ended actions are kept (see Reported).
 */
public final class AppIndex {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new Reported();

    /** Keeps the last action handed to start and to end, so what the app reported can be read back. */
    public static final class Reported implements AppIndexApi {
        public Action started, ended;

        @Override
        public PendingResult<Status> start(GoogleApiClient client, Action action) {
            started = action;
            return new PendingResult<Status>();
        }

        @Override
        public PendingResult<Status> end(GoogleApiClient client, Action action) {
            ended = action;
            return new PendingResult<Status>();
        }
    }

    private AppIndex() {
    }
}
