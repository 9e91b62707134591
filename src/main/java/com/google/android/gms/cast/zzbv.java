/*
 * Request that carries only the player. In a(zzct) it calls b on the player's b field with the
 * inherited s alone.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

public final class zzbv extends RemoteMediaPlayer.zzb {
  public final RemoteMediaPlayer v;

  public zzbv(RemoteMediaPlayer player, GoogleApiClient googleApiClient) {
    player.super(googleApiClient);
    this.v = player;
  }

  @Override
  public void a(zzct response) {
    this.v.b.b(s);
  }
}
