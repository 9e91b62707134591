/*
 * Holds one AVTransport instance's ID, URI and URI metadata in public fields, with getters and
 * setters.
 */
package com.belnolio.mycloudplayer.dlna;

public class AVTransportInfo {
    public int instanceID;
    public String uri;
    public String uriMetaData;

    /**
     * Starts at instance 0 with empty strings, so the getters return null only after a setter is
     * given null.
     */
    public AVTransportInfo()
    {
    	setInstanceID(0);
    	setURI("");
    	setURIMetaData("");
    }
    
    public int getInstanceID() {
        return instanceID;
    }

    public String getURI() {
        return uri;
    }

    public String getURIMetaData() {
        return uriMetaData;
    }

    public void setInstanceID(int Id) {
    	instanceID = Id;
    }

    public void setURI(String value) {
    	uri = value;
    }

    public void setURIMetaData(String value) {
    	uriMetaData = value;
    }
}
