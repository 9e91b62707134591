package com.belnolio.mycloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.widget.TextView;

import com.belnolio.mycloudplayer.fragmentsdata.SetsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.TracksFragment;
import com.belnolio.mycloudplayer.fragmentsdata.UsersFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.SetInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.StationInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.TrackInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.UserInfoFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
    private String me;

    /** The menu Android hands to onCreateContextMenu. */
    static class CtxMenu extends RoboMenu implements ContextMenu {
        CtxMenu(Context c) { super(c); }
        @Override
        public MenuItem findItem(int id) {
            for (int i = 0; i < size(); i++) if (getItem(i).getItemId() == id) return getItem(i);
            return null;
        }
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
        mcpVars.showAdvancedMenu = true;
        Luser.Token = host.server.getToken();
        Luser._followings = Luser._favoriteSets = Luser._repostedSets = Luser._favoriteStations = null;
        // the saved queue: three tracks, the first one playing
        mcpVars.setTracks(new JSONArray().put(new JSONObject().put("id", 2003))
                .put(new JSONObject().put("id", 2005)).put(new JSONObject().put("id", 2022)));
        mcpVars.currentTrackNo = 0;
        mcpVars.saveCurrentStateAndIds(context, true);
        mcpVars.setTracks(new JSONArray());
        main = AppHost.startFromSplash();
        me = Luser.getId();
        // the user's lists load half a minute after the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> Luser._repostedSets != null);
    }

    @After
    public void tearDown() {
        Luser.Logout();
        Luser._repostedSets = Luser._favoriteStations = null;
        mcpVars.setTracks(new JSONArray());
        mcpVars.currentTrackNo = 0;
        mcpVars.showAdvancedMenu = false;
        host.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private <F extends Fragment> F show(F f) throws InterruptedException {
        main.showFragment(f);
        waitFor(() -> f.isResumed());
        return f;
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean has(JSONArray a, String id) {
        for (int i = 0; i < a.length(); i++) if (id.equals(a.optJSONObject(i).optString("id"))) return true;
        return false;
    }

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
        f.onCreateContextMenu(m, f.gv, new AdapterView.AdapterContextMenuInfo(f.gv, indexOf(f.adapterT.data, "id", id), 0));
        return m;
    }

    /** The long-press menu of a queue row. */
    private CtxMenu queueMenu(int pos) {
        CtxMenu m = new CtxMenu(main);
        main.onCreateContextMenu(m, main.mDslv, new AdapterView.AdapterContextMenuInfo(main.mDslv, pos, 0));
        return m;
    }

    private TracksFragment userTracks(String userId) throws InterruptedException {
        TracksFragment f = show((TracksFragment) main.getTracksFragment(null, "t", "tracks", userId, "u"));
        waitFor(() -> f.adapterT != null && f.adapterT.data != null && f.adapterT.data.length() > 0);
        return f;
    }

    /** Runs a toggle and waits for its toast, shown once the request came back. */
    private static void toggled(Runnable action) throws InterruptedException {
        ShadowToast.reset();
        action.run();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void likeThenUnlikeFromAListReachesTheServer() throws Exception {
        TracksFragment f = userTracks("1002");
        MenuItem like = trackMenu(f, "2014").findItem(4);
        assertEquals(label(R.string.menu_item_add_to_favorites), like.getTitle().toString());
        toggled(() -> f.onContextItemSelected(like));
        assertTrue(has(Sc.getLikesJson(me, 0), "2014"));

        // now the menu offers the removal, which asks first
        MenuItem unlike = trackMenu(f, "2014").findItem(4);
        assertEquals(label(R.string.menu_item_remove_from_favorites), unlike.getTitle().toString());
        toggled(() -> { f.onContextItemSelected(unlike); yes(); });
        assertFalse(has(Sc.getLikesJson(me, 0), "2014"));
        assertEquals(label(R.string.menu_item_add_to_favorites), trackMenu(f, "2014").findItem(4).getTitle().toString());
    }

    @Test
    public void repostThenUnrepostFromAListAndFromTheQueue() throws Exception {
        TracksFragment f = userTracks("1002");
        MenuItem repost = trackMenu(f, "2014").findItem(9);
        assertEquals(label(R.string.menu_item_repost), repost.getTitle().toString());
        toggled(() -> f.onContextItemSelected(repost));
        assertTrue(has(Sc.getRepostsJson(me, 0), "2014"));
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
        UsersFragment f = show((UsersFragment) main.getUsersFragment(null, "following", "1004", "DJ Northwind"));
        waitFor(() -> f.users.length() > 0);
        int pos = indexOf(f.users, "id", "1005");
        MenuItem follow = followItem(f, pos);
        assertEquals(label(R.string.follow), follow.getTitle().toString());
        toggled(() -> f.onContextItemSelected(follow));
        assertTrue(has(Sc.getFollowings(me, 0), "1005"));

        MenuItem unfollow = followItem(f, pos);
        assertEquals(label(R.string.stop_following), unfollow.getTitle().toString());
        toggled(() -> f.onContextItemSelected(unfollow));
        assertFalse(has(Sc.getFollowings(me, 0), "1005"));
    }
}
