/*
 * Checks that intents arriving from outside the app reach the right targets through the package
 * manager, as they would on a phone: a media button press, a widget update and the widget's next
 * button, a Bluetooth connection, and a browser redirect carrying a token. In each test, broadcast
 * first asserts which receiver resolves and only then delivers the intent. runService then takes
 * the service intent that receiver started, checks its action and resolved service, and hands it
 * to the player service. setUp saves a queue of three tracks with index 0 current, and tearDown
 * resets the static mcpVars flags the tests change and stops the host.
 */
package com.belnolio.mycloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belnolio.mycloudplayer.AppHost.waitFor;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belnolio.mycloudplayer.fragmentsinfo.ConnectFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** What reaches the app from outside, resolved through the package manager as a phone resolves it. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    private Context context;
    private PackageManager pm;
    /**
     * Created for each test; its server supplies the token used by the redirect test, and tearDown
     * stops it.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        pm = context.getPackageManager();
        host = new AppHost(context);
        mcpVars.initApp(context);
        // Saves the ids 2003, 2005, 2007 with index 0 current, so the widget first shows 2003's
        // title and one skip lands on 2005.
        AppHost.saveQueue(context, 0, 2003, 2005, 2007);
    }

    @After
    public void tearDown() {
        // These flags are static fields of mcpVars that outlive the test instance, so they are
        // cleared here for the next test.
        mcpVars.isPlaying = false;
        mcpVars.isMainPlayerPrepared = false;
        mcpVars.enableBTAutoPlay = false;
        mcpVars.btSelectedDevices.clear();
        host.stop();
    }

    @Test
    public void mediaButtonTogglesPlayback() throws Exception {
        AppHost.startFromSplash();
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
        MyCloudPlayerSvc player = null;
        // Two presses: the first must start playback and the second must pause it, so playing is
        // expected only when press is 0.
        for (int press = 0; press < 2; press++) {
            // Clears earlier started-service intents so that runService reads the one this press
            // produced.
            drainStartedServices();
            // The same intent object carries first the down and then the up event, because
            // putExtra replaces the key event; broadcast sends a copy each time.
            broadcast(button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)),
                    "com.belnolio.mycloudplayer.utils.MusicIntentReceiver");
            broadcast(button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)),
                    "com.belnolio.mycloudplayer.utils.MusicIntentReceiver");
            // The first pass builds the service, and the second reuses the returned instance so
            // the toggle acts on the same player.
            player = runService(player, MyCloudPlayerSvc.ACTION_TOGGLE_PLAYBACK_FG);
            boolean playing = press == 0;
            waitFor(() -> mcpVars.isPlaying == playing);
        }
    }

    @Test
    public void widgetsAreUpdatedAndTheirNextButtonSkips() throws Exception {
        AppHost.startFromSplash();
        List<String> providers = new ArrayList<>();
        // Collects every receiver that answers the widget update action; sorting makes the
        // comparison independent of the order the package manager returns.
        for (ResolveInfo r : pm.queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), 0))
            providers.add(r.activityInfo.name);
        Collections.sort(providers);
        assertEquals("[com.belnolio.mycloudplayer.widget.McpWidgetProvider, com.belnolio.mycloudplayer.widget.McpWidgetProviderAlt, "
                + "com.belnolio.mycloudplayer.widget.McpWidgetProviderArt]", providers.toString());

        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // Robolectric's shadow creates an instance of the main provider with the widget layout and
        // renders its views, so the title can be read as a launcher would show it.
        int id = shadowOf(widgets).createWidget(com.belnolio.mycloudplayer.widget.McpWidgetProvider.class, R.layout.widget);
        View widget = shadowOf(widgets).getViewFor(id);
        String title = ((TextView) widget.findViewById(R.id.tvWidgetTitle)).getText().toString();
        assertTrue(title, title.startsWith(mcpVars.getCurrentTrack().optString("title")));

        drainStartedServices();
        // The click fires the button's pending intent, and idling the main looper lets it start
        // the skip command that runService then delivers.
        widget.findViewById(R.id.btnNextW).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runService(null, MyCloudPlayerSvc.ACTION_SKIP);
        // Skipping from index 0 lands on index 1, which holds 2005 in the queue saved in setUp.
        waitFor(() -> mcpVars.currentTrackNo == 1);
        assertEquals("2005", mcpVars.getCurrentTrack().optString("id"));
    }

    @Test
    public void bluetoothConnectOfASavedDeviceStartsPlayback() throws Exception {
        AppHost.startFromSplash();
        // auto-play on, and the speaker chosen in Settings
        mcpVars.enableBTAutoPlay = true;
        mcpVars.btSelectedDevices.add("Car speaker");
        // The device's name is set to match the entry added to btSelectedDevices above, which is
        // what lets the connection trigger auto-play.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName("Car speaker");
        drainStartedServices();
        // The connection broadcast must resolve to the Bluetooth receiver, which is expected to
        // start the service with the connect action.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device),
                "com.belnolio.mycloudplayer.utils.BluetoothBroadcastReceiver");
        runService(null, MyCloudPlayerSvc.ACTION_BT_CONNECT);
        waitFor(() -> mcpVars.isPlaying);
    }

    @Test
    public void connectRedirectOpensTheMainScreenAndLogsIn() throws Exception {
        // Builds the redirect URI with the server's token in the fragment and marks it browsable,
        // as a browser would send it.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(ConnectFragment.REDIRECT_URI + "#access_token=" + host.server.getToken()))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolution must pick MainActivity; the resolved name is then set as the explicit
        // component, so the activity is built from that same intent.
        ResolveInfo target = pm.resolveActivity(redirect, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                redirect.setComponent(new ComponentName(context, target.activityInfo.name))).setup().get();
        TextView user = main.findViewById(R.id.smBtnLoggedUser);
        // Login completes asynchronously, so the test waits until both the fetched full name and
        // the text of the user button are in place.
        waitFor(() -> "Mira Holt".equals(Luser.getFullname()) && user.getText().length() > 0);
        assertEquals(host.server.getToken(), Luser.Token);
        assertEquals(Luser.getUsername(), user.getText().toString());
        // Once the user is logged in, the login button row is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.llBtnLogin).getVisibility());
    }

    /** Sends the broadcast to the receiver that the package manager resolves for it. */
    private void broadcast(Intent intent, String receiver) {
        // Exactly one receiver must match the intent and it must be the expected one, otherwise
        // the test fails before anything is sent.
        List<ResolveInfo> found = pm.queryBroadcastReceivers(intent, 0);
        assertEquals(1, found.size());
        assertEquals(receiver, found.get(0).activityInfo.name);
        // Sends a copy with an explicit component so delivery doesn't depend on implicit broadcast
        // rules; idling the main looper runs the receiver before returning.
        context.sendBroadcast(new Intent(intent).setComponent(new ComponentName(context, receiver)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drainStartedServices() {
        // Pops each queued started-service intent until none remain; the loop body is empty
        // because the popping is the whole work.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
    }

    /** Runs the started command with the action in the player service it resolves to (creating it once). */
    private MyCloudPlayerSvc runService(MyCloudPlayerSvc player, String action) {
        // Takes the next intent the app started; calling drainStartedServices beforehand makes it
        // the one produced by the current step.
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(action, command.getAction());
        assertEquals(MyCloudPlayerSvc.class.getName(), pm.resolveService(command, 0).serviceInfo.name);
        // The first call builds, creates and starts the service with start id 1; later calls pass
        // start id 2 to the existing instance.
        if (player == null)
            return Robolectric.buildService(MyCloudPlayerSvc.class, command).create().startCommand(0, 1).get();
        player.onStartCommand(command, 0, 2);
        return player;
    }

}
