/*
 * Parcelable value holding a url, a protocol type, an initial time and an HLS segment format
 * string. It compares and hashes on all four fields and exports them as JSON. writeToParcel and
 * the zzca creator must agree on field ids 2 to 5 and their types, or a round trip would put
 * values in the wrong fields.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.VisibleForTesting;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.internal.cast.zzda;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class zzbz extends AbstractSafeParcelable {
  public static final Parcelable.Creator<zzbz> CREATOR = new zzca();

  public final String a;

  public final int b;

  public final int c;

  public final String d;

  @SafeParcelable.Constructor
  public zzbz(String url, int protocol, int initialTime, @HlsSegmentFormat String customUrl) {
    this.a = url;
    this.b = protocol;
    this.c = initialTime;
    this.d = customUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof zzbz)) {
      return false;
    }
    zzbz other = (zzbz) o;
    // Two instances are equal only when zzda.a accepts each of the four field pairs.
    return zzda.a(a, other.a) && zzda.a(b, other.b)
        && zzda.a(c, other.c)
        && zzda.a(other.d, d);
  }

  @VisibleForTesting
  @Override
  public int hashCode() {
    // The int fields are boxed into the array. Equal field values therefore give equal hashes,
    // which keeps hashCode consistent with equals.
    return Arrays.hashCode(new Object[] {a, b, c, d});
  }

  public JSONObject j() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    // org.json's put removes the key when the value is null, so a null url or d leaves that key
    // out of the result.
    jsonObject.put("url", a);
    jsonObject.put("protocolType", b);
    jsonObject.put("initialTime", c);
    // d is written under the hlsSegmentFormat key, matching its annotation.
    jsonObject.put("hlsSegmentFormat", d);
    return jsonObject;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The value from the first call is handed to the closing call, so the two calls bracket the
    // four field writes.
    int i = SafeParcelWriter.a(out);
    SafeParcelWriter.a(out, 2, this.a, false);
    SafeParcelWriter.a(out, 3, b);
    SafeParcelWriter.a(out, 4, c);
    SafeParcelWriter.a(out, 5, d, false);
    SafeParcelWriter.b(out, i);
  }
}
