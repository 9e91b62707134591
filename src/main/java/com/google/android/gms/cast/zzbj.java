/*
 * Sends only custom data to the player's b field, using the seven-argument form with fixed values
 * elsewhere.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbj extends RemoteMediaPlayer.zzb {
  public final RemoteMediaPlayer w;
  public final JSONObject v;

  public zzbj(RemoteMediaPlayer player, GoogleApiClient apiClient,
      JSONObject customData) {
    player.super(apiClient);
    this.w = player;
    this.v = customData;
  }

  @Override
  public void a(zzct response) {
    // The fifth argument, 1, is the only difference from zzbi, which passes -1 there.
    this.w.b.a(s, 0, -1L, null, 1, null, this.v);
  }
}
