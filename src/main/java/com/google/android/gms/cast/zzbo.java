/*
 * Moves one queue item to a target index. It turns that index into an insert-before item id and
 * then sends a reorder call shaped like zzbh's.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.cast.zzct;

import java.util.Locale;

import org.json.JSONObject;

public final class zzbo extends RemoteMediaPlayer.zzb {
  public RemoteMediaPlayer y;
  public int v;
  public int w;
  public JSONObject x;

  public zzbo(RemoteMediaPlayer player, GoogleApiClient googleApiClient, int itemId, int newIndex,
      JSONObject customData) {
    player.super(googleApiClient);
    this.y = player;
    this.v = itemId;
    this.w = newIndex;
    this.x = customData;
  }

  @Override
  public void a(zzct response) {
    // The returned value is treated as the item's current position, and -1 ends the request with
    // status code 0.
    int index = RemoteMediaPlayer.a(y, v);
    if (index == -1) {
      a(a(new Status(0)));
      return;
    }
    // A negative target ends with status 2001 and the formatted message, and nothing is sent.
    if (w < 0) {
      a(a(new Status(2001,
          String.format(Locale.ROOT, "Invalid request: Invalid newIndex %d.", w))));
      return;
    }
    // A move to the item's current position completes at once with code 0.
    if (index == w) {
      a(a(new Status(0)));
      return;
    }
    // When moving forward, the item is inserted before the one following the target position.
    int newMoveInIndex = w > index ? w + 1 : w;
    // With the item at 1 and w = 3, the lookup uses index 4. With w = 0 it uses index 0.
    MediaQueueItem item = y.c().n(newMoveInIndex);
    // When no item comes back, 0 is sent as the insert-before id.
    int insertBeforeItemId = item != null ? item.l() : 0;
    this.y.b.a(s, new int[] { v }, insertBeforeItemId, x);
  }
}
