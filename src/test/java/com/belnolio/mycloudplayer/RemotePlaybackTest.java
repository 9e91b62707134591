package com.belnolio.mycloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belnolio.mycloudplayer.AppHost.waitFor;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belnolio.mycloudplayer.dlna.DlnaMediaController;
import com.belnolio.mycloudplayer.fragmentsinfo.SettingsFragment;
import com.belnolio.mycloudplayer.stubserver.DlnaRenderer;
import com.belnolio.mycloudplayer.stubserver.KodiServer;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.ScConst;
import com.belnolio.mycloudplayer.utils.XbmcHelper;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Remote playback: the cast button, a DLNA renderer, Kodi, the companion app, remote volume keys. */
@RunWith(RobolectricTestRunner.class)
public class RemotePlaybackTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private AppHost host;
    private MainActivity main;
    /**
     * Built lazily by deliver on the first delivered intent and reused for the rest of the test,
     * so later intents reach the same player state; it stays null in tests that deliver nothing.
     */
    private ServiceController<MyCloudPlayerSvc> svc;
    /**
     * Start id passed to onStartCommand; deliver and the direct seek calls both pre-increment it,
     * so each start in a test gets a distinct, rising id.
     */
    private int startId;
    /**
     * Stub servers are started only by the tests that need them and are null otherwise, which is
     * why tearDown checks them before stopping.
     */
    private DlnaRenderer renderer;
    private KodiServer kodi;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the phone's Wi-Fi address, which the service puts into the local file server's URLs
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Loopback as the phone's Wi-Fi address, so the URLs the local file server gives the
        // renderer point back at this machine.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // the control point listens and searches on loopback only
        HostInterface.setInterface("127.0.0.1");
        host = new AppHost(app);
        mcpVars.initApp(app);
        // The tests below expect 2003 to play first and 2007 to sit at queue position 2.
        AppHost.saveQueue(app, 0, 2003, 2005, 2007);
        main = AppHost.startFromSplash();
    }

    @After
    public void tearDown() {
        if (svc != null) {
            // The service's file server is stopped before the service is destroyed, so the fixed
            // port seen in the local-track test (8765) is released before the next test.
            if (svc.get().server != null) svc.get().server.stop();
            svc.destroy();
        }
        if (main.mc != null) main.mc.stop();
        if (renderer != null) renderer.stop();
        if (kodi != null) kodi.stop();
        // These fields are static, so values set by one test would otherwise still be there for
        // the next one.
        DlnaMediaController.isConnected = false;
        mcpVars.uPnpMc = null;
        XbmcHelper.enabled = false;
        XbmcHelper.IP = XbmcHelper.Port = "";
        XbmcHelper.volume = 100;
        XbmcHelper.version = XbmcHelper.versionMinor = -1;
        mcpVars.enableXBMC = false;
        mcpVars.isPlaying = false;
        HostInterface.setInterface("");
        host.stop();
    }

    /** Hands the last service intent the app started with this action to the player service, as on a phone. */
    private MyCloudPlayerSvc deliver(String action) {
        // Drains every started-service intent and keeps the last one whose action matches; earlier
        // starts of that action and all other actions are dropped, not delivered.
        Intent i, found = null;
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (action.equals(i.getAction())) found = i;
        assertNotNull("not started: " + action, found);
        // Resolving through the package manager checks that the manifest routes the intent to
        // MyCloudPlayerSvc, as a phone would, before the test calls the service directly.
        ResolveInfo ri = app.getPackageManager().resolveService(found, 0);
        assertEquals(MyCloudPlayerSvc.class.getName(), ri.serviceInfo.name);
        if (svc == null) svc = Robolectric.buildService(MyCloudPlayerSvc.class).create();
        svc.get().onStartCommand(found, 0, ++startId);
        return svc.get();
    }

    /**
     * Intent limited to the app's own package, used for actions the tests send straight to
     * onStartCommand rather than through the activity.
     */
    private static Intent action(String action) {
        return new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The DLNA button, the renderer's search reply, and a tap on it in the picker. */
    private Dialog connectRenderer() throws Exception {
        // The name given here is the one the connected dialog shows later as its title.
        renderer = new DlnaRenderer("Living room");
        renderer.start();
        main.findViewById(R.id.ibDlna).performClick();
        // The picker opens asynchronously, so the test waits until it is the latest dialog and is
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog picker = ShadowDialog.getLatestDialog();
        byte[] reply = renderer.searchReply();
        // The renderer's SSDP search reply goes straight into the control point's response handler
        // instead of over multicast, so discovery does not depend on the network.
        main.mc.searchResponseReceived(new SSDPPacket(reply, reply.length));
        ListView list = picker.findViewById(R.id.lvList);
        // Waits until the list shows exactly this one renderer; tapping row 0 then selects it.
        waitFor(() -> list.getAdapter().getCount() == 1 && list.getVisibility() == View.VISIBLE);
        list.performItemClick(null, 0, 0);
        // Idling the main looper runs the posted work that connects and closes the picker before
        // the caller checks either.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /**
     * The cast button is the last child of the title bar; with no route connected, a play tap
     * still goes to the service's local MediaPlayer and starts with the queue's first track, 2003.
     */
    @Test
    public void castButtonIsInTheTitleBarAndPlaybackStaysLocalWithoutARoute() throws Exception {
        ViewGroup title = main.findViewById(R.id.llTitleV);
        assertTrue(title.getChildAt(title.getChildCount() - 1) instanceof MediaRouteButton);
        assertFalse(main.mCastManager.isConnected());

        main.findViewById(R.id.btnPlay).performClick();
        MyCloudPlayerSvc player = deliver(MyCloudPlayerSvc.ACTION_TOGGLE_PLAYBACK_FG);
        waitFor(() -> player.mediaPlayer != null && player.mediaPlayer.isPlaying());
        assertTrue(mcpVars.isPlaying);
        assertEquals("2003", mcpVars.getCurrentTrack().optString("id"));
    }

    @Test
    public void rendererIsListedConnectedAndDisconnected() throws Exception {
        // After connecting, the renderer's UDN is saved in settings; a second tap on the DLNA
        // button shows a "connected to" dialog whose positive button disconnects.
        Dialog picker = connectRenderer();
        assertFalse(picker.isShowing());
        assertTrue(DlnaMediaController.isConnected);
        assertEquals(renderer.udn, mcpVars.getPrefsSettings(app).getString(ScConst.upnpDeviceId, ""));
        // connecting stops local playback and asks the renderer for its volume
        deliver(MyCloudPlayerSvc.ACTION_EXIT);
        waitFor(() -> XbmcHelper.volume == renderer.volume);

        main.findViewById(R.id.ibDlna).performClick();
        android.app.AlertDialog connected = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.connected_to, "Living room"), shadowOf(connected).getTitle().toString());
        connected.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DlnaMediaController.isConnected);
        // The default "x" comes back only when the key is absent, so reading "" proves the id was
        // written as an empty string, not removed.
        assertEquals("", mcpVars.getPrefsSettings(app).getString(ScConst.upnpDeviceId, "x"));
    }

    @Test
    public void playSeekAndVolumeReachTheRenderer() throws Exception {
        // With the renderer connected, a queue tap, two seeks, a pause and a volume key each end
        // up as renderer state.
        connectRenderer();
        // a tap on the second queue entry while the renderer plays the first
        mcpVars.isPlaying = true;
        main.mDslv.performItemClick(null, 2, 2);
        MyCloudPlayerSvc player = deliver(MyCloudPlayerSvc.ACTION_SET_TRACK_NO);
        waitFor(() -> "PLAYING".equals(renderer.state) && mcpVars.isPlaying);
        // The renderer receives the stream URL that Sc builds for queue entry 2.
        assertEquals(Sc.getStreamMp3Url(mcpVars.getTracks().getJSONObject(2)), renderer.uri);
        assertEquals(2, mcpVars.currentTrackNo);

        // Seek positions are milliseconds sent as hours:minutes:seconds; 95000 ms is 95 s, which
        // gives 00:01:35.
        player.onStartCommand(action("com.belnolio.mycloudplayer.action.sendseekbar").putExtra("seekpos", 95000), 0, ++startId);
        waitFor(() -> "00:01:35".equals(renderer.relTime));
        // ten minutes or more keep two minute digits
        player.onStartCommand(action("com.belnolio.mycloudplayer.action.sendseekbar").putExtra("seekpos", 725000), 0, ++startId);
        // 725000 ms is 725 s, that is 12 minutes and 5 seconds, which gives 00:12:05.
        waitFor(() -> "00:12:05".equals(renderer.relTime));

        main.findViewById(R.id.btnPlay).performClick();
        deliver(MyCloudPlayerSvc.ACTION_TOGGLE_PLAYBACK_FG);
        // The play button toggles a playing renderer to PAUSED_PLAYBACK and clears
        // mcpVars.isPlaying.
        waitFor(() -> "PAUSED_PLAYBACK".equals(renderer.state) && !mcpVars.isPlaying);

        // One volume-down step lowers the remote volume by 2, so from 40 the renderer is set to
        // 38.
        XbmcHelper.volume = 40;
        // The key handler only starts the service action; deliver passes that action on, and the
        // renderer's value is then polled.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        deliver(MyCloudPlayerSvc.ACTION_VOLUME_DOWN);
        waitFor(() -> renderer.volume == 38);
    }

    /**
     * A local file added to the queue is offered to the renderer at the file server's URL on the
     * Wi-Fi address, and fetching that URL returns the file byte for byte.
     */
    @Test
    public void localTrackReachesTheRendererAsAFileServerUrlThatAnswersWithTheFile() throws Exception {
        File song = tmp.newFile("song.mp3");
        // 40000 bytes of a repeating pattern (i * 7 cut to a byte), so any dropped or reordered
        // byte changes the content.
        byte[] bytes = new byte[40000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        Files.write(song.toPath(), bytes);
        // Becomes queue entry 3, after the three saved tracks; its type is local and its
        // stream_url is a path on disk.
        mcpVars.getTracks().put(new JSONObject().put("id", 77).put("title", "On the phone").put("type", "local")
                .put("duration", 60000).put("user", new JSONObject().put("username", "Me")).put("stream_url", song.getPath()));
        connectRenderer();
        mcpVars.isPlaying = true;
        main.mDslv.performItemClick(null, 3, 3);
        deliver(MyCloudPlayerSvc.ACTION_SET_TRACK_NO);
        waitFor(() -> "PLAYING".equals(renderer.state));
        // The host comes from the Wi-Fi address set in setUp, the port is 8765, and the file name
        // is the track id 77 plus .mp3.
        assertEquals("http://127.0.0.1:8765/77.mp3", renderer.uri);

        HttpURLConnection c = (HttpURLConnection) new URL(renderer.uri).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            in.transferTo(bo);
            assertEquals(bytes.length, bo.size());
            // ISO-8859-1 maps each byte to exactly one char, so comparing the two strings compares
            // the bytes exactly.
            assertEquals(new String(bytes, "ISO-8859-1"), bo.toString("ISO-8859-1"));
        }
    }

    /**
     * On the Kodi settings page, enabling with an empty host shows the error toast, leaves Kodi
     * off and sends no request. With the stub's host and port it reports the stub's version 12.4
     * and saves the host and the enabled flag.
     */
    @Test
    public void kodiSetUpRefusesAnEmptyHostThenConnects() throws Exception {
        kodi = new KodiServer();
        kodi.start();
        main.findViewById(R.id.miSettings).performClick();
        // The menu tap only records the Settings intent; the activity is built from that same
        // intent after the test checks that it resolves to Settings.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        Settings settings = Robolectric.buildActivity(Settings.class, started).setup().get();
        // Page 2 holds the Kodi fields; idling lets the pager create its fragment before its views
        // are looked up.
        settings.mViewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        View devices = ((SettingsFragment) settings.fragments.get(2)).v;

        devices.findViewById(R.id.cbXBMCEnable).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(settings.getString(R.string.xbmc_server_error), ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) devices.findViewById(R.id.cbEnable)).isChecked());
        assertFalse(XbmcHelper.enabled);
        // No request reached the stub, so the empty host was rejected before any connection was
        // tried.
        assertTrue(kodi.calls.isEmpty());

        ShadowToast.reset();
        ((EditText) devices.findViewById(R.id.edtHost)).setText("127.0.0.1");
        ((EditText) devices.findViewById(R.id.edtPort)).setText("" + kodi.getPort());
        devices.findViewById(R.id.cbEnable).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(settings.getString(R.string.xbmc_server_success, "12.4"), ShadowToast.getTextOfLatestToast());
        assertTrue(XbmcHelper.enabled);
        assertEquals("127.0.0.1", mcpVars.getPrefsSettings(app).getString("XbmcIP", ""));
        assertTrue(mcpVars.getPrefsSettings(app).getBoolean("XbmcEnabled", false));

        // a failed test of other values leaves the working ones in use
        ShadowToast.reset();
        ((EditText) devices.findViewById(R.id.edtPort)).setText("1");
        devices.findViewById(R.id.btnTest).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(settings.getString(R.string.xbmc_server_error), ShadowToast.getTextOfLatestToast());
        assertEquals("" + kodi.getPort(), XbmcHelper.Port);
    }

    /**
     * Turns Kodi on by setting XbmcHelper's static fields directly to the stub's address, skipping
     * the settings screen; tearDown resets them.
     */
    private void kodiOn() throws Exception {
        kodi = new KodiServer();
        kodi.start();
        XbmcHelper.IP = "127.0.0.1";
        XbmcHelper.Port = "" + kodi.getPort();
        XbmcHelper.enabled = true;
    }

    /**
     * Playing position 2 clears Kodi playlist 0, queues one plugin URL for track 2007 and opens
     * the player; the play button then pauses it.
     */
    @Test
    public void kodiPlaysTheTrackTogglesAndSeeks() throws Exception {
        kodiOn();
        mcpVars.isPlaying = true;
        main.mDslv.performItemClick(null, 2, 2);
        MyCloudPlayerSvc player = deliver(MyCloudPlayerSvc.ACTION_SET_TRACK_NO);
        waitFor(() -> kodi.playerOpen);
        assertEquals(1, kodi.playlist.size());
        assertTrue(kodi.playlist.get(0), kodi.playlist.get(0).startsWith("plugin://plugin.audio.soundcloud/play/?audio_id=2007"));
        assertTrue(kodi.calls.contains("Playlist.Clear {\"playlistid\":0}"));

        main.findViewById(R.id.btnPlay).performClick();
        deliver(MyCloudPlayerSvc.ACTION_TOGGLE_PLAYBACK_FG);
        waitFor(() -> kodi.paused);

        // The seek is sent as a percentage of the track length, so the test waits until the length
        // is known: 71250 of 285000 ms is 25%, the value in the Player.Seek call.
        waitFor(() -> mcpVars.currentTrackDuration == 285000); // the track's length, once its info is in
        player.onStartCommand(action("com.belnolio.mycloudplayer.action.sendseekbar").putExtra("seekpos", 71250), 0, ++startId);
        waitFor(() -> kodi.calls.contains("Player.Seek {\"playerid\":0,\"value\":25}"));
    }

    @Test
    public void volumeKeysReachKodiOnlyWhenPlayingThere() throws Exception {
        // without a remote target the keys stay with the phone
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // peek, not get, so no intent is consumed; null proves that no service was started.
        assertNull(shadowOf(app).peekNextStartedService());

        kodiOn();
        XbmcHelper.volume = 50;
        // With Kodi on, the key is consumed (true) and becomes a volume-up service action, so 50
        // becomes 52.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        deliver(MyCloudPlayerSvc.ACTION_VOLUME_UP);
        waitFor(() -> kodi.volume == 52);
        // From 1, a step of 2 would go below zero; the volume sent is 0, so it is held at zero.
        XbmcHelper.volume = 1;
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        deliver(MyCloudPlayerSvc.ACTION_VOLUME_DOWN);
        waitFor(() -> kodi.calls.contains("Application.SetVolume {\"volume\":0}"));
        assertEquals(0, kodi.volume);
    }

    /** Opens the queue row's context menu as a long press would and returns its items. */
    private RoboMenu queueContextMenu(int position) {
        // RoboMenu collects the added items but is not a ContextMenu, so a dynamic proxy
        // implements ContextMenu and forwards calls to it.
        RoboMenu items = new RoboMenu(main);
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (p, m, a) -> m.getName().startsWith("setHeader") ? p : m.invoke(items, a));
        // The row position also serves as the row id in the menu info.
        main.onCreateContextMenu(menu, main.mDslv, new AdapterView.AdapterContextMenuInfo(main.mDslv, position, position));
        return items;
    }

    /**
     * Item 55 appears only after a package holding the companion activity is installed; selecting
     * it starts that activity for result with request code 100 and passes the row's track as JSON.
     */
    @Test
    public void pushToTheCompanionAppOnlyWhenItIsInstalled() throws Exception {
        assertNull(queueContextMenu(0).findItem(55));

        // A minimal PackageInfo with one activity, which is enough for the shadow package manager
        // to resolve intents to it.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.belnolio.mycloudcast";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        ActivityInfo a = new ActivityInfo();
        a.packageName = companion.packageName;
        a.name = "com.belnolio.mycloudcast.MainActivity";
        a.applicationInfo = companion.applicationInfo;
        companion.activities = new ActivityInfo[] {a};
        shadowOf(app.getPackageManager()).installPackage(companion);

        MenuItem push = queueContextMenu(1).findItem(55);
        assertEquals(main.getString(R.string.menu_item_cast), push.getTitle().toString());
        main.onContextItemSelected(push);
        org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, sent.requestCode);
        assertEquals("com.belnolio.mycloudcast.MainActivity", app.getPackageManager().resolveActivity(sent.intent, 0).activityInfo.name);
        // The track extra's stream_url must equal the URL Sc.getStreamMp3Url builds for that queue
        // entry.
        JSONObject track = new JSONObject(sent.intent.getStringExtra("track"));
        assertEquals(mcpVars.getTracks().getJSONObject(1).optString("title"), track.optString("title"));
        assertEquals(Sc.getStreamMp3Url(mcpVars.getTracks().getJSONObject(1)), track.optString("stream_url"));
    }
}
