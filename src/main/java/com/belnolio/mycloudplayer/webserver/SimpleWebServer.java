/*
 * Serves local audio files over HTTP on a fixed port. start() binds a ServerSocket and runs an
 * accept loop on a daemon thread, and each accepted socket gets its own thread running handle().
 * handle() parses the request line and headers, maps the path to a file with findFile(), and
 * writes a 200 or 206 header. For GET it then streams the requested bytes with copy(). stop()
 * closes the socket, which ends the accept loop, and the volatile serverSocket field is the state
 * that isAlive() and wasStarted() read. Every response closes its connection.
 */
package com.belnolio.mycloudplayer.webserver;

import android.content.Context;

import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small HTTP file server through which DLNA renderers fetch tracks that are only on this device.
 * It answers GET/HEAD of "/{trackId}.{ext}" (the URL Sc.getFileServerPath gives) with the track's
 * cached file (cache/tracks/{id}.mp3, see TrackLoader) or, for a queued local/downloaded track,
 * the file its stream_url names. Byte ranges are supported, since renderers seek with them.
 */
public class SimpleWebServer {
    /**
     * Matches a single byte range where either end may be empty, such as "bytes=100-" or
     * "bytes=-500". A multi-range value like "bytes=0-1,5-6" does not match, so the whole file is
     * sent with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private final int port;
    /**
     * Volatile so that isAlive() and wasStarted(), called from other threads, see the null that
     * stop() writes.
     */
    private volatile ServerSocket serverSocket;
    private Thread thread;

    public SimpleWebServer(int port) {
        this.port = port;
    }

