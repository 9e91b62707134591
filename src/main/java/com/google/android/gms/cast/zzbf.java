/*
 * Forwards items to update, together with custom data, to the player's b field.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbf extends RemoteMediaPlayer.zzb {
  public RemoteMediaPlayer x;
  public MediaQueueItem[] v;
  public JSONObject w;

  public zzbf(RemoteMediaPlayer player, GoogleApiClient googleApiClient,
      MediaQueueItem[] itemsToUpdate, JSONObject customData) {
    player.super(googleApiClient);
    this.x = player;
    this.v = itemsToUpdate;
    this.w = customData;
  }

  @Override
  public void a(zzct response) {
    // The items sit in the fourth slot of the seven-argument form shared with zzbi, zzbj, zzbl and
    // zzbn. The other slots are fixed at 0, -1L, 0 and null.
    this.x.b.a(s, 0, -1L, v, 0, null, w);
  }
}
