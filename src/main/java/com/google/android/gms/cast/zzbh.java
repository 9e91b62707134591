package com.google.android.gms.cast;

import com.google.android.gms.internal.cast.zzct;

import org.json.JSONObject;

/**
 * Reorders items v so they sit before item id w.
 */
public final class zzbh extends RemoteMediaPlayer.zzb {
  public RemoteMediaPlayer y;
  public int[] v;
  public int w;
  public JSONObject x;

  protected zzbh() {
    super(null);
  }

  @Override
  public void a(zzct response) {
    // The ids, the anchor and the custom data are forwarded unchanged.
    this.y.b.a(s, v, w, x);
  }
}
