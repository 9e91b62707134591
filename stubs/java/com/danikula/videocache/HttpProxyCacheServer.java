// Stand-in for AndroidVideoCache's HttpProxyCacheServer (not served by any registry).
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * No local proxy runs and nothing new is cached; a URL is played from its cache file only when a complete one
 * already exists, else straight from its own address.
 */
public class HttpProxyCacheServer {
    private final File cacheRoot;
    private final Map<String, List<CacheListener>> listeners = new HashMap<String, List<CacheListener>>();

    public HttpProxyCacheServer(Context context) {
        this(new Builder(context).cacheRoot);
    }

    private HttpProxyCacheServer(File cacheRoot) {
        this.cacheRoot = cacheRoot;
    }

    public static final class Builder {
        private File cacheRoot;

        public Builder(Context context) {
            File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            cacheRoot = new File(dir, "video-cache");
        }

        public Builder cacheDirectory(File file) {
            cacheRoot = file;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheRoot);
        }
    }

    /** The cached file's URI when the whole file is cached, otherwise the original URL (nothing is proxied). */
    public String getProxyUrl(String url) {
        return isCached(url) ? Uri.fromFile(getCacheFile(url)).toString() : url;
    }

    public boolean isCached(String url) {
        // A null URL gives false here, where the library throws.
        return url != null && getCacheFile(url).isFile();
    }

    /** Kept per URL; nothing is ever downloaded into the cache here, so a listener is never told of new data. */
    public void registerCacheListener(CacheListener cacheListener, String url) {
        synchronized (listeners) {
            List<CacheListener> forUrl = listeners.get(url);
            if (forUrl == null) {
                listeners.put(url, forUrl = new ArrayList<CacheListener>());
            }
            forUrl.add(cacheListener);
        }
    }

    /** The real library's file naming: MD5 of the URL plus the URL's short extension. */
    private File getCacheFile(String url) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String path = Uri.parse(url).getPath();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot != -1 && dot > path.lastIndexOf('/') && path.length() - dot - 1 <= 4) {
            name += "." + path.substring(dot + 1);
        }
        return new File(cacheRoot, name);
    }
}
