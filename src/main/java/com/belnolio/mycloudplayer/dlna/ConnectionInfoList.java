/*
 * Untyped Vector whose accessor casts element n to ConnectionInfo; other element types throw
 * ClassCastException.
 */
package com.belnolio.mycloudplayer.dlna;

import java.util.Vector;

@SuppressWarnings({"rawtypes"})
public class ConnectionInfoList extends Vector {

    public ConnectionInfoList() {
    }

    public ConnectionInfo getConnectionInfo(int n) {
        return (ConnectionInfo) get(n);
    }
}
