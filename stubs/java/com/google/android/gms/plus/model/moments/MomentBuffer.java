// Stand-in for Google+'s MomentBuffer (not served by any registry): a closable list of moments.
package com.google.android.gms.plus.model.moments;

import java.util.ArrayList;
import java.util.List;

public final class MomentBuffer {
    private final List<Moment> moments;

    public MomentBuffer(List<Moment> moments) {
        this.moments = new ArrayList<Moment>(moments);
    }

    public int getCount() {
        return moments.size();
    }

    public Moment get(int position) {
        return moments.get(position);
    }

    public void close() {
        moments.clear();
    }
}
