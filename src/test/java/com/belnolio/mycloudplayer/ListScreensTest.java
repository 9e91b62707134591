package com.belnolio.mycloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnolio.mycloudplayer.fragmentsdata.ChartsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.GenresFragment;
import com.belnolio.mycloudplayer.fragmentsdata.TracksFragment;
import com.belnolio.mycloudplayer.utils.Const;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The list screens, each opened from its menu entry, read as the rows their adapters show. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * Stub id to display name. assertRows looks each expected value up here, and a value with no
     * entry, such as a playlist title, is matched as its own text.
     */
    private final Map<String, String> names = new HashMap<>();
    private Context context;
    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        host = new AppHost(context);
        // The stub file is resolved against the process's working directory, not the classpath.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/cloud.json").toPath()), "UTF-8"));
        for (String k : new String[]{"tracks", "users", "playlists"})
            for (int i = 0; i < data.getJSONArray(k).length(); i++) {
                JSONObject o = data.getJSONArray(k).getJSONObject(i);
                // Tracks and playlists are named by title, while users, which have no title, fall
                // back to username. An id repeated across the three arrays keeps the last name
                // read.
                names.put(o.getString("id"), o.optString("title", o.optString("username")));
            }
        mcpVars.initApp(context);
        // Each test signs in with the token of the server that this test's host started.
        Luser.Token = host.server.getToken();
        Luser._playlists = null;
    }

    @After
    public void tearDown() {
        // Tests change these statics directly or through saved settings: the help button toggles
        // reposts, one test sets defaultTrackAction to 4, and another loads a page size of 9. They
        // are restored here so later tests start from the defaults.
        Luser._playlists = null;
        mcpVars.streamShowReposts = true;
        mcpVars.downloadFolder = "";
        mcpVars.cachedMediaJsonArray = null;
        mcpVars.defaultTrackAction = 0;
        MediaStoreStandIn.rows.clear();
        Sc.trackResultsLimit = 100;
        host.stop();
    }

    /**
     * Polls up to 200 times. Each pass advances the main looper by 50 ms of fake time, reads the
     * value, and returns it as soon as it is non-null and not Boolean.FALSE, so a boolean
     * condition counts as ready only when true. Between passes it sleeps 50 ms of real time, which
     * gives background threads a chance to run. After about 10 s of real time it fails with "timed
     * out".
     */
    private static <T> T waitFor(Callable<T> value) throws Exception {
        T v = null;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Taps a menu entry; the screen it opens. */
    private Fragment open(int entry) throws Exception {
        return open(() -> main.findViewById(entry).performClick());
    }

    /** Runs a tap; the screen it opens. */
    private Fragment open(Runnable tap) throws Exception {
        // The old fragment is captured before the tap, and the wait compares by identity. A tap
        // that leaves the same instance in fragMain therefore times out rather than returning the
        // old screen.
        Fragment before = shown();
        tap.run();
        return waitFor(() -> shown() != before && shown().isResumed() ? shown() : null);
    }

    /** Taps genre {name} in the genre list of a new Explore screen; the tracks screen it opens. */
    private Fragment genre(String name) throws Exception {
        // Tab 1 of a freshly opened Explore screen holds the genre list. The scan stops at the
        // first item whose title matches exactly.
        ListView grid = ((GenresFragment) tab(open(R.id.miExplore), 1)).gv;
        int i = 0;
        while (!((JSONObject) grid.getItemAtPosition(i)).optString("title").equals(name)) i++;
        int at = i;
        // The click passes no view and uses the index as both position and id.
        return open(() -> grid.performItemClick(null, at, at));
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragMain);
    }

    /** Shows tab {i} of a tabbed screen; its page. */
    private Fragment tab(Fragment pager, int i) throws Exception {
        // The pager's view and its adapter may only appear after later looper turns, so each is
        // awaited in turn.
        ViewPager vp = waitFor(() -> pager.getView() == null ? null : pager.getView().findViewById(R.id.viewpager));
        PagerAdapter a = waitFor(() -> vp.getAdapter());
        vp.setCurrentItem(i);
        // The wait below ends only if getItem returns the same instance the pager attaches and
        // resumes.
        Fragment page = ((FragmentPagerAdapter) a).getItem(i);
        return waitFor(() -> page.isResumed() ? page : null);
    }

    private static Object field(Fragment f, String name) throws Exception {
        // getField finds only public fields, inherited ones included. This lets one helper read gv
        // and tv from any screen class that declares them publicly.
        return f.getClass().getField(name).get(f);
    }

    private static int count(Object list) {
        // A null list or a list without an adapter counts as 0. Anything that is not a
        // RecyclerView is treated as a ListView.
        if (list instanceof RecyclerView) return ((RecyclerView) list).getAdapter() == null ? 0 : ((RecyclerView) list).getAdapter().getItemCount();
        return list == null || ((ListView) list).getAdapter() == null ? 0 : ((ListView) list).getAdapter().getCount();
    }

    /** The rows the list of screen {f} shows once loaded, each as its texts; none when it shows its no-results text. */
    private List<String> rows(Fragment f) throws Exception {
        // The wait ends either when items arrive or when the no-results text becomes visible. The
        // extra 300 ms of looper time lets pending adapter updates land before the rows are read.
        waitFor(() -> count(field(f, "gv")) > 0 || field(f, "tv") != null && ((View) field(f, "tv")).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View list = (View) field(f, "gv");
        List<String> out = new ArrayList<>();
        // Every position gets a freshly created and bound holder, so rows that are off screen are
        // read as well. A hidden RecyclerView yields no rows even if its adapter still holds
        // items.
        if (list instanceof RecyclerView) {
            @SuppressWarnings("unchecked")
            RecyclerView.Adapter<RecyclerView.ViewHolder> a = ((RecyclerView) list).getAdapter();
            for (int i = 0; list.getVisibility() == View.VISIBLE && i < a.getItemCount(); i++) {
                RecyclerView.ViewHolder h = a.createViewHolder((ViewGroup) list, a.getItemViewType(i));
                a.bindViewHolder(h, i);
                out.add(text(h.itemView));
            }
        } else {
            ListAdapter a = ((ListView) list).getAdapter();
            // Each ListView row is built with no view to recycle, from the adapter as it stands
            // now.
            for (int i = 0; i < a.getCount(); i++) out.add(text(a.getView(i, null, (ViewGroup) list)));
        }
        return out;
    }

    private static String text(View v) {
        // Flattens a row depth-first: a visible TextView contributes its text plus "|", a hidden
        // one contributes nothing, and any other non-group view contributes nothing. For example,
        // a row with visible title "Lights North" and artist "Kofi Mensah" reads "Lights
        // North|Kofi Mensah|".
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Asserts the rows name the given tracks, users or sets (by id) or texts, in order. */
    private void assertRows(List<String> rows, Object... expected) {
        // The row count must match exactly, with all rows in the failure message. Each check is a
        // substring match, so an expectation like "Kofi Mensah||2 tracks|1 albums" also pins down
        // an empty visible TextView between fields.
        assertEquals(rows.toString(), expected.length, rows.size());
        for (int i = 0; i < expected.length; i++) {
            String name = names.getOrDefault(String.valueOf(expected[i]), String.valueOf(expected[i]));
            assertTrue(rows.get(i) + " should show " + name, rows.get(i).contains(name));
        }
    }

    /** Scrolls a track list to its end until no more pages come; its rows. */
    private List<String> scrollToEnd(Fragment f) throws Exception {
        // Starting from n = -1 forces a first pass. Each pass records the count, scrolls to the
        // last row, and polls up to 10 times for the count to grow. The loop ends after a pass
        // that leaves the count unchanged. For example, 7 rows scroll to index 6, the next page
        // brings 13, and a further pass with no growth stops it.
        RecyclerView gv = waitFor(() -> count(field(f, "gv")) > 0 ? (RecyclerView) field(f, "gv") : null);
        for (int n = -1; n != count(gv); ) {
            n = count(gv);
            gv.scrollToPosition(n - 1);
            for (int i = 0; i < 10 && count(gv) == n; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        return rows(f);
    }

    @Test
    public void streamPagesByNextHrefWithAndWithoutReposts() throws Exception {
        // Written before loadSettings and before the app starts, so a page size of 9 splits the
        // stream into more than one page.
        context.getSharedPreferences("MyCloudPlayer", 0).edit().putInt("trackResultsLimit", 9).commit();
        Sc.loadSettings(context);
        main = AppHost.startFromSplash();
        Fragment stream = open(R.id.miStream);
        TracksFragment tracks = (TracksFragment) tab(stream, 0);
        assertRows(rows(tracks), 2010, 2010, 2022, 2009, 2021, 2028, 2016); // 9 items: a repost, 2 not streamable
        main.ibHelp.performClick(); // "show reposts" off, saved
        assertFalse(context.getSharedPreferences("MyCloudPlayer", 0).getBoolean("streamShowReposts", true));
        // scrolling down pages on by next_href, without reposts (and slides the tab strip up without a layout fault)
        assertRows(scrollToEnd(tracks), 2010, 2022, 2009, 2021, 2028, 2016, 2004, 2027, 2015, 2003, 2026, 2014, 2002);

        // A second press sets "show reposts" back on before the refresh.
        main.ibHelp.performClick();
        tracks.onRefresh(); // pull to refresh: the first page again, reposts back
        assertRows(rows(tracks), 2010, 2010, 2022, 2009, 2021, 2028, 2016);
        assertRows(rows(tab(stream, 1)), "Road Trip", "Club Night", "Strings");
    }

    @Test
    public void topTracksByCountryAndWorldAndNeighbours() throws Exception {
        main = AppHost.startFromSplash();
        Fragment top = open(R.id.miTopTracks);
        assertRows(rows(tab(top, 0)), 2001, 2007, 2013, 2019, 2004, 2016, 2002, 2005, 2011);
        assertRows(rows(tab(top, 3)), 2005, 2011);

        Fragment charts = open(R.id.miCharts);
        // The neighbours screen is reached from the charts screen's tvHeighbors view, and each of
        // its three tabs is expected to list the same users.
        Fragment neigh = open(() -> charts.getView().findViewById(R.id.tvHeighbors).performClick());
        for (int i = 0; i < 3; i++) assertRows(rows(tab(neigh, i)), 1002, 1004, 1005);
    }

    @Test
    public void historyPlaylistsAndDownloads() throws Exception {
        // The download folder holds one "Artist - Title" mp3 and one text file, and it is saved as
        // a setting before the app starts. The downloads list expects a single row, split into
        // title and artist.
        File folder = new File(context.getFilesDir(), "chosen");
        folder.mkdirs();
        new File(folder, "Kofi Mensah - Lights North.mp3").createNewFile();
        new File(folder, "notes.txt").createNewFile();
        context.getSharedPreferences("MyCloudPlayer", 0).edit().putString("downloadFolder", folder.getPath()).commit();
        main = AppHost.startFromSplash();
        assertRows(rows(open(R.id.miPlayHistory)), 2013, 2022, 2001, 2016, 2009, 2004, 2002); // 2008 is not streamable

        // The My Playlists entry is clicked only once it is visible.
        waitFor(() -> main.findViewById(R.id.miMPlaylists).getVisibility() == View.VISIBLE);
        assertRows(rows(open(R.id.miMPlaylists)), "Favourites on the go", "Focus");
        assertRows(rows(open(R.id.miPlaylists)), 3001);
        assertRows(rows(open(R.id.miLikedStations)), "Bass Station");

        assertRows(rows(open(R.id.miDownTracks)), "Lights North|Kofi Mensah");
    }

    @Test
    public void discoverScreens() throws Exception {
        main = AppHost.startFromSplash();
        Fragment recommended = open(R.id.miRecommended);
        assertRows(rows(tab(recommended, 0)), 2003, 2014, 2015, 2026, 2028); // by the genres of my likes
        assertRows(rows(tab(recommended, 3)), 1005, 1006, 10000001); // users I don't follow
        assertRows(rows(tab(open(R.id.miFeatured), 0)), 2001, 2005, 2009, 2013, 2017, 2021);
        assertRows(rows(tab(open(R.id.miFeaturedUsers), 0)), 1004, 1001, 1002);
        assertRows(rows(tab(open(R.id.miExplore), 0)), "Deep Night Radio", "Bass Station", "Calm Strings");
        assertRows(rows(genre("Ambient")), 2007, 2009, 2019, 2021);
        // Jazz has no tracks, so rows returns an empty list through the no-results branch.
        assertRows(rows(genre("Jazz")));
    }

    @Test
    public void chartsThisAndLastMonth() throws Exception {
        // charts are of the current month and those before: plays dated from today, on a copy of the data
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/cloud.json").toPath()), "UTF-8"));
        // Plays are added to the history of a copy of the stub data, each dated on the 15th. For
        // example, 2012, 2003 and 2003 fall in this month, the 0 moves the day back one month, and
        // 2005 falls there. This month's chart then ranks 2003 with two plays above 2012 with one,
        // and last month holds only 2005.
        JSONArray history = data.getJSONObject("app").getJSONArray("history");
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 15);
        for (int t : new int[]{2012, 2003, 2003, 0, 2005}) // plays this month, then (0) last month
            if (t == 0) day.add(Calendar.MONTH, -1);
            else history.put(new JSONObject().put("logId", 9900 + history.length()).put("user_id", 1001).put("track_id", t)
                    .put("played_at", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.ROOT).format(day.getTime())));
        File file = new File(context.getFilesDir(), "charts.json");
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        // The default host is replaced by one serving the edited copy, and a new token is taken
        // from its server.
        host.stop();
        host = new AppHost(context, file);
        Luser.Token = host.server.getToken();
        main = AppHost.startFromSplash();

        ChartsFragment charts = (ChartsFragment) open(R.id.miCharts);
        assertRows(rows(charts), 2003, 2012);
        charts.getView().findViewById(R.id.tvPrev).performClick();
        // Waiting for exactly one row avoids reading the previous month's two rows before the list
        // reloads.
        waitFor(() -> count(charts.gv) == 1);
        assertRows(rows(charts), 2005);
    }

    @Test
    public void myTracksLikesAndReposts() throws Exception {
        main = AppHost.startFromSplash();
        Fragment mine = open(R.id.miTracks);
        assertRows(rows(mine), 2025, 2019, 2013, 2007, 2001);
        // Each stat is one TextView whose text holds a label, a newline and a number.
        assertEquals("Plays today\n42|Plays yesterday\n57|", text(mine.getView().findViewById(R.id.llPlayStats)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the liked ids load 30 s after the start
        waitFor(() -> Luser.getFavoritesCount() > 0);
        assertRows(rows(tab(open(R.id.miLikes), 0)), "Shuffle all 6 Likes", 2002, 2004, 2016, 2027); // 2008, 2020 not streamable
        assertRows(rows(tab(open(R.id.miReposts), 0)), 2004, 2022);
    }

    @Test
    public void localMediaAndCachedTracks() throws Exception {
        // Rows are keyed by URI path. The first array names the columns and each later array is
        // one cursor row.
        MediaStoreStandIn.rows.put("/external/audio/artists", new Object[][]{{"_id", "artist", "number_of_albums", "number_of_tracks"},
                {7, "Kofi Mensah", 1, 2}});
        MediaStoreStandIn.rows.put("/external/audio/media", new Object[][]{{"_id", "title", "artist", "album", "album_id", "duration", "_data"},
                {71, "Lights North", "Kofi Mensah", "North", 70, 276000, "/sdcard/Music/a.mp3"},
                {72, "Garden Copper", "Kofi Mensah", "North", 70, 339000, "/sdcard/Music/b.mp3"}});
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mcpVars.cachedMediaJsonArray = null;
        context.getSharedPreferences("MyCloudPlayer", 0).edit().putString("cachedFiles", new JSONArray()
                .put(new JSONObject().put("id", 2012).put("title", "Sun Tide").put("user", new JSONObject().put("username", "The Paper Kites Club"))).toString()).commit();
        main = AppHost.startFromSplash();
        Fragment local = open(R.id.miLocalMedia);
        assertRows(rows(tab(local, 0)), "Kofi Mensah||2 tracks|1 albums"); // artists
        assertRows(rows(tab(local, 4)), "Lights North|Kofi Mensah", "Garden Copper|Kofi Mensah"); // all songs
        // an artist row's menu plays all of the artist's tracks
        RecyclerView artists = (RecyclerView) field(tab(local, 0), "gv");
        // The long-click goes to the first child of the first artist row, which opens a dialog
        // whose menu starts with Play all. Choosing it queues the artist's tracks in cursor order,
        // 71 then 72.
        assertTrue(((ViewGroup) artists.findViewHolderForAdapterPosition(0).itemView).getChildAt(0).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.menu_item_play_all), ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle());
        shadowOf(menu).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("71,72", mcpVars.getTracksIds(mcpVars.getTracks()));
        assertRows(rows(open(R.id.miCachedTracks)), 2012);
    }

    @Test
    public void browseTabPlaysAFolderOrAllFromATrack() throws Exception {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        new File(music, "Live").mkdirs();
        // Three files sit in the public Music folder, but only b.mp3 is inserted into the media
        // table, with is_music set to 1. The browse list is expected to show the parent entry, the
        // Live folder and the indexed track under its title, and nothing for a.mp3.
        for (String f : new String[]{"a.mp3", "b.mp3", "Live/c.mp3"}) new File(music, f).createNewFile();
        Robolectric.setupContentProvider(MediaTable.class, MediaStore.AUTHORITY);
        ContentValues row = new ContentValues();
        row.put("_id", 72); row.put("title", "Garden Copper"); row.put("artist", "Kofi Mensah"); row.put("_data", new File(music, "b.mp3").getPath()); row.put("is_music", 1);
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mcpVars.defaultTrackAction = 4; // a tap on a track plays all
        main = AppHost.startFromSplash();
        Fragment browse = tab(open(R.id.miLocalMedia), 5);
        ListView list = (ListView) field(browse, "gv");
        waitFor(() -> list.getAdapter() != null);
        // the media index has the folder's track: its row, under the index's title
        assertRows(rows(browse), Const.parentString, "Live", "Garden Copper");
        // a tap on the track plays all from it
        list.performItemClick(list.getChildAt(2 - list.getFirstVisiblePosition()), 2, 2);
        assertEquals("72", mcpVars.getTracksIds(mcpVars.getTracks()));
        assertEquals(0, mcpVars.currentTrackNo);

        // a folder row's Play all queues that folder's files
        assertTrue(list.getChildAt(1 - list.getFirstVisiblePosition()).performLongClick());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(1, mcpVars.getTracks().length());
        assertEquals("c", mcpVars.getTracks().getJSONObject(0).getString("title"));
    }

    /** Stands in for the device's MediaStore as one table of audio rows, which a query's selection filters. */
    public static class MediaTable extends ContentProvider {
        /**
         * In-memory database with untyped columns. Selection and arguments go straight to SQLite,
         * so a filter such as is_music = 1 applies to rows inserted through the resolver. Delete
         * and update change nothing.
         */
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id, title, artist, album, album_id, duration, _data, is_music)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("audio", projection, selection, args, null, null, order);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { db.insert("audio", null, values); return uri; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Stands in for the device's MediaStore: each query answers the rows the test put under its path. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static and shared across instances, so tearDown clears it. The projection, selection and
         * order are ignored: a query on a known path gets every stored row and column, and an
         * unknown path gets null.
         */
        static final Map<String, Object[][]> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Object[][] t = rows.get(uri.getPath());
            if (t == null) return null;
            // The header row is copied into a String[] because MatrixCursor needs its column names
            // as strings.
            MatrixCursor c = new MatrixCursor(Arrays.copyOf(t[0], t[0].length, String[].class));
            for (int i = 1; i < t.length; i++) c.addRow(t[i]);
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
