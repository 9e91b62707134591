/*
 * Untyped Vector whose accessor casts element n to AVTransportInfo; other element types throw
 * ClassCastException.
 */
package com.belnolio.mycloudplayer.dlna;

import java.util.Vector;

@SuppressWarnings({"rawtypes"})
public class AVTransportInfoList extends Vector {

    public AVTransportInfoList() {
    }

    public AVTransportInfo getAVTransportInfo(int n) {
        return (AVTransportInfo) get(n);
    }
}
