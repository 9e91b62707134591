/*
 * Stand-in for a Kodi/XBMC media centre's JSON-RPC interface over HTTP (POST /jsonrpc), on 127.0.0.1 for
 * the tests: it answers the calls utils.XbmcHelper makes (JSONRPC.Version, Player.GetActivePlayers,
 * Player.Stop/PlayPause/Seek/GoTo, Playlist.GetPlaylists/Clear/Add (a batch), Player.Open,
 * Application.SetVolume/GetProperties) and keeps what they change: the playlist, the open player, the volume.
 */
package com.belnolio.mycloudplayer.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Use: {@code KodiServer k = new KodiServer(); k.start(); … k.getPort() … k.calls … k.stop();} */
public class KodiServer {
    /** Each call received, as "method params" (params as JSON, "" when none), in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** Files added to the audio playlist. */
    public final List<String> playlist = Collections.synchronizedList(new ArrayList<String>());
    public volatile int volume = 50;
    public volatile boolean playerOpen, paused;
    private HttpServer http;

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/jsonrpc", this::handle);
        http.start();
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
        String body = bo.toString("UTF-8").trim(), out;
        try {
            if (body.startsWith("[")) {
                JSONArray batch = new JSONArray(body), res = new JSONArray();
                for (int i = 0; i < batch.length(); i++) res.put(answer(batch.getJSONObject(i)));
                out = res.toString();
            } else out = answer(new JSONObject(body)).toString();
        } catch (Exception e) {
            out = "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32700,\"message\":\"Parse error\"},\"id\":null}";
        }
        byte[] data = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    private JSONObject answer(JSONObject req) throws Exception {
        String method = req.optString("method");
        JSONObject p = req.optJSONObject("params");
        calls.add(method + " " + (p == null ? "" : p.toString()));
        Object result = "OK";
        switch (method) {
            case "JSONRPC.Version":
                result = new JSONObject().put("version", new JSONObject().put("major", 12).put("minor", 4).put("patch", 0));
                break;
            case "Player.GetActivePlayers":
                result = playerOpen ? new JSONArray().put(new JSONObject().put("playerid", 0).put("type", "audio")) : new JSONArray();
                break;
            case "Player.Stop":
                playerOpen = false;
                break;
            case "Player.PlayPause":
                paused = !paused;
                result = new JSONObject().put("speed", paused ? 0 : 1);
                break;
            case "Playlist.GetPlaylists":
                result = new JSONArray().put(new JSONObject().put("playlistid", 0).put("type", "audio"))
                        .put(new JSONObject().put("playlistid", 1).put("type", "video"));
                break;
            case "Playlist.Clear":
                if (p != null && p.optInt("playlistid") == 0) playlist.clear();
                break;
            case "Playlist.Add":
                // Only item.file is read and playlistid is ignored, so an add to the video
                // playlist lands in this list too, while Kodi adds to the playlist that playlistid
                // names.
                playlist.add(p.getJSONObject("item").getString("file"));
                break;
            case "Player.Open":
                playerOpen = true;
                paused = false;
                break;
            case "Application.SetVolume":
                // Kodi also accepts a string volume such as increment, but here getInt throws on
                // it, and handle() then answers the whole request with the parse error.
                volume = p.getInt("volume");
                result = volume;
                break;
            case "Application.GetProperties":
                result = new JSONObject().put("volume", volume);
                break;
            case "Player.Seek":
            // Seek and GoTo change no state and answer OK whatever the player or target, unlike
            // Kodi, which moves playback.
            case "Player.GoTo":
                break;
            default:
                return new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id"))
                        .put("error", new JSONObject().put("code", -32601).put("message", "Method not found."));
        }
        return new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id")).put("result", result);
    }
}
