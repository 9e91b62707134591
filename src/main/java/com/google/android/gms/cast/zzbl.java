/*
 * Forwards a repeat mode and custom data to the player's b field in the seven-argument form.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbl extends RemoteMediaPlayer.zzb {
  public RemoteMediaPlayer x;
  public int v;
  public JSONObject w;

  public zzbl(RemoteMediaPlayer player, GoogleApiClient googleApiClient, int repeatMode,
      JSONObject customData) {
    player.super(googleApiClient);
    this.x = player;
    this.v = repeatMode;
    this.w = customData;
  }

  @Override
  public void a(zzct response) {
    // The repeat mode takes the sixth slot, which zzbi and zzbj leave null.
    this.x.b.a(s, 0, -1L, null, 0, v, this.w);
  }
}
