/*
 * Stand-in for a DLNA/UPnP media renderer on the network, on 127.0.0.1 for the tests: an HTTP server with
 * the device description (a MediaRenderer:1 root device), the AVTransport:1 and RenderingControl:1 service
 * descriptions and their SOAP control URLs, answering the actions dlna.DlnaMediaController sends
 * (SetAVTransportURI, Play, Pause, Stop, Seek, GetMediaInfo, GetPositionInfo, GetTransportInfo, GetVolume,
 * SetVolume) and keeping the state they change. It sends no SSDP: searchReply() is the unicast answer a
 * renderer gives to an M-SEARCH, for the test to hand to the control point.
 */
package com.belnolio.mycloudplayer.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Use: {@code DlnaRenderer r = new DlnaRenderer("Living room"); r.start(); … r.searchReply() … r.calls … r.stop();} */
public class DlnaRenderer {
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String[][] AVT_ACTIONS = {
            {"SetAVTransportURI", "InstanceID", "CurrentURI", "CurrentURIMetaData"},
            {"Play", "InstanceID", "Speed"}, {"Pause", "InstanceID"}, {"Stop", "InstanceID"},
            {"Seek", "InstanceID", "Unit", "Target"},
            {"GetMediaInfo", "InstanceID", "out:NrTracks", "out:MediaDuration", "out:CurrentURI"},
            {"GetPositionInfo", "InstanceID", "out:Track", "out:TrackURI", "out:RelTime"},
            {"GetTransportInfo", "InstanceID", "out:CurrentTransportState", "out:CurrentTransportStatus", "out:CurrentSpeed"}};
    private static final String[][] RC_ACTIONS = {
            {"GetVolume", "InstanceID", "Channel", "out:CurrentVolume"},
            {"SetVolume", "InstanceID", "Channel", "DesiredVolume"}};
    private static final Pattern ARG = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

    public final String name, udn = "uuid:5f1c0d2e-0000-4000-8000-00000000d1a0";
    /** Each action received, as "Action" followed by its arguments "name=value" (metadata left out). */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public volatile String uri = "", state = "NO_MEDIA_PRESENT", relTime = "00:00:00";
    public volatile int volume = 30;
    private HttpServer http;

    public DlnaRenderer(String name) { this.name = name; }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String getBaseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The reply to an M-SEARCH for root devices (the bytes of the UDP answer). */
    public byte[] searchReply() {
        return ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + getBaseUrl() + "/description.xml\r\n"
                + "SERVER: Linux/5 UPnP/1.0 StandIn/1\r\nST: upnp:rootdevice\r\nUSN: " + udn + "::upnp:rootdevice\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), out;
        if (path.equals("/description.xml")) out = description();
        else if (path.equals("/avt.xml")) out = scpd(AVT_ACTIONS);
        else if (path.equals("/rc.xml")) out = scpd(RC_ACTIONS);
        else if (path.equals("/avt/control") || path.equals("/rc/control")) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
            String soapAction = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
            out = control(path.startsWith("/avt") ? AVT : RC, soapAction.substring(soapAction.indexOf('#') + 1),
                    bo.toString("UTF-8"));
        } else out = null;
        byte[] data = out == null ? new byte[0] : out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        // An unknown path gets an empty 404, and so does an action that control() does not know,
        // whereas a UPnP device answers an unknown action with HTTP 500 and a SOAP fault carrying
        // a UPnP error code.
        ex.sendResponseHeaders(out == null ? 404 : 200, data.length == 0 ? -1 : data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    private synchronized String control(String service, String action, String body) {
        Map<String, String> in = new LinkedHashMap<>();
        Matcher m = ARG.matcher(body);
        while (m.find()) in.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
        StringBuilder c = new StringBuilder(action);
        for (Map.Entry<String, String> e : in.entrySet())
            if (!e.getKey().equals("CurrentURIMetaData")) c.append(' ').append(e.getKey()).append('=').append(e.getValue());
        calls.add(c.toString());
        Map<String, String> res = new LinkedHashMap<>();
        switch (action) {
            case "SetAVTransportURI": uri = in.get("CurrentURI"); state = "STOPPED"; relTime = "00:00:00"; break;
            case "Play": state = "PLAYING"; break;
            case "Pause": state = "PAUSED_PLAYBACK"; break;
            case "Stop": state = uri.length() > 0 ? "STOPPED" : "NO_MEDIA_PRESENT"; break;
            // RelTime takes Target whatever Unit says, so a seek by track number also sets RelTime
            // to that number, unlike a renderer, which reads Target according to Unit.
            case "Seek": relTime = in.get("Target"); break;
            case "GetMediaInfo": res.put("NrTracks", uri.length() > 0 ? "1" : "0"); res.put("MediaDuration", "00:00:00"); res.put("CurrentURI", uri); break;
            case "GetPositionInfo": res.put("Track", "1"); res.put("TrackURI", uri); res.put("RelTime", relTime); break;
            case "GetTransportInfo": res.put("CurrentTransportState", state); res.put("CurrentTransportStatus", "OK"); res.put("CurrentSpeed", "1"); break;
            case "GetVolume": res.put("CurrentVolume", "" + volume); break;
            case "SetVolume": volume = Integer.parseInt(in.get("DesiredVolume")); break;
            default: return null;
        }
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\"" + service + "\">");
        for (Map.Entry<String, String> e : res.entrySet()) s.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
        return s.append("</u:").append(action).append("Response></s:Body></s:Envelope>").toString();
    }

    private String description() {
        String base = getBaseUrl();
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + name + "</friendlyName>"
                + "<manufacturer>StandIn</manufacturer><modelName>Renderer</modelName><UDN>" + udn + "</UDN><serviceList>"
                + service(AVT, "urn:upnp-org:serviceId:AVTransport", base + "/avt")
                + service(RC, "urn:upnp-org:serviceId:RenderingControl", base + "/rc")
                + "</serviceList></device></root>";
    }

    private static String service(String type, String id, String url) {
        // The eventSubURL is advertised, but handle() serves nothing there, so a subscription gets
        // 404, whereas a UPnP device accepts event subscriptions at that URL.
        return "<service><serviceType>" + type + "</serviceType><serviceId>" + id + "</serviceId><SCPDURL>" + url + ".xml</SCPDURL>"
                + "<controlURL>" + url + "/control</controlURL><eventSubURL>" + url + "/event</eventSubURL></service>";
    }

    private static String scpd(String[][] actions) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        for (String[] a : actions) {
            s.append("<action><name>").append(a[0]).append("</name><argumentList>");
            for (int i = 1; i < a.length; i++) {
                boolean out = a[i].startsWith("out:");
                String n = out ? a[i].substring(4) : a[i];
                s.append("<argument><name>").append(n).append("</name><direction>").append(out ? "out" : "in")
                        .append("</direction><relatedStateVariable>A_ARG_TYPE_").append(n).append("</relatedStateVariable></argument>");
            }
            s.append("</argumentList></action>");
        }
        // The serviceStateTable is left empty although each argument names an A_ARG_TYPE_
        // variable, whereas a UPnP service description declares every related state variable
        // there.
        return s.append("</actionList><serviceStateTable/></scpd>").toString();
    }
}
