package com.google.android.gms.cast;

import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

/**
 * Request that sets stream mute to v.
 */
public final class zzbu extends RemoteMediaPlayer.zzb {
  public RemoteMediaPlayer x;
  public boolean v;
  public JSONObject w;

  protected zzbu() {
    super(null);
  }

  @Override
  public void a(zzct response) {
    // The flag and custom data are forwarded unchanged.
    this.x.b.a(s, v, w);
  }
}
