/*
 * Stand-in for the cloud audio service's web API and the app's own backend: a small working replacement
 * on 127.0.0.1 for tests and the start. Data comes from a JSON file (stubs/data/cloud.json); likes, reposts,
 * follows, comments, sets, group contributions, messages, app playlists, stations and play history change
 * its in-memory state. Stream URLs answer with a short generated WAV tone, artwork URLs with a small PNG.
 */
package com.belnolio.mycloudplayer.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Use: {@code ScServer s = new ScServer(new File("stubs/data/cloud.json"), "a-token"); String base = s.start(); … s.stop();}
 * The OAuth token (query oauth_token or header "Authorization: OAuth|Bearer …") is the constructor's or one from
 * {@link #getToken()} or GET /connect?redirect_uri=… (redirects to …#access_token=…); it stands for the data's "me".
 * /me…, every write and the app backend need it; reads don't. Paths may carry the prefixes e1/ and v2/ and a ".json"
 * suffix. Lists page by limit/offset: a JSON array, or {collection, next_href} with linked_partitioning=1.
 * Unknown ids give 404. Routes (the requests utils.Sc makes): /me, /me/{friends,activities/…,suggested/…,newforyou,
 * personalized-tracks}, PUT|DELETE /me/{favorites,track_reposts,playlist_likes,playlist_reposts,followings,groups}/{id},
 * PUT /me/conversations/{id}; /users?q=, /users/{id|permalink}[/tracks|favorites|track_reposts|playlist_likes|
 * playlist_reposts|playlists|followings|followers|comments|groups|web-profiles], /users/{me}/conversations[/{user}
 * [/messages]] (POST contents= sends); /tracks?ids=|urns=|q=|genres=|tags=|duration[from|to]=, /tracks/{id}[/stream|
 * download|streams|comments[/{id}]|favoriters|reposters|related|playlists_without_albums]; /playlists?q=, POST /playlists,
 * /playlists/{id} GET|PUT|DELETE; /groups?q=, /groups/{id}[/tracks], PUT|DELETE /groups/{id}/contributions/{track};
 * /resolve?url=; /search/queries?q=; /stations/{key}/tracks; /hearthis/search/?t=; /google/ajax/services/search/images?q=;
 * /visuals/visuals?urn=; /images/{name}.png; app backend /mcp/{token,admins,users/{id},friends,neighbours,featured[/users],top/{countries,tracks},
 * charts,stats,history[/{logId}],log,stations[/liked[/{key}]],station,playlists[/{guid}[/tracks]]}.
 */
public class ScServer {

    /** Thrown by a route to answer with an HTTP error status. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }

    /** One parsed request: method, path segments, query + form parameters, JSON body, caller. */
    static final class Req {
        String method, path, rawQuery = "";
        String[] seg;
        final Map<String, List<String>> p = new LinkedHashMap<>();
        JSONObject json;
        Long user; // user id behind the OAuth token, null when none or unknown

        String q(String k) { List<String> l = p.get(k); return l == null || l.isEmpty() ? null : l.get(0); }
        String q(String k, String def) { String v = q(k); return v == null ? def : v; }
        List<String> all(String k) { List<String> l = p.get(k); return l == null ? Collections.<String>emptyList() : l; }
        boolean is(String m) { return method.equals(m); }
        int n() { return seg.length; }
        String s(int i) { return i < seg.length ? seg[i] : ""; }
    }

    private final File dataFile;
    private String fixedToken;
    private HttpServer http;
    private ExecutorService pool;
    private String base = "";

    private final Object lock = new Object();
    private long meId;
    private final Map<Long, JSONObject> users = new LinkedHashMap<>(), tracks = new LinkedHashMap<>(),
            sets = new LinkedHashMap<>(), groups = new LinkedHashMap<>(), comments = new LinkedHashMap<>();
    /** likes, reposts, set_likes, set_reposts, followings: user id -> ids, newest first. */
    private final Map<String, Map<Long, List<Long>>> rel = new HashMap<>();
    private JSONObject webProfiles;
    private final List<JSONObject> conversations = new ArrayList<>();
    private JSONObject app;
    private final Map<String, Long> tokens = new HashMap<>(), appTokens = new HashMap<>();
    private long nextId = 90000;

    public ScServer(File dataFile) { this(dataFile, null); }

    /** @param token an OAuth token the server accepts for the data file's "me" user (null: only issued ones) */
    public ScServer(File dataFile, String token) {
        this.dataFile = dataFile;
        this.fixedToken = token;
    }

    /** Loads the data, binds 127.0.0.1 on a free port and returns the base URL (no trailing slash). */
    public String start() throws IOException {
        try {
            load(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pool = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "sc-stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        return base;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        http = null;
    }

    public String getBaseUrl() { return base; }

    /** Id of the user the tokens of this server belong to by default. */
    public long getMeId() { return meId; }

    /** The token given to the constructor, or one issued for the "me" user on the first call. */
    public String getToken() {
        synchronized (lock) {
            if (fixedToken == null) fixedToken = issue(meId);
            return fixedToken;
        }
    }

    private String issue(long uid) {
        String t = "tok-" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, uid);
        return t;
    }

    // ---------------------------------------------------------------- data

    private void load(JSONObject d) throws JSONException {
        meId = d.getLong("me");
        index(d.getJSONArray("users"), users);
        index(d.getJSONArray("tracks"), tracks);
        index(d.getJSONArray("playlists"), sets);
        index(d.getJSONArray("groups"), groups);
        index(d.getJSONArray("comments"), comments);
        for (String r : new String[]{"likes", "reposts", "set_likes", "set_reposts", "followings"}) {
            Map<Long, List<Long>> m = new HashMap<>();
            JSONObject o = d.optJSONObject(r);
            if (o != null) for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(Long.valueOf(k), ids(o.getJSONArray(k)));
            }
            rel.put(r, m);
        }
        webProfiles = d.optJSONObject("web_profiles");
        JSONArray cv = d.optJSONArray("conversations");
        for (int i = 0; cv != null && i < cv.length(); i++) conversations.add(cv.getJSONObject(i));
        app = d.getJSONObject("app");
        for (Map<Long, JSONObject> m : List.of(users, tracks, sets, groups, comments))
            for (long id : m.keySet()) nextId = Math.max(nextId, id + 1);
        if (fixedToken != null) tokens.put(fixedToken, meId);
    }

    private static void index(JSONArray a, Map<Long, JSONObject> into) throws JSONException {
        for (int i = 0; i < a.length(); i++) into.put(a.getJSONObject(i).getLong("id"), a.getJSONObject(i));
    }

    private static List<Long> ids(JSONArray a) {
        List<Long> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optLong(i));
        return l;
    }

    private List<Long> rel(String r, long uid) {
        return rel.get(r).computeIfAbsent(uid, k -> new ArrayList<>());
    }

    /** Who has {id} in relation r (e.g. likers of a track, followers of a user). */
    private List<Long> inverse(String r, long id) {
        List<Long> l = new ArrayList<>();
        for (Map.Entry<Long, List<Long>> e : rel.get(r).entrySet()) if (e.getValue().contains(id)) l.add(e.getKey());
        return l;
    }

    private String abs(String u) { return u != null && u.startsWith("/") ? base + u : u; }

    private static String slug(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    /** Copies o, making every "/..." value of a *_url key absolute on this server. */
    private JSONObject copy(JSONObject o, String... skip) throws JSONException {
        JSONObject c = new JSONObject();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = o.get(k);
            if (List.of(skip).contains(k)) continue;
            c.put(k, k.endsWith("_url") && v instanceof String ? abs((String) v) : v);
        }
        return c;
    }

    private JSONObject miniUser(long uid) throws JSONException {
        JSONObject u = users.get(uid);
        JSONObject m = new JSONObject();
        if (u == null) return m.put("id", uid).put("username", "unknown");
        m.put("id", uid).put("kind", "user").put("username", u.getString("username"))
                .put("permalink", u.getString("permalink")).put("avatar_url", abs(u.optString("avatar_url")))
                .put("uri", base + "/users/" + uid).put("permalink_url", base + "/" + u.getString("permalink"));
        return m;
    }

    private JSONObject user(long uid, boolean full) throws JSONException {
        JSONObject u = users.get(uid);
        if (u == null) throw new Fail(404, "no user " + uid);
        JSONObject o = copy(u, "app");
        o.put("kind", "user").put("uri", base + "/users/" + uid).put("permalink_url", base + "/" + u.getString("permalink"));
        int tc = 0, pc = 0, cc = 0;
        for (JSONObject t : tracks.values()) if (t.getLong("user_id") == uid) tc++;
        for (JSONObject s : sets.values()) if (s.getLong("user_id") == uid) pc++;
        for (JSONObject c : comments.values()) if (c.getLong("user_id") == uid) cc++;
        o.put("track_count", tc).put("playlist_count", pc).put("comments_count", cc)
                .put("public_favorites_count", rel("likes", uid).size()).put("likes_count", rel("likes", uid).size())
                .put("reposts_count", rel("reposts", uid).size())
                .put("followers_count", inverse("followings", uid).size()).put("followings_count", rel("followings", uid).size());
        // These three values are fixed in this stub: no private tracks or playlists, and an e-mail
        // that always counts as confirmed. The real service reports the account's actual counts
        // and status here.
        if (full) o.put("private_tracks_count", 0).put("private_playlists_count", 0).put("primary_email_confirmed", true);
        return o;
    }

    private JSONObject track(long tid, Long viewer) throws JSONException {
        JSONObject t = tracks.get(tid);
        if (t == null) throw new Fail(404, "no track " + tid);
        JSONObject o = copy(t);
        long uid = t.getLong("user_id");
        String pl = slug(t.getString("title"));
        // The waveform_url here leads to the same generated solid-colour square as any other
        // /images/ name, not to a picture of the track's waveform as the real service's waveform
        // URL does.
        o.put("kind", "track").put("permalink", pl).put("uri", base + "/tracks/" + tid)
                .put("permalink_url", base + "/" + users.get(uid).getString("permalink") + "/" + pl)
                .put("user", miniUser(uid)).put("waveform_url", base + "/images/w" + tid + ".png");
        if (t.optBoolean("streamable")) o.put("stream_url", base + "/tracks/" + tid + "/stream");
        if (t.optBoolean("downloadable")) o.put("download_url", base + "/tracks/" + tid + "/download");
        int likes = inverse("likes", tid).size(), cc = 0;
        for (JSONObject c : comments.values()) if (c.getLong("track_id") == tid) cc++;
        o.put("favoritings_count", likes).put("likes_count", likes).put("comment_count", cc)
                .put("reposts_count", inverse("reposts", tid).size());
        // The user_playback_count is always 0 in this stub, whereas the real service reports how
        // often the viewer has played the track.
        if (viewer != null) o.put("user_favorite", rel("likes", viewer).contains(tid))
                .put("user_playback_count", 0);
        return o;
    }

    private JSONObject set(long sid, boolean withTracks, Long viewer) throws JSONException {
        JSONObject s = sets.get(sid);
        if (s == null) throw new Fail(404, "no playlist " + sid);
        JSONObject o = copy(s, "tracks");
        long uid = s.getLong("user_id");
        List<Long> ids = ids(s.getJSONArray("tracks"));
        JSONArray tr = new JSONArray();
        long dur = 0;
        String art = null;
        StringBuilder csv = new StringBuilder();
        for (long tid : ids) {
            if (!tracks.containsKey(tid)) continue;
            JSONObject t = track(tid, viewer);
            dur += t.optLong("duration");
            if (art == null && !t.isNull("artwork_url")) art = t.getString("artwork_url");
            if (withTracks) tr.put(t);
            csv.append(csv.length() > 0 ? "," : "").append(tid);
        }
        String pl = slug(s.getString("title"));
        o.put("kind", "playlist").put("permalink", pl).put("uri", base + "/playlists/" + sid)
                .put("permalink_url", base + "/" + users.get(uid).getString("permalink") + "/sets/" + pl)
                .put("user", miniUser(uid)).put("track_count", ids.size()).put("duration", dur)
                .put("artwork_url", art == null ? JSONObject.NULL : art).put("ids", csv.toString())
                .put("likes_count", inverse("set_likes", sid).size()).put("reposts_count", inverse("set_reposts", sid).size());
        if (withTracks) o.put("tracks", tr);
        return o;
    }

    private JSONObject group(long gid) throws JSONException {
        JSONObject g = groups.get(gid);
        if (g == null) throw new Fail(404, "no group " + gid);
        JSONObject o = copy(g, "members", "tracks");
        List<Long> tr = ids(g.getJSONArray("tracks"));
        List<Long> contributors = new ArrayList<>();
        for (long t : tr) if (tracks.containsKey(t) && !contributors.contains(tracks.get(t).getLong("user_id")))
            contributors.add(tracks.get(t).getLong("user_id"));
        o.put("kind", "group").put("permalink", slug(g.getString("name"))).put("uri", base + "/groups/" + gid)
                .put("creator", miniUser(g.getLong("creator_id"))).put("members_count", g.getJSONArray("members").length())
                .put("contributors_count", contributors.size()).put("track_count", tr.size())
                .put("artwork_url", base + "/images/g" + gid + "-large.png");
        return o;
    }

    private JSONObject comment(JSONObject c) throws JSONException {
        JSONObject o = copy(c);
        long tid = c.getLong("track_id");
        JSONObject t = tracks.get(tid);
        o.put("kind", "comment").put("uri", base + "/comments/" + c.getLong("id")).put("user", miniUser(c.getLong("user_id")));
        JSONObject mt = new JSONObject().put("id", tid).put("kind", "track").put("uri", base + "/tracks/" + tid);
        if (t != null) mt.put("title", t.getString("title")).put("user_id", t.getLong("user_id"));
        o.put("track", mt);
        return o;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Req r = parse(ex);
            Object res;
            synchronized (lock) {
                if (r.q("oauth_token") == null && ex.getRequestHeaders().getFirst("Authorization") != null) {
                    String[] a = ex.getRequestHeaders().getFirst("Authorization").trim().split("\\s+");
                    // An unknown or malformed token here just leaves the caller anonymous, so
                    // reads still succeed. The real service rejects a request that carries an
                    // invalid OAuth token with 401.
                    r.user = tokens.get(a[a.length - 1]);
                } else r.user = r.q("oauth_token") == null ? null : tokens.get(r.q("oauth_token"));
                res = route(r);
            }
            if (res instanceof byte[]) {
                out = (byte[]) res;
                type = r.path.endsWith(".png") ? "image/png" : "audio/wav";
            } else if (res instanceof String && ((String) res).startsWith("redirect:")) {
                ex.getResponseHeaders().set("Location", ((String) res).substring(9));
                status = 302;
                out = new byte[0];
            } else {
                if (r.is("POST") && res instanceof JSONObject && ((JSONObject) res).has("kind")) status = 201;
                out = String.valueOf(res).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = ("{\"errors\":[{\"error_message\":" + JSONObject.quote(status + " - " + f.getMessage()) + "}]}")
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = ("{\"errors\":[{\"error_message\":" + JSONObject.quote(String.valueOf(e)) + "}]}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head || out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) os.write(out);
        }
    }

    private static Req parse(HttpExchange ex) throws IOException, JSONException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        if (r.method.equals("HEAD")) r.method = "GET";
        r.path = ex.getRequestURI().getPath();
        if (ex.getRequestURI().getRawQuery() != null) r.rawQuery = ex.getRequestURI().getRawQuery();
        form(r.rawQuery, r.p);
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        if (body.startsWith("{")) r.json = new JSONObject(body);
        else if (body.startsWith("[")) r.json = new JSONObject().put("tracks", new JSONArray(body));
        else form(body, r.p);
        String p = r.path.replaceAll("\\.json$", "").replaceAll("^/+|/+$", "");
        if (p.startsWith("e1/") || p.startsWith("v2/")) p = p.substring(3);
        r.seg = p.isEmpty() ? new String[0] : p.split("/");
        return r;
    }

    private static void form(String s, Map<String, List<String>> into) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private long me(Req r) {
        if (r.user == null) throw new Fail(401, "Unauthorized");
        return r.user;
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new Fail(404, "no such id " + s);
        }
    }

    /** A user by id or permalink. */
    private long userId(String s) {
        for (JSONObject u : users.values()) if (u.optString("permalink").equalsIgnoreCase(s)) return u.optLong("id");
        long id = num(s);
        if (!users.containsKey(id)) throw new Fail(404, "no user " + s);
        return id;
    }

    /** Offset paging: a plain array, or {collection, next_href} when linked_partitioning is asked for. */
    private Object page(Req r, JSONArray all) throws JSONException {
        int limit = Math.max(1, Math.min(200, (int) parseInt(r.q("limit"), 50)));
        int offset = Math.max(0, (int) parseInt(r.q("offset"), 0));
        JSONArray slice = new JSONArray();
        for (int i = offset; i < Math.min(all.length(), offset + limit); i++) slice.put(all.get(i));
        if (r.q("linked_partitioning") == null) return slice;
        JSONObject o = new JSONObject().put("collection", slice);
        if (offset + limit < all.length()) o.put("next_href", nextHref(r, offset + limit));
        return o;
    }

    private String nextHref(Req r, int offset) {
        StringBuilder q = new StringBuilder();
        for (String kv : r.rawQuery.split("&"))
            if (!kv.isEmpty() && !kv.startsWith("offset=")) q.append(kv).append('&');
        return base + r.path + "?" + q + "offset=" + offset;
    }

    private static long parseInt(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private JSONArray trackList(List<Long> ids, Long viewer) throws JSONException {
        JSONArray a = new JSONArray();
        for (long id : ids) if (tracks.containsKey(id)) a.put(track(id, viewer));
        return a;
    }

    private JSONArray userList(List<Long> ids) throws JSONException {
        JSONArray a = new JSONArray();
        for (long id : ids) if (users.containsKey(id)) a.put(user(id, false));
        return a;
    }

    private JSONArray setList(List<Long> ids, Long viewer) throws JSONException {
        JSONArray a = new JSONArray();
        for (long id : ids) if (sets.containsKey(id)) a.put(set(id, true, viewer));
        return a;
    }

    private static boolean has(String hay, String needle) {
        return hay != null && hay.toLowerCase(Locale.ROOT).contains(needle);
    }

    // ---------------------------------------------------------------- routes

    private Object route(Req r) throws Exception {
        if (r.n() == 0) return new JSONObject().put("service", "stand-in cloud API").put("base", base);
        switch (r.s(0)) {
            case "images": return image(r.s(1));
            case "connect": return connect(r);
            case "resolve": return resolve(r);
            case "me": return me(r, 1, me(r));
            case "users": return r.n() == 1 ? searchUsers(r) : users(r);
            case "tracks": return tracksRoute(r);
            case "playlists": return playlists(r);
            case "groups": return groupsRoute(r);
            case "search": return search(r);
            case "stations": return stations(r, r.s(1));
            case "hearthis": return hearthis(r);
            case "google": return google(r);
            case "visuals": return visuals(r);
            case "mcp": return mcp(r);
            default: return fail404(r);
        }
    }

    private Object fail404(Req r) { throw new Fail(404, "Not Found " + r.method + " " + r.path); }

    /** Browser login: redirects to redirect_uri#access_token=…, as the implicit OAuth grant does. */
    private Object connect(Req r) {
        String to = r.q("redirect_uri");
        if (to == null) throw new Fail(400, "redirect_uri missing");
        long uid = r.q("username") != null ? userId(r.q("username")) : meId;
        // The token is issued at once for the named user or the data's "me". There is no login or
        // consent page, as the real authorization endpoint shows. The request's state, client_id
        // and response_type are ignored, so a state value is not echoed back in the fragment as an
        // OAuth implicit grant returns it.
        return "redirect:" + to + "#access_token=" + issue(uid) + "&scope=non-expiring";
    }

    /** GET /resolve?url=http(s)://host/permalink[/track | /sets/set | /likes …]: the object itself. */
    private Object resolve(Req r) throws JSONException {
        // The resolved object is answered directly with 200. The real service's resolve endpoint
        // instead answers with a 302 redirect to the resource's API URL, which a client only
        // reaches by following redirects.
        String url = r.q("url", "").replaceAll("^[a-z]+://[^/]+", "").replaceAll("[?#].*$", "").replaceAll("^/+|/+$", "");
        String[] s = url.split("/");
        long uid = userId(s[0]);
        if (s.length == 1) return user(uid, false);
        if (s.length == 3 && s[1].equals("sets")) {
            for (JSONObject p : sets.values())
                if (p.getLong("user_id") == uid && slug(p.getString("title")).equals(s[2])) return set(p.getLong("id"), true, r.user);
        } else if (s.length == 2) {
            for (JSONObject t : tracks.values())
                if (t.getLong("user_id") == uid && slug(t.getString("title")).equals(s[1])) return track(t.getLong("id"), r.user);
            return user(uid, false);
        }
        throw new Fail(404, "cannot resolve " + r.q("url"));
    }

    // /me and /me/…: reads are those of /users/{me}/…, writes change the caller's state.
    private Object me(Req r, int i, long me) throws Exception {
        String what = r.s(i);
        if (r.n() == i) return user(me, true);
        if (r.n() == i + 2 && (!r.is("GET") || r.s(i + 1).matches("\\d+") || what.equals("conversations"))) {
            String id = r.s(i + 1);
            boolean on = !r.is("DELETE");
            switch (what) {
                case "favorites": return toggle(r, "likes", me, num(id), tracks, on);
                case "track_reposts": return toggle(r, "reposts", me, num(id), tracks, on);
                case "playlist_likes": return toggle(r, "set_likes", me, num(id), sets, on);
                case "playlist_reposts": return toggle(r, "set_reposts", me, num(id), sets, on);
                case "followings": return toggle(r, "followings", me, num(id), users, on);
                case "groups": {
                    JSONObject g = groups.get(num(id));
                    if (g == null) throw new Fail(404, "no group " + id);
                    List<Long> m = ids(g.getJSONArray("members"));
                    if (r.is("GET")) { if (!m.contains(me)) throw new Fail(404, "not a member"); return group(num(id)); }
                    m.remove(me);
                    if (on) m.add(me);
                    g.put("members", new JSONArray(m));
                    return group(num(id));
                }
                case "conversations": {
                    JSONObject c = conversation(id);
                    String read = r.q("conversation[read]");
                    if (read == null && r.json != null) read = r.json.optJSONObject("conversation") == null ? null
                            : r.json.getJSONObject("conversation").optString("read", null);
                    if (read != null) c.put("read", Boolean.parseBoolean(read));
                    return conversationJson(c);
                }
                default: return fail404(r);
            }
        }
        if (!r.is("GET")) return fail404(r);
        switch (what) {
            case "activities": return activities(r, me, r.s(i + 1));
            case "friends": {
                List<Long> l = new ArrayList<>();
                for (long u : rel("followings", me)) if (rel("followings", u).contains(me)) l.add(u);
                return page(r, userList(l));
            }
            case "suggested": return page(r, suggestedUsers(me));
            case "personalized-tracks": case "newforyou": return page(r, trackList(related(me), me));
            default: {
                List<String> s = new ArrayList<>(List.of("users", String.valueOf(me)));
                for (int k = i; k < r.n(); k++) s.add(r.s(k));
                r.seg = s.toArray(new String[0]);
                return users(r);
            }
        }
    }

    private Object toggle(Req r, String relName, long me, long id, Map<Long, JSONObject> target, boolean on) throws JSONException {
        if (!target.containsKey(id)) throw new Fail(404, "no such id " + id);
        List<Long> l = rel(relName, me);
        if (r.is("GET")) {
            if (!l.contains(id)) throw new Fail(404, "not in " + relName);
        } else {
            l.remove(id);
            if (on) l.add(0, id);
        }
        return new JSONObject().put("status", on ? "200 - OK" : "200 - Deleted");
    }

    /** The caller's stream: tracks, reposts and sets of the users they follow, newest first. */
    private Object activities(Req r, long me, String filter) throws JSONException {
        JSONArray all = new JSONArray();
        for (long f : rel("followings", me)) {
            if (!filter.equals("playlists")) {
                for (JSONObject t : tracks.values()) if (t.getLong("user_id") == f)
                    all.put(new JSONObject().put("type", "track").put("created_at", t.getString("created_at")).put("origin", track(t.getLong("id"), me)));
                for (long t : rel("reposts", f)) if (tracks.containsKey(t))
                    all.put(new JSONObject().put("type", "track-repost").put("created_at", tracks.get(t).getString("created_at"))
                            .put("origin", track(t, me)).put("user", miniUser(f)));
            }
            if (!filter.equals("tracks"))
                for (JSONObject s : sets.values()) if (s.getLong("user_id") == f)
                    all.put(new JSONObject().put("type", "playlist").put("created_at", s.getString("created_at")).put("origin", set(s.getLong("id"), true, me)));
        }
        List<JSONObject> l = new ArrayList<>();
        for (int k = 0; k < all.length(); k++) l.add(all.getJSONObject(k));
        l.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        r.p.put("linked_partitioning", List.of("1"));
        JSONObject o = (JSONObject) page(r, new JSONArray(l));
        // Here future_href is just the request path, so polling it returns the whole stream again
        // from the start. The real service's future_href carries a cursor and returns only
        // activities newer than those already seen.
        o.put("future_href", base + r.path);
        return o;
    }

    private JSONArray suggestedUsers(long me) throws JSONException {
        List<Long> l = new ArrayList<>();
        for (long u : users.keySet()) if (u != me && !rel("followings", me).contains(u)) l.add(u);
        return userList(l);
    }

    /** Tracks by the same genres as {seed tracks}, other than the seeds. */
    private List<Long> related(List<Long> seeds) {
        List<String> genres = new ArrayList<>();
        for (long s : seeds) if (tracks.containsKey(s)) genres.add(tracks.get(s).optString("genre"));
        List<Long> l = new ArrayList<>();
        for (JSONObject t : tracks.values())
            if (genres.contains(t.optString("genre")) && !seeds.contains(t.optLong("id"))) l.add(t.optLong("id"));
        return l;
    }

    private List<Long> related(long me) {
        List<Long> seeds = new ArrayList<>(rel("likes", me));
        List<Long> l = related(seeds);
        for (JSONObject t : tracks.values()) if (t.optLong("user_id") == me) l.remove(t.optLong("id"));
        return l;
    }

    private Object searchUsers(Req r) throws JSONException {
        String q = r.q("q", "").toLowerCase(Locale.ROOT);
        if (r.q("ids") != null) {
            List<Long> l = new ArrayList<>();
            for (String s : r.q("ids").split(",")) if (!s.isBlank()) l.add(parseInt(s, -1));
            return userList(l);
        }
        JSONArray a = new JSONArray();
        for (JSONObject u : users.values())
            if (has(u.optString("username"), q) || has(u.optString("permalink"), q) || has(u.optString("full_name"), q)
                    || has(u.optString("city"), q)) a.put(user(u.getLong("id"), false));
        return page(r, a);
    }

    private Object users(Req r) throws Exception {
        long uid = userId(r.s(1));
        if (r.n() == 2) return user(uid, false);
        String what = r.s(2);
        if (what.equals("conversations")) return userConversations(r, uid);
        if (!r.is("GET")) return me(r, 2, checkSelf(r, uid));
        List<Long> l = new ArrayList<>();
        switch (what) {
            case "tracks":
                for (JSONObject t : tracks.values()) if (t.getLong("user_id") == uid) l.add(t.getLong("id"));
                Collections.reverse(l);
                return page(r, trackList(l, r.user));
            case "favorites": return page(r, trackList(rel("likes", uid), r.user));
            case "track_reposts": return page(r, trackList(rel("reposts", uid), r.user));
            case "playlist_likes": return page(r, setList(rel("set_likes", uid), r.user));
            case "playlist_reposts": return page(r, setList(rel("set_reposts", uid), r.user));
            case "playlists":
                for (JSONObject s : sets.values()) if (s.getLong("user_id") == uid) l.add(s.getLong("id"));
                Collections.reverse(l);
                return page(r, setList(l, r.user));
            case "followings": return page(r, userList(rel("followings", uid)));
            case "followers": return page(r, userList(inverse("followings", uid)));
            case "comments": {
                JSONArray a = new JSONArray();
                for (JSONObject c : comments.values()) if (c.getLong("user_id") == uid) a.put(comment(c));
                return page(r, reverse(a));
            }
            case "groups": {
                JSONArray a = new JSONArray();
                for (JSONObject g : groups.values()) if (ids(g.getJSONArray("members")).contains(uid)) a.put(group(g.getLong("id")));
                return page(r, a);
            }
            case "web-profiles": {
                JSONArray a = webProfiles == null ? null : webProfiles.optJSONArray(String.valueOf(uid));
                return a == null ? new JSONArray() : a;
            }
            default: return fail404(r);
        }
    }

    private long checkSelf(Req r, long uid) {
        if (me(r) != uid) throw new Fail(403, "Forbidden");
        return uid;
    }

    private static JSONArray reverse(JSONArray a) throws JSONException {
        JSONArray b = new JSONArray();
        for (int i = a.length() - 1; i >= 0; i--) b.put(a.get(i));
        return b;
    }

    // ---- conversations (the web API's messages)

    private JSONObject conversation(String id) {
        for (JSONObject c : conversations) if (c.optString("id").equals(id)) return c;
        throw new Fail(404, "no conversation " + id);
    }

    private JSONObject conversationWith(long me, long other, boolean create) throws JSONException {
        for (JSONObject c : conversations) {
            List<Long> u = ids(c.getJSONArray("users"));
            if (u.contains(me) && u.contains(other)) return c;
        }
        if (!create) throw new Fail(404, "no conversation with " + other);
        JSONObject c = new JSONObject().put("id", Math.min(me, other) + ":" + Math.max(me, other))
                .put("users", new JSONArray(List.of(other, me))).put("read", true).put("messages", new JSONArray());
        conversations.add(c);
        return c;
    }

    private JSONObject message(JSONObject m) throws JSONException {
        return new JSONObject().put("sender_urn", "soundcloud:users:" + m.getLong("sender")).put("content", m.getString("content"))
                .put("sent_at", m.getString("sent_at")).put("sender", miniUser(m.getLong("sender")));
    }

    private JSONObject conversationJson(JSONObject c) throws JSONException {
        JSONArray us = new JSONArray(), ms = c.getJSONArray("messages");
        for (long u : ids(c.getJSONArray("users"))) us.put(miniUser(u));
        JSONObject o = new JSONObject().put("id", c.getString("id")).put("users", us).put("read", c.optBoolean("read"));
        if (ms.length() > 0) o.put("last_message", message(ms.getJSONObject(ms.length() - 1)));
        return o;
    }

    private JSONArray conversationsOf(long me) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = conversations.size() - 1; i >= 0; i--)
            if (ids(conversations.get(i).getJSONArray("users")).contains(me)) a.put(conversationJson(conversations.get(i)));
        return a;
    }

    /** /users/{me}/conversations[/{other}[/messages]]: list, send (POST contents=…), read messages. */
    private Object userConversations(Req r, long uid) throws JSONException {
        long me = checkSelf(r, uid);
        if (r.n() == 3) return page(r, conversationsOf(me));
        long other = userId(r.s(3));
        if (r.is("POST") || r.is("PUT")) {
            String text = r.q("contents", r.json == null ? null : r.json.optString("contents", null));
            if (text == null || text.isEmpty()) throw new Fail(422, "contents missing");
            JSONObject c = conversationWith(me, other, true);
            c.getJSONArray("messages").put(new JSONObject().put("sender", me).put("content", text).put("sent_at", now()));
            return conversationJson(c);
        }
        JSONObject c = conversationWith(me, other, false);
        if (!r.s(4).equals("messages")) return conversationJson(c);
        return page(r, reverse(jsonMessages(c)));
    }

    private JSONArray jsonMessages(JSONObject c) throws JSONException {
        JSONArray a = new JSONArray(), ms = c.getJSONArray("messages");
        for (int i = 0; i < ms.length(); i++) a.put(message(ms.getJSONObject(i)));
        return a;
    }

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.ROOT).format(new java.util.Date());
    }

    // ---- tracks

    private Object tracksRoute(Req r) throws Exception {
        if (r.n() == 1) return searchTracks(r);
        long tid = num(r.s(1));
        JSONObject t = tracks.get(tid);
        if (t == null) throw new Fail(404, "no track " + tid);
        if (r.n() == 2) return track(tid, r.user);
        switch (r.s(2)) {
            case "stream": case "download":
                if (!t.optBoolean("streamable") && r.s(2).equals("stream") || !t.optBoolean("downloadable") && r.s(2).equals("download"))
                    throw new Fail(404, "not streamable");
                // The tone bytes are sent directly in this response with type audio/wav. The real
                // service's stream URL redirects to an MP3 file on its media host, so a client
                // that relies on that redirect or on MP3 decoding is not exercised here.
                return wav(tid);
            case "streams": {
                if (!t.optBoolean("streamable")) return new JSONObject();
                String s = base + "/tracks/" + tid + "/stream";
                // All three keys lead to the same WAV stream in this stub. In the real service
                // each key names its own encoding, and an HLS entry points to a segment playlist
                // rather than to a single audio file.
                return new JSONObject().put("http_mp3_128_url", s).put("hls", s).put("preview_mp3_128_url", s);
            }
            case "comments": return trackComments(r, tid);
            case "favoriters": return page(r, userList(inverse("likes", tid)));
            case "reposters": return page(r, userList(inverse("reposts", tid)));
            case "related": return page(r, trackList(related(List.of(tid)), r.user));
            case "playlists_without_albums": {
                List<Long> l = new ArrayList<>();
                for (JSONObject s : sets.values()) if (ids(s.getJSONArray("tracks")).contains(tid)) l.add(s.getLong("id"));
                return page(r, setList(l, r.user));
            }
            default: return fail404(r);
        }
    }

    /** GET /tracks: ids=, urns=, q= (title/genre/tags/username), genres=, tags=, duration[from|to]=, filter=streamable. */
    private Object searchTracks(Req r) throws JSONException {
        String idList = r.q("ids", r.q("urns"));
        if (idList != null) {
            List<Long> l = new ArrayList<>();
            for (String s : idList.split(",")) if (!s.isBlank()) l.add(parseInt(s.replaceAll(".*:", ""), -1));
            JSONArray a = trackList(l, r.user);
            for (int i = 0; r.q("urns") != null && i < a.length(); i++) { // the v2 form carries the track's visuals
                JSONObject t = a.getJSONObject(i);
                if (t.has("visual_url")) t.put("visuals", new JSONObject().put("urn", "soundcloud:tracks:" + t.getLong("id"))
                        .put("enabled", true).put("visuals", new JSONArray().put(new JSONObject().put("visual_url", t.getString("visual_url")))));
            }
            return a;
        }
        String q = r.q("q", "").toLowerCase(Locale.ROOT).trim();
        String genres = r.q("genres", "").toLowerCase(Locale.ROOT), tags = r.q("tags", "").toLowerCase(Locale.ROOT);
        long from = parseInt(r.q("duration[from]"), 0), to = parseInt(r.q("duration[to]"), Long.MAX_VALUE);
        // Matching here is a plain case-insensitive substring test kept in data order, with no
        // relevance ranking as the real service's search applies.
        JSONArray a = new JSONArray();
        for (JSONObject t : tracks.values()) {
            String uname = users.get(t.getLong("user_id")).optString("username");
            boolean ok = q.isEmpty();
            for (String w : q.split("\\s+"))
                ok |= !w.isEmpty() && (has(t.optString("title"), w) || has(t.optString("genre"), w) || has(t.optString("tag_list"), w) || has(uname, w));
            if (!genres.isEmpty()) {
                boolean g = false;
                for (String s : genres.split(",")) g |= t.optString("genre").equalsIgnoreCase(s.trim());
                ok &= g;
            }
            if (!tags.isEmpty()) {
                boolean g = false;
                for (String s : tags.split(",")) g |= !s.isBlank() && has(t.optString("tag_list") + " " + t.optString("genre"), s.trim());
                ok &= g;
            }
            ok &= t.optLong("duration") >= from && t.optLong("duration") <= to;
            if ("streamable".equals(r.q("filter"))) ok &= t.optBoolean("streamable");
            if (ok) a.put(track(t.getLong("id"), r.user));
        }
        return page(r, a);
    }

    private Object trackComments(Req r, long tid) throws JSONException {
        if (r.is("GET")) {
            JSONArray a = new JSONArray();
            for (JSONObject c : comments.values()) if (c.getLong("track_id") == tid) a.put(comment(c));
            return page(r, reverse(a));
        }
        long me = me(r);
        if (r.is("DELETE")) {
            JSONObject c = comments.get(num(r.s(3)));
            if (c == null || c.getLong("track_id") != tid) throw new Fail(404, "no comment " + r.s(3));
            if (c.getLong("user_id") != me && tracks.get(tid).getLong("user_id") != me) throw new Fail(403, "Forbidden");
            comments.remove(c.getLong("id"));
            return new JSONObject().put("status", "200 - OK");
        }
        JSONObject in = r.json != null && r.json.has("comment") ? r.json.getJSONObject("comment") : null;
        String body = r.q("comment[body]", in == null ? r.q("body") : in.optString("body", null));
        if (body == null || body.isBlank()) throw new Fail(422, "comment body missing");
        String ts = r.q("comment[timestamp]", in == null ? r.q("timestamp") : in.optString("timestamp", null));
        JSONObject c = new JSONObject().put("id", nextId++).put("track_id", tid).put("user_id", me).put("body", body)
                .put("created_at", now()).put("timestamp", ts == null || ts.isEmpty() ? JSONObject.NULL : (Object) parseInt(ts, 0));
        comments.put(c.getLong("id"), c);
        return comment(c);
    }

    // ---- playlists (sets)

    private Object playlists(Req r) throws JSONException {
        if (r.n() == 1 && r.is("GET")) {
            String q = r.q("q", "").toLowerCase(Locale.ROOT);
            JSONArray a = new JSONArray();
            for (JSONObject s : sets.values()) {
                String un = users.get(s.getLong("user_id")).optString("username");
                if (has(s.optString("title"), q) || has(s.optString("genre"), q) || has(un, q)) a.put(set(s.getLong("id"), true, r.user));
            }
            return page(r, a);
        }
        JSONObject in = r.json != null && r.json.has("playlist") ? r.json.getJSONObject("playlist") : r.json;
        if (r.n() == 1) {
            long me = me(r);
            String title = r.q("playlist[title]", in == null ? r.q("title") : in.optString("title", null));
            if (title == null || title.isBlank()) throw new Fail(422, "title missing");
            JSONObject s = new JSONObject().put("id", nextId++).put("title", title).put("user_id", me)
                    .put("sharing", r.q("playlist[sharing]", "public")).put("genre", "").put("description", "")
                    .put("created_at", now()).put("tracks", new JSONArray(trackIds(r, in)));
            sets.put(s.getLong("id"), s);
            return set(s.getLong("id"), true, me);
        }
        long sid = num(r.s(1));
        JSONObject s = sets.get(sid);
        if (s == null) throw new Fail(404, "no playlist " + sid);
        if (r.n() > 2) return r.s(2).equals("tracks") ? page(r, trackList(ids(s.getJSONArray("tracks")), r.user)) : fail404(r);
        if (r.is("GET")) return set(sid, true, r.user);
        long me = me(r);
        if (s.getLong("user_id") != me) throw new Fail(403, "Forbidden");
        if (r.is("DELETE")) {
            sets.remove(sid);
            return new JSONObject().put("status", "200 - OK");
        }
        String title = r.q("playlist[title]", in == null ? null : in.optString("title", null));
        if (title != null) s.put("title", title);
        if (r.p.containsKey("playlist[tracks][][id]") || r.p.containsKey("track_ids") || in != null && in.has("tracks"))
            s.put("tracks", new JSONArray(trackIds(r, in)));
        return set(sid, true, me);
    }

    /** Track ids of a set write: playlist[tracks][][id]=…, track_ids=csv or {"tracks":[{"id":…}|id…]}. */
    private List<Long> trackIds(Req r, JSONObject in) {
        List<Long> l = new ArrayList<>();
        for (String s : r.all("playlist[tracks][][id]")) l.add(num(s));
        for (String s : r.q("track_ids", "").split(",")) if (!s.isBlank()) l.add(num(s.trim()));
        JSONArray a = in == null ? null : in.optJSONArray("tracks");
        for (int i = 0; a != null && i < a.length(); i++)
            l.add(a.optJSONObject(i) != null ? a.optJSONObject(i).optLong("id") : a.optLong(i));
        for (long id : l) if (!tracks.containsKey(id)) throw new Fail(422, "unknown track " + id);
        return l;
    }

    // ---- groups

    private Object groupsRoute(Req r) throws JSONException {
        if (r.n() == 1) {
            String q = r.q("q", "").toLowerCase(Locale.ROOT);
            JSONArray a = new JSONArray();
            for (JSONObject g : groups.values())
                if (has(g.optString("name"), q) || has(g.optString("short_description"), q)) a.put(group(g.getLong("id")));
            return page(r, a);
        }
        long gid = num(r.s(1));
        JSONObject g = groups.get(gid);
        if (g == null) throw new Fail(404, "no group " + gid);
        if (r.n() == 2) return group(gid);
        switch (r.s(2)) {
            case "tracks": case "contributions":
                if (r.is("GET") && r.n() == 3) return page(r, trackList(ids(g.getJSONArray("tracks")), r.user));
                long me = me(r);
                long tid = r.n() > 3 ? num(r.s(3)) : num(r.q("track[id]", r.json == null ? "" : r.json.optJSONObject("track") == null ? "" : r.json.getJSONObject("track").optString("id")));
                if (!tracks.containsKey(tid)) throw new Fail(404, "no track " + tid);
                List<Long> l = ids(g.getJSONArray("tracks"));
                if (r.is("DELETE")) {
                    if (tracks.get(tid).getLong("user_id") != me && g.getLong("creator_id") != me) throw new Fail(403, "Forbidden");
                    l.remove(tid);
                } else if (r.is("GET")) {
                    return l.contains(tid) ? track(tid, me) : fail404(r);
                } else if (!l.contains(tid)) l.add(0, tid);
                g.put("tracks", new JSONArray(l));
                return track(tid, me);
            default: return fail404(r);
        }
    }

    /** GET /search/queries?q=: search suggestions from titles, user names and genres. */
    private Object search(Req r) throws JSONException {
        if (!r.s(1).equals("queries")) return fail404(r);
        String q = r.q("q", "").toLowerCase(Locale.ROOT).trim();
        List<String> words = new ArrayList<>(), seen = new ArrayList<>();
        for (JSONObject t : tracks.values()) words.add(t.optString("title"));
        for (JSONObject u : users.values()) words.add(u.optString("username"));
        for (JSONObject t : tracks.values()) words.add(t.optString("genre"));
        JSONArray a = new JSONArray();
        for (String w : words)
            if (!q.isEmpty() && has(w, q) && !seen.contains(w.toLowerCase(Locale.ROOT))) {
                seen.add(w.toLowerCase(Locale.ROOT));
                a.put(new JSONObject().put("output", w).put("query", w.toLowerCase(Locale.ROOT)));
            }
        r.p.put("linked_partitioning", List.of("1"));
        return page(r, a);
    }

    /** The secondary service's search (/hearthis/search/?t=&page=&count=): durations in seconds. */
    private Object hearthis(Req r) throws JSONException {
        if (!r.s(1).equals("search")) return fail404(r);
        String q = r.q("t", "").toLowerCase(Locale.ROOT);
        int count = (int) parseInt(r.q("count"), 20), pg = Math.max(1, (int) parseInt(r.q("page"), 1));
        JSONArray a = new JSONArray();
        for (JSONObject t : tracks.values()) {
            JSONObject u = users.get(t.getLong("user_id"));
            if (!t.optBoolean("streamable") || !(has(t.optString("title"), q) || has(t.optString("genre"), q) || has(u.optString("username"), q))) continue;
            if (a.length() >= pg * count) break;
            a.put(new JSONObject().put("id", String.valueOf(t.getLong("id"))).put("title", t.getString("title"))
                    .put("duration", String.valueOf(t.getLong("duration") / 1000)).put("genre", t.optString("genre"))
                    .put("artwork_url", abs(t.isNull("artwork_url") ? u.optString("avatar_url") : t.getString("artwork_url")))
                    .put("stream_url", base + "/tracks/" + t.getLong("id") + "/stream").put("permalink_url", base + "/hearthis/" + t.getLong("id"))
                    .put("user", new JSONObject().put("id", String.valueOf(u.getLong("id"))).put("username", u.getString("username"))
                            .put("avatar_url", abs(u.optString("avatar_url")))));
        }
        JSONArray out = new JSONArray();
        for (int i = (pg - 1) * count; i < a.length(); i++) out.put(a.get(i));
        return out;
    }

    /** The visuals host (/visuals/visuals?urn=soundcloud:users:{id}): the user's header picture, if any. */
    private Object visuals(Req r) throws JSONException {
        String urn = r.q("urn", "");
        JSONObject u = users.get(userId(urn.replaceAll(".*:", "")));
        JSONObject v = u.has("visual_url") ? new JSONObject().put("0", new JSONObject().put("visual_url", abs(u.getString("visual_url")))) : null;
        return new JSONObject().put("urn", urn).put("enabled", v != null).put("visuals", v == null ? JSONObject.NULL : v);
    }

    /** The image search (/google/ajax/services/search/images?q=): one generated picture per query. */
    private Object google(Req r) throws JSONException {
        String q = slug(r.q("q", ""));
        JSONArray res = new JSONArray();
        if (!q.isEmpty()) res.put(new JSONObject().put("url", base + "/images/q-" + q + ".png").put("unescapedUrl", base + "/images/q-" + q + ".png"));
        return new JSONObject().put("responseData", new JSONObject().put("results", res)).put("responseStatus", 200);
    }

    // ---------------------------------------------------------------- the app's own backend (/mcp/…)

    private long appUser(Req r) {
        String t = r.q("token", r.q("mcp_token"));
        if (t != null && appTokens.containsKey(t)) return appTokens.get(t);
        if (t != null && tokens.containsKey(t)) return tokens.get(t);
        return me(r);
    }

    private JSONArray appArray(String key) throws JSONException {
        if (!app.has(key)) app.put(key, new JSONArray());
        return app.getJSONArray(key);
    }

    private JSONObject appPlaylist(String guid) throws JSONException {
        JSONArray a = appArray("playlists");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString("guid").equals(guid)) return a.getJSONObject(i);
        throw new Fail(404, "no playlist " + guid);
    }

    private JSONObject appPlaylistJson(JSONObject p, boolean withTracks) throws JSONException {
        JSONObject o = copy(p).put("user", miniUser(userId(p.optString("user"))));
        if (withTracks) o.put("tracks", trackList(csv(p.optString("ids")), null));
        return o;
    }

    private static List<Long> csv(String s) {
        List<Long> l = new ArrayList<>();
        for (String x : s.replace("#", "").split(",")) if (!x.isBlank()) l.add(parseInt(x.trim(), -1));
        return l;
    }

    /** Track ids of an app-playlist write: tracks=[{id…}] (JSON text or body) or ids=csv. */
    private List<Long> appTrackIds(Req r) throws JSONException {
        JSONArray a = r.json != null ? r.json.optJSONArray("tracks") : r.q("tracks") != null ? new JSONArray(r.q("tracks")) : null;
        List<Long> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            l.add(a.optJSONObject(i) != null ? a.getJSONObject(i).optLong("id") : a.optLong(i));
        l.addAll(csv(r.q("ids", "")));
        return l;
    }

    private String in(Req r, String k) {
        return r.q(k, r.json == null ? null : r.json.optString(k, null));
    }

    private JSONObject station(String key) throws JSONException {
        JSONArray a = appArray("stations");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString("key").equals(key)) return a.getJSONObject(i);
        if (!key.matches(".*(track|artist)-stations:\\d+")) throw new Fail(404, "no station " + key);
        // a track station: the track and related ones; an artist station: the user's tracks and related ones
        long seed = num(key.replaceAll(".*:", ""));
        List<Long> l = new ArrayList<>();
        boolean artist = key.contains("artist-");
        for (JSONObject t : tracks.values()) if (artist ? t.getLong("user_id") == seed : t.getLong("id") == seed) l.add(t.getLong("id"));
        if (l.isEmpty()) throw new Fail(404, "no station " + key);
        l.addAll(related(l));
        JSONObject first = tracks.get(l.get(0));
        return new JSONObject().put("key", key).put("name", artist ? users.get(seed).getString("username") : first.getString("title"))
                .put("user_id", first.getLong("user_id")).put("tid", l.get(0)).put("tracks", new JSONArray(l)).put("image", first.optString("artwork_url"));
    }

    /**
     * A station in the shapes both lists read: radio list (station = key, tid, ids, stitle, streamStarted,
     * plays, artwork) and liked stations (kind "station", guid = key, title, artwork, user).
     */
    private JSONObject stationJson(JSONObject s) throws JSONException {
        StringBuilder ids = new StringBuilder();
        for (long t : ids(s.getJSONArray("tracks"))) ids.append(ids.length() > 0 ? "," : "").append(t);
        String key = s.getString("key"), art = abs(s.optString("image"));
        int likes = 0;
        JSONObject ls = app.optJSONObject("liked_stations");
        for (Iterator<String> it = ls == null ? Collections.<String>emptyIterator() : ls.keys(); it.hasNext(); )
            if (ls.getJSONArray(it.next()).toString().contains("\"" + key + "\"")) likes++;
        return new JSONObject().put("kind", "station").put("station", key).put("guid", key).put("tid", s.optLong("tid"))
                .put("ids", ids.toString()).put("stitle", s.getString("name")).put("title", s.getString("name"))
                .put("streamStarted", s.optString("started")).put("plays", s.optInt("plays")).put("artwork", art)
                .put("user", miniUser(s.getLong("user_id"))).put("track_count", s.getJSONArray("tracks").length()).put("likes_count", likes);
    }

    private JSONArray history(long uid) throws JSONException {
        JSONArray a = appArray("history"), out = new JSONArray();
        for (int i = a.length() - 1; i >= 0; i--) {
            JSONObject h = a.getJSONObject(i);
            if (h.getLong("user_id") != uid || !tracks.containsKey(h.getLong("track_id"))) continue;
            out.put(track(h.getLong("track_id"), uid).put("logId", h.getLong("logId")).put("played_at", h.getString("played_at"))
                    .put("timestamp", h.getString("played_at")).put("activity", new JSONObject().put("type", h.optString("action", "play"))));
        }
        return out;
    }

    private Object mcp(Req r) throws Exception {
        String what = r.s(1), arg = r.s(2);
        switch (what) {
            case "token": {
                String svc = r.json == null ? null : r.json.optString("token", null);
                long me = svc != null && tokens.containsKey(svc) ? tokens.get(svc) : me(r);
                String t = "mcp-" + UUID.randomUUID().toString().replace("-", "");
                appTokens.put(t, me);
                return new JSONObject().put("token", t);
            }
            case "admins": {
                JSONObject a = app.optJSONObject("admins");
                return new JSONObject().put("level", a == null ? 0 : a.optInt(String.valueOf(appUser(r)), 0));
            }
            case "users": {
                long uid = userId(arg);
                return users.get(uid).optBoolean("app") ? user(uid, false) : new JSONObject();
            }
            case "friends": {
                long me = appUser(r);
                JSONArray a = new JSONArray();
                for (long u : rel("followings", me))
                    if (users.containsKey(u) && users.get(u).optBoolean("app")) a.put(user(u, false).put("count", history(u).length()));
                return a;
            }
            case "neighbours": {
                JSONObject n = app.optJSONObject("neighbours");
                return userList(ids(n == null ? null : n.optJSONArray(String.valueOf(r.q("user") == null ? appUser(r) : userId(r.q("user"))))));
            }
            case "featured":
                if (arg.equals("users")) return userList(ids(app.getJSONObject("featured_users").optJSONArray(r.q("list", ""))));
                return page(r, trackList(ids(app.getJSONObject("featured").optJSONArray(r.q("list", arg))), null));
            case "top": if (arg.equals("countries")) {
                JSONArray a = new JSONArray(), c = appArray("countries");
                for (int i = 0; i < c.length(); i++)
                    a.put(new JSONArray().put(c.getJSONObject(i).getString("country")).put(c.getJSONObject(i).getJSONArray("tracks").length()));
                return a;
            } else if (arg.equals("tracks")) {
                JSONArray c = appArray("countries"), world = new JSONArray();
                for (int i = 0; i < c.length(); i++) {
                    if (c.getJSONObject(i).getString("country").equalsIgnoreCase(r.q("country", arg)))
                        return trackList(ids(c.getJSONObject(i).getJSONArray("tracks")), null);
                    for (int k = 0; k < c.getJSONObject(i).getJSONArray("tracks").length(); k++) world.put(c.getJSONObject(i).getJSONArray("tracks").get(k));
                }
                if (r.q("country", arg).isEmpty()) return trackList(ids(world), null); // World: all countries
                throw new Fail(404, "no country " + r.q("country", arg));
            } else return fail404(r);
            case "charts": return charts(r);
            case "stats": {
                JSONObject s = app.optJSONObject("stats");
                appUser(r);
                return new JSONObject().put("today", s == null ? "0" : s.optString("today", "0")).put("yesterday", s == null ? "0" : s.optString("yesterday", "0"));
            }
            case "history": return history(r, arg);
            case "log": {
                long me = appUser(r);
                JSONObject t = r.json != null && r.json.has("track") ? r.json.getJSONObject("track")
                        : r.q("track") != null ? new JSONObject(r.q("track")) : new JSONObject().put("id", parseInt(r.q("id"), -1));
                if (!tracks.containsKey(t.optLong("id"))) throw new Fail(404, "no track " + t.optLong("id"));
                long id = nextId++;
                appArray("history").put(new JSONObject().put("logId", id).put("user_id", me).put("track_id", t.optLong("id"))
                        .put("played_at", now()).put("action", in(r, "action") == null ? "play" : in(r, "action")));
                return new JSONObject().put("ok", true).put("logId", id);
            }
            case "playlists": return appPlaylists(r, arg);
            case "stations": return stations(r, arg);
            case "station": {
                long me = appUser(r);
                JSONObject mine = null;
                JSONArray a = appArray("stations");
                for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getLong("user_id") == me) mine = a.getJSONObject(i);
                if (r.is("GET")) return mine == null ? new JSONArray()
                        : new JSONArray().put(mine.getString("key")).put(mine.getString("name")).put(abs(mine.optString("image")));
                if (mine == null) {
                    mine = new JSONObject().put("key", "st-" + me).put("user_id", me).put("tracks", new JSONArray(related(me)))
                            .put("started", now()).put("plays", 0);
                    mine.put("tid", mine.getJSONArray("tracks").optLong(0));
                    a.put(mine);
                }
                mine.put("name", in(r, "name") == null || in(r, "name").isEmpty() ? users.get(me).getString("username") + " radio" : in(r, "name"))
                        .put("image", in(r, "image") == null ? "" : in(r, "image"));
                return stationJson(mine);
            }
            default: return fail404(r);
        }
    }

    /** /mcp/history?p=N (20 a page), DELETE /mcp/history/{logId}. */
    private Object history(Req r, String logId) throws JSONException {
        long me = appUser(r);
        if (r.is("DELETE")) {
            JSONArray a = appArray("history");
            for (int i = 0; i < a.length(); i++)
                if (a.getJSONObject(i).optString("logId").equals(logId) && a.getJSONObject(i).getLong("user_id") == me) {
                    a.remove(i);
                    return new JSONObject().put("ok", true);
                }
            throw new Fail(404, "no log record " + logId);
        }
        JSONArray h = history(me), out = new JSONArray();
        int p = Math.max(1, (int) parseInt(r.q("p"), 1));
        for (int i = (p - 1) * 20; i < Math.min(h.length(), p * 20); i++) out.put(h.get(i));
        return out;
    }

    /** /mcp/charts?user=&type=&start=&end= (M/d/yyyy): the tracks {user} (or everyone) played most between the dates. */
    private Object charts(Req r) throws JSONException {
        String from = day(r.q("start", "1/1/1970")), to = day(r.q("end", "12/31/9999")) + "~";
        Long owner = r.q("user", "").isEmpty() ? null : userId(r.q("user"));
        Map<Long, Integer> plays = new LinkedHashMap<>();
        JSONArray a = appArray("history");
        for (int i = 0; i < a.length(); i++) {
            JSONObject h = a.getJSONObject(i);
            String at = h.getString("played_at");
            long t = h.getLong("track_id");
            if (at.compareTo(from) < 0 || at.compareTo(to) > 0 || !tracks.containsKey(t)) continue;
            if (owner != null && h.getLong("user_id") != owner) continue;
            plays.merge(t, 1, Integer::sum);
        }
        List<Map.Entry<Long, Integer>> l = new ArrayList<>(plays.entrySet());
        l.sort((x, y) -> y.getValue() - x.getValue());
        JSONArray out = new JSONArray();
        for (Map.Entry<Long, Integer> e : l) out.put(track(e.getKey(), null).put("plays", e.getValue()));
        return out;
    }

    /** "M/d/yyyy" as "yyyy/MM/dd", the order of the data's dates. */
    private static String day(String mdy) {
        String[] d = mdy.split("/");
        if (d.length != 3) throw new Fail(400, "bad date " + mdy);
        return String.format(Locale.ROOT, "%04d/%02d/%02d", parseInt(d[2], 0), parseInt(d[0], 0), parseInt(d[1], 0));
    }

    /**
     * GET /mcp/playlists?user=permalink: list; GET /mcp/playlists/{guid}: [ {…, tracks} ];
     * POST /mcp/playlists (title, artwork_url, tracks|ids, guid?): create or replace;
     * POST /mcp/playlists/{guid}/tracks: append; DELETE /mcp/playlists/{guid}.
     */
    private Object appPlaylists(Req r, String guid) throws JSONException {
        if (r.is("GET")) {
            if (!guid.isEmpty()) return new JSONArray().put(appPlaylistJson(appPlaylist(guid), true));
            String u = r.q("user");
            if (u == null) u = users.get(appUser(r)).getString("permalink");
            else userId(u);
            JSONArray a = appArray("playlists"), out = new JSONArray();
            for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString("user").equalsIgnoreCase(u)) out.put(appPlaylistJson(a.getJSONObject(i), false));
            return out;
        }
        long me = appUser(r);
        String mine = users.get(me).getString("permalink");
        if (guid.isEmpty()) guid = in(r, "guid") == null ? "" : in(r, "guid");
        JSONObject p = null;
        if (!guid.isEmpty()) {
            try {
                p = appPlaylist(guid);
            } catch (Fail f) {
                if (r.is("DELETE") || r.n() > 3) throw f;
            }
            if (p != null && !p.optString("user").equals(mine)) throw new Fail(403, "Forbidden");
        }
        if (r.is("DELETE")) {
            JSONArray a = appArray("playlists");
            for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i) == p) a.remove(i);
            return new JSONObject().put("ok", true);
        }
        List<Long> ids = appTrackIds(r);
        for (long id : ids) if (!tracks.containsKey(id)) throw new Fail(422, "unknown track " + id);
        if (p != null && r.s(3).equals("tracks")) {
            List<Long> old = csv(p.optString("ids"));
            old.addAll(ids);
            ids = old;
        } else {
            if (p == null) {
                p = new JSONObject().put("guid", guid.isEmpty() ? UUID.randomUUID().toString() : guid).put("user", mine);
                appArray("playlists").put(p);
            }
            String title = in(r, "title");
            if (title != null) p.put("title", title);
            if (!p.has("title")) throw new Fail(422, "title missing");
            String art = in(r, "artwork") != null ? in(r, "artwork") : in(r, "artwork_url");
            p.put("artwork_url", art == null ? p.optString("artwork_url") : art);
            if (in(r, "description") != null) p.put("description", in(r, "description"));
        }
        StringBuilder sb = new StringBuilder();
        for (long id : ids) sb.append(sb.length() > 0 ? "," : "").append(id);
        p.put("ids", sb.toString());
        return appPlaylistJson(p, false).put("ok", true);
    }

    /** GET /mcp/stations, /mcp/stations/liked, /mcp/stations/{key} and /stations/{key}/tracks (its tracks, paged; also
     * track- and artist-station keys); PUT|DELETE /mcp/stations/liked/{key}. */
    private Object stations(Req r, String key) throws JSONException {
        JSONObject liked = app.optJSONObject("liked_stations");
        if (liked == null) app.put("liked_stations", liked = new JSONObject());
        if (key.isEmpty()) {
            JSONArray a = appArray("stations"), out = new JSONArray();
            for (int i = 0; i < a.length(); i++) out.put(stationJson(a.getJSONObject(i)));
            return out;
        }
        if (key.equals("liked") && r.n() > 3) {
            String me = String.valueOf(appUser(r)), k = r.s(3);
            station(k);
            List<String> ks = new ArrayList<>();
            JSONArray old = liked.optJSONArray(me);
            for (int i = 0; old != null && i < old.length(); i++) if (!old.getString(i).equals(k)) ks.add(old.getString(i));
            if (!r.is("DELETE")) ks.add(0, k);
            liked.put(me, new JSONArray(ks));
            return stationJson(station(k));
        }
        if (key.equals("liked")) {
            JSONArray ks = liked.optJSONArray(String.valueOf(appUser(r))), out = new JSONArray();
            for (int i = 0; ks != null && i < ks.length(); i++) out.put(stationJson(station(ks.getString(i))));
            return out;
        }
        JSONObject s = station(key);
        return page(r, trackList(ids(s.getJSONArray("tracks")), r.user));
    }

    // ---------------------------------------------------------------- generated media

    /** A 1.5 s mono 8 kHz 16-bit WAV tone whose pitch depends on the track id. */
    static byte[] wav(long tid) {
        // Every stream lasts 1.5 s whatever the track's "duration" field says, so seeking,
        // progress or end-of-track handling never sees the track's real length as it would with
        // the real service's audio.
        int rate = 8000, n = rate * 3 / 2;
        double f = 220 + (tid % 12) * 40;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * f * i / rate) * 4000 * Math.min(1, (n - i) / 400.0)));
        return b.array();
    }

    /** /images/{name}.png: a 100x100 square in a colour taken from the name. */
    private static Object image(String name) throws IOException {
        if (!name.endsWith(".png")) throw new Fail(404, "no image " + name);
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        g.fillRect(0, 0, 100, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
