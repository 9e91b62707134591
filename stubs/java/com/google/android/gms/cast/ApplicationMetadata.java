// Stand-in for the Cast SDK's ApplicationMetadata (not served by any registry): only a type in a callback signature here.
package com.google.android.gms.cast;

public final class ApplicationMetadata {
    private ApplicationMetadata() {
    }
}
