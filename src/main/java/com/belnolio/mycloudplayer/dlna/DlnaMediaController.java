/*
 * Acts as a UPnP control point that drives one chosen media renderer. Callers set selectedDevice,
 * then the play, pause, stop, seek and volume methods each look up the renderer's AVTransport or
 * RenderingControl service, fill in an action's arguments and post it, waiting for the reply.
 * play(track) runs Stop, then SetAVTransportURI with a DIDL-Lite description of the track, then
 * Play. The query methods read the posted action's output arguments and either write the playback
 * flag into shared mcpVars state or return a parsed number. Discovery and event callbacks do no
 * more than log.
 */
package com.belnolio.mycloudplayer.dlna;

import android.text.TextUtils;

import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class DlnaMediaController  extends ControlPoint implements NotifyListener,SearchResponseListener, DeviceChangeListener , EventListener
{
    public static boolean isConnected = false;
    /**
     * Renderer that every public command targets; while it is null, each command returns false or
     * -1 and sends nothing.
     */
    public Device selectedDevice = null; 

    /**
     * Registers for all four listener kinds, so the ControlPoint base delivers discovery, search,
     * notify and event callbacks to this object.
     */
    public DlnaMediaController()
    {
    	addNotifyListener(this);
    	addDeviceChangeListener(this);
    	addSearchResponseListener(this);
    	addEventListener(this);
    }	

    @Override
    public void deviceAdded(Device dev)
    {
        String str = "device : " + dev.getFriendlyName() +  ":" + dev.getDeviceType();
        Utils.l(str);
    }

    @Override
    public void deviceRemoved(Device dev)
    {	
    }
    
    @Override
    public void eventNotifyReceived(String uuid, long seq, String varName, String value)
    {
        Utils.l("eventReceived:"+uuid+":"+seq+":"+varName+":"+value);
    }
	
    @Override
    public void deviceSearchResponseReceived(SSDPPacket packet)
    {
	}

	@Override
	public void deviceNotifyReceived(SSDPPacket packet) 
	{
	}

    /**
     * Loads the track's MP3 stream URL, with DIDL-Lite metadata, into AVTransport instance 0 of
     * dev. Returns false when the device, service or action is absent; otherwise it returns
     * whether posting the action succeeded.
     */
    private boolean setAVTransportURI(Device dev, JSONObject track )
    {
    	int n,sz;
    	boolean result;
    	
    	if ( dev == null )
    	   return false;
    	
    	
    	Service serv = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
    	
    	if ( serv == null )
    		return false;

    	// The same stream URL is sent as CurrentURI and also as the text of the res element in the
    	// metadata.
    	String uri = Sc.getStreamMp3Url(track);

    	Action act = serv.getAction("SetAVTransportURI");
    	if( act != null ) {
    		String metaData;

            try {
                // Title, creator, date and genre come from mcpVars.getCurrentTrack(), while id,
                // artwork, duration and URI come from the track argument. Each text value is
                // HTML-escaped so it cannot break the XML, and optString yields an empty string
                // for a missing key. The duration is formatted by Utils.milliSecondsToTimer with a
                // fixed .000 fraction appended.
                metaData = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:sec=\"http://www.sec.co.kr/\">\n" +
                    "    <item id=\""+ track.optString("id")+ "\" parentID=\"SoundCloud\" restricted=\"0\">\n" +
                    "       <dc:title >"+
            		TextUtils.htmlEncode(Sc.getTrackTitleText(mcpVars.getCurrentTrack())) +
                    "</dc:title>\n" +
                    "       <dc:creator >" +
                    TextUtils.htmlEncode(Sc.getUserDisplayText(mcpVars.getCurrentTrack())) +
                    "</dc:creator>\n" +
                    "       <upnp:class xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">object.item.audioItem.musicTrack</upnp:class>\n" +
                    "       <dc:date >" +
                    TextUtils.htmlEncode(mcpVars.getCurrentTrack().optString("created_at")) +
                    "</dc:date>\n" +
                    "       <upnp:genre >" +
                    TextUtils.htmlEncode(mcpVars.getCurrentTrack().optString("genre")) +
                    "</upnp:genre>\n" +
                    "       <upnp:albumArtURI >"+
                        TextUtils.htmlEncode(Sc.GetArtworkUrl(track, "")) +
                    "</upnp:albumArtURI>\n" +
                    "       <upnp:album></upnp:album>\n" +
                    "       <upnp:originalTrackNumber>1</upnp:originalTrackNumber>\n" +
                    "        <res duration=\""+ Utils.milliSecondsToTimer(track.optInt("duration"))+".000\" protocolInfo=\"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000\" sampleFrequency=\"44100\" bitsPerSample=\"16\" nrAudioChannels=\"2\" microsoft:codec=\"{00000055-0000-0010-8000-00AA00389B71}\" xmlns:microsoft=\"urn:schemas-microsoft-com:WMPNSS-1-0/\">" +
                    TextUtils.htmlEncode(uri) +
                    "</res>" +
                    "" +
                    "" +
                    "    </item>\n" +
                    "</DIDL-Lite>";
			} catch (Exception ex) {
				ex.printStackTrace();
				// If building the description throws, this placeholder is used instead, so the URI
				// is still sent.
				metaData = "NO METADATA";
			}		

	    	Utils.l("setAV:"+uri);
            // Instance 0 is the only AVTransport instance that any method here addresses.
            act.setArgumentValue("InstanceID","0");
    		act.setArgumentValue("CurrentURI",uri);
    		act.setArgumentValue("CurrentURIMetaData",metaData);
    		
    		// Posts the action and waits for the reply; the result is true only for a successful
    		// control response.
    		result = act.postControlAction();

    		if ( result == true ) {
    			ArgumentList argList = act.getOutputArgumentList();
      			sz = argList.size();
      			for ( n = 0; n < sz; n++ ){
      				Argument arg = argList.getArgument(n);
      				String str = "v:"+arg.getName() + ":" + arg.getValue();

            	}

    		}
    	} else {
    		return false;
    	}
       	
    	return result;	
    }
 
    /**
     * Posts Stop to instance 0; returns false when the device, service or action is missing or the
     * post fails.
     */
    private boolean stop(Device dev )
    {
     
    	if ( dev == null )
     	   return false;
     	
     	
     	Service serv = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
     	
     	if ( serv == null )
     		return false;

     	Action act = serv.getAction("Stop");
     	if( act != null ) {
            act.setArgumentValue("InstanceID","0");
     		return act.postControlAction();
     	} 
     	return false;
    }
    	  
    /**
     * Starts or resumes whatever URI the renderer already holds, at normal speed 1.
     */
    public boolean play()
    {
        if(selectedDevice == null) 
        	return false;
        
        Service serv = selectedDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
     	
     	if ( serv == null )
     		return false;

     	Action act = serv.getAction("Play");
     	
        if( act != null ) {
            act.setArgumentValue("InstanceID","0");
            act.setArgumentValue("Speed","1");
            return act.postControlAction();
        }
     	
     	return false;	
    }

    /**
     * A failed Stop is ignored, but a failed load returns false before Play is sent.
     */
    public boolean play(JSONObject track)
    {
        if(selectedDevice == null) 
        	return false;
        
        stop( selectedDevice );

        if ( setAVTransportURI( selectedDevice, track ) == false )
           	return false;
        
       	return play();  
    }
  
    /**
     * Lets callers stop the selected renderer without passing in a device.
     */
    public boolean stopMine()
    {
       if(selectedDevice == null) 
       	return false;
   
       return  stop(selectedDevice);
    }

    /**
     * Posts Pause to instance 0 of the selected renderer, with the same false results as stop when
     * something is missing.
     */
    public boolean pause()
    {
        if(selectedDevice == null) 
        	return false;
        
        Service serv = selectedDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
     	
     	if ( serv == null )
     		return false;

     	Action act = serv.getAction("Pause");
     	if( act != null ) {
            act.setArgumentValue("InstanceID","0");
     		return act.postControlAction(); 
     	}
     	
 	return false;	
    }
    
    /**
     * Seeks by relative time: localTime is passed through unchecked, so it must already be in a
     * time format the renderer accepts for REL_TIME.
     */
    public boolean seek(String localTime)
    {
        if(selectedDevice == null) 
        	return false;

        Service serv = selectedDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
     	
     	if ( serv == null )
     		return false;

     	Action act = serv.getAction("Seek");
     	if( act != null ) {
            act.setArgumentValue("InstanceID","0");
     		act.setArgumentValue("Unit","REL_TIME"); 
	    	act.setArgumentValue("Target",localTime);
	    	return act.postControlAction();
      	}
     	
 	return false;	
    }
    
    /**
     * Posts GetMediaInfo and copies any CurrentTransportState output into mcpVars.isPlaying.
     * Callers get the result only through that flag, because the returned int is -1 on every path.
     */
    public int getMediaInfo()
    {
    	int n,sz;
    	 
        if(selectedDevice == null) 
        	return -1;

        Service serv = selectedDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
     	
     	if ( serv == null )
     		return -1;

     	Action act = serv.getAction("GetMediaInfo");

     	if( act != null ) {
            act.setArgumentValue("InstanceID","0");
     		boolean ret = act.postControlAction(); 
     		
     		if ( ret ) {
     			ArgumentList argList = act.getOutputArgumentList();
      			sz = argList.size();
      			for ( n = 0; n < sz; n++ ){
      				Argument arg = argList.getArgument(n);
	      			String varName = arg.getName();
		    	    String varValue = arg.getValue();
		    	    
		    	    if ( "CurrentTransportState".equals(varName) ){
		    	    	// Any state other than exactly PLAYING, such as STOPPED or
		    	    	// PAUSED_PLAYBACK, sets the flag to false.
		    	    	mcpVars.isPlaying = ("PLAYING".equals(varValue))? true : false;
		    	    	
		    	    }
            	}

     		}
     		Utils.l("ret:"+ret);
         }
     	return -1;	
    }

    /**
     * Returns the renderer's elapsed time in milliseconds, parsed from the RelTime output of
     * GetPositionInfo. Returns -1 when there is no device, service, action, successful reply or
     * parsable RelTime.
     */
    public int getPosition()
    {
    	int n,sz;
    	 
        if(selectedDevice == null) 
        	return -1;

        Service serv = selectedDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
     	
     	if ( serv == null )
     		return -1;

     	Action act = serv.getAction("GetPositionInfo");

     	if( act != null ) {
            act.setArgumentValue("InstanceID","0");
     		boolean ret = act.postControlAction(); 
     		
     		if ( ret ) {
     			ArgumentList argList = act.getOutputArgumentList();
      			sz = argList.size();
      			for ( n = 0; n < sz; n++ ){
      				Argument arg = argList.getArgument(n);
	      			String varName = arg.getName();
		    	    String varValue = arg.getValue();
		    	    
		    	    if ( "RelTime".equals(varName) ){
		    	       try {
		    	    	   // RelTime is formatted as H:MM:SS, with one or more hour digits
		    	    	   String[] hms = varValue.split(":");
		    	    	   // Example: 1:02:03.5 gives (1*3600 + 2*60 + 3) * 1000 = 3723000, since
		    	    	   // the int cast drops the fractional seconds. A value with fewer than
		    	    	   // three parts is skipped.
		    	    	   if ( hms.length >= 3 )
		    	    	     return (Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + (int) Double.parseDouble(hms[2]) ) * 1000;
		    	       } catch ( NumberFormatException e ) {
		    	         // A malformed number is logged and the loop goes on, so the method ends
		    	         // at -1 unless a later argument parses.
		    	         e.printStackTrace();	
		    	       }
		    	    }
            	}
     			
     		}
     		Utils.l("ret:"+ret);
         }
     	
     	return -1;	
    }

    /**
     * Reads the Master channel CurrentVolume from RenderingControl, or -1 when it is unavailable;
     * a non-integer value is not caught here, so the NumberFormatException leaves the method.
     */
    public int getVolume()
    {
    	int n,sz;
    	 
        if(selectedDevice == null) 
        	return -1;

        Service serv = selectedDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
     	
     	if ( serv == null )
     		return -1;

     	Action act = serv.getAction("GetVolume");

     	if( act != null ) {
            act.setArgumentValue("InstanceID","0");
	    	act.setArgumentValue("Channel","Master"); 
     		boolean ret = act.postControlAction(); 
     		
     		if ( ret ) {
     			ArgumentList argList = act.getOutputArgumentList();
      			sz = argList.size();
      			for ( n = 0; n < sz; n++ ){
      				Argument arg = argList.getArgument(n);
	      			String varName = arg.getName();
		    	    String varValue = arg.getValue();
		    	    
		    	    if ( "CurrentVolume".equals(varName) ){
		    	    	return(Integer.parseInt(varValue));
		    	    }
            	}		

     		}
     		Utils.l("ret:"+ret);
         }
     	
     	return -1;	
    }
    
    /**
     * Sends level to the Master channel without clamping it; the valid range is whatever the
     * renderer's RenderingControl accepts.
     */
    public boolean setVolume(int level)
    {
        if(selectedDevice == null) 
        	return false;

        Service serv = selectedDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
     	
     	if ( serv == null )
     		return false;

     	Action act = serv.getAction("SetVolume");

     	if( act != null ) {
            act.setArgumentValue("InstanceID","0");
	    	act.setArgumentValue("Channel","Master"); 
	    	act.setArgumentValue("DesiredVolume",level);
     		boolean ret = act.postControlAction(); 
     		Utils.l("ret:"+level+":"+ret);
     		return ret;	
      	}
     	return false;	
    }
    
    /**
     * Makes the same isPlaying update as getMediaInfo, but through GetTransportInfo; it also
     * returns -1 on every path.
     */
    public int getStatus()
    {
    	int n,sz;
    	 
        if(selectedDevice == null) 
        	return -1;

        Service serv = selectedDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
     	
     	if ( serv == null )
     		return -1;

     	Action act = serv.getAction("GetTransportInfo");

     	if( act != null ) {
            act.setArgumentValue("InstanceID","0");
     		boolean ret = act.postControlAction(); 
     		
     		if ( ret ) {
     			ArgumentList argList = act.getOutputArgumentList();
      			sz = argList.size();
      			for ( n = 0; n < sz; n++ ){
      				Argument arg = argList.getArgument(n);
	      			String varName = arg.getName();
		    	    String varValue = arg.getValue();
		    	    
		    	    if ( "CurrentTransportState".equals(varName) ){
		    	    	mcpVars.isPlaying = ("PLAYING".equals(varValue))? true : false;
		    	    }
            	}

     		}
     		Utils.l("ret:"+ret);
         }
     	return -1;	
    }    
    
}
