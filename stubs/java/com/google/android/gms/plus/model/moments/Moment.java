// Stand-in for Google+'s Moment (not served by any registry): only the members this app calls.
package com.google.android.gms.plus.model.moments;

public interface Moment {
    Moment freeze();

    String getId();

    String getStartDate();

    ItemScope getTarget();

    String getType();
}
