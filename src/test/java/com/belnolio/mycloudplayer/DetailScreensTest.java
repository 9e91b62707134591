/*
 * Drives the signed-in app's detail screens against the test server: likes, reposts and follows
 * from list row menus, the queue's row menu and screen headers, set and station pages, profiles,
 * comments, messages, activities and saving a radio. setUp signs in with the server's token, saves
 * a three-track queue, starts from the splash and advances the main looper half a minute so the
 * user's lists load, leaving main and me for the tests. Toggles run through toggled, which waits
 * for a toast, and their effect is then checked with has on the JSON array an Sc call returns.
 * Context menus are built on a CtxMenu and their items fetched by id.
 */
package com.belnolio.mycloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belnolio.mycloudplayer.AppHost.waitFor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.view.ViewGroup;
import android.app.AlertDialog;

import com.belnolio.mycloudplayer.adapters.ActivityAdapter;
import com.belnolio.mycloudplayer.adapters.CommentsAdapter;
import com.belnolio.mycloudplayer.fragmentpagers.ExploreFragment;
import com.belnolio.mycloudplayer.fragmentsdata.ActivitiesFragment;
import com.belnolio.mycloudplayer.fragmentsdata.MessagesFragment;
import com.belnolio.mycloudplayer.fragmentsdata.StationsFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.StationSetupFragment;
import com.belnolio.mycloudplayer.fragmentsdata.CommentsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.CommentsUserFragment;
import com.belnolio.mycloudplayer.fragmentsdata.SetsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.TracksFragment;
import com.belnolio.mycloudplayer.fragmentsdata.UsersFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.SetInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.StationInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.TrackInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.UserInfoFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.TracksListFragment;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Detail screens of sets, stations, users, comments and tracks, and the like/repost/follow toggles, signed in. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
    private Context context;
    private AppHost host;
    private MainActivity main;
    /**
     * The signed-in user's id, read after the start; most Sc lookups and the sets list use it as
     * owner.
     */
    private String me;

    /** The menu Android hands to onCreateContextMenu. */
    static class CtxMenu extends RoboMenu implements ContextMenu {
        CtxMenu(Context c) { super(c); }
        @Override
        public MenuItem findItem(int id) {
            for (int i = 0; i < size(); i++) if (getItem(i).getItemId() == id) return getItem(i);
            return null;
        }
        /**
         * The header setters return this, as ContextMenu requires, and keep nothing of the header.
         */
        public ContextMenu setHeaderTitle(int r) { return this; }
        public ContextMenu setHeaderTitle(CharSequence t) { return this; }
        public ContextMenu setHeaderIcon(int r) { return this; }
        public ContextMenu setHeaderIcon(Drawable d) { return this; }
        public ContextMenu setHeaderView(View v) { return this; }
        public void clearHeader() { }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        host = new AppHost(context);
        mcpVars.initApp(context);
        // A static flag, so tearDown turns it back off to keep it from reaching other test
        // classes.
        mcpVars.showAdvancedMenu = true;
        // Set before the start so the app comes up signed in.
        Luser.Token = host.server.getToken();
        // Cleared so lists left by an earlier test are not reused and the wait below ends only
        // once this run has loaded them.
        Luser._followings = Luser._favoriteSets = Luser._repostedSets = Luser._favoriteStations = null;
        // the saved queue: three tracks, the first one playing
        AppHost.saveQueue(context, 0, 2003, 2005, 2022);
        main = AppHost.startFromSplash();
        // Read after the start, once the app has a signed-in user.
        me = Luser.getId();
        // the user's lists load half a minute after the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The reposted sets serve as the signal that the user's lists are in place.
        waitFor(() -> Luser._repostedSets != null);
    }

    @After
    public void tearDown() {
        // Static lists would otherwise carry this test's toggles into the next test.
        Luser._repostedSets = Luser._favoriteStations = null;
        mcpVars.showAdvancedMenu = false;
        host.stop();
    }


    /**
     * Confirms the latest dialog, then idles so the work the press posts runs before the caller
     * goes on.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches on the "id" key; optString turns a numeric id such as 2014 into "2014" for the
     * comparison.
     */
    private static boolean has(JSONArray a, String id) {
        return has(a, "id", id);
    }

    /**
     * First matching index; an AssertionError naming the value makes a missing row fail clearly.
     */
    private static int indexOf(JSONArray a, String key, String value) {
        for (int i = 0; i < a.length(); i++) if (value.equals(a.optJSONObject(i).optString(key))) return i;
        throw new AssertionError("no " + value);
    }

    private String label(int res) {
        return context.getString(res);
    }

    /** The row's long-press menu of a track list. */
    private CtxMenu trackMenu(TracksFragment f, String id) {
        CtxMenu m = new CtxMenu(main);
        // The menu is built for the row at the track's index in adapterT.data.
        f.onCreateContextMenu(m, f.gv, new AdapterView.AdapterContextMenuInfo(f.gv, indexOf(f.adapterT.data, "id", id), 0));
        return m;
    }

    /** The long-press menu of a queue row. */
    private CtxMenu queueMenu(int pos) {
        CtxMenu m = new CtxMenu(main);
        // Queue positions follow setUp's order: 0 is 2003, 2 is 2022.
        main.onCreateContextMenu(m, main.mDslv, new AdapterView.AdapterContextMenuInfo(main.mDslv, pos, 0));
        return m;
    }

    private TracksFragment userTracks(String userId) throws InterruptedException {
        TracksFragment f = AppHost.show(main, (TracksFragment) main.getTracksFragment(null, "t", "tracks", userId, "u"));
        // The list loads asynchronously; row menus need at least one track in the data.
        waitFor(() -> f.adapterT != null && f.adapterT.data != null && f.adapterT.data.length() > 0);
        return f;
    }

    /** Runs a toggle and waits for its toast, shown once the request came back. */
    private static void toggled(Runnable action) throws InterruptedException {
        // Reset first so an earlier toast cannot end the wait; any toast ends it, and
        // shownToastCount afterwards counts only toasts since this reset.
        ShadowToast.reset();
        action.run();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void likeThenUnlikeFromAListReachesTheServer() throws Exception {
        TracksFragment f = userTracks("1002");
        // The item with id 4 is the favorites toggle; its title shows which way it will go.
        MenuItem like = trackMenu(f, "2014").findItem(4);
        assertEquals(label(R.string.menu_item_add_to_favorites), like.getTitle().toString());
        toggled(() -> f.onContextItemSelected(like));
        // Checked after the toast, which appears only once the request came back.
        assertTrue(has(Sc.getLikesJson(me, 0), "2014"));

        // now the menu offers the removal, which asks first
        MenuItem unlike = trackMenu(f, "2014").findItem(4);
        assertEquals(label(R.string.menu_item_remove_from_favorites), unlike.getTitle().toString());
        // The confirmation is pressed inside the action, so the toast wait covers the confirmed
        // removal.
        toggled(() -> { f.onContextItemSelected(unlike); yes(); });
        assertFalse(has(Sc.getLikesJson(me, 0), "2014"));
        // A rebuilt menu shows the title flipped back, so the app's own state followed the server.
        assertEquals(label(R.string.menu_item_add_to_favorites), trackMenu(f, "2014").findItem(4).getTitle().toString());
    }

    @Test
    public void repostThenUnrepostFromAListAndFromTheQueue() throws Exception {
        TracksFragment f = userTracks("1002");
        MenuItem repost = trackMenu(f, "2014").findItem(9);
        assertEquals(label(R.string.menu_item_repost), repost.getTitle().toString());
        main.repostTrack("9999"); // refused, as the server has no such track: no toast for it
        toggled(() -> f.onContextItemSelected(repost));
        // Exactly one toast since toggled's reset: a late toast for the refused 9999 repost would
        // make it two.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(has(Sc.getRepostsJson(me, 0), "2014"));
        // A repost must not add a like.
        assertFalse(has(Sc.getLikesJson(me, 0), "2014"));
        MenuItem unrepost = trackMenu(f, "2014").findItem(9);
        assertEquals(label(R.string.menu_item_remove_from_reposts), unrepost.getTitle().toString());
        toggled(() -> { f.onContextItemSelected(unrepost); yes(); });
        assertFalse(has(Sc.getRepostsJson(me, 0), "2014"));

        // the queue's third track was reposted before the start
        MenuItem q = queueMenu(2).findItem(9);
        assertEquals(label(R.string.menu_item_remove_from_reposts), q.getTitle().toString());
        toggled(() -> { main.onContextItemSelected(q); yes(); });
        assertFalse(has(Sc.getRepostsJson(me, 0), "2022"));
        // Rebuilt to see the title after the unrepost.
        MenuItem q2 = queueMenu(2).findItem(9);
        assertEquals(label(R.string.menu_item_repost), q2.getTitle().toString());
        toggled(() -> main.onContextItemSelected(q2));
        assertTrue(has(Sc.getRepostsJson(me, 0), "2022"));
    }

    /** The follow item of a user list's row menu. */
    private MenuItem followItem(UsersFragment f, int pos) {
        CtxMenu m = new CtxMenu(main);
        f.onCreateContextMenu(m, f.gv, new AdapterView.AdapterContextMenuInfo(f.gv, pos, 0));
        return m.findItem(UsersFragment.MENU_ITEM_TOGGLE_FOLLOW);
    }

    @Test
    public void followThenUnfollowFromAUserList() throws Exception {
        // The list of users 1004 follows; position is looked up by id below.
        UsersFragment f = AppHost.show(main, (UsersFragment) main.getUsersFragment(null, "following", "1004", "DJ Northwind"));
        waitFor(() -> f.users.length() > 0);
        int pos = indexOf(f.users, "id", "1005");
        MenuItem follow = followItem(f, pos);
        assertEquals(label(R.string.follow), follow.getTitle().toString());
        toggled(() -> f.onContextItemSelected(follow));
        assertTrue(has(Sc.getFollowings(me, 0), "1005"));

        MenuItem unfollow = followItem(f, pos);
        assertEquals(label(R.string.stop_following), unfollow.getTitle().toString());
        // No confirmation is pressed here, unlike the profile's unfollow; the toast must come
        // without one.
        toggled(() -> f.onContextItemSelected(unfollow));
        assertFalse(has(Sc.getFollowings(me, 0), "1005"));
    }

    private static boolean has(JSONArray a, String key, String value) {
        // A row without the key gives "" from optString, so it never matches a non-empty value.
        for (int i = 0; i < a.length(); i++) if (value.equals(a.optJSONObject(i).optString(key))) return true;
        return false;
    }

    private static String heartLabel(TracksListFragment f) {
        // The favorite button in the list header is a group whose child at index 1 holds the label
        // text.
        return ((TextView) ((ViewGroup) f.adapterT.mHeaderSubtitle.findViewById(R.id.btnFavorite)).getChildAt(1)).getText().toString();
    }

    private static void heart(TracksListFragment f) throws InterruptedException {
        toggled(() -> f.adapterT.mHeaderSubtitle.findViewById(R.id.btnFavorite).performClick());
    }

    private <F extends TracksListFragment> F opened(Class<F> type) throws InterruptedException {
        // Waits for the screen type first, then for its tracks, since the fragment appears before
        // its data.
        waitFor(() -> type.isInstance(main.getCurrentFragment()));
        F f = type.cast(main.getCurrentFragment());
        waitFor(() -> f.adapterT != null && f.adapterT.data != null && f.adapterT.data.length() > 0);
        return f;
    }

    private void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        // Idles so the click's posted work has run when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the row with this guid of the user's list of this type through its info button. */
    private <F extends TracksListFragment> F openedFromRow(String type, String guid, Class<F> opens) throws InterruptedException {
        SetsFragment s = AppHost.show(main, (SetsFragment) main.getSetsFragment(null, type, "", me, ""));
        waitFor(() -> s.adapter2 != null && s.adapter2.data.length() > 0);
        int pos = indexOf(s.adapter2.data, "guid", guid);
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the row is
        // scrolled to and the looper idled first.
        s.gv.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        s.gv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.btnInfo).performClick();
        return opened(opens);
    }

    @Test
    public void likedSetOpensFromItsRowPlaysAllAndItsHeartTogglesTheLike() throws Exception {
        SetInfoFragment f = openedFromRow("myfavorites", "3002", SetInfoFragment.class);
        // The set's tracks in their listed order.
        assertEquals("2004,2010,2016,2022,2028,2001", Sc.tracksToIdsCSV(f.adapterT.data));
        click(f, R.id.action_play_all);
        // Play all must replace the queue with the same ids in the same order.
        waitFor(() -> "2004,2010,2016,2022,2028,2001".equals(Sc.tracksToIdsCSV(mcpVars.getTracks())));

        // liked before the start: the heart offers the removal, then the like again
        assertEquals(label(R.string.menu_item_remove_from_favorites), heartLabel(f));
        heart(f);
        assertFalse(has(Sc.getFavoriteSets(me, 0), "3002"));
        heart(f);
        assertTrue(has(Sc.getFavoriteSets(me, 0), "3002"));

        // its repost button: a repost the server refuses (no such set) shows no toast
        f.toggleRepost("9999");
        toggled(() -> f.adapterT.mHeaderSubtitle.findViewById(R.id.btnRepost).performClick());
        // One toast since the reset: the refused repost of 9999 above produced none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(has(Sc.getRepostedSets(me, 0), "3002"));
    }

    @Test
    public void stationsOfATrackAndOfAnArtistListTracksAndTheirHeartTogglesTheLike() throws Exception {
        // At the start the current screen is the playing track's info, 2003 from setUp.
        TrackInfoFragment now = (TrackInfoFragment) main.getCurrentFragment();
        assertEquals("2003", now.track.optString("id"));
        click(now, R.id.btnStation);
        StationInfoFragment st = opened(StationInfoFragment.class);
        assertEquals("2003,2015,2027", Sc.tracksToIdsCSV(st.adapterT.data));
        // The guid under which this track's station appears in the liked stations list.
        String key = "soundcloud:track-stations:2003";
        heart(st);
        assertTrue(has(Sc.getLikedStations(), "guid", key));
        heart(st);
        assertFalse(has(Sc.getLikedStations(), "guid", key));

        UserInfoFragment u = AppHost.show(main, (UserInfoFragment) main.getUserInfoFragment("lenavarga", null));
        TextView follow = u.getView().findViewById(R.id.btnFollow);
        // The unfollow label shows the profile has loaded and that this user is followed.
        waitFor(() -> label(R.string.unfollow).equals(follow.getText().toString()));
        click(u, R.id.btnStation);
        StationInfoFragment artist = opened(StationInfoFragment.class);
        // the artist's tracks, then tracks of the same genres
        assertEquals("2003,2009,2015,2021,2027,2007,2019", Sc.tracksToIdsCSV(artist.adapterT.data));
    }

    @Test
    public void aStationLikedBeforeTheStartIsRemovedByOneHeartPress() throws Exception {
        StationInfoFragment st = openedFromRow("likedstations", "st-bass", StationInfoFragment.class);
        heart(st);
        // Removing a station shows the same toast text as removing a liked set.
        assertEquals(label(R.string.toast_remove_favorite_set), ShadowToast.getTextOfLatestToast());
        assertFalse(has(Sc.getLikedStations(), "guid", "st-bass"));
    }

    @Test
    public void profileOfAFollowedUserUnfollowsThenFollowsAgain() throws Exception {
        UserInfoFragment u = AppHost.show(main, (UserInfoFragment) main.getUserInfoFragment("kofimensah", null));
        TextView follow = u.getView().findViewById(R.id.btnFollow);
        waitFor(() -> label(R.string.unfollow).equals(follow.getText().toString()));
        // Unfollowing from a profile asks first, so the confirmation is pressed within the action.
        toggled(() -> { click(u, R.id.llFollow); yes(); });
        assertFalse(has(Sc.getFollowings(me, 0), "1002"));
        // The button label flips with the follow state.
        assertEquals(label(R.string.follow), follow.getText().toString());
        toggled(() -> click(u, R.id.llFollow));
        assertTrue(has(Sc.getFollowings(me, 0), "1002"));
        assertEquals(label(R.string.unfollow), follow.getText().toString());
    }

    private static boolean shows(CommentsAdapter a, String body) {
        // False while adapter or data is missing, so it can be polled before the comments load.
        if (a == null || a.data == null) return false;
        for (JSONObject c : a.data) if (body.equals(c.optString("body"))) return true;
        return false;
    }

    @Test
    public void aPostedCommentShowsInTheTracksComments() throws Exception {
        click(main.getCurrentFragment(), R.id.llComments);
        waitFor(() -> main.getCurrentFragment() instanceof CommentsFragment);
        CommentsFragment c = (CommentsFragment) main.getCurrentFragment();
        waitFor(() -> shows(c.adapter, "Beautiful melody"));
        click(c, R.id.fabbutton);
        // The newest dialog is the compose dialog the button opened.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.edtMessage)).setText("Fresh words");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shows(c.adapter, "Fresh words"));
        // The existing comment is still listed, so posting adds rather than replaces.
        assertTrue(shows(c.adapter, "Beautiful melody"));
    }

    @Test
    public void aDeletedCommentLeavesTheUsersComments() throws Exception {
        CommentsUserFragment c = AppHost.show(main, (CommentsUserFragment) main.getCommentsUserFragment(me));
        // The user has exactly three comments before the deletion.
        waitFor(() -> c.adapter != null && c.adapter.data != null && c.adapter.data.size() == 3);
        int pos = 0;
        while (!"5011".equals(c.adapter.data.get(pos).optString("id"))) pos++;
        CtxMenu m = new CtxMenu(main);
        c.onCreateContextMenu(m, c.gv, new AdapterView.AdapterContextMenuInfo(c.gv, pos, 0));
        c.onContextItemSelected(m.findItem(CommentsUserFragment.MENU_ITEM_DELETE));
        // The list shrinks to two once the deletion came back.
        waitFor(() -> c.adapter.data.size() == 2);
        assertFalse(has(Sc.getUserComments(me, 0), "5011"));
    }

    @Test
    public void trackInfoShowsTheCurrentAndAQueuedTrack() throws Exception {
        Fragment now = main.getCurrentFragment();
        assertEquals("Morning Night", ((TextView) now.getView().findViewById(R.id.tvTrackTitle_li_t)).getText().toString());
        // Favorite and comment counts of the playing track 2003.
        assertEquals("2", ((TextView) now.getView().findViewById(R.id.tvTrackFavs)).getText().toString());
        assertEquals("2", ((TextView) now.getView().findViewById(R.id.tvTrackComments)).getText().toString());
        assertTrue(now.getView().findViewById(R.id.btnStation).isShown());

        // The item with id 115 on queue row 2 opens track info for 2022.
        main.onContextItemSelected(queueMenu(2).findItem(115));
        // A different fragment instance is required, since the current one is also a
        // TrackInfoFragment.
        waitFor(() -> main.getCurrentFragment() != now && main.getCurrentFragment() instanceof TrackInfoFragment);
        View v = main.getCurrentFragment().getView();
        waitFor(() -> "Orbit Harbour".equals(((TextView) v.findViewById(R.id.tvTrackTitle_li_t)).getText().toString()));
        assertEquals("1", ((TextView) v.findViewById(R.id.tvTrackReposts)).getText().toString());
        assertTrue(v.findViewById(R.id.btnStation).isShown());
    }

    private <F extends Fragment> F menuEntry(int id, Class<F> type) throws InterruptedException {
        main.findViewById(id).performClick();
        // Resumed as well as shown, so its views and listeners are live.
        waitFor(() -> type.isInstance(main.getCurrentFragment()) && main.getCurrentFragment().isResumed());
        return type.cast(main.getCurrentFragment());
    }

    private void saveRadio(String name) throws InterruptedException {
        main.findViewById(R.id.miExplore).performClick();
        // A one-element array, since the lambda cannot assign a local variable.
        StationsFragment[] st = new StationsFragment[1];
        waitFor(() -> {
            // The stations list lives inside the explore screen's child fragments; a resumed one
            // is taken.
            for (Fragment e : main.getSupportFragmentManager().getFragments())
                if (e instanceof ExploreFragment && e.isAdded())
                    for (Fragment f : e.getChildFragmentManager().getFragments())
                        if (f instanceof StationsFragment && f.isResumed()) st[0] = (StationsFragment) f;
            return st[0] != null;
        });
        click(st[0], R.id.tvStationsInfo);
        waitFor(() -> main.getCurrentFragment() instanceof StationSetupFragment);
        Fragment setup = main.getCurrentFragment();
        EditText edit = setup.getView().findViewById(R.id.edtName);
        // The name field is prefilled asynchronously; waiting keeps the prefill from overwriting
        // the typed name.
        waitFor(() -> edit.getText().length() > 0);
        edit.setText(name);
        ShadowToast.reset();
        click(setup, R.id.btnSave);
        // click idled the looper, so the toast is already there.
        assertEquals(label(R.string.radio_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownRadioIsSavedWithItsNameOrTheDefaultOne() throws Exception {
        saveRadio("Night Owl Radio");
        // Element 1 of the stored station holds its name.
        assertEquals("Night Owl Radio", Sc.loadStation(Luser.getMcpToken()).optString(1));
        saveRadio("");
        // An empty name stores the default, ending in " radio".
        assertEquals("Mira Holt radio", Sc.loadStation(Luser.getMcpToken()).optString(1));
    }

    private String userIds(UsersFragment f) throws InterruptedException {
        // The users list fills asynchronously; an empty list would give an empty string.
        waitFor(() -> f.users.length() > 0);
        return Sc.tracksToIdsCSV(f.users);
    }

    @Test
    public void likersOfATrackAndFollowersOfAUserAreListed() throws Exception {
        click(main.getCurrentFragment(), R.id.llFavoriters);
        waitFor(() -> main.getCurrentFragment() instanceof UsersFragment);
        // Ids in list order of the users who liked the playing track.
        assertEquals("10000001,1004", userIds((UsersFragment) main.getCurrentFragment()));

        UserInfoFragment u = AppHost.show(main, (UserInfoFragment) main.getUserInfoFragment("lenavarga", null));
        TextView follow = u.getView().findViewById(R.id.btnFollow);
        waitFor(() -> label(R.string.unfollow).equals(follow.getText().toString()));
        click(u, R.id.btnFollowers);
        waitFor(() -> main.getCurrentFragment() instanceof UsersFragment);
        assertEquals("1001,1005", userIds((UsersFragment) main.getCurrentFragment()));
    }

    private static boolean said(MessagesFragment m, String body) {
        // False while messages is null, so it can be polled before the load.
        if (m.messages == null) return false;
        for (JSONObject o : m.messages) if (body.equals(o.optString("body"))) return true;
        return false;
    }

    @Test
    public void aReplyShowsInTheConversation() throws Exception {
        MessagesFragment list = menuEntry(R.id.miMessages, MessagesFragment.class);
        // Exactly two conversations are expected before one is opened.
        waitFor(() -> list.messages != null && list.messages.size() == 2);
        int pos = 0;
        while (!list.messages.get(pos).toString().contains("kofimensah")) pos++;
        list.onItemClick(pos);
        // Opening a conversation shows a new MessagesFragment, so a different instance than the
        // list is awaited.
        waitFor(() -> main.getCurrentFragment() != list && main.getCurrentFragment() instanceof MessagesFragment);
        MessagesFragment talk = (MessagesFragment) main.getCurrentFragment();
        waitFor(() -> said(talk, "Hey, loved your last mix!"));
        click(talk, R.id.fabbutton);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.edtMessage)).setText("See you Friday");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> said(talk, "See you Friday"));
    }

    @Test
    public void activitiesListTheFollowedUsersTracksRepostsAndSets() throws Exception {
        ActivitiesFragment a = menuEntry(R.id.miActivity, ActivitiesFragment.class);
        RecyclerView list = a.getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        JSONArray rows = ((ActivityAdapter) list.getAdapter()).data;
        // Exactly twenty activity rows from the followed users.
        assertEquals(20, rows.length());
        assertTrue(has(rows, "title", "DJ Northwind"));
    }
}
