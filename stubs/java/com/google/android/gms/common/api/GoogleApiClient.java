// Stand-in for Google Play services' GoogleApiClient (not served by any registry).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Only the members this app calls. There are no Play services here, so a connection attempt fails at once and
 * the client stays disconnected.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NoOptions> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }

    GoogleApiClient() {
    }

    /** The attempt fails at once (Play services missing), so the client is never connected or connecting. */
    public void connect() {
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return false;
    }

    public boolean isConnecting() {
        return false;
    }

    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }
}
