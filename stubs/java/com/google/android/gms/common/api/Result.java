// Stand-in for Google Play services' Result (not served by any registry): only the members this app calls.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
