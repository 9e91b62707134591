/*
 * Forwards a mute flag and custom data to the player's b field, with s first.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbu extends RemoteMediaPlayer.zzb {
  public RemoteMediaPlayer x;
  public boolean v;
  public JSONObject w;

  public zzbu(RemoteMediaPlayer player, GoogleApiClient googleApiClient, boolean mute,
      JSONObject customData) {
    player.super(googleApiClient);
    this.x = player;
    this.v = mute;
    this.w = customData;
  }

  @Override
  public void a(zzct response) {
    // The boolean second argument selects a different a overload than zzbt's double volume.
    this.x.b.a(s, v, w);
  }
}
