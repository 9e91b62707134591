/*
 * Rebuilds a zzbz from a parcel by mapping field ids 2 to 5 onto url, protocol, initial time and
 * the last string, in the same order writeToParcel uses.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * An implementation of {@link Parcelable.Creator} for {@link zzbz}.
 */
public final class zzca implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel in) {
    String url = null;
    int protocol = 0;
    int initialTime = 0;
    String customUrl = null;
    // The returned value bounds the loop. Fields absent from the parcel stay null or 0.
    int position = SafeParcelReader.a(in);
    while (in.dataPosition() < position) {
      int param = in.readInt();
      switch (0xffff & param) {
        case 2:
          url = SafeParcelReader.i(in, param);
          break;
        case 3:
          protocol = SafeParcelReader.q(in, param);
          break;
        case 4:
          // Ids 3 and 4 both fill ints, so a swapped case would still compile but would exchange
          // protocol and initial time.
          initialTime = SafeParcelReader.q(in, param);
          break;
        case 5:
          customUrl = SafeParcelReader.i(in, param);
          break;
        default:
          SafeParcelReader.u(in, param);
      }
    }
    SafeParcelReader.l(in, position);
    return new zzbz(url, protocol, initialTime, customUrl);
  }

  @Override
  public final Object[] newArray(int size) {
    return new zzbz[size];
  }
}
