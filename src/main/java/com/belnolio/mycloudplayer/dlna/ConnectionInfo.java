package com.belnolio.mycloudplayer.dlna;

/**
 * Plain holder for one UPnP ConnectionManager connection (element of ConnectionInfoList), the
 * counterpart of AVTransportInfo: connection id, the AVTransport and RenderingControl instances
 * it uses, and its protocol info; defaults are id 0 and empty strings, never null.
 */
public class ConnectionInfo {
    public int id;
    public int avTransportId;
    public int rcsId;
    public String protocolInfo = "";
    /**
     * status has no getter; it is read and set directly.
     */
    public String status = "";

    public ConnectionInfo() {
    }

    public ConnectionInfo(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }

    public String getProtocolInfo() {
        return protocolInfo;
    }
}
