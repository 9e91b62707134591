/*
 * Sends only custom data to the player's b field and fills the other slots of the seven-argument
 * form with fixed values.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbi extends RemoteMediaPlayer.zzb {
  public final RemoteMediaPlayer w;
  public final JSONObject v;

  public zzbi(RemoteMediaPlayer player, GoogleApiClient googleApiClient,
      JSONObject customData) {
    player.super(googleApiClient);
    this.w = player;
    this.v = customData;
  }

  @Override
  public void a(zzct response) {
    // zzbj makes the identical call, except that its fifth argument is 1 instead of -1.
    this.w.b.a(s, 0, -1L, null, -1, null, v);
  }
}
