/*
 * Sends an array of queue items to the player's b field, together with options built from a start
 * index, a repeat mode, a play position and custom data.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbc extends RemoteMediaPlayer.zzb {
  public RemoteMediaPlayer A;
  public MediaQueueItem[] v;
  public int w;
  public int x;
  public long y;
  public JSONObject z;

  public zzbc(RemoteMediaPlayer player, GoogleApiClient googleApiClient, MediaQueueItem[] items,
      int startIndex, int repeatMode, long playPosition, JSONObject customData) {
    player.super(googleApiClient);
    this.A = player;
    this.v = items;
    this.w = startIndex;
    this.x = repeatMode;
    this.y = playPosition;
    this.z = customData;
  }

  @Override
  public void a(zzct response) {
    // The four values enter the zzas chain in that order, and the result of the closing a() is the
    // last argument. The third argument is null.
    this.A.b.a(s, v, null,
        new zzas()
            .a(w).b(x).a(y).a(z).a());
  }
}
