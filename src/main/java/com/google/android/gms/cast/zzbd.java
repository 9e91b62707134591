/*
 * Forwards items to insert, an insert-before id and custom data to the player's b field in a
 * seven-argument call.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbd extends RemoteMediaPlayer.zzb {
  public RemoteMediaPlayer y;
  public MediaQueueItem[] v;
  public int w;
  public JSONObject x;

  public zzbd(RemoteMediaPlayer player, GoogleApiClient googleApiClient,
      MediaQueueItem[] itemsToInsert, int insertBeforeItemId, JSONObject customData) {
    player.super(googleApiClient);
    this.y = player;
    this.v = itemsToInsert;
    this.w = insertBeforeItemId;
    this.x = customData;
  }

  @Override
  public void a(zzct response) {
    // Slots four to six are fixed at 0, -1 and -1L. zzbe uses the same shape with 0, 0 and a play
    // position there.
    this.y.b.a(s, this.v, this.w, 0, -1, -1L, this.x);
  }
}
