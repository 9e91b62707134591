// Stand-in for Google+'s ItemScope (not served by any registry): only the members this app calls.
package com.google.android.gms.plus.model.moments;

public interface ItemScope {
    String getName();

    String getUrl();
}
