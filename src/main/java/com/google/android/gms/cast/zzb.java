/*
 * Rebuilds an AdBreakInfo from a parcel. Each field header read in the loop selects, by its low 16
 * bits, which local to fill, and the six locals go to the constructor once the loop ends.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * An implementation of {@link Parcelable.Creator} for {@link AdBreakInfo}.
 */
public final class zzb implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel in) {
    long playbackPosition = 0;
    String breakId = null;
    long playbackDuration = 0;
    boolean isEmbedded = false;
    String[] breakClipIds = null;
    boolean isWatched = false;
    // The returned value is the loop's end bound. Fields absent from the parcel keep the zero,
    // false or null defaults set above.
    int position = SafeParcelReader.a(in);
    while (in.dataPosition() < position) {
      int param = in.readInt();
      // Ids 2 and 4 both fill longs, and 5 and 7 both fill booleans, so swapping two of these
      // cases would still compile but would mix up the values.
      switch (0xffff & param) {
        case 2:
          playbackPosition = SafeParcelReader.s(in, param);
          break;
        case 3:
          breakId = SafeParcelReader.i(in, param);
          break;
        case 4:
          playbackDuration = SafeParcelReader.s(in, param);
          break;
        case 5:
          isEmbedded = SafeParcelReader.m(in, param);
          break;
        case 6:
          breakClipIds = SafeParcelReader.j(in, param);
          break;
        case 7:
          isWatched = SafeParcelReader.m(in, param);
          break;
        default:
          SafeParcelReader.u(in, param);
      }
    }
    SafeParcelReader.l(in, position);
    return new AdBreakInfo(playbackPosition, breakId, playbackDuration, isEmbedded, breakClipIds,
        isWatched);
  }

  @Override
  public final Object[] newArray(int size) {
    return new AdBreakInfo[size];
  }
}
