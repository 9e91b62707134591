/*
 * Forwards custom data alone to the player's b field through the two-argument a, the same call
 * shape zzba uses with a long array.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbp extends RemoteMediaPlayer.zzb {
  public final RemoteMediaPlayer w;
  public final JSONObject v;

  public zzbp(RemoteMediaPlayer player, GoogleApiClient googleApiClient,
      JSONObject customData) {
    player.super(googleApiClient);
    this.w = player;
    this.v = customData;
  }

  @Override
  public void a(zzct response) {
    this.w.b.a(s, v);
  }
}
