/*
 * Rebuilds an AdBreakStatus from a parcel. Each header's low 16 bits select one of five locals,
 * and once the loop reaches its end bound the locals go to the constructor.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * An implementation of {@link Parcelable.Creator} for {@link AdBreakStatus}.
 */
public final class zzc implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel in) {
    long playbackPosition = 0;
    long playbackDuration = 0;
    String breakId = null;
    String breakClipId = null;
    long whenSkippable = 0;
    // The returned value bounds the loop. Absent fields keep the 0 or null defaults set above.
    int position = SafeParcelReader.a(in);
    while (in.dataPosition() < position) {
      int param = in.readInt();
      // The id order differs from AdBreakInfo's: id 3 here is the duration and id 4 the break id,
      // while AdBreakInfo reads its break id from 3. Each id is matched against its own class
      // only.
      switch (0xffff & param) {
        case 2:
          playbackPosition = SafeParcelReader.s(in, param);
          break;
        case 3:
          playbackDuration = SafeParcelReader.s(in, param);
          break;
        case 4:
          breakId = SafeParcelReader.i(in, param);
          break;
        case 5:
          breakClipId = SafeParcelReader.i(in, param);
          break;
        case 6:
          whenSkippable = SafeParcelReader.s(in, param);
          break;
        default:
          SafeParcelReader.u(in, param);
      }
    }
    SafeParcelReader.l(in, position);
    return new AdBreakStatus(playbackPosition, playbackDuration, breakId, breakClipId, whenSkippable);
  }

  @Override
  public final Object[] newArray(int size) {
    return new AdBreakStatus[size];
  }
}
