/*
 * Drives the long-press menus of sets, stations and comments, and the set editor, through
 * Robolectric against the server that AppHost runs, logged in with that server's token. Each test
 * starts the app from the splash screen and opens a fragment with AppHost.show. It waits with
 * waitFor until the list has rows, then long-presses a row and picks a menu entry by id through
 * pick. Results are read from the static state in mcpVars and Luser, from Sc calls, or from the
 * intents Robolectric recorded. tearDown destroys any player service that deliver built and resets
 * mcpVars.isPlaying and currentStation.
 */
package com.belnolio.mycloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static com.belnolio.mycloudplayer.AppHost.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.belnolio.mycloudplayer.fragmentsdata.CommentsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.SetsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.StationsFragment;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Long-press menus on sets, stations and comments, and the set editor, as a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class SetActionsTest {
    private Context context;
    private AppHost host;
    private MainActivity main;
    /**
     * Controller of the player service; deliver creates it on its first delivered intent and
     * reuses it afterwards, so it stays null in tests that never deliver one.
     */
    private ServiceController<MyCloudPlayerSvc> player;

    @Before
    public void setUp() throws Exception {
        // The AppHost is created before Luser.Token is read from its server, and initApp and the
        // token are in place before startFromSplash launches the main activity.
        context = RuntimeEnvironment.getApplication();
        host = new AppHost(context);
        mcpVars.initApp(context);
        Luser.Token = host.server.getToken();
        main = AppHost.startFromSplash();
    }

    @After
    public void tearDown() {
        // Only tests that delivered an intent have a service to destroy.
        if (player != null) player.destroy();
        mcpVars.isPlaying = false;
        mcpVars.currentStation = "";
        // The host is stopped last, after the static playback fields are reset.
        host.stop();
    }

    /**
     * Advances the paused main looper by 50 ms so that posted UI work and short delays run; it is
     * called after every scroll, long-press and menu click.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }


    /** Long-presses the row (a list row opens its list's menu for it) and picks the entry with this id. */
    private static void pick(View row, int id) {
        // For a row inside an AbsListView, the list shows the context menu, as AbsListView builds
        // the menu info from the child's position; any other row, such as a RecyclerView item, is
        // long-pressed directly and must consume the press.
        if (row.getParent() instanceof AbsListView) ((AbsListView) row.getParent()).showContextMenuForChild(row);
        else assertTrue(row.performLongClick());
        idle();
        // The context menu is the latest dialog, and entries are matched by MenuItem id rather
        // than by position, so their order does not matter.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItem(i)).getItemId() == id) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        fail("no menu entry " + id);
    }

    private SetsFragment mySets() throws InterruptedException {
        // Opens the "mysets" sets screen for Luser's id and waits until the adapter exists and the
        // grid has laid out at least one row.
        SetsFragment s = AppHost.show(main, (SetsFragment) main.getSetsFragment(null, "mysets", "", Luser.getId(), ""));
        waitFor(() -> s.adapter2 != null && s.gv.getChildCount() > 0);
        return s;
    }

    private static View row(android.support.v7.widget.RecyclerView list, int pos) {
        // The scroll binds a holder for pos first, because findViewHolderForAdapterPosition
        // returns null for a position that is not laid out.
        list.scrollToPosition(pos);
        idle();
        // The long-press target is the item view's first child, not the item view itself.
        return ((ViewGroup) list.findViewHolderForAdapterPosition(pos).itemView).getChildAt(0);
    }

    /**
     * Drains Robolectric's queue of started activities and keeps the last one, so starts from
     * earlier steps are skipped; it returns null when nothing was started.
     */
    private Intent lastStarted() {
        Intent last = null;
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    /**
     * Looks up the app-side playlist with this title in the list Sc returns for "mirahold", or
     * returns null when none has that title.
     */
    private static JSONObject appPlaylist(String title) {
        JSONArray a = Sc.getAllPlayListsJson(RuntimeEnvironment.getApplication(), "mirahold", false);
        for (int i = 0; i < a.length(); i++)
            if (title.equals(a.optJSONObject(i).optString("title"))) return a.optJSONObject(i);
        return null;
    }

    @Test
    public void setMenuSharesPlaysAndConvertsToAPlaylist() throws Exception {
        SetsFragment s = mySets();
        assertEquals("Sunday Morning", s.playlists.getJSONObject(0).optString("title"));
        pick(row(s.gv, 0), SetsFragment.MENU_ITEM_SHARE);
        // The share entry's started intent carries the actual send intent in EXTRA_INTENT, as a
        // chooser does, and its text is the share link for set 3001.
        Intent share = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://share.example/#!/json=3001", share.getStringExtra(Intent.EXTRA_TEXT));

        pick(row(s.gv, 0), SetsFragment.MENU_ITEM_PLAY_ALL);
        // Play-all leaves the queue holding exactly the set's five tracks in set order.
        waitFor(() -> "2003,2009,2015,2005,2011".equals(mcpVars.getTracksIds(mcpVars.getTracks())));

        s = mySets();
        pick(row(s.gv, 0), SetsFragment.MENU_ITEM_CONVERT_TO_PLAYLIST);
        // Conversion writes the playlist in the background, so the code waits for it to appear
        // before comparing its ids with the set's order.
        waitFor(() -> appPlaylist("Sunday Morning") != null);
        assertEquals("2003,2009,2015,2005,2011", appPlaylist("Sunday Morning").optString("ids"));
    }

    private static String likedSets() {
        // The ids of the sets Luser has liked, as a comma list in the order Sc returns them.
        return mcpVars.getTracksIds(Sc.getFavoriteSets(Luser.getId(), 0));
    }

    @Test
    public void setMenuLikesThenUnlikesASet() throws Exception {
        // There are two rounds on the first set of user 1005: the first toggle puts 3005 at the
        // front of the liked list, and the second removes it again, leaving 3002,3003.
        for (String expected : new String[]{"3005,3002,3003", "3002,3003"}) {
            // s is declared inside the loop so that each waitFor lambda captures an effectively
            // final reference to that round's screen.
            SetsFragment s = AppHost.show(main, (SetsFragment) main.getSetsFragment(null, "sets", "", "1005", "solrivera"));
            waitFor(() -> s.adapter2 != null && s.gv.getChildCount() > 0);
            pick(row(s.gv, 0), SetsFragment.MENU_ITEM_TOGGLE_FAV);
            waitFor(() -> expected.equals(likedSets()));
        }
    }

    @Test
    public void editAnOwnSetsOrderAndSave() throws Exception {
        SetsFragment s = mySets();
        pick(row(s.gv, 0), SetsFragment.MENU_ITEM_EDIT);
        Intent edit = lastStarted();
        // Robolectric records started activities without launching them, so the edit intent is
        // resolved through the package manager to check its target, and the activity is then built
        // by hand from the same intent.
        ResolveInfo target = context.getPackageManager().resolveActivity(edit, 0);
        assertEquals(ManageSetActivity.class.getName(), target.activityInfo.name);
        ManageSetActivity m = Robolectric.buildActivity(ManageSetActivity.class, edit).setup().get();
        waitFor(() -> m.adapter2 != null);
        assertEquals(5, m.lv.getAdapter().getCount());
        // Dropping item 0 at position 4 moves the first track to the end: 2003,2009,2015,2005,2011
        // becomes 2009,2015,2005,2011,2003.
        m.onDrop.drop(0, 4);
        m.findViewById(R.id.btnSaveSet).performClick();
        // The wait for isFinishing marks the end of the save before the server's copy of set 3001
        // is read.
        waitFor(m::isFinishing);
        assertEquals("2009,2015,2005,2011,2003", Sc.tracksToIdsCSV(Sc.getSetJson(3001)));
    }

    /** The row of the station with this key in the list shown. */
    private static View stationRow(StationsFragment st, String key) {
        // The scan has no end check, so the key must be present in st.stations.
        int p = 0;
        while (!key.equals(st.stations.get(p).optString("station"))) p++;
        st.gv.setSelection(p);
        idle();
        // getChildAt takes an index among the visible children, hence the subtraction: for
        // example, p 7 with first visible position 5 gives child 2.
        return st.gv.getChildAt(p - st.gv.getFirstVisiblePosition());
    }

    private StationsFragment tunedIn() throws InterruptedException {
        StationsFragment st = AppHost.show(main, new StationsFragment());
        waitFor(() -> st.adapter != null && st.gv.getChildCount() > 0);
        pick(stationRow(st, "st-deep"), StationsFragment.MENU_ITEM_TUNE_IN);
        // Tuning in counts as done once currentStation names st-deep and the queue holds its five
        // tracks.
        waitFor(() -> "st-deep".equals(mcpVars.currentStation) && mcpVars.getTracks().length() == 5);
        return st;
    }

    @Test
    public void stationTuneInQueuesItsTracks() throws Exception {
        tunedIn();
        assertEquals("2001,2007,2013,2025,2019", mcpVars.getTracksIds(mcpVars.getTracks()));
    }

    /** Hands the last started intent of this action to the player service, as the system would. */
    private void deliver(String action) throws InterruptedException {
        // A one-element array lets the lambda store the found intent, since a lambda cannot assign
        // a local variable.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Robolectric records startService calls without running them; each poll drains the
            // recorded intents and keeps the last one with the action, until one is found.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                if (action.equals(i.getAction())) found[0] = i;
            return found[0] != null;
        });
        // The first delivery builds and creates the service, and later ones reuse it with the new
        // intent, so service state carries across deliveries within a test.
        player = player == null ? Robolectric.buildService(MyCloudPlayerSvc.class, found[0]).create() : player.withIntent(found[0]);
        // Runs onStartCommand with flags 0 and start id 1 on the delivered intent.
        player.startCommand(0, 1);
        idle();
    }

    @Test
    public void stationRowMenuPlaysItsTrackNowNextOrLast() throws Exception {
        StationsFragment st = tunedIn();
        // After tune-in, a set-track-number intent was started; delivering it makes 2019, at index
        // 4 of 2001,2007,2013,2025,2019, the current track.
        deliver(MyCloudPlayerSvc.ACTION_SET_TRACK_NO);
        assertEquals("2019", mcpVars.getCurrentTrackId());
        pick(stationRow(st, "st-bass"), StationsFragment.MENU_ITEM_PLAY_NOW);
        // Play-now on st-bass puts 2004 behind 2019 and starts a skip intent; once that intent is
        // delivered, 2004 is current.
        deliver(MyCloudPlayerSvc.ACTION_SKIP);
        assertEquals("2004", mcpVars.getCurrentTrackId());
        pick(stationRow(st, "st-deep"), StationsFragment.MENU_ITEM_ADD_TO_CURRENT_PLAYLIST);
        // Adding st-deep to the current playlist appends 2001 after 2004.
        assertEquals("2001,2007,2013,2025,2019,2004,2001", mcpVars.getTracksIds(mcpVars.getTracks()));
        pick(stationRow(st, "st-calm"), StationsFragment.MENU_ITEM_PLAY_NEXT);
        // Play-next on st-calm puts 2003 directly behind the current 2004 and ahead of the
        // appended 2001.
        assertEquals("2001,2007,2013,2025,2019,2004,2003,2001", mcpVars.getTracksIds(mcpVars.getTracks()));
    }

    private CommentsFragment comments(String track) throws InterruptedException {
        CommentsFragment c = AppHost.show(main, (CommentsFragment) main.getCommentsFragment("t", track, "2"));
        // The comments screen is ready once its adapter exists and the list has laid out a row.
        waitFor(() -> c.adapter != null && c.gv.getChildCount() > 0);
        return c;
    }

    private static int byUser(CommentsFragment c, String user) {
        // Returns the index of the first comment whose user id matches, and fails the test when
        // none does.
        for (int i = 0; i < c.adapter.data.size(); i++)
            if (user.equals(c.adapter.data.get(i).optJSONObject("user").optString("id"))) return i;
        throw new AssertionError("no comment by " + user);
    }

    /** The comments as "id:body|" each: on the server for a track, or in the list shown. */
    private static String bodies(String track) {
        return bodies(Sc.getComments(track, 50, "0"));
    }

    private static String bodies(JSONArray a) {
        StringBuilder b = new StringBuilder();
        // The trailing '|' lets a check such as contains(":body|") match a whole body, not just a
        // body that starts the same way.
        for (int i = 0; i < a.length(); i++) b.append(a.optJSONObject(i).optString("id")).append(':').append(a.optJSONObject(i).optString("body")).append('|');
        return b.toString();
    }

    @Test
    public void replyToACommentAndDeleteAnOwnOne() throws Exception {
        CommentsFragment c = comments("2006");
        pick(row(c.gv, byUser(c, "1002")), CommentsFragment.MENU_ITEM_REPLY);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = d.findViewById(R.id.edtMessage);
        // The reply dialog prefills a mention of the comment's author, and the typed text is
        // appended after it.
        assertEquals("@kofimensah: ", text.getText().toString());
        text.append("thanks");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Posting is asynchronous, so the code waits until the server's comments for 2006 include
        // the mention followed by the text.
        waitFor(() -> bodies("2006").contains(":@kofimensah: thanks|"));

        pick(row(c.gv, byUser(c, Luser.getId())), CommentsFragment.MENU_ITEM_DELETE);
        // Deletion is confirmed by id 5005, the user's own comment in the server's data, vanishing
        // from the server list.
        waitFor(() -> !bodies("2006").contains("5005:"));
        // the list shown is reloaded too: the reply is there, the deleted comment is gone
        waitFor(() -> bodies(new JSONArray(c.adapter.data)).contains(" thanks|") && !bodies(new JSONArray(c.adapter.data)).contains("5005:"));
    }
}
