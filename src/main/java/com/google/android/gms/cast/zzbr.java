/*
 * Forwards custom data to method c on the player's b field, with the inherited s first.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbr extends RemoteMediaPlayer.zzb {
  public final RemoteMediaPlayer w;
  public final JSONObject v;

  public zzbr(RemoteMediaPlayer player, GoogleApiClient googleApiClient,
      JSONObject customData) {
    player.super(googleApiClient);
    this.w = player;
    this.v = customData;
  }

  @Override
  public void a(zzct response) {
    // zzbp and zzbq send the same pair, but to a and b.
    this.w.b.c(s, v);
  }
}
