/*
 * Exercises track actions as a logged-in user with the advanced menu and original downloads
 * switched on. The actions are long-press menus on track lists and on the queue in the sliding
 * menu, caching, downloading and deleting files, adding to app playlists and cloud sets, and the
 * track screen's buttons. setUp saves a queue of 2003, 2005 and 2007 before the splash screen
 * starts the app, and tearDown clears the mcpVars flags and cached lists it touched. Menu entries
 * are chosen by numeric id through longPress, entry and pick. Results are read from mcpVars, Sc,
 * the download manager's shadow, files on disk and the fragment that MainActivity shows.
 */
package com.belnolio.mycloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static com.belnolio.mycloudplayer.AppHost.waitFor;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.net.Uri;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belnolio.mycloudplayer.fragmentsdata.AddToPlaylistFragment;
import com.belnolio.mycloudplayer.fragmentsdata.AddToSetFragment;
import com.belnolio.mycloudplayer.fragmentsdata.SetsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.TracksFragment;
import com.belnolio.mycloudplayer.fragmentsdata.UsersFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.StationInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.TrackInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.UserInfoFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Long-press menus on track lists and the queue, and the track screen's buttons, as a logged-in user with the advanced menu on. */
@RunWith(RobolectricTestRunner.class)
public class TrackActionsTest {
    private Context context;
    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        host = new AppHost(context);
        mcpVars.initApp(context);
        // The queue is saved before the app starts, so it is in place when the app starts.
        AppHost.saveQueue(context, 1, 2003, 2005, 2007);
        mcpVars.showAdvancedMenu = true;
        mcpVars.downloadOriginal = true;
        Luser.Token = host.server.getToken();
        main = AppHost.startFromSplash();
    }

    @After
    public void tearDown() {
        // Cached media and downloaded-track lists are cleared along with the two flags that setUp
        // turned on.
        mcpVars.cachedMediaJsonArray = null;
        mcpVars.downloadedTracks = null;
        mcpVars.showAdvancedMenu = false;
        mcpVars.downloadOriginal = false;
        host.stop();
    }

    private static void idle() {
        // Advances the paused main looper by 50 ms so posted UI work runs after each scroll, press
        // and click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }


    private TracksFragment tracks(String type, String value) throws InterruptedException {
        TracksFragment f = AppHost.show(main, (TracksFragment) main.getTracksFragment(null, "t", type, value, "u"));
        // The list is ready once the track adapter exists and at least one row is laid out.
        waitFor(() -> f.adapterT != null && f.gv.getChildCount() > 0);
        return f;
    }

    /** The row the list shows at this position (the view the user long-presses). */
    private static View row(TracksFragment f, int pos) {
        // The scroll comes first because an off-screen position has no view holder.
        f.gv.scrollToPosition(pos);
        idle();
        return ((ViewGroup) f.gv.findViewHolderForAdapterPosition(pos).itemView).getChildAt(0);
    }

    /** Long-presses the view and returns the context menu that opens, as its entries' adapter. */
    private static AlertDialog longPress(View v) {
        // The press must be consumed, or the test fails here instead of reading an older dialog.
        assertTrue(v.performLongClick());
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the position of the entry with this id, or -1; pick turns -1 into a test failure.
     */
    private static int entry(AlertDialog menu, int id) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItem(i)).getItemId() == id) return i;
        return -1;
    }

    /** Long-presses the view and picks the menu entry with this id. */
    private static void pick(View v, int id) {
        AlertDialog menu = longPress(v);
        int i = entry(menu, id);
        if (i < 0) fail("no menu entry " + id);
        shadowOf(menu).clickOnItem(i);
        idle();
    }

    private static String queue() {
        return mcpVars.getTracksIds(mcpVars.getTracks());
    }

    @Test
    public void listMenuPlaysNowNextLastAndAll() throws Exception {
        TracksFragment f = tracks("tracks", "1002");
        // User 1002's list shows 2026,2014,2002, so rows 0, 1 and 2 map to these ids in the steps
        // below.
        assertEquals("2026,2014,2002", mcpVars.getTracksIds(f.adapterT.data));
        pick(row(f, 2), 11);
        // Entry 11 on row 2 appends 2002 to the saved queue.
        assertEquals("2003,2005,2007,2002", queue());
        pick(row(f, 1), 10);
        // Entry 10 on row 1 puts 2014 at index 2, right behind 2005 at index 1.
        assertEquals("2003,2005,2014,2007,2002", queue());
        pick(row(f, 0), 16);
        // Entry 16 on row 0 also lands at index 2, so 2026 goes ahead of 2014.
        assertEquals("2003,2005,2026,2014,2007,2002", queue());
        Intent skip = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The recorded service starts are drained up to the SKIP one, so a SKIP intent must be
        // among them.
        while (!"com.belnolio.mycloudplayer.action.SKIP".equals(skip.getAction()))
            skip = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        pick(row(f, 1), 12);
        assertEquals("2026,2014,2002", queue());
        // Entry 12 on row 1 replaces the queue with the list's three tracks and makes index 1,
        // 2014, the current track.
        assertEquals(1, mcpVars.currentTrackNo);

        // the play-all button on the own likes, all loaded and so without a "shuffle all" row
        waitFor(() -> main.getCurrentFragment() instanceof TrackInfoFragment);
        // The liked ids 2002 and 2004 are set directly on Luser.
        Luser._favoriteTracks = new ArrayList<>(Arrays.asList("2002", "2004"));
        TracksFragment likes = tracks("favorites", Luser.getId());
        likes.getView().findViewById(R.id.action_play_all).performClick();
        idle();
        // The queue ends as the four tracks 2002,2004,2016,2027, with the two ids set on Luser
        // first.
        assertEquals("2002,2004,2016,2027", queue());
    }

    private View queueRow(int pos) {
        // The queue list mDslv sits in the sliding menu's secondary side, which is opened first;
        // the position is then mapped to an index among the visible children.
        main.getSlidingMenu().showSecondaryMenu();
        idle();
        return main.mDslv.getChildAt(pos - main.mDslv.getFirstVisiblePosition());
    }

    private TracksFragment shown() throws InterruptedException {
        // The wait covers the switch to a tracks screen, and the second wait covers its rows.
        waitFor(() -> main.getCurrentFragment() instanceof TracksFragment);
        TracksFragment f = (TracksFragment) main.getCurrentFragment();
        waitFor(() -> f.adapterT != null && f.gv.getChildCount() > 0);
        return f;
    }

    @Test
    public void queueMenuMovesATrackNextAndRemovesACachedOne() throws Exception {
        pick(queueRow(0), 110);
        // Entry 110 on queue row 0 moves 2003 behind 2005, and currentTrackNo ends at 0, the new
        // index of 2005.
        assertEquals("2005,2003,2007", queue());
        assertEquals(0, mcpVars.currentTrackNo);

        // cache two queued tracks; the download manager's files then play from the Cached screen
        for (int i = 1; i < 3; i++) {
            pick(queueRow(i), 101);
            // Entry 101 only enqueues a download, so the code creates the cache file for the row's
            // track itself; after the move, rows 1 and 2 are 2003 and 2007.
            new File(main.trackLoader.getMp3CacheFilename(mcpVars.getTracks().getJSONObject(i))).createNewFile();
        }
        main.onCachedClick(null);
        // Entry 12 on the first cached row replaces the queue with the two cached tracks.
        pick(row(shown(), 0), 12);
        assertEquals("2003,2007", queue());
        File cached = new File(main.trackLoader.getMp3CacheFilename(mcpVars.getTracks().getJSONObject(1)));
        pick(queueRow(1), 107);
        // Entry 107 on queue row 1 deletes 2007's cache file and removes it from the queue.
        assertFalse(cached.exists());
        assertEquals("2003", queue());
        // Both the static queue and the activity's queue adapter end with 2003 alone.
        assertEquals("2003", mcpVars.getTracksIds(main.adapter.data));
    }

    private static int pos(TracksFragment f, String id) {
        // Returns the row index of the track id in the shown list, or throws an AssertionError
        // when it is absent.
        for (int i = 0; i < f.adapterT.data.length(); i++)
            if (id.equals(f.adapterT.data.optJSONObject(i).optString("id"))) return i;
        throw new AssertionError("no row " + id);
    }

    private static List<Uri> downloadRequests(DownloadManager dm) {
        List<Uri> l = new ArrayList<>();
        // Probes each id from 0 through the request count plus one, and keeps the destination of
        // each request found, in id order.
        for (long id = 0; id <= shadowOf(dm).getRequestCount() + 1; id++)
            if (shadowOf(dm).getRequest(id) != null) l.add(shadowOf(shadowOf(dm).getRequest(id)).getDestination());
        return l;
    }

    @Test
    public void cacheDownloadAndOriginalReachTheDownloadManagerOrTheFile() throws Exception {
        TracksFragment f = tracks("tracks", "1001");
        // The track JSON is read before the picks so the cache and download file names can be
        // computed from it.
        JSONObject t = f.adapterT.data.getJSONObject(pos(f, "2001"));
        pick(row(f, pos(f, "2001")), 1);
        pick(row(f, pos(f, "2001")), 3);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Entries 1 and 3 each add one request: the first to the cache file name and the second to
        // the download file name, in that order.
        assertEquals(Arrays.asList(Uri.fromFile(new File(main.trackLoader.getMp3CacheFilename(t))),
                Uri.fromFile(new File(main.trackLoader.getMp3DownloadFilename(t)))), downloadRequests(dm));
        // The track's JSON is also written to the tracks cache folder as 2001.json, and mcpVars
        // then reports the track as downloaded.
        assertTrue(new File(mcpVars.getCachePath(main, "tracks"), "2001.json").exists());
        assertTrue(mcpVars.isTrackDownloaded("2001", main));

        pick(row(f, pos(f, "2001")), 17);
        File original = new File(Utils.getMusicPathFromPrefs(main), "Harbour_Static.mp3");
        // Entry 17 writes the original into the music folder taken from preferences, here as
        // Harbour_Static.mp3; the file is written in the background, hence the wait and the
        // non-empty check.
        waitFor(original::exists);
        assertTrue(original.length() > 0);
    }

    @Test
    public void deleteCachedAndDownloadedRemovesTheFileAndTheRow() throws Exception {
        JSONObject t = Sc.getTracksByIds("2007").getJSONObject(0);
        // CacheTrack registers track 2007, and the code then creates the empty cache file so the
        // Cached screen lists it.
        main.trackLoader.CacheTrack(t, false);
        File cached = new File(main.trackLoader.getMp3CacheFilename(t));
        cached.createNewFile();
        main.onCachedClick(null);
        TracksFragment c = shown();
        assertEquals("2007", mcpVars.getTracksIds(c.adapterT.data));
        pick(row(c, 0), 7);
        assertFalse(cached.exists());
        // Entry 7 deletes the cache file and empties the Cached list.
        assertEquals(0, c.adapterT.data.length());

        File down = new File(main.trackLoader.getMp3DownloadFilename(t));
        down.createNewFile();
        main.onDownClick(null);
        // Waiting for a different fragment keeps shown() from returning the Cached screen, which
        // is still current.
        waitFor(() -> main.getCurrentFragment() != c);
        TracksFragment d = shown();
        assertEquals("Blue_Salt", d.adapterT.data.getJSONObject(0).optString("title"));
        pick(row(d, 0), 8);
        assertFalse(down.exists());
        // Entry 8 deletes the download file and removes the row from the Downloaded list.
        assertEquals(0, d.adapterT.data.length());
    }

    private <F extends Fragment> F opened(Class<F> c) throws InterruptedException {
        // Waits until the current fragment is of this class and resumed, so its view and arguments
        // are available.
        waitFor(() -> c.isInstance(main.getCurrentFragment()) && main.getCurrentFragment().isResumed());
        return c.cast(main.getCurrentFragment());
    }

    private static JSONObject playlist(String guid) {
        JSONArray a = Sc.getAllPlayListsJson(RuntimeEnvironment.getApplication(), "mirahold", false);
        for (int i = 0; i < a.length(); i++)
            if (guid.equals(a.optJSONObject(i).optString("guid")) || guid.equals(a.optJSONObject(i).optString("title"))) return a.optJSONObject(i);
        return null;
    }

    private AddToPlaylistFragment addToPlaylist(TracksFragment f, int row) throws InterruptedException {
        // Entry 6 opens the add-to-playlist screen, which is ready once its list has a row.
        pick(row(f, row), 6);
        AddToPlaylistFragment a = opened(AddToPlaylistFragment.class);
        waitFor(() -> a.gv.getChildCount() > 0);
        return a;
    }

    @Test
    public void addToAppPlaylistAppendsOrCreatesAndRefusesAnEmptyName() throws Exception {
        TracksFragment f = tracks("tracks", "1002");
        // Row 0 is track 2026 in user 1002's list.
        AddToPlaylistFragment a = addToPlaylist(f, 0);
        // the rows show the user's playlists and their owner
        View focus = a.gv.getChildAt(1);
        assertEquals("Focus", ((TextView) focus.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("Mira Holt", ((TextView) focus.findViewById(R.id.textAuthor)).getText().toString());
        a.gv.performItemClick(focus, 1, 0);
        waitFor(() -> playlist("Focus").optString("ids").endsWith(",2026"));
        // Clicking the Focus row appends 2026, leaving 2003,2009,2015,2026.
        assertEquals("2003,2009,2015,2026", playlist("Focus").optString("ids"));

        a = addToPlaylist(tracks("tracks", "1002"), 1);
        a.getView().findViewById(R.id.btnAddToNewPlaylist).performClick();
        // With the name field empty, the button shows the empty-title toast instead of creating a
        // playlist.
        assertEquals(context.getString(R.string.toast_playlist_title_empty), ShadowToast.getTextOfLatestToast());
        ((TextView) a.getView().findViewById(R.id.edtNewPlName)).setText("Evening");
        a.getView().findViewById(R.id.btnAddToNewPlaylist).performClick();
        waitFor(() -> playlist("Evening") != null);
        assertEquals("2014", playlist("Evening").optString("ids"));
        // Evening holds only 2014, row 1's track, and the user now has three playlists.
        assertEquals(3, Sc.getAllPlayListsJson(context, "mirahold", false).length());
    }

    @Test
    public void addToCloudSetOpensTheSetPickerAndRefusesAnEmptyName() throws Exception {
        TracksFragment f = tracks("tracks", "1002");
        pick(row(f, 0), 23);
        AddToSetFragment a = opened(AddToSetFragment.class);
        // Entry 23 on row 0 opens the set picker with the track id 2026 in its arguments.
        assertEquals("2026", a.getArguments().getString("id"));
        waitFor(() -> a.adapter2 != null);
        // The set count is taken before the click so the code can check that the empty name
        // creates no set.
        int sets = Sc.getSetsByUserID(Luser.getId(), 0).length();
        a.getView().findViewById(R.id.btnAddToNewPlaylist).performClick();
        assertEquals(context.getString(R.string.toast_playlist_title_empty), ShadowToast.getTextOfLatestToast());
        idle();
        assertEquals(sets, Sc.getSetsByUserID(Luser.getId(), 0).length());
    }

    /** Opens the track's description from the list menu of the user's tracks. */
    private TrackInfoFragment trackScreen(String user, String id) throws InterruptedException {
        TracksFragment f = tracks("tracks", user);
        // Entry 18 on the track's row opens the track screen.
        pick(row(f, pos(f, id)), 18);
        TrackInfoFragment t = opened(TrackInfoFragment.class);
        assertEquals(id, t.track.optString("id"));
        // let the screen finish reloading the track before a button leaves it
        TextView title = t.getView().findViewById(R.id.tvTrackTitle_li_t);
        waitFor(() -> title.getText().length() > 0 && !t.loadingTrackAsync);
        // Ten extra 50 ms idles give the remaining posted work time to run.
        for (int i = 0; i < 10; i++) idle();
        return t;
    }

    private Intent lastStarted() {
        Intent last = null;
        // Keeps the last of the started activities and drains the rest; it returns null when
        // nothing was started.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    @Test
    public void listMenuOpensTheDescriptionAndTheUploader() throws Exception {
        TrackInfoFragment t = trackScreen("1002", "2014");
        assertEquals("Garden Copper", ((TextView) t.getView().findViewById(R.id.tvTrackTitle_li_t)).getText().toString());
        pick(row(tracks("tracks", "1002"), 0), 2);
        // Entry 2 on row 0 opens the uploader's user screen, passing the permalink as an argument.
        assertEquals("kofimensah", opened(UserInfoFragment.class).getArguments().getString("upermalink"));
    }

    @Test
    public void trackScreenSharesCopiesAndOpensTheLink() throws Exception {
        TrackInfoFragment t = trackScreen("1002", "2026");
        t.getView().findViewById(R.id.btnShare).performClick();
        // The share button's started intent carries the send intent in EXTRA_INTENT, whose text is
        // the title, a newline and the track link.
        Intent share = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Pulse Bloom\nhttp://tracks.example/?id=2026", share.getStringExtra(Intent.EXTRA_TEXT));

        t.getView().findViewById(R.id.btnCopy).performClick();
        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clip.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text starts with the title and ends with the permalink on its own line.
        assertTrue(copied, copied.startsWith("Pulse Bloom") && copied.endsWith("\n" + t.track.optString("permalink_url")));

        t.getView().findViewById(R.id.tvTrackUrl).performClick();
        Intent web = lastStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Tapping the URL starts a view intent on the permalink.
        assertEquals(t.track.optString("permalink_url"), web.getDataString());
    }

    @Test
    public void buyOpensThePurchaseUrlAndIsHiddenWithoutOne() throws Exception {
        TrackInfoFragment t = trackScreen("1005", "2029");
        View shop = t.getView().findViewById(R.id.btnShop);
        // For 2029 the shop button turns visible once the track loads, and it opens the purchase
        // URL.
        waitFor(() -> shop.getVisibility() == View.VISIBLE);
        shop.performClick();
        assertEquals("http://shop.example/bloom-ember", lastStarted().getDataString());

        TracksFragment list = tracks("tracks", "1005");
        pick(row(list, pos(list, "2017")), 18);
        TrackInfoFragment other = opened(TrackInfoFragment.class);
        for (int i = 0; i < 20; i++) idle();
        // For 2017 the button is still gone after twenty idles.
        assertEquals(View.GONE, other.getView().findViewById(R.id.btnShop).getVisibility());
    }

    @Test
    public void trackScreenStartsAStationAndExploresAroundTheTrack() throws Exception {
        TrackInfoFragment t = trackScreen("1002", "2002");
        t.getView().findViewById(R.id.btnStation).performClick();
        // The station screen receives a value argument that ends in the track id 2002.
        assertEquals("soundcloud:track-stations:2002", opened(StationInfoFragment.class).getArguments().getString("value"));

        // Parallel arrays pair each button with the screen class and the type argument it is
        // expected to open, each with the value 2002.
        int[] buttons = {R.id.llRelated, R.id.llSetsTrack, R.id.llFavoriters, R.id.llReposters};
        Class<?>[] screens = {TracksFragment.class, SetsFragment.class, UsersFragment.class, UsersFragment.class};
        String[] types = {"related", "insets", "favoriters", "reposters"};
        for (int i = 0; i < buttons.length; i++) {
            // Each round reopens the track screen, because the previous click replaced it.
            trackScreen("1002", "2002").getView().findViewById(buttons[i]).performClick();
            Fragment s = opened(screens[i].asSubclass(Fragment.class));
            assertEquals(types[i], s.getArguments().getString("type"));
            assertEquals("2002", s.getArguments().getString("value"));
        }
    }
}
