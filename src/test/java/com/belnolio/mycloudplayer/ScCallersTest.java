/*
 * Runs the screens that call the web API against the replacement server that AppHost starts. Each
 * test checks its result on screen and, where data changes, by querying the server again through
 * Sc. setUp creates the host before initialising app state and sets Luser.Token to the server's
 * token before the splash screen starts. The helpers open fragments through AppHost.show and poll
 * until a list has loaded; openLink instead runs the main looper for about two seconds, because a
 * link may open nothing. tearDown stops the server.
 */
package com.belnolio.mycloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belnolio.mycloudplayer.AppHost.waitFor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.belnolio.mycloudplayer.fragmentpagers.SearchFragment;
import com.belnolio.mycloudplayer.fragmentsdata.AddToSetFragment;
import com.belnolio.mycloudplayer.fragmentsdata.SetsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.TracksFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.UserInfoFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens that call the web API, run against the replacement server: search, likes, sets, links, misses. */
@RunWith(RobolectricTestRunner.class)
public class ScCallersTest {
    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        host = new AppHost(context);
        mcpVars.initApp(context);
        Luser.Token = host.server.getToken();
        main = AppHost.startFromSplash();
    }

    @After
    public void tearDown() {
        host.stop();
    }


    /** Waits for a track list to load; true when it shows tracks, false when it shows the no-tracks text. */
    private static boolean loaded(TracksFragment f) throws InterruptedException {
        // Ready once the text view exists and either the grid is visible with an adapter or the
        // no-tracks text is visible; the result is then read from the text's visibility alone.
        waitFor(() -> f.tv != null && (f.gv.getVisibility() == View.VISIBLE && f.adapterT != null || f.tv.getVisibility() == View.VISIBLE));
        return f.tv.getVisibility() != View.VISIBLE;
    }

    private TracksFragment search(String q) throws InterruptedException {
        Bundle b = new Bundle();
        b.putString("title", "Search");
        // The query goes in "extra"; SearchFragment builds several child pages from these
        // arguments.
        b.putString("extra", q);
        SearchFragment s = new SearchFragment();
        s.setArguments(b);
        AppHost.show(main, s);
        // Picks the child page whose type is search and which has no mix argument, that is, the
        // plain track results.
        for (Fragment f : s.getChildFragmentManager().getFragments())
            if (f instanceof TracksFragment && "search".equals(f.getArguments().getString("type")) && !f.getArguments().containsKey("mix"))
                return (TracksFragment) f;
        throw new AssertionError("no track search page");
    }

    private TracksFragment tracks(String type, String value) throws InterruptedException {
        return AppHost.show(main, (TracksFragment) main.getTracksFragment(null, "t", type, value, "u"));
    }

    private static String ids(JSONArray a) {
        return Sc.tracksToIdsCSV(a);
    }

    /**
     * "harbour" matches tracks 2001 and 2022 in that order; "zzqx" matches none and shows a
     * non-empty no-tracks text.
     */
    @Test
    public void searchListsTheMatchingTracksOrTheEmptyText() throws Exception {
        TracksFragment f = search("harbour");
        assertTrue(loaded(f));
        assertEquals("2001,2022", ids(f.adapterT.data));

        f = search("zzqx");
        assertFalse(loaded(f));
        assertFalse(f.tv.getText().toString().isEmpty());
    }

    @Test
    public void aPlainHttpServiceUrlGoesToTheHttpsBase() {
        // apiBase is static and points at the replacement server during these tests, so it is set
        // to the default only inside the try and restored in finally.
        String base = Sc.apiBase;
        Sc.apiBase = Sc.DEFAULT_BASE;
        try {
            String url = Sc.formatScUrl(Sc.DEFAULT_BASE.replace("https:", "http:") + "/tracks/2003/stream");
            // The http form is rewritten onto the https base, and the "?" after the path shows
            // that parameters are appended.
            assertTrue(url, url.startsWith(Sc.DEFAULT_BASE + "/tracks/2003/stream?"));
        } finally {
            Sc.apiBase = base;
        }
    }

    @Test
    public void likeToggleReachesTheServer() throws Exception {
        // Sc.getLikesJson queries the server on each call, so the wait below polls the server
        // until the like is recorded.
        String me = Luser.getId();
        assertFalse(ids(Sc.getLikesJson(me, 0)).contains("2001"));
        main.favoriteTrack("2001");
        waitFor(() -> ids(Sc.getLikesJson(me, 0)).contains("2001"));

        // a track in the user's likes asks first, then goes
        if (!Luser.getFavorites().contains("2002")) Luser.getFavorites().add("2002");
        main.favoriteTrack("2002");
        // Liking a track already in the favourites list opens a confirmation; the positive button
        // sends the removal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ids(Sc.getLikesJson(me, 0)).contains("2002"));
    }

    private AddToSetFragment addToSet(String id, String img) throws InterruptedException {
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("title", "Track " + id);
        b.putString("img", img);
        AddToSetFragment f = new AddToSetFragment();
        f.setArguments(b);
        AppHost.show(main, f);
        // Ready once adapter2 is set, which later holds the user's sets keyed by guid.
        waitFor(() -> f.adapter2 != null);
        return f;
    }

    private JSONObject mySet(String title) throws Exception {
        // Reads the user's sets from the server on each call and returns the first one with
        // exactly this title, or null.
        JSONArray sets = Sc.getSetsByUserID(Luser.getId(), 0);
        for (int i = 0; i < sets.length(); i++)
            if (title.equals(sets.getJSONObject(i).optString("title"))) return sets.getJSONObject(i);
        return null;
    }

    @Test
    public void setIsCreatedExtendedAndDeleted() throws Exception {
        // A new set made from 2001 holds only 2001; picking it for 2007 appends, which gives
        // 2001,2007; deleting it from My sets removes it on the server.
        AddToSetFragment a = addToSet("2001", "x");
        ((TextView) a.getView().findViewById(R.id.edtNewPlName)).setText("Night Drive");
        // Each action ends with a toast; resetting first makes the wait see this action's toast
        // and not an earlier one.
        ShadowToast.reset();
        a.getView().findViewById(R.id.btnAddToNewPlaylist).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        JSONObject set = mySet("Night Drive");
        assertNotNull(set);
        int id = set.getInt("id");
        assertEquals("2001", ids(Sc.getSetJson(id)));

        AddToSetFragment b = addToSet("2007", "");
        int pos = 0;
        while (!String.valueOf(id).equals(b.adapter2.data.getJSONObject(pos).optString("guid"))) pos++;
        ShadowToast.reset();
        b.gv.performItemClick(null, pos, 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("2001,2007", ids(Sc.getSetJson(id)));

        SetsFragment s = AppHost.show(main, (SetsFragment) main.getSetsFragment(null, "mysets", "", Luser.getId(), ""));
        waitFor(() -> s.adapter2 != null);
        // Starts from the first playlist and switches to the one with the new id, so the delete
        // targets the created set.
        s.selected = s.playlists.getJSONObject(0);
        for (int i = 0; i < s.playlists.length(); i++)
            if (s.playlists.getJSONObject(i).optInt("id") == id) s.selected = s.playlists.getJSONObject(i);
        // The delete entry only asks for confirmation; the positive button carries it out.
        s.onContextItemSelected(new RoboMenuItem(SetsFragment.MENU_ITEM_DELETE));
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(null, mySet("Night Drive"));
    }

    private Fragment openLink(String url) throws InterruptedException {
        // The fragment shown before the link, so an unchanged screen can be reported as null.
        Fragment before = main.getCurrentFragment();
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // Forty rounds of 50 ms real sleep plus 50 ms of looper time, about two seconds, let
        // background loads finish and post back, because there may be no new list to wait on.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return main.getCurrentFragment() == before ? null : main.getCurrentFragment();
    }

    /**
     * A user link opens the user's page with its permalink, and a set link opens a track list in
     * the set's order. A track link makes 2002 the current track.
     */
    @Test
    public void serviceLinksOpenTheUserTheSetOrPlayTheTrack() throws Exception {
        Fragment u = openLink("https://soundcloud.com/kofimensah");
        assertTrue(u instanceof UserInfoFragment);
        assertEquals("kofimensah", u.getArguments().getString("upermalink"));

        TracksFragment set = (TracksFragment) openLink("https://soundcloud.com/mirahold/sets/sunday-morning");
        assertTrue(loaded(set));
        assertEquals("2003,2009,2015,2005,2011", ids(set.adapterT.data));

        openLink("https://soundcloud.com/kofimensah/lights-north");
        assertEquals("2002", mcpVars.getCurrentTrack().optString("id"));
    }

    /**
     * An unknown track id and an empty likes list both show the no-tracks text, and the server
     * confirms user 1006 has no likes. A link to an unknown user leaves the same fragment showing.
     */
    @Test
    public void unknownIdsAndEmptyListsShowNothingFound() throws Exception {
        TracksFragment f = tracks("tracks", "999999");
        assertFalse(loaded(f));
        f = tracks("favorites", "1006");
        assertFalse(loaded(f));
        assertEquals(0, Sc.getLikesJson("1006", 0).length());
        Fragment shown = main.getCurrentFragment();
        assertEquals(null, openLink("https://soundcloud.com/nosuchuser"));
        assertSame(shown, main.getCurrentFragment());
    }
}
