/*
 * Exercises the Settings activity, the About screen and the app behaviour tied to them: storage
 * permission, a hidden caching toggle, clearing and moving folders, the offline prompt and the
 * colour theme. Settings is opened the way the phone opens it: a tap on the menu entry, a check
 * that the started intent resolves to Settings, then an activity built from that intent. Most
 * checks then switch to page 4, the other-settings tab, and read values back both from mcpVars
 * fields and from the "MyCloudPlayer" shared preferences. setUp remembers allowCaching, and
 * tearDown restores it and resets the other static fields the tests change.
 */
package com.belnolio.mycloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.content.DialogInterface;

import com.belnolio.mycloudplayer.fragmentpagers.AboutFragment;
import com.belnolio.mycloudplayer.fragmentpagers.LocalMediaFragment;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Settings, About and what the app does around them: permissions, caching switch, folders, colour, network. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context context;
    private AppHost host;
    private MainActivity main;
    /**
     * allowCaching as found at setUp; the caching test flips it and the clear test sets it, so
     * tearDown puts it back.
     */
    private boolean caching;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        host = new AppHost(context);
        mcpVars.initApp(context);
        caching = mcpVars.allowCaching;
        // A two-track queue, 2003 and 2005; the folder tests use the same ids as file names.
        AppHost.saveQueue(context, 0, 2003, 2005);
        main = AppHost.startFromSplash();
    }

    @After
    public void tearDown() {
        mcpVars.allowCaching = caching;
        mcpVars.allowOnlyWIFI = false;
        mcpVars.downloadFolder = "";
        mcpVars.ColorTheme = 0;
        mcpVars.AutoColorEnabled = true;
        mcpVars.isOnline = true;
        host.stop();
    }

    private static void idle() {
        // Advances the main looper's clock by one second and runs everything posted or delayed
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The Settings entry of the menu, started as the phone starts it. */
    private Settings openSettings() {
        main.findViewById(R.id.miSettings).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), context.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        // Built from the intent the menu started, then idled so the pager's pages exist before
        // views are looked up.
        Settings s = Robolectric.buildActivity(Settings.class, started).setup().get();
        idle();
        return s;
    }

    /**
     * Settings has five tabs, from visual to other; the Wi-Fi-only and app-indexing boxes save at
     * once, and the saved value shows when Settings is reopened.
     */
    @Test
    public void settingsEntryOpensTheTabsAndASwitchIsSaved() throws Exception {
        Settings s = openSettings();
        TabLayout tabs = s.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals(s.getString(R.string.settings_visual), tabs.getTabAt(0).getText().toString());
        assertEquals(s.getString(R.string.settings_other), tabs.getTabAt(4).getText().toString());

        ((ViewPager) s.findViewById(R.id.viewpager)).setCurrentItem(4);
        idle();
        CheckBox wifi = s.findViewById(R.id.cbWifiOnly);
        assertFalse(wifi.isChecked());
        wifi.performClick();
        // The click writes the preference and the static field at once, with no separate save
        // step.
        assertTrue(context.getSharedPreferences("MyCloudPlayer", 0).getBoolean("allowOnlyWIFI", false));
        assertTrue(mcpVars.allowOnlyWIFI);
        // the app-indexing box is saved under its own key, the analytics one is left as it was
        CheckBox indexing = s.findViewById(R.id.cbAppIndexing);
        assertTrue(indexing.isChecked());
        indexing.performClick();
        assertFalse(context.getSharedPreferences("MyCloudPlayer", 0).getBoolean("enableAppIndexing", true));
        // Read with default true, so still being true means the indexing click did not write false
        // under the analytics key.
        assertTrue(context.getSharedPreferences("MyCloudPlayer", 0).getBoolean("enableGoogleAnalytics", true));
        s.finish();

        // shown checked the next time
        Settings again = openSettings();
        ((ViewPager) again.findViewById(R.id.viewpager)).setCurrentItem(4);
        idle();
        // The reopened activity shows the box from the saved preference.
        assertTrue(((CheckBox) again.findViewById(R.id.cbWifiOnly)).isChecked());
    }

    @Test
    public void sixthMenuPressTogglesCaching() throws Exception {
        Settings s = openSettings();
        boolean before = mcpVars.allowCaching;
        for (int i = 0; i < 5; i++) s.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(before, mcpVars.allowCaching);
        s.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(!before, mcpVars.allowCaching);
        // Read with the old value as default, so only a written value can match !before.
        assertEquals(!before, context.getSharedPreferences("MyCloudPlayer", 0).getBoolean("allowCache", before));
        assertEquals(before ? "Caching disabled" : "Caching enabled", ShadowToast.getTextOfLatestToast());
        s.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(before, mcpVars.allowCaching);
    }

    @Test
    public void aboutShowsWhatsNewAndAboutTabs() throws Exception {
        // About shows two tabs, What's new and About, and each page has non-empty text.
        main.findViewById(R.id.miAbout).performClick();
        idle();
        Fragment about = main.getSupportFragmentManager().findFragmentById(R.id.fragMain);
        assertTrue(about instanceof AboutFragment);
        TabLayout tabs = about.getView().findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(main.getString(R.string.whats_new), tabs.getTabAt(0).getText().toString());
        assertEquals(main.getString(R.string.about), tabs.getTabAt(1).getText().toString());
        ViewPager pager = about.getView().findViewById(R.id.viewpager);
        for (int i = 0; i < 2; i++) {
            pager.setCurrentItem(i);
            idle();
            // Selecting a page and idling lets the pager create it; the page is then taken from
            // the child fragment manager at the same index.
            Fragment page = about.getChildFragmentManager().getFragments().get(i);
            String text = ((TextView) page.getView().findViewById(R.id.tv)).getText().toString().trim();
            assertFalse(text.isEmpty());
        }
    }

    @Test
    public void localMediaAsksForStorageAndOpensOnceGranted() throws Exception {
        // With storage denied, the Local media entry asks for WRITE_EXTERNAL_STORAGE with request
        // code 1; a denied answer keeps the current screen, a granted one opens
        // LocalMediaFragment.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragMain);
        main.findViewById(R.id.miLocalMedia).performClick();
        idle();
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        main.onRequestPermissionsResult(1, perms, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(shown, main.getSupportFragmentManager().findFragmentById(R.id.fragMain));

        // The shadow grant comes first so the app's own permission state agrees with the granted
        // result passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(1, perms, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragMain) instanceof LocalMediaFragment);
    }

    private static void answer(int button) {
        // Presses a button on the newest alert dialog, then runs what that press posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearDownloadsAndCacheEmptyTheFoldersInUse() throws Exception {
        // Each clear button asks first: the negative answer keeps the file, the positive one
        // deletes it. Downloads use the folder from preferences, the cache uses
        // Utils.getCachePath.
        File chosen = Files.createTempDirectory("downloads").toFile();
        File track = new File(chosen, "2003.mp3");
        Files.write(track.toPath(), new byte[10]);
        // Written with a trailing slash before Settings opens, the same form the folder test
        // expects mcpVars.downloadFolder to hold.
        context.getSharedPreferences("MyCloudPlayer", 0).edit().putString("downloadFolder", chosen.getPath() + "/").commit();
        File cached = new File(com.belnolio.mycloudplayer.utils.Utils.getCachePath(context), "2005.mp3");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[10]);
        mcpVars.allowCaching = true;

        Settings s = openSettings();
        ((ViewPager) s.findViewById(R.id.viewpager)).setCurrentItem(4);
        idle();
        s.findViewById(R.id.btnClearDownloaded).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(track.exists());
        s.findViewById(R.id.btnClearDownloaded).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(track.exists());
        assertEquals(s.getString(R.string.downloaded_tracks_deleted), ShadowToast.getTextOfLatestToast());

        s.findViewById(R.id.btnClearCached).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cached.exists());
        s.findViewById(R.id.btnClearCached).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(cached.exists());
    }

    /** Picks the folders in the open folder chooser, one step after the other, and takes the last with OK. */
    private static void choose(String... steps) {
        // For each step, clicks the first list item whose text equals it, then stops scanning. The
        // adapter is read afresh on each pass, so a later step sees the list after the previous
        // click. A step with no match is skipped without failing.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        for (String step : steps)
            for (int i = 0; i < chooser.getListView().getAdapter().getCount(); i++)
                if (step.equals(chooser.getListView().getAdapter().getItem(i))) {
                    shadowOf(chooser).clickOnItem(i);
                    break;
                }
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void downloadFolderChangeMovesTheFilesAndRefusesAFullFolder() throws Exception {
        // Canonical form, so the expected strings match the chooser's paths even when the temp
        // directory is reached through a link.
        File root = Files.createTempDirectory("folders").toFile().getCanonicalFile();
        File old = new File(root, "old"), full = new File(root, "full"), first = new File(root, "first"), second = new File(root, "second");
        for (File f : new File[] {old, full, first, second}) f.mkdir();
        Files.write(new File(old, "2003.mp3").toPath(), new byte[10]);
        Files.write(new File(full, "other.mp3").toPath(), new byte[10]);
        context.getSharedPreferences("MyCloudPlayer", 0).edit().putString("downloadFolder", old.getPath() + "/").commit();

        Settings s = openSettings();
        ((ViewPager) s.findViewById(R.id.viewpager)).setCurrentItem(4);
        idle();
        s.findViewById(R.id.btnDownloadFolder).performClick();
        // ".." goes up from old to the shared root and then into full, which holds a file, so the
        // change is refused and nothing moves.
        choose("..", "full");
        assertEquals(s.getString(R.string.toast_folder_not_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(old, "2003.mp3").exists());
        assertEquals(old.getPath() + "/", mcpVars.downloadFolder);

        for (File to : new File[] {first, second}) {
            s.findViewById(R.id.btnDownloadFolder).performClick();
            choose("..", to.getName());
            String path = to.getPath() + "/";
            // The move finishes asynchronously: up to 200 rounds of 50 ms, about ten seconds,
            // until mcpVars.downloadFolder shows the new path.
            for (int i = 0; i < 200 && !path.equals(mcpVars.downloadFolder); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertEquals(path, mcpVars.downloadFolder);
            assertEquals(path, context.getSharedPreferences("MyCloudPlayer", 0).getString("downloadFolder", ""));
            assertTrue(new File(to, "2003.mp3").exists());
            assertEquals(path, ((TextView) s.findViewById(R.id.tvDownloadFolder)).getText().toString());
            assertEquals(s.getString(R.string.download_folder_changed) + " " + path, ShadowToast.getTextOfLatestToast());
        }
        // The file went from old to first to second, and old itself no longer exists after the
        // first move.
        assertFalse(old.exists());
        assertFalse(new File(first, "2003.mp3").exists());
    }

    @Test
    public void networkLostAndBackShowsAndHidesTheConnectPrompt() throws Exception {
        // A created player service is kept for the length of the test and destroyed at its end.
        ServiceController<MyCloudPlayerSvc> player = Robolectric.buildService(MyCloudPlayerSvc.class).create();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        View prompt = main.findViewById(R.id.llCheckConnect), menu = main.findViewById(R.id.menuWrapper);
        assertEquals(View.GONE, prompt.getVisibility());

        // A disconnected Wi-Fi network plus the connectivity broadcast marks the app offline,
        // shows the connect prompt and hides the menu and the save-playlist button; a connected
        // network reverses the prompt and the menu.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(mcpVars.isOnline);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnSavePlaylist).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(mcpVars.isOnline);
        assertEquals(View.GONE, prompt.getVisibility());
        assertEquals(View.VISIBLE, menu.getVisibility());
        player.destroy();
    }

    private static SeekBar slider(View v, int n) {
        // Returns the n-th SeekBar among v's direct children, counting from 0, or null; n-- only
        // runs for SeekBars because && short-circuits.
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (((ViewGroup) v).getChildAt(i) instanceof SeekBar && n-- == 0) return (SeekBar) ((ViewGroup) v).getChildAt(i);
        return null;
    }

    @Test
    public void pickedColourIsSavedAndTintsThePlaybackBar() throws Exception {
        // The bar must not start at the expected colour, or the last check would prove nothing.
        assertNotEquals(Color.rgb(0, 136, 204), ((ColorDrawable) main.findViewById(R.id.llPlaybackCtrlBg).getBackground()).getColor());
        // Main is paused and stopped by hand, as it would be behind Settings, and restarted
        // afterwards, so the last check sees what the main screen does on coming back.
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        in.callActivityOnPause(main);
        in.callActivityOnStop(main);
        Settings s = openSettings();
        s.findViewById(R.id.cbDynamicColorTheme).performClick();
        assertEquals(View.VISIBLE, s.findViewById(R.id.llColorPick).getVisibility());
        s.findViewById(R.id.btnShowPicker).performClick();
        View picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Slider 0 is set to 200 and the other two to 100; the saved colour equals HSVToColor(200,
        // 1, 1), which is rgb(0, 170, 255).
        slider(picker, 0).setProgress(200);
        slider(picker, 1).setProgress(100);
        slider(picker, 2).setProgress(100);
        answer(DialogInterface.BUTTON_POSITIVE);
        int picked = Color.HSVToColor(new float[] {200, 1, 1});
        assertEquals(picked, context.getSharedPreferences("MyCloudPlayer", 0).getInt("ColorTheme", 0));
        assertEquals(picked, ((ColorDrawable) s.findViewById(R.id.vColor).getBackground()).getColor());
        s.finish();

        // back on the main screen (the light theme darkens the colour to 80%)
        in.callActivityOnRestart(main);
        in.callActivityOnStart(main);
        in.callActivityOnResume(main);
        // Forty rounds of real sleep and looper time, about two seconds, for the theme change to
        // reach the bar.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // 80% of rgb(0, 170, 255) is rgb(0, 136, 204), since 170 × 0.8 = 136 and 255 × 0.8 = 204.
        assertEquals(Color.rgb(0, 136, 204), ((ColorDrawable) main.findViewById(R.id.llPlaybackCtrlBg).getBackground()).getColor());
    }
}
