/*
 * Forwards a JSONObject, passed in as options, to method b on the player's b field, with the
 * inherited s first.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbq extends RemoteMediaPlayer.zzb {
  public final RemoteMediaPlayer w;
  public final JSONObject v;

  public zzbq(RemoteMediaPlayer player, GoogleApiClient googleApiClient,
      JSONObject options) {
    player.super(googleApiClient);
    this.w = player;
    this.v = options;
  }

  @Override
  public void a(zzct response) {
    // zzbp and zzbr send the same pair, but to a and c.
    this.w.b.b(s, v);
  }
}
