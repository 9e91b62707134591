/*
 * Checks the app's start and how it is left, against the AppHost server. Every test starts from
 * the splash screen with a saved queue of 2003, 2005 and 2007 in which index 1 is current. It then
 * checks the main screen, the queue state in mcpVars, or the service starts the app makes.
 * tearDown stops the host, which also clears the session and the queue.
 */
package com.belnolio.mycloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.belnolio.mycloudplayer.fragmentsinfo.TrackInfoFragment;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: splash screen, then the main screen with the current track; back and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Context context;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        host = new AppHost(context);
        mcpVars.initApp(context);
        // the queue the player saved last time: three tracks, the second one playing
        AppHost.saveQueue(context, 1, 2003, 2005, 2007);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void splashRestoresTheSavedQueueAndOpensTheMainScreen() throws Exception {
        MainActivity main = AppHost.startFromSplash();
        assertFalse(main.isFinishing());
        // The splash screen must bring back the saved ids in order and the saved index.
        assertEquals("2003,2005,2007", mcpVars.getTracksIds(mcpVars.getTracks()));
        assertEquals(1, mcpVars.currentTrackNo);
    }

    @Test
    public void mainScreenShowsTheCurrentTrackFromTheServer() throws Exception {
        MainActivity main = AppHost.startFromSplash();
        JSONObject track = mcpVars.getCurrentTrack();
        // Index 1 of the queue is 2005; title and author are checked against the server's track
        // JSON, not against fixed strings.
        assertEquals("2005", track.optString("id"));
        assertEquals(track.optString("title"), ((TextView) main.findViewById(R.id.tvTrackTitle_li_t)).getText().toString());
        assertEquals(track.getJSONObject("user").optString("username"),
                ((TextView) main.findViewById(R.id.tvTrackAuthor_li_t)).getText().toString());
        assertTrue(main.getCurrentFragment() instanceof TrackInfoFragment);
    }

    @Test
    public void backClosesAnOpenedScreenBeforeLeaving() throws Exception {
        MainActivity main = AppHost.startFromSplash();
        Fragment nowPlaying = main.getCurrentFragment();
        main.findViewById(R.id.miAbout).performClick();
        // One second of looper time lets the fragment transaction from the menu click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(nowPlaying, main.getCurrentFragment());

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first back brings back the same fragment object and keeps the activity open.
        assertSame(nowPlaying, main.getCurrentFragment());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // With nothing left to close, the second back finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitStopsThePlayerServiceAndClosesTheApp() throws Exception {
        MainActivity main = AppHost.startFromSplash();
        main.findViewById(R.id.miExit).performClick();
        // Exit asks for confirmation; the dialog's positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        Intent exit;
        // Skips other service starts until the exit action appears.
        do {
            exit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!MyCloudPlayerSvc.ACTION_EXIT.equals(exit.getAction()));
        // the action reaches the player service, as on a phone
        ResolveInfo service = context.getPackageManager().resolveService(exit, 0);
        assertEquals(MyCloudPlayerSvc.class.getName(), service.serviceInfo.name);
        // The exit command is delivered with flags 0 and start id 1, and the service must stop
        // itself in response.
        MyCloudPlayerSvc player = Robolectric.buildService(MyCloudPlayerSvc.class, exit).create().startCommand(0, 1).get();
        assertTrue(shadowOf(player).isStoppedBySelf());
    }
}
