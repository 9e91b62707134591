package com.belnolio.mycloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.mobeta.android.dslv.DragSortListView;

import com.belnolio.mycloudplayer.utils.mcpVars;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Playback: the main screen's buttons and the queue panel driving the player service. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Context context;
    private AppHost host;
    private MainActivity main;
    private ServiceController<MyCloudPlayerSvc> svc;
    private int startId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        host = new AppHost(context);
        mcpVars.initApp(context);
        queue(1, 2001, 2003, 2005);
        main = AppHost.startFromSplash();
    }

    @After
    public void tearDown() {
        if (svc != null) svc.destroy();
        mcpVars.isPlaying = mcpVars.isShuffle = mcpVars.isRepeat = mcpVars.isMainPlayerPrepared = false;
        mcpVars.shuffledIds = null;
        mcpVars.setTracks(new JSONArray());
        mcpVars.currentTrackNo = mcpVars.currentTrackPosition = 0;
        host.stop();
    }

    /** Saves a queue of the ids with the given entry current, as the player leaves it. */
    private void queue(int current, int... ids) throws Exception {
        JSONArray a = new JSONArray();
        for (int id : ids) a.put(new JSONObject().put("id", id));
        mcpVars.setTracks(a);
        mcpVars.currentTrackNo = current;
        mcpVars.currentTrackPosition = 0;
        mcpVars.saveCurrentStateAndIds(context, true);
        mcpVars.setTracks(new JSONArray());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The service intent the app started last with this action (after the prefix), or null. */
    private Intent sent(String action) {
        Intent found = null, i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (i.getAction() != null && i.getAction().endsWith(".action." + action)) found = i;
        return found;
    }

    /** Hands the started intent of this action to the player service, as the system would. */
    private MyCloudPlayerSvc deliver(String action) {
        Intent i = sent(action);
        assertNotNull("no " + action + " sent", i);
        return deliver(i);
    }

    private MyCloudPlayerSvc deliver(Intent i) {
        svc = svc == null ? Robolectric.buildService(MyCloudPlayerSvc.class, i).create() : svc.withIntent(i);
        svc.startCommand(0, ++startId);
        idle(100);
        return svc.get();
    }

    private static String ids() {
        return mcpVars.getTracksIds(mcpVars.getTracks());
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    /** The track the player's data source streams. */
    private static String playing(MyCloudPlayerSvc s) {
        String src = ReflectionHelpers.getField(shadowOf(s.mediaPlayer).getDataSource(), "dataSource");
        return src.replaceAll(".*/tracks/(\\d+)/.*", "$1");
    }

    private MyCloudPlayerSvc play() {
        click(R.id.btnPlay);
        return deliver("TOGGLE_PLAYBACK_FG");
    }

    @Test
    public void playButtonStartsAndPausesTheCurrentTrack() throws Exception {
        MyCloudPlayerSvc s = play();
        assertTrue(s.mediaPlayer.isPlaying());
        assertEquals("2003", playing(s));
        idle(3000);
        play();
        assertFalse(s.mediaPlayer.isPlaying());
        assertFalse(mcpVars.isPlaying);
        int at = s.mediaPlayer.getCurrentPosition();
        assertTrue(at >= 3000);
        play();
        assertTrue(s.mediaPlayer.isPlaying());
        assertTrue(s.mediaPlayer.getCurrentPosition() - at < 1000);
    }

    @Test
    public void nextAndPreviousWrapAroundAndPodcastModeSkipsAhead() throws Exception {
        MyCloudPlayerSvc s = play();
        click(R.id.btnNext);
        deliver("SKIP");
        assertEquals("2005", playing(s));
        click(R.id.btnNext);
        deliver("SKIP");
        assertEquals("2001", playing(s));
        assertEquals(0, mcpVars.currentTrackNo);
        click(R.id.btnPrevious);
        deliver("PREV");
        assertEquals("2005", playing(s));
        assertEquals(2, mcpVars.currentTrackNo);

        // the headset's previous key jumps minutes ahead in podcast mode
        mcpVars.podcastMode = 2;
        try {
            KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(context.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, key));
            idle(10);
            deliver("REWIND");
            assertEquals("2005", playing(s));
            assertTrue(s.mediaPlayer.getCurrentPosition() >= 120000);
        } finally {
            mcpVars.podcastMode = 0;
        }
    }

    private void seekOnWaveform(float part) {
        View w = main.findViewById(R.id.ivWaveformParallaxLoaded);
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w.getWidth() * part, 1, 0));
    }

    @Test
    public void touchingTheWaveformSeeksAlsoWhilePaused() throws Exception {
        MyCloudPlayerSvc s = play();
        seekOnWaveform(0.5f);
        deliver("sendseekbar");
        assertEquals(195000 / 2, s.mediaPlayer.getCurrentPosition(), 1000);
        assertTrue(s.mediaPlayer.isPlaying());

        play();
        seekOnWaveform(0.25f);
        deliver("sendseekbar");
        assertFalse(s.mediaPlayer.isPlaying());
        assertEquals(195000 / 4, mcpVars.currentTrackPosition, 1000);
        assertEquals(195000 / 4, context.getSharedPreferences("MyCloudPlayer", 0).getInt("currentTrackPosition", 0), 1000);
    }

    @Test
    public void repeatReplaysTheTrackAndShuffleLeavesTheQueueAtTheEnd() throws Exception {
        MyCloudPlayerSvc s = play();
        click(R.id.btnRepeat);
        deliver("REPEAT");
        assertTrue(mcpVars.isRepeat);
        idle(196000);
        assertEquals("2003", playing(s));
        assertTrue(s.mediaPlayer.isPlaying());
        assertTrue(s.mediaPlayer.getCurrentPosition() < 5000);

        click(R.id.btnShuffle);
        deliver("SHUFFLE");
        assertTrue(mcpVars.isShuffle);
        assertFalse(mcpVars.isRepeat);
        idle(196000);
        assertTrue(s.mediaPlayer.getCurrentPosition() < 5000);
        assertEquals(mcpVars.getCurrentTrackId(), playing(s));
        assertEquals("2001,2003,2005", ids());
    }

    private DragSortListView queueList() {
        return main.findViewById(R.id.lvCurrentPlaylist);
    }

    @Test
    public void tappingAQueueEntryPlaysIt() throws Exception {
        DragSortListView list = queueList();
        list.performItemClick(null, 2, 0);
        MyCloudPlayerSvc s = deliver("START");
        assertEquals("2005", playing(s));
        assertTrue(s.mediaPlayer.isPlaying());

        list.performItemClick(null, 0, 0);
        deliver("SET_TRACK_NO");
        assertEquals("2001", playing(s));
        assertEquals(0, mcpVars.currentTrackNo);
    }

    private String savedIds() {
        return context.getSharedPreferences("MyCloudPlayer", 0).getString("currentTrackIds", "");
    }

    @Test
    public void reorderAndRemoveKeepTheCurrentTrackAndUndoPutsTheEntryBack() throws Exception {
        DragSortListView list = queueList();
        list.moveItem(2, 0);
        idle(100);
        assertEquals("2005,2001,2003", ids());
        assertEquals("2003", mcpVars.getCurrentTrackId());
        assertEquals("2005,2001,2003", savedIds());

        list.removeItem(0);
        // the list's remove animation posts itself each frame, so the clock moves one frame at a time
        for (int i = 0; i < 20; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        idle(100);
        assertEquals("2001,2003", ids());
        assertEquals("2003", mcpVars.getCurrentTrackId());
        assertEquals("2001,2003", savedIds());
        main.findViewById(R.id.allUndoBar).performClick();
        idle(100);
        assertEquals("2005,2001,2003", ids());
        assertEquals("2003", mcpVars.getCurrentTrackId());
        assertEquals("2005,2001,2003", savedIds());
    }

    @Test
    public void clearKeepsThePlayingTrackAlsoAfterARestart() throws Exception {
        MyCloudPlayerSvc s = play();
        click(R.id.btnClearPlaylist);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("2003", ids());
        assertEquals("2003", playing(s));
        play(); // pausing saves the position

        // a new start restores what was saved
        mcpVars.setTracks(new JSONArray());
        mcpVars.currentTrackNo = context.getSharedPreferences("MyCloudPlayer", 0).getInt("currentTrackNo", -1);
        AppHost.startFromSplash();
        assertEquals("2003", ids());
        assertEquals("2003", mcpVars.getCurrentTrackId());
    }

    private void sort(int item) {
        click(R.id.btnSortC);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle(100);
    }

    @Test
    public void sortAndShuffleKeepThePlayingTrackAndAreSaved() throws Exception {
        MyCloudPlayerSvc s = play();
        sort(R.id.by_title_c); // Copper Lights, Harbour Static, Morning Night
        assertEquals("2005,2001,2003", ids());
        assertEquals("2005,2001,2003", savedIds());
        assertEquals(2, mcpVars.currentTrackNo);

        sort(R.id.by_shuffle_c);
        assertEquals("2003", mcpVars.getCurrentTrackId());
        assertEquals(ids(), savedIds());
        assertEquals("2003", playing(s));
    }

    @Test
    public void shareSendsTheQueueIds() throws Exception {
        click(R.id.btnSharePlaylist);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("ids=2001,2003,2005&"));
    }
}
