/*
 * Sends an object built from a position, a resume state and custom data to the player's b field.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbs extends RemoteMediaPlayer.zzb {
  public final RemoteMediaPlayer y;
  public final long v;
  public final int w;
  public final JSONObject x;

  public zzbs(RemoteMediaPlayer player, GoogleApiClient googleApiClient,
      long position, int resumeState, JSONObject customData) {
    player.super(googleApiClient);
    this.y = player;
    this.v = position;
    this.w = resumeState;
    this.x = customData;
  }

  @Override
  public void a(zzct response) {
    // The three values enter the zzav chain in that order, and the result of the closing a() is
    // the only argument after s.
    this.y.b.a(s,
        new zzav().a(v).a(w).a(x).a());
  }
}
