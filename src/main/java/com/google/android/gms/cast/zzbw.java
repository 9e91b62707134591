/*
 * Result callback that reports a status to the b field of the holder's enclosing player, unless
 * n() holds for that status.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class zzbw implements ResultCallback {
  public final RemoteMediaPlayer.zza b;
  public final long a;

  public zzbw(RemoteMediaPlayer.zza holder, long callbackId) {
    this.b = holder;
    this.a = callbackId;
  }

  @Override
  public void a(@NonNull Result result) {
    // The cast throws ClassCastException for any Result that is not a Status.
    Status status = (Status) result;
    if (status.n()) {
      return;
    }
    // The stored id a and the status's j() value go out together.
    b.this$0.b.a(a, status.j());
  }
}
