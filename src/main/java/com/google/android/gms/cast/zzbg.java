/*
 * Forwards an int array of item ids to remove, plus custom data, to the player's b field in a
 * three-argument call with s first.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbg extends RemoteMediaPlayer.zzb {
  public RemoteMediaPlayer x;
  public int[] v;
  public JSONObject w;

  public zzbg(RemoteMediaPlayer player, GoogleApiClient googleApiClient, int[] itemIdsToRemove,
      JSONObject customData) {
    player.super(googleApiClient);
    this.x = player;
    this.v = itemIdsToRemove;
    this.w = customData;
  }

  @Override
  public void a(zzct response) {
    // zzbm makes this same call, with the ids in a one-element array.
    this.x.b.a(s, v, w);
  }
}
