/*
 * Loads a MediaInfo on the player with a MediaLoadOptions built from the autoplay flag, start
 * position, active track ids and custom data.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

public final class zzbk extends RemoteMediaPlayer.zzb {
  public final boolean v;
  public final long w;
  public final long[] x;
  public final JSONObject y;
  public final MediaInfo z;
  public final RemoteMediaPlayer A;

  public zzbk(RemoteMediaPlayer player, GoogleApiClient googleApiClient,
      boolean autoplay, long position, long[] activeTrackIds, JSONObject customData, MediaInfo media) {
    player.super(googleApiClient);
    this.A = player;
    this.v = autoplay;
    this.w = position;
    this.x = activeTrackIds;
    this.y = customData;
    this.z = media;
  }

  @Override
  public void a(zzct response) {
    // Building the options and sending them both happen while holding the monitor of the player's
    // a field. Other code that locks on that field cannot interleave with this call.
    synchronized (A.a) {
      // The four values enter the builder chain in constructor-argument order, and the final a()
      // yields the options.
      MediaLoadOptions options = new MediaLoadOptions.Builder()
                .a(v).a(w).a(x).a(y).a();
      this.A.b.a(s, z, null, options);
    }
  }
}
