/*
 * Forwards item ids to reorder, the id to insert them before and custom data to the player's b
 * field.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbh extends RemoteMediaPlayer.zzb {
  public RemoteMediaPlayer y;
  public int[] v;
  public int w;
  public JSONObject x;

  public zzbh(RemoteMediaPlayer player, GoogleApiClient googleApiClient, int[] itemIdsToReorder,
      int insertBeforeItemId, JSONObject customData) {
    player.super(googleApiClient);
    this.y = player;
    this.v = itemIdsToReorder;
    this.w = insertBeforeItemId;
    this.x = customData;
  }

  @Override
  public void a(zzct response) {
    // zzbo reaches this same four-argument call after working out the insert-before id from a
    // target index.
    this.y.b.a(s, v, w, x);
  }
}
