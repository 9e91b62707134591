/*
 * Request object holding a player and a TextTrackStyle, which a(zzct) forwards with the inherited
 * s to the player's b field.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.cast.zzct;

public final class zzbb extends RemoteMediaPlayer.zzb {
  public final RemoteMediaPlayer w;
  public final TextTrackStyle v;

  public zzbb(RemoteMediaPlayer player, GoogleApiClient googleApiClient,
      TextTrackStyle textStyle) {
    // The qualified super call makes player the enclosing instance of the inner zzb superclass.
    player.super(googleApiClient);
    this.w = player;
    this.v = textStyle;
  }

  @Override
  public void a(zzct response) {
    this.w.b.a(s, v);
  }
}
