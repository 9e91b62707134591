/*
 * Sends an item id and a play position to the player's b field after the same -1 check as zzbm.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbn extends RemoteMediaPlayer.zzb {
  public RemoteMediaPlayer y;
  public int v;
  public long w;
  public JSONObject x;

  public zzbn(RemoteMediaPlayer player, GoogleApiClient googleApiClient, int itemId,
      long playPosition, JSONObject customData) {
    player.super(googleApiClient);
    this.y = player;
    this.v = itemId;
    this.w = playPosition;
    this.x = customData;
  }

  @Override
  public void a(zzct response) {
    // On -1 the request completes with status code 0 without reaching b.
    if (RemoteMediaPlayer.a(y, v) == -1) {
      a(a(new Status(0)));
      return;
    }
    // The item id and play position take the first two slots of the seven-argument form, where
    // zzbf and zzbi pass 0 and -1L.
    this.y.b.a(s, v, w, null, 0, null, x);
  }
}
