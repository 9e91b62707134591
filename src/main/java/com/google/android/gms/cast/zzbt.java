/*
 * Forwards a double volume and custom data to the player's b field, with s first.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbt extends RemoteMediaPlayer.zzb {
  public final RemoteMediaPlayer x;
  public final double v;
  public final JSONObject w;

  public zzbt(RemoteMediaPlayer player, GoogleApiClient googleApiClient, double volume,
      JSONObject customData) {
    player.super(googleApiClient);
    this.x = player;
    this.v = volume;
    this.w = customData;
  }

  @Override
  public void a(zzct response) {
    // zzbu calls an a with the same three-slot shape but a boolean, so overload resolution on the
    // double picks this one.
    this.x.b.a(s, v, w);
  }
}
