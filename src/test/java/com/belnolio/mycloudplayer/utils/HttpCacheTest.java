/*
 * Checks HttpCache's file cache of JSON arrays: a written array reads back unchanged, and an entry
 * whose file is older than HttpCache.interval reads as an empty array. The next write then removes
 * the expired file. With mcpVars.enableHttpCache off, nothing is stored. setUp turns caching on,
 * and the test that turns it off sets it back before reading.
 */
package com.belnolio.mycloudplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Web answers are kept in the cache folder for four hours. */
@RunWith(RobolectricTestRunner.class)
public class HttpCacheTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        mcpVars.initApp(context);
        mcpVars.enableHttpCache = true;
    }

    @Test
    public void anAnswerIsReadBackUntilItExpires() throws Exception {
        JSONArray tracks = new JSONArray().put(1).put(2);
        HttpCache.writeToCacheJArray(context, "likes_1", tracks);
        assertEquals(tracks.toString(), HttpCache.readFromCacheJArray(context, "likes_1").toString());

        File file = new File(HttpCache.getF(context, "likes_1"));
        // Back-dating the file's modification time by interval plus one second expires the entry
        // without waiting.
        assertTrue(file.setLastModified(System.currentTimeMillis() - HttpCache.interval - 1000));
        assertEquals(0, HttpCache.readFromCacheJArray(context, "likes_1").length());

        // the next write sweeps the expired entry away
        HttpCache.writeToCacheJArray(context, "likes_2", tracks);
        assertFalse(file.exists());
    }

    @Test
    public void nothingIsCachedWhenTheSettingIsOff() throws Exception {
        mcpVars.enableHttpCache = false;
        HttpCache.writeToCacheJArray(context, "off", new JSONArray().put(1));
        // Caching is switched back on before the read, so the empty result shows the entry was
        // never written, not that reads were off.
        mcpVars.enableHttpCache = true;
        assertEquals(0, HttpCache.readFromCacheJArray(context, "off").length());
    }
}
