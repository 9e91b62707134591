// Stand-in for Google Play services' PendingResult (not served by any registry).
package com.google.android.gms.common.api;

/**
 * A result that never arrives, because the stand-in client never connects; the callback is only kept.
 */
public class PendingResult<R extends Result> {
    private ResultCallback<? super R> callback;

    public void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
    }
}
