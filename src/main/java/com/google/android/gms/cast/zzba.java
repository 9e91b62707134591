/*
 * Request object holding a player and a long array of track ids. a(zzct) forwards the inherited s
 * and that array to a on the player's b field.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

public final class zzba extends RemoteMediaPlayer.zzb {
  public final RemoteMediaPlayer w;
  public final long[] v;

  public zzba(RemoteMediaPlayer player, GoogleApiClient googleApiClient, long[] tracks) {
    player.super(googleApiClient);
    this.w = player;
    v = tracks;
  }

  @Override
  public void a(zzct response) {
    this.w.b.a(s, v);
  }
}
