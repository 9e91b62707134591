// Stand-in for the Cast SDK's RemoteMediaPlayer (not served by any registry): only the result type this app uses.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Result;

public class RemoteMediaPlayer {
    public interface MediaChannelResult extends Result {
    }
}
