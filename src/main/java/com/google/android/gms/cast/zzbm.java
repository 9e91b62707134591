/*
 * Removes one queue item by id after first checking the id through RemoteMediaPlayer.a.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbm extends RemoteMediaPlayer.zzb {
  public RemoteMediaPlayer x;
  public int v;
  public JSONObject w;

  public zzbm(RemoteMediaPlayer player, GoogleApiClient googleApiClient, int itemId,
      JSONObject customData) {
    player.super(googleApiClient);
    this.x = player;
    this.v = itemId;
    this.w = customData;
  }

  @Override
  public void a(zzct response) {
    // A result of -1 finishes the request locally with a Status of code 0 and sends nothing.
    if (RemoteMediaPlayer.a(x, v) == -1) {
      a(a(new Status(0)));
      return;
    }
    // The single id is wrapped in an array so that the call matches zzbg's.
    this.x.b.a(s, new int[] { v }, w);
  }
}
