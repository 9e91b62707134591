/*
 * MediaChannelResult that only carries the Status given to its constructor and returns it.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

public final class zzby implements RemoteMediaPlayer.MediaChannelResult {
  public final Status a;

  public zzby(Status status) {
    this.a = status;
  }

  @Override
  public final Status a() {
    return a;
  }
}
