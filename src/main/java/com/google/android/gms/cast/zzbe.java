/*
 * Forwards one queue item, an insert-before id, a play position and custom data to the player's b
 * field.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbe extends RemoteMediaPlayer.zzb {
  public RemoteMediaPlayer z;
  public MediaQueueItem v;
  public int w;
  public long x;
  public JSONObject y;

  public zzbe(RemoteMediaPlayer player, GoogleApiClient googleApiClient, MediaQueueItem item,
      int insertBeforeItemId, long playPosition, JSONObject customData) {
    player.super(googleApiClient);
    this.z = player;
    this.v = item;
    this.w = insertBeforeItemId;
    this.x = playPosition;
    this.y = customData;
  }

  @Override
  public void a(zzct response) {
    // The single item is wrapped in a one-element array to match zzbd's array form. The play
    // position fills the sixth slot, where zzbd passes -1L.
    this.z.b.a(s, new MediaQueueItem[] { v }, w, 0, 0, x, y);
  }
}
