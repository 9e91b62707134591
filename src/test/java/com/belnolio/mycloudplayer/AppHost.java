package com.belnolio.mycloudplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.belnolio.mycloudplayer.stubserver.ScServer;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for tests and the start: the replacement server on 127.0.0.1, the app's API-base
 * setting pointed at it, and Robolectric's MediaPlayer told how long each stream of the server is.
 */
public final class AppHost {
    /**
     * Takes the track id from a stream URL path: ".../tracks/2003/stream" gives "2003".
     */
    private static final Pattern TRACK = Pattern.compile("/tracks/(\\d+)/");

    public final ScServer server;
    private final Map<String, Integer> durations = new HashMap<>();

    public AppHost(Context context) throws Exception {
        // The path is relative, so it resolves against the working directory, which must contain
        // stubs/.
        this(context, new File("stubs/data/cloud.json"));
    }

    /** The same on another data file (one a test derived from cloud.json). */
    public AppHost(Context context, File data) throws Exception {
        JSONArray tracks = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8")).getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++)
            durations.put(tracks.getJSONObject(i).getString("id"), tracks.getJSONObject(i).getInt("duration"));
        server = new ScServer(data);
        server.start();
        // api_base must be stored before loadSettings reads the settings; commit writes it before
        // returning.
        context.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE).edit()
                .putString("api_base", server.getBaseUrl()).commit();
        Sc.loadSettings(context);
        // Robolectric's MediaPlayer needs media info for every data source it is given; this
        // provider answers for all of them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration(source), 0));
    }

    /** The duration of the server's track behind a stream URL (a minute for anything else). */
    private int duration(DataSource source) {
        try {
            // DataSource keeps its string in a private field read by reflection; any failure falls
            // through to the default duration.
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            Matcher m = TRACK.matcher(String.valueOf(f.get(source)));
            if (m.find() && durations.containsKey(m.group(1))) return durations.get(m.group(1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 60000 ms, one minute.
        return 60000;
    }

    /** Launches SplashScreen, waits for it to open the main screen, and starts that as the phone would. */
    public static MainActivity startFromSplash() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = null;
        // At most 400 rounds of 50 ms, about 20 s: the sleep lets background threads work, and
        // idleFor advances the main looper's clock.
        for (int i = 0; i < 400 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) throw new AssertionError("the splash screen did not open the main screen");
        // Built from the splash's own intent, so its extras reach the main screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // A second of looper time for the work posted at start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /** Saves a queue of these track ids with the given entry current, as the player leaves it. */
    public static void saveQueue(Context context, int current, int... ids) throws Exception {
        JSONArray a = new JSONArray();
        // Each entry holds only the id.
        for (int id : ids) a.put(new JSONObject().put("id", id));
        mcpVars.setTracks(a);
        mcpVars.currentTrackNo = current;
        mcpVars.currentTrackPosition = 0;
        mcpVars.saveCurrentStateAndIds(context, true);
        // The in-memory queue is emptied after saving, so the app has to restore the queue from
        // what was saved.
        mcpVars.setTracks(new JSONArray());
    }

    /** Runs the main looper while the background tasks work, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms: 10 s at most.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The condition is checked once more after the loop; still false fails with "timed out".
        Assert.assertTrue("timed out", done.getAsBoolean());
    }

    /** Shows the fragment on the main screen and waits until it is resumed. */
    public static <F extends Fragment> F show(MainActivity main, F f) throws InterruptedException {
        main.showFragment(f);
        // The fragment is resumed only once its transaction has run on the looper.
        waitFor(() -> f.isResumed());
        return f;
    }

    /** Stops the server and ends what a test leaves in the app's statics: the session and the queue. */
    public void stop() {
        // The session and queue are reset before the server stops.
        Luser.Logout();
        mcpVars.setTracks(new JSONArray());
        mcpVars.currentTrackNo = 0;
        server.stop();
    }
}
