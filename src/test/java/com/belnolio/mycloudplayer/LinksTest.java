/*
 * Checks how a running MainActivity reacts to what other apps hand in. Every test starts from the
 * splash screen against the AppHost server, with a saved queue of 2003, 2005 and 2007 in which
 * index 1 (track 2005) is current. deliver first checks that the phone would route the intent to
 * MainActivity, then passes it to onNewIntent and runs the looper. The tests then read the new
 * fragment, the queue in mcpVars, or the player service starts that startedTrackNo consumes.
 * Service starts from the launch are drained in setUp, so later reads see only what the test
 * itself causes.
 */
package com.belnolio.mycloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belnolio.mycloudplayer.AppHost.waitFor;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.belnolio.mycloudplayer.fragmentpagers.SearchFragment;
import com.belnolio.mycloudplayer.fragmentsdata.SetsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.TracksFragment;
import com.belnolio.mycloudplayer.fragmentsdata.UsersFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.UserInfoFragment;
import com.belnolio.mycloudplayer.utils.LauncherShortcuts;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

/** What other apps hand in: links, a local file, a search, helper results, the launcher shortcut. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * The Robolectric application, used for package-manager resolution, the package name and
     * colours.
     */
    private Context context;
    private AppHost host;
    /**
     * The one main screen of the test; intents reach it through onNewIntent rather than starting
     * another instance.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        host = new AppHost(context);
        mcpVars.initApp(context);
        // The queue insertions asserted later, such as new tracks landing at index 2 after 2005,
        // and the indexed id 2005, all follow from this queue and current index.
        AppHost.saveQueue(context, 1, 2003, 2005, 2007);
        // After the start, the loop below drains every service start the launch queued, so
        // startedTrackNo only sees starts made during the test.
        main = AppHost.startFromSplash();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
    }

    @After
    public void tearDown() {
        // Undoes the changes the radio result and the index test make to these statics before the
        // host ends the session and clears the queue.
        mcpVars.currentStation = "";
        mcpVars.enableGooglePlayServices = true;
        host.stop();
    }

    /**
     * Runs the main looper in 30 steps of 50 ms, with real sleeps between them, about 1.5 s in
     * all, so background loads can post their results.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Resolves the intent as the phone does and hands it to the running main screen (singleTask). */
    private Fragment deliver(Intent intent) throws InterruptedException {
        // Resolving through the manifest's intent filters makes an intent that no screen of the
        // app would take fail here instead of passing by a direct call.
        ResolveInfo r = context.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing takes " + intent, r);
        assertEquals(MainActivity.class.getName(), r.activityInfo.name);
        Fragment before = main.getCurrentFragment();
        main.onNewIntent(intent);
        settle();
        // Compares by identity, so null means no new screen was shown, as for a track link that
        // only plays.
        return main.getCurrentFragment() == before ? null : main.getCurrentFragment();
    }

    private Fragment link(String url) throws InterruptedException {
        // The browsable category is what a browser adds, so only filters that accept it match.
        return deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    private static String trackRows(Fragment f) throws InterruptedException {
        TracksFragment t = (TracksFragment) f;
        // Waits until the fragment has its views and shows either a grid with its adapter or the
        // text view, which replaces the rows, for example with a message.
        waitFor(() -> t.tv != null && (t.gv.getVisibility() == View.VISIBLE && t.adapterT != null || t.tv.getVisibility() == View.VISIBLE));
        // Gives the shown text when the message view is visible, otherwise the comma-separated ids
        // of the adapter's rows.
        return t.tv.getVisibility() == View.VISIBLE ? t.tv.getText().toString() : Sc.tracksToIdsCSV(t.adapterT.data);
    }

    private static String rows(JSONArray a, String key) {
        StringBuilder sb = new StringBuilder();
        // Joins the key's value of each entry with commas, so rows with ids 1002 and 1003 give
        // "1002,1003".
        for (int i = 0; i < a.length(); i++) sb.append(i > 0 ? "," : "").append(a.optJSONObject(i).optString(key));
        return sb.toString();
    }

    private String startedTrackNo() {
        Intent s;
        // Takes the started services in order and discards any other action; the first
        // SET_TRACK_NO gives its "pos" extra (-1 when absent). Read starts are consumed, so a
        // second call sees only newer ones.
        while ((s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if ("com.belnolio.mycloudplayer.action.SET_TRACK_NO".equals(s.getAction())) return "" + s.getIntExtra("pos", -1);
        return null;
    }

    @Test
    public void eachLinkFormOpensItsScreen() throws Exception {
        // A profile link opens the user's info screen with the permalink as argument.
        Fragment f = link("https://soundcloud.com/kofimensah");
        assertTrue(f instanceof UserInfoFragment);
        assertEquals("kofimensah", f.getArguments().getString("upermalink"));

        UsersFragment users = (UsersFragment) link("https://soundcloud.com/mirahold/followers");
        waitFor(() -> users.adapter2 != null);
        assertEquals("1002,1003,1004", rows(users.adapter2.data, "id"));

        assertEquals("2001,2007,2013", trackRows(link("https://soundcloud.com/kofimensah/likes")));
        // The expected ids come from the same server data through Sc, not from a fixed list.
        assertEquals(Sc.tracksToIdsCSV(Sc.getTracksJson("1003", 0)), trackRows(link("https://soundcloud.com/lenavarga/tracks")));

        SetsFragment sets = (SetsFragment) link("https://soundcloud.com/mirahold/sets");
        waitFor(() -> sets.adapter2 != null);
        assertEquals(rows(Sc.getSetsByUserID("1001", 0), "id"), rows(sets.adapter2.data, "id"));
        assertTrue(sets.adapter2.data.length() > 0);

        // The rows must come in the set's own order, not sorted by id.
        assertEquals("2003,2009,2015,2005,2011", trackRows(link("https://soundcloud.com/mirahold/sets/sunday-morning")));
        // an app share link with a list of ids, and one with a shared playlist of the app's backend
        assertEquals("2001,2013", trackRows(link("http://player-site.example/?ids=2001,2013")));
        assertEquals("2003,2009,2015", trackRows(link("http://playlist-share.example/?spid=6f1c2a90-0002")));

        // a track link and an id link play the track next
        assertNull(link("https://soundcloud.com/kofimensah/lights-north"));
        // A track link opens no screen (null) but makes the track current.
        assertEquals("2002", mcpVars.getCurrentTrack().optString("id"));
        // The service is told to play exactly the new current index.
        assertEquals("" + mcpVars.currentTrackNo, startedTrackNo());
        link("http://player-site.example/?id=2013");
        assertEquals("2013", mcpVars.getCurrentTrack().optString("id"));
        // Traced: 2002 went in after current 2005 at index 2, giving 2003,2005,2002,2007; then
        // 2013 went in after 2002 at index 3, giving this order.
        assertEquals("2003,2005,2002,2013,2007", mcpVars.getTracksIds(mcpVars.getTracks()));

        // An unknown user opens nothing.
        assertNull(link("https://soundcloud.com/nosuchuser"));
        // a parameter without a value leaves the queue as it is
        assertNull(link("http://player-site.example/?id="));
        assertEquals("2003,2005,2002,2013,2007", mcpVars.getTracksIds(mcpVars.getTracks()));
    }

    /** The one stand-in MediaStore row: the file the test hands in. */
    public static class MediaRows extends ContentProvider {
        /**
         * Set by the test before delivering, since Robolectric creates the provider itself and no
         * arguments can be passed to it.
         */
        static String data;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The row's values are positional, so they must match the order of the columns the app
            // asks for.
            MatrixCursor c = new MatrixCursor(projection);
            // Only the external audio URI has the row; any other query gets an empty cursor.
            if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI))
                c.addRow(new Object[] {77, "Field Notes", data, 95000, "Ana Local", "Tapes", 5});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void handedInLocalFileIsQueuedAfterTheCurrentTrackAndPlays() throws Exception {
        // Registered under MediaStore's authority, so the app's MediaStore queries reach
        // MediaRows.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        String uri = "file:///storage/emulated/0/Music/field-notes.mp3";
        // the app reads the path of the file: URI through File; a phone's working folder is "/", the JVM's is not
        MediaRows.data = new File(uri).getAbsolutePath().replace("/file:", "");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "audio/mpeg");
        deliver(view);
        waitFor(() -> mcpVars.getTracks().length() == 4);
        // The file's row id 77 is put in after current 2005, at index 2.
        assertEquals("2003,2005,77,2007", mcpVars.getTracksIds(mcpVars.getTracks()));
        assertEquals("local", mcpVars.getCurrentTrack().optString("type"));
        assertEquals("Field Notes", mcpVars.getCurrentTrack().optString("title"));
        String[] started = {null};
        // The array lets the lambda keep the first non-null start, since each startedTrackNo call
        // consumes what it reads.
        waitFor(() -> (started[0] = started[0] != null ? started[0] : startedTrackNo()) != null);
        assertEquals("2", started[0]);
        // the file is handled once: it is not played a second time
        settle();
        assertNull(startedTrackNo());
    }

    @Test
    public void handedInSearchShowsTheResultsWithoutPlaying() throws Exception {
        // Checked with a real query and with an empty one, which opens the search screen without
        // loading result rows.
        for (String q : new String[] {"harbour", ""}) {
            // The package limits resolution to this app's search handling.
            Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q).setPackage(context.getPackageName());
            deliver(search);
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragMain);
            assertTrue(f instanceof SearchFragment);
            assertEquals(q, f.getArguments().getString("extra"));
            if (!q.isEmpty()) {
                TracksFragment t = null;
                // The search screen holds several track lists; the plain track search is the child
                // of type "search" without a "mix" argument.
                for (Fragment c : f.getChildFragmentManager().getFragments())
                    if (c instanceof TracksFragment && "search".equals(c.getArguments().getString("type")) && !c.getArguments().containsKey("mix"))
                        t = (TracksFragment) c;
                assertEquals("2001,2022", trackRows(t));
            }
            settle();
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragMain) instanceof SearchFragment);
            // A search changes neither the queue nor the current index and starts no playback.
            assertEquals("2003,2005,2007", mcpVars.getTracksIds(mcpVars.getTracks()));
            assertEquals(1, mcpVars.currentTrackNo);
            assertNull(startedTrackNo());
        }
    }

    @Test
    public void helperResultsPlayOrOpenAndACancelDoesNothing() throws Exception {
        // A cancelled helper result leaves index 1 and starts nothing.
        main.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(1, mcpVars.currentTrackNo);
        assertNull(startedTrackNo());

        // Result code 100 with songIndex 2 makes that index current and starts it.
        main.onActivityResult(100, 100, new Intent().putExtra("songIndex", 2));
        assertEquals(2, mcpVars.currentTrackNo);
        assertEquals("2", startedTrackNo());

        // Code 200 opens a list of the given type, value and title; user 1002's favorites have the
        // same rows as the likes link.
        main.onActivityResult(100, 200, new Intent().putExtra("type", "favorites").putExtra("value", "1002").putExtra("title", "Likes"));
        settle();
        assertEquals("2001,2007,2013", trackRows(main.getCurrentFragment()));

        // the companion app answers through a new intent
        main.onNewIntent(new Intent().putExtra("result", 300).putExtra("upermalink", "lenavarga"));
        settle();
        // Code 300 in a new intent opens the named user's screen.
        assertEquals("lenavarga", main.getCurrentFragment().getArguments().getString("upermalink"));

        // Code 500 for a set starts from index 0; for a radio it stores the station and starts
        // index 2.
        main.onActivityResult(100, 500, new Intent().putExtra("type", "set"));
        assertEquals(0, mcpVars.currentTrackNo);
        assertEquals("0", startedTrackNo());
        main.onActivityResult(100, 500, new Intent().putExtra("type", "radio").putExtra("value", "st1"));
        assertEquals("st1", mcpVars.currentStation);
        assertEquals("2", startedTrackNo());
    }

    /** The share of the icon's pixels that are this colour. */
    private static double shareOf(Bitmap icon, int colour) {
        // Counts exact ARGB matches and divides as a double, so 40 of 100 pixels gives 0.4, not 0.
        int n = 0;
        for (int x = 0; x < icon.getWidth(); x++)
            for (int y = 0; y < icon.getHeight(); y++) if (icon.getPixel(x, y) == colour) n++;
        return n / (double) (icon.getWidth() * icon.getHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shortcutIsMadeInTheChosenColourAndOpensTheApp() throws Exception {
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        ResolveInfo r = context.getPackageManager().resolveActivity(create, 0);
        assertEquals(LauncherShortcuts.class.getName(), r.activityInfo.name);
        // With the class name set, the picker is built from an explicit intent.
        create.setClassName(context, r.activityInfo.name);
        Intent made = null;
        // two cells of the picker, and the shortcuts made from them, each show their own colour
        for (int cell = 1; cell <= 2; cell++) {
            // A new picker is built for each cell, because a click finishes it.
            Activity picker = Robolectric.buildActivity(LauncherShortcuts.class, create).setup().get();
            GridView grid = picker.findViewById(R.id.gvList);
            View shown = grid.getAdapter().getView(cell, null, grid);
            // The cell's index picks its colour from Utils.holoColorsRes, and more than a quarter
            // of the icon's pixels must match it exactly.
            int colour = context.getColor(Utils.holoColorsRes[cell]);
            ImageView icon = shown.findViewById(R.id.paraImg);
            assertTrue(shareOf(((BitmapDrawable) icon.getDrawable()).getBitmap(), colour) > 0.25);
            shown.performClick();
            assertTrue(picker.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            // The last round's result intent is kept for the launcher check below.
            made = shadowOf(picker).getResultIntent();
            assertTrue(shareOf(made.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON), colour) > 0.25);
        }

        // the launcher starts what the shortcut holds: the app's start
        Intent shortcut = made.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(LauncherShortcuts.class.getName(), context.getPackageManager().resolveActivity(shortcut, 0).activityInfo.name);
        // Only create() is run: the shortcut screen finishes at once and starts SplashScreen.
        Activity opened = Robolectric.buildActivity(LauncherShortcuts.class, shortcut).create().get();
        assertTrue(opened.isFinishing());
        assertEquals(SplashScreen.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void indexActionsNameTheMainScreenAndThePlayedTrack() throws Exception {
        // The AppIndex API is the Reported object, which records the last started and ended
        // actions.
        AppIndex.Reported index = (AppIndex.Reported) AppIndex.AppIndexApi;
        Action shown = index.started;
        // started when the main screen showed, for the track then playing
        assertEquals("http://schema.org/ListenAction", shown.getType());
        assertEquals("http://schema.org/CompletedActionStatus", shown.getActionStatus());
        assertEquals("Main Page", shown.getObject().getName());
        // The indexed address names 2005, the current track of the saved queue.
        assertEquals("http://player-site.example/?id=2005", shown.getObject().getUrl().toString());

        link("http://player-site.example/?id=2013");
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        // Pausing and stopping end the action, which now names 2013, the track the link made
        // current.
        in.callActivityOnPause(main);
        in.callActivityOnStop(main);
        assertEquals("http://player-site.example/?id=2013", index.ended.getObject().getUrl().toString());
        // the indexed address is a link the app opens
        Intent open = new Intent(Intent.ACTION_VIEW, index.ended.getObject().getUrl()).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        // with Play services switched off nothing is reported
        mcpVars.enableGooglePlayServices = false;
        in.callActivityOnRestart(main);
        in.callActivityOnStart(main);
        in.callActivityOnResume(main);
        // The same object as before means the restart reported no new action.
        assertEquals(shown, index.started);
    }
}