    /** Opens the port and serves on a background thread, one thread per connection. */
    public synchronized void start() throws IOException {
        // A second start() while running does nothing; after stop() a new socket and accept thread
        // are created.
        if (isAlive()) return;
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true); // restarts within TIME_WAIT of the last stop
        ss.bind(new InetSocketAddress(port));
        serverSocket = ss;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop tests the local ss rather than the field. Once stop() closes it,
                // accept() throws, the exception is swallowed and isClosed() ends the loop.
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(s);
                            }
                        }, "SimpleWebServer-conn").start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "SimpleWebServer");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        ServerSocket ss = serverSocket;
        // Cleared before closing so wasStarted() turns false even if close() fails.
        serverSocket = null;
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (thread != null) {
            // Interrupting does not unblock accept(); closing the socket above is what makes the
            // loop finish.
            thread.interrupt();
            thread = null;
        }
    }

    public boolean isAlive() {
        ServerSocket ss = serverSocket;
        Thread t = thread;
        return ss != null && !ss.isClosed() && t != null && t.isAlive();
    }

    /** True between start() and stop(). */
    public boolean wasStarted() {
        return serverSocket != null;
    }

    private void handle(Socket s) {
        try {
            // A 30 s read timeout makes a silent client throw SocketTimeoutException, an
            // IOException caught below, so its thread ends.
            s.setSoTimeout(30000);
            // ISO-8859-1 maps each byte to one char, so header bytes are read unchanged.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            OutputStream out = s.getOutputStream();
            String line = in.readLine();
            // "GET /123.mp3 HTTP/1.1" gives req[0] "GET" and req[1] "/123.mp3"; an empty
            // connection gives a zero-length array and so a 405.
            String[] req = line == null ? new String[0] : line.split(" ");
            String range = null;
            // Headers are consumed up to the blank line; if several Range headers appear, the last
            // one wins.
            while ((line = in.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) range = line.substring(6).trim();
            }
            if (req.length < 2 || !(req[0].equals("GET") || req[0].equals("HEAD"))) {
                status(out, "405 Method Not Allowed");
                return;
            }
            File f = findFile(req[1]);
            if (f == null) {
                status(out, "404 Not Found");
                return;
            }
            // For an empty file to is -1, so without a range Content-Length is 0 and nothing is
            // copied.
            long length = f.length(), from = 0, to = length - 1;
            boolean partial = false;
            Matcher m = range == null ? null : RANGE.matcher(range);
            if (m != null && m.matches()) {
                // With length 1000: "bytes=100-" gives 100..999 (900 bytes); "bytes=100-2000"
                // clamps to to 999; "bytes=-300" gives 700..999. "bytes=-" leaves 0..999 but still
                // answers 206.
                if (m.group(1).length() > 0) {
                    from = Long.parseLong(m.group(1));
                    if (m.group(2).length() > 0) to = Math.min(to, Long.parseLong(m.group(2)));
                } else if (m.group(2).length() > 0) {
                    from = Math.max(0, length - Long.parseLong(m.group(2)));
                }
                // Reached when the start lies past the end, e.g. "bytes=1000-" on a 1000-byte
                // file, or the end is below the start.
                if (from > to) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                    return;
                }
                partial = true;
            }
            StringBuilder h = new StringBuilder("HTTP/1.1 ").append(partial ? "206 Partial Content" : "200 OK")
                    .append("\r\nContent-Type: ").append(mimeType(f.getName()))
                    .append("\r\nAccept-Ranges: bytes\r\nContent-Length: ").append(to - from + 1);
            if (partial) h.append("\r\nContent-Range: bytes ").append(from).append('-').append(to).append('/').append(length);
            // DLNA transfer-mode header marking the response as streamed media.
            h.append("\r\ntransferMode.dlna.org: Streaming\r\nConnection: close\r\n\r\n");
            out.write(h.toString().getBytes("ISO-8859-1"));
            // HEAD receives the same headers, including Content-Length, but no body.
            if (req[0].equals("GET")) copy(f, from, to - from + 1, out);
            out.flush();
        } catch (IOException e) {
            // the renderer hung up
        } catch (NumberFormatException e) {
            // a Range value too large to parse; the connection is just closed
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * The file of "/{id}.ext": the cached copy, else the local file of the current track or of a
     * queued track with that id (downloaded files all have id -1, so the current one comes first).
     */
    private static File findFile(String path) {
        // Example: "/42.mp3?x=1" becomes "42.mp3" and then id "42". A name whose only dot is at
        // index 0 is kept whole as the id.
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String id = dot > 0 ? name.substring(0, dot) : name;
        // Rejects empty ids and any id containing "..".
        if (id.length() == 0 || id.contains("..")) return null;
        Context c = mcpVars.getContext();
        if (c != null) {
            // An empty string means no cached copy exists.
            String cached = mcpVars.getCachedUrl(id, c);
            if (cached.length() > 0) return new File(cached);
        }
        JSONArray tracks = mcpVars.getTracks();
        // Index -1 stands for the current track, so it is checked before the queue entries.
        for (int i = -1; i < tracks.length(); i++) {
            JSONObject t = i < 0 ? mcpVars.getCurrentTrack() : tracks.optJSONObject(i);
            if (t == null || !id.equals(t.optString("id"))) continue;
            String url = Sc.getStreamMp3Url(t);
            if (url.startsWith("file://")) url = url.substring(7);
            File f = new File(url);
            // Stream URLs beginning with "http" are remote and are never served; only existing
            // regular files are returned.
            if (!url.startsWith("http") && f.isFile()) return f;
        }
        return null;
    }

    private static void copy(File f, long from, long count, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            long skipped = 0;
            // skip() may advance less than asked, hence the loop; if it returns 0 or less, the
            // method returns after the header was sent and writes no body.
            while (skipped < from) {
                long n = in.skip(from - skipped);
                if (n <= 0) return;
                skipped += n;
            }
            byte[] buf = new byte[16384];
            while (count > 0) {
                // The cast is in range because the value is at most 16384.
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                // If the file is shorter than count, copying stops at end of file.
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes a header-only reply with an empty body and flushes it at once.
     */
    private static void status(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.flush();
    }

    private static String mimeType(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".m4a") || n.endsWith(".aac")) return "audio/mp4";
        if (n.endsWith(".ogg") || n.endsWith(".oga") || n.endsWith(".opus")) return "audio/ogg";
        if (n.endsWith(".flac")) return "audio/flac";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".wma")) return "audio/x-ms-wma";
        // Every other name, .mp3 included, is sent as audio/mpeg.
        return "audio/mpeg";
    }
}
