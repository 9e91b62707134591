/*
 * Drives the player service through the app's own UI and system events, then checks the media
 * player, the saved preferences and the static mcpVars state. Each setUp saves the queue 2001,
 * 2003, 2005 with index 1 current and starts the app from its splash screen, so 2003 is the
 * current track. UI actions only start service intents. deliver finds the last started intent with
 * a given action suffix and passes it to one ServiceController, which is built on first use and
 * reused with increasing start ids; it then idles the main looper. playing reads the streamed
 * track id from the shadow media player, and tearDown destroys the service and resets the static
 * flags.
 */
package com.belnolio.mycloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belnolio.mycloudplayer.AppHost.waitFor;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belnolio.mycloudplayer.fragmentsdata.AddToPlaylistFragment;
import com.belnolio.mycloudplayer.fragmentsdata.TracksFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.CircledPicker;
import com.mobeta.android.dslv.DragSortListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Playback: the main screen's buttons, the queue panel, list screens and the notification driving the player service. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Context context;
    private AppHost host;
    private MainActivity main;
    /**
     * Built lazily by the first deliver and reused after that, so every command reaches the same
     * service instance; it stays null if no command was delivered.
     */
    private ServiceController<MyCloudPlayerSvc> svc;
    /**
     * Start id for each startCommand, incremented before use so that it starts at 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        host = new AppHost(context);
        mcpVars.initApp(context);
        AppHost.saveQueue(context, 1, 2001, 2003, 2005);
        main = AppHost.startFromSplash();
    }

    @After
    public void tearDown() {
        if (svc != null) svc.destroy();
        mcpVars.isPlaying = mcpVars.isShuffle = mcpVars.isRepeat = mcpVars.isMainPlayerPrepared = false;
        mcpVars.EQEnabled = mcpVars.BassBoostEnabled = false;
        mcpVars.shuffledIds = null;
        mcpVars.EQcsv = mcpVars.currentStation = "";
        mcpVars.podcastMode = mcpVars.timerDelay = 0;
        mcpVars.currentTrackNo = mcpVars.currentTrackPosition = 0;
        host.stop();
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due; the shadow media
     * player's position follows this clock, as the play test shows.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The service intent the app started last with this action (after the prefix), or null. */
    private Intent sent(String action) {
        // Drains the whole started-service queue and keeps the last match, so earlier intents and
        // those with other actions are discarded and a later call won't see them.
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
        // The first intent creates the service, and later ones reuse the controller, so state such
        // as the media player carries over between commands.
        svc = svc == null ? Robolectric.buildService(MyCloudPlayerSvc.class, i).create() : svc.withIntent(i);
        svc.startCommand(0, ++startId);
        // Gives the service 100 ms of main-looper time to act on the command before the caller
        // checks the result.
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
        // Reads the private dataSource field of the shadow's data source by reflection and keeps
        // the digits between /tracks/ and the next slash; a source containing /tracks/2003/
        // followed by more path gives 2003.
        String src = ReflectionHelpers.getField(shadowOf(s.mediaPlayer).getDataSource(), "dataSource");
        return src.replaceAll(".*/tracks/(\\d+)/.*", "$1");
    }

    private MyCloudPlayerSvc play() {
        // The play button toggles, so each call either starts or pauses playback depending on the
        // current state.
        click(R.id.btnPlay);
        return deliver("TOGGLE_PLAYBACK_FG");
    }

    @Test
    public void playButtonStartsAndPausesTheCurrentTrack() throws Exception {
        MyCloudPlayerSvc s = play();
        assertTrue(s.mediaPlayer.isPlaying());
        assertEquals("2003", playing(s));
        // Three seconds of looper time pass while playing, so the paused position is at least 3000
        // ms.
        idle(3000);
        play();
        assertFalse(s.mediaPlayer.isPlaying());
        assertFalse(mcpVars.isPlaying);
        int at = s.mediaPlayer.getCurrentPosition();
        assertTrue(at >= 3000);
        play();
        assertTrue(s.mediaPlayer.isPlaying());
        // Resuming continues from the paused position rather than restarting, with less than a
        // second allowed in between.
        assertTrue(s.mediaPlayer.getCurrentPosition() - at < 1000);
    }

    @Test
    public void nextAndPreviousWrapAroundAndPodcastModeSkipsAhead() throws Exception {
        MyCloudPlayerSvc s = play();
        // From 2003 at index 1, next goes to 2005; next again wraps to index 0 and 2001; previous
        // from index 0 then wraps back to index 2.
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
        // The down and up key events go out as separate broadcasts to the app's own package, as a
        // headset sends them.
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(context.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, key));
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(context.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.changeAction(key, KeyEvent.ACTION_UP)));
        idle(10);
        // With podcastMode 2, the previous key produces a REWIND command rather than PREV; the
        // track stays 2005 and the position reaches at least 120000 ms.
        deliver("REWIND");
        assertEquals("2005", playing(s));
        assertTrue(s.mediaPlayer.getCurrentPosition() >= 120000);
    }

    private void seekOnWaveform(float part) {
        View w = main.findViewById(R.id.ivWaveformParallaxLoaded);
        // Only a release event is sent, at the given fraction of the view's width.
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w.getWidth() * part, 1, 0));
    }

    @Test
    public void touchingTheWaveformSeeksAlsoWhilePaused() throws Exception {
        MyCloudPlayerSvc s = play();
        seekOnWaveform(0.5f);
        deliver("sendseekbar");
        // Half the width seeks to about 97500 ms of the 195000 ms track; the 5000 ms tolerance
        // allows for playback moving on.
        assertEquals(195000 / 2, s.mediaPlayer.getCurrentPosition(), 5000); // the clock runs on while playing
        assertTrue(s.mediaPlayer.isPlaying());

        // Pauses first, so the second seek shows that seeking still works while not playing and
        // that the position is saved.
        play();
        seekOnWaveform(0.25f);
        deliver("sendseekbar");
        assertFalse(s.mediaPlayer.isPlaying());
        assertEquals(195000 / 4, mcpVars.currentTrackPosition, 1000);
        // The paused position is written both to mcpVars and to the MyCloudPlayer preferences:
        // about 48750 ms here, within 1000.
        assertEquals(195000 / 4, context.getSharedPreferences("MyCloudPlayer", 0).getInt("currentTrackPosition", 0), 1000);
    }

    @Test
    public void repeatReplaysTheTrackAndShuffleLeavesTheQueueAtTheEnd() throws Exception {
        MyCloudPlayerSvc s = play();
        click(R.id.btnRepeat);
        deliver("REPEAT");
        assertTrue(mcpVars.isRepeat);
        // 196000 ms is just over the 195000 ms track, so with repeat on the track ends and starts
        // again near 0.
        idle(196000);
        assertEquals("2003", playing(s));
        assertTrue(s.mediaPlayer.isPlaying());
        assertTrue(s.mediaPlayer.getCurrentPosition() < 5000);

        // Turning shuffle on clears repeat; when the track ends the next shuffled track plays,
        // while the stored queue order stays unchanged.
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
        // Tapping position 2 (2005) before anything plays sends START; once playback is running,
        // tapping position 0 sends SET_TRACK_NO instead.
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
        // Dragging 2005 to the top shifts the current index along with 2003, so 2003 stays current
        // and the new order is saved at once.
        list.moveItem(2, 0);
        idle(100);
        assertEquals("2005,2001,2003", ids());
        assertEquals("2003", mcpVars.getCurrentTrackId());
        assertEquals("2005,2001,2003", savedIds());

        // Removing the first entry (2005) moves the current index down while keeping 2003 current.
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
        // The undo bar puts the removed entry back at its old position and saves the restored
        // order.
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
        // Confirms the clear dialog, after which only the playing track 2003 remains.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("2003", ids());
        assertEquals("2003", playing(s));
        play(); // pausing saves the position

        // a new start restores what was saved
        mcpVars.setTracks(new JSONArray());
        // The in-memory queue is emptied and currentTrackNo is read from preferences (-1 if
        // missing), so whatever startFromSplash shows can only come from saved data.
        mcpVars.currentTrackNo = context.getSharedPreferences("MyCloudPlayer", 0).getInt("currentTrackNo", -1);
        AppHost.startFromSplash();
        assertEquals("2003", ids());
        assertEquals("2003", mcpVars.getCurrentTrackId());
    }

    private void sort(int item) {
        click(R.id.btnSortC);
        // Takes the popup the sort button just showed and calls its listener directly with the
        // chosen item.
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
        // Sorting by title moves 2003 to index 2, and currentTrackNo follows it there.
        assertEquals(2, mcpVars.currentTrackNo);

        // Shuffle order is random, so the test checks only that the current track stays the same
        // and that the new order was saved.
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
        // The shared text carries the queue as a query parameter, ids=2001,2003,2005, followed by
        // another parameter.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("ids=2001,2003,2005&"));
    }

    private void logIn() {
        // Logs in by putting the server's token on Luser and loading the user.
        Luser.Token = host.server.getToken();
        Luser.getUser(true);
    }

    /** The row of a list screen, laid out. */
    private View row(TracksFragment f, int pos) throws InterruptedException {
        // The RecyclerView binds only rows near the visible area, so the list is scrolled to the
        // position and the test waits until its view holder exists.
        f.gv.scrollToPosition(pos);
        waitFor(() -> f.gv.findViewHolderForAdapterPosition(pos) != null);
        return f.gv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private TracksFragment list(String type, String value) throws InterruptedException {
        // Builds a track list fragment for the given list type and value and shows it; the rows
        // are used only once adapterT is non-null.
        TracksFragment f = (TracksFragment) main.getTracksFragment(null, "t", type, value, "u");
        main.showFragment(f);
        waitFor(() -> f.adapterT != null);
        return f;
    }

    @Test
    public void saveQueueRefusesAnEmptyNameThenSavesItOnTheServer() throws Exception {
        logIn();
        click(R.id.btnSavePlaylist);
        idle(500);
        // After the save button is clicked and the looper idles, the current fragment is the
        // add-to-playlist screen.
        AddToPlaylistFragment f = (AddToPlaylistFragment) main.getCurrentFragment();
        View v = f.getView();
        v.findViewById(R.id.btnAddToNewPlaylist).performClick();
        // An empty name shows the empty-title toast; a named save is then confirmed by a toast
        // containing created.
        assertEquals(context.getString(R.string.toast_playlist_title_empty), ShadowToast.getTextOfLatestToast());
        ((TextView) v.findViewById(R.id.edtNewPlName)).setText("Queue kept");
        v.findViewById(R.id.btnAddToNewPlaylist).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("created"));
        // Reads the server's playlists back and compares the ids of the one titled Queue kept with
        // the queue.
        JSONArray saved = Sc.getAllPlayListsJson(context, Luser.getPermalink(), false);
        String found = "";
        for (int i = 0; i < saved.length(); i++)
            if ("Queue kept".equals(saved.getJSONObject(i).optString("title"))) found = saved.getJSONObject(i).optString("ids");
        assertEquals("2001,2003,2005", found);
    }

    @Test
    public void playNowAndAddFromAListScreen() throws Exception {
        MyCloudPlayerSvc s = play();
        TracksFragment f = list("favorites", "1002"); // 2001, 2007, 2013
        ((ViewGroup) row(f, 2)).getChildAt(0).performClick();
        idle(100);
        ((ViewGroup) row(f, 2).findViewById(R.id.llPlayButtons)).getChildAt(1).performClick();
        assertEquals("2001,2003,2005,2013", ids());
        assertEquals("2001,2003,2005,2013", savedIds());

        ((ViewGroup) row(f, 1)).getChildAt(0).performClick();
        idle(100);
        ((ViewGroup) row(f, 1).findViewById(R.id.llPlayButtons)).getChildAt(0).performClick();
        deliver("SKIP");
        assertEquals("2001,2003,2007,2005,2013", ids());
        assertEquals("2007", playing(s));
    }

    @Test
    public void shuffleAllLikesPlaysALikeAfterTheCurrentTrackKeepingTheQueue() throws Exception {
        logIn();
        // Sets two liked ids directly, so the shuffle must pick one of them.
        Luser._favoriteTracks = new ArrayList<>(Arrays.asList("2002", "2004"));
        MyCloudPlayerSvc s = play();
        TracksFragment f = list("myfavorites", "");
        ((ViewGroup) row(f, 0)).getChildAt(0).performClick();
        // Delivers the SKIP without deliver's idle, so the player can be checked before the picked
        // like has loaded.
        svc.withIntent(sent("SKIP")).startCommand(0, ++startId);
        // the current track plays on until the picked like is loaded
        assertTrue(s.mediaPlayer.isPlaying());
        assertEquals("2003", playing(s));
        // The picked like is inserted after the current track, giving four entries, and playback
        // switches to it.
        waitFor(() -> mcpVars.getTracks().length() == 4 && s.mediaPlayer.isPlaying() && playing(s).equals(mcpVars.getCurrentTrackId()));
        String liked = mcpVars.getCurrentTrackId();
        assertTrue(liked, liked.equals("2002") || liked.equals("2004"));
        assertEquals("2001,2003," + liked + ",2005", ids());
        assertEquals(2, mcpVars.currentTrackNo);
        assertEquals(ids(), savedIds());
    }

    @Test
    public void sleepTimerFadesOutAndStops() throws Exception {
        MyCloudPlayerSvc s = play();
        click(R.id.miSleepTimer);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((CircledPicker) d.findViewById(R.id.cpMinutes)).setValue(20);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        deliver("TIMER");
        assertEquals(20 * 60000, mcpVars.timerSheduledTime - System.currentTimeMillis(), 5000);
        s.timer.cancel(); // the fade steps run here, one a tick, rather than on the timer's thread
        Intent stop = null;
        // Each run is one fade step; at most 101 steps are run, until the service sends STOP, by
        // which point the volume has reached 0.
        for (int i = 0; i <= 100 && stop == null; i++) {
            s.myTimerTask.run();
            stop = sent("STOP");
        }
        assertEquals(0, s.iVolume);
        deliver(stop);
        // Delivering STOP makes the service stop itself and clears both isPlaying and the timer
        // delay.
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(mcpVars.isPlaying);
        assertEquals(0, mcpVars.timerDelay);
    }

    @Test
    public void equalizerAndBassBoostAreSetUpAndReleasedInTheService() throws Exception {
        mcpVars.EQcsv = "300,0,0,0,300"; // the user's saved bands (Robolectric's effects can't report device levels)
        MyCloudPlayerSvc s = play();
        click(R.id.miEQ);
        waitFor(() -> main.findViewById(R.id.cbEnableEQ) != null);
        // Later lookups go through the root view of the EQ checkbox, so both checkboxes are found
        // in the same view tree.
        View eq = main.findViewById(R.id.cbEnableEQ).getRootView();
        eq.findViewById(R.id.cbEnableEQ).performClick();
        eq.findViewById(R.id.cbEnableBassBoost).performClick();
        // 1500 ms of looper time lets the service apply the change; turning both off releases the
        // effects and sets their fields to null.
        idle(1500);
        assertTrue(s.mEqualizer.getEnabled());
        assertTrue(s.mBassBoost.getEnabled());
        eq.findViewById(R.id.cbEnableEQ).performClick();
        eq.findViewById(R.id.cbEnableBassBoost).performClick();
        idle(1500);
        assertEquals(null, s.mEqualizer);
        assertEquals(null, s.mBassBoost);
    }

    @Test
    public void focusLossPausesDucksAndResumesAndUnpluggingPauses() throws Exception {
        MyCloudPlayerSvc s = play();
        // Takes the listener from the last focus request the service made and calls it directly
        // with each focus change.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // Ducking lowers the volume to DUCK_VOLUME but keeps playing; a transient loss pauses
        // playback; regaining focus resumes it at full volume 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(s.mediaPlayer.isPlaying());
        assertEquals(MyCloudPlayerSvc.DUCK_VOLUME, shadowOf(s.mediaPlayer).getLeftVolume(), 0.001);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(s.mediaPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(s.mediaPlayer.isPlaying());
        assertEquals(1f, shadowOf(s.mediaPlayer).getLeftVolume(), 0.001);

        // The becoming-noisy broadcast pauses the player and clears isPlaying.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(10);
        assertFalse(s.mediaPlayer.isPlaying());
        assertFalse(mcpVars.isPlaying);
    }

    @Test
    public void aNonStreamableEntryIsSkippedAndAMediaErrorRetriesTheStream() throws Exception {
        MyCloudPlayerSvc s = play();
        mcpVars.addTrack(2, Sc.getTracksByIds("2008", false).getJSONObject(0)); // the queue as saved before it went private
        // Index 2 now holds 2008, which can't be streamed, so next from 2003 shows a toast and
        // goes on to 2005 at index 3.
        click(R.id.btnNext);
        deliver("SKIP");
        assertEquals(context.getString(R.string.toast_not_streamable), ShadowToast.getTextOfLatestToast());
        assertEquals("2005", playing(s));
        assertEquals(3, mcpVars.currentTrackNo);

        // An unknown media error stops playback, and the service retries the same track until it
        // plays again.
        shadowOf(s.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        assertFalse(s.mediaPlayer.isPlaying());
        waitFor(() -> s.mediaPlayer.isPlaying());
        assertEquals("2005", playing(s));

        // a dead media server gets a new player, which plays the track again
        shadowOf(s.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        waitFor(() -> s.mediaPlayer.isPlaying());
        assertEquals("2005", playing(s));
    }

    @Test
    public void aStationAddsItsNextTracksWhileTheTrackPlays() throws Exception {
        mcpVars.currentStation = "st-deep"; // 2001, 2007, 2013, 2025, 2019
        play();
        idle(100000);
        // After 100 s of playback, the station's tracks not already in the queue are appended:
        // 2001 is left out and 2007, 2013, 2025, 2019 follow, for seven entries.
        waitFor(() -> mcpVars.getTracks().length() == 7);
        assertEquals("2001,2003,2005,2007,2013,2025,2019", ids());
        assertEquals(ids(), savedIds());
    }

    private static String history() {
        // Page 1 of the logged-in user's play history as a string, so two calls can be compared
        // directly.
        return Sc.getHistory(Luser.getMcpToken(), "p", 1).toString();
    }

    @Test
    public void aPlayLongerThan15sReachesThePlayHistory() throws Exception {
        logIn();
        String before = history();
        play();
        idle(10000);
        // The real sleep gives any background history report time to arrive before the comparison
        // shows the history unchanged after 10 s.
        Thread.sleep(300);
        assertEquals(before, history());
        // Six more seconds take playback past the 15 s mark, after which 2003 becomes the newest
        // history entry.
        idle(6000);
        waitFor(() -> Sc.getHistory(Luser.getMcpToken(), "p", 1).optJSONObject(0).optString("id").equals("2003"));
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsDriveTheService() throws Exception {
        MyCloudPlayerSvc s = play();
        waitFor(() -> shadowOf(s).getLastForegroundNotification() != null);
        Notification n = shadowOf(s).getLastForegroundNotification();
        // Inflates the big content view from the notification's RemoteViews, so its title and
        // button clicks behave as they would on a device.
        View big = n.bigContentView.apply(context, null);
        assertEquals(mcpVars.getCurrentTrack().optString("title"), ((TextView) big.findViewById(R.id.tvNotiTitle)).getText().toString());
        // Next moves to 2005, and the toggle button then pauses it.
        big.findViewById(R.id.ivNotiNext).performClick();
        deliver("SKIP");
        assertEquals("2005", playing(s));
        big.findViewById(R.id.ivNotiToggle).performClick();
        deliver("TOGGLE_PLAYBACK_FG");
        assertFalse(s.mediaPlayer.isPlaying());
    }

    @Test
    public void lockScreenClientShowsTheStateAndTitle() throws Exception {
        MyCloudPlayerSvc s = play();
        waitFor(() -> s.mRemoteControlClientCompat != null);
        // Reads the compat wrapper's client, and then its private playback state and metadata
        // fields, by reflection.
        RemoteControlClient client = ReflectionHelpers.getField(s.mRemoteControlClientCompat, "client");
        assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
        Bundle meta = ReflectionHelpers.getField(client, "mMetadata");
        // The metadata bundle stores each value under the string form of its numeric key.
        assertEquals(mcpVars.getCurrentTrack().optString("title"), meta.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE)));
    }
}
