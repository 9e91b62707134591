package com.belnolio.mycloudplayer.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;

import com.belnolio.mycloudplayer.MainActivity;
import com.belnolio.mycloudplayer.dlna.DlnaMediaController;
import com.danikula.videocache.HttpProxyCacheServer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's Application object and its process-wide state: the play queue, player flags, the
 * settings read from the "MyCloudPlayer" preferences, search histories, cached/downloaded track
 * lists, the licence state and the cast/DLNA/proxy helpers.
 */
public class mcpVars extends Application {

    public static final String PREFS = "MyCloudPlayer";
    /** A list row out of every AD_EVERY adapter positions is an ad while ads are shown. */
    private static final int AD_EVERY = 15;
    /** Id of Google's default media receiver application on cast devices. */
    private static final String CAST_RECEIVER_ID = "CC1AD845";

    private static Context appContext;
    private static boolean initDone = false;

    //region queue and player state
    public static JSONArray currentTracks = new JSONArray();
    public static int currentTrackNo = 0;
    public static int currentTrackPosition = 0;
    public static int currentTrackDuration = 0;
    public static int nextTrackIndex = -1;
    public static ArrayList<String> shuffledIds = null;
    public static String loadedTrackId = "";
    public static String currentStation = "";
    public static boolean isPlaying, isShuffle, isRepeat, isOnline = true, active, isMainPlayerPrepared,
            isNextPrepared, isScrolling, tokill, toRebind, setEQ, themeSwitched, isArtworkInit, showCaseVisible;
    public static int audioSessionID, castPlaystate, trackStreamCurrent, EQSetPresetError, appVersion;
    public static int timerDelay;
    public static long timerSheduledTime;
    public static Bitmap currentArtwork, currentArtworkBg;
    //endregion

    //region settings (preference key in the comment where it differs from the field)
    public static boolean isHoloDark, isFlat, glassEnable, colorish, AutoColorEnabled /*ColorThemeEnabled*/,
            enableTinting, newWaveform /*new_waveform*/, enableAnimations, alwaysShowControls, disableSwipe,
            showAdvancedMenu /*ShowAdvancedMenu*/, showGenre, showSearchInActionBar, enableSearchInResults,
            streamShowReposts, enableChromeCast, CCAutoPlay, enableDlna, enableXBMC, enableBTAutoPlay,
            enableRemoteClient /*RemoteClient*/, isWidgetDark, isNotificationDark, allowCaching /*allowCache*/,
            allowOnlyWIFI, preloadNextTrack, enableHttpCache, enableMp3Cache, enableID3Tag,
            enableHearThis, enableGoogleAnalytics, enableGooglePlayServices, enableAppIndexing, enableAppInvites,
            EQEnabled, BassBoostEnabled, DSPEnabled, ProInstalled;
    public static int ColorTheme, screenOrientation, podcastMode, widgetTransparency, defaultTrackAction,
            defaultShareAction, EQpresetPos /*EQPreset*/, adShowCounter;
    /** Read once from the settings; callers load them again when they are null. */
    public static Boolean downloadOriginal;
    public static Integer defaultSetAction;
    public static short BassBoostValue;
    public static String EQcsv = "" /*EQBands*/, downloadFolder = "";
    public static float waveformScale = 1f /*waveform_scale*/;
    public static Set<String> btDevices = new HashSet<>(), btSelectedDevices = new HashSet<>();
    public static ArrayList<Integer> showCasesShown = new ArrayList<>();
    //endregion

    //region histories, lists, helpers
    public static ArrayList<String> TracksSearchHistory = new ArrayList<>(), TracksSearchHistoryHT = new ArrayList<>(),
            MixesSearchHistory = new ArrayList<>(), MixesSearchHistoryHT = new ArrayList<>(),
            SetsSearchHistory = new ArrayList<>(), UsersSearchHistory = new ArrayList<>(),
            GroupsSearchHistory = new ArrayList<>(), GenresHistory = new ArrayList<>();
    public static JSONArray cachedMediaJsonArray, cachedTracks, downloadedTracks;
    public static Typeface miIcons = Typeface.DEFAULT, cuIcons = Typeface.DEFAULT;
    public static ImageLoader imageLoader = ImageLoader.getInstance();
    public static Tracker tracker;
    /** The one UPnP/DLNA control point (DlnaRCP and UpnpRCP both drive it). */
    public static DlnaMediaController uPnpMc;
    private static VideoCastManager castManager;
    private static HttpProxyCacheServer proxy;
    //endregion

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /** Analytics tracker of the app, created on first use. */
    public synchronized Tracker getTracker() {
        // Synchronized so concurrent first calls create only one tracker.
        if (tracker == null) tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        return tracker;
    }

    public static Context getContext() {
        return appContext;
    }

    public static SharedPreferences getPrefsSettings(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Reads settings and saved state once per process; later calls return at once. */
    public static synchronized void initApp(Context ctx) {
        // This runs even after init, so getContext and the save methods have a context whichever
        // component calls first.
        if (appContext == null) appContext = ctx.getApplicationContext();
        if (initDone) return;
        // The flag is set before any reading, so every later call returns at once, even if a step
        // below throws.
        initDone = true;
        SharedPreferences p = getPrefsSettings(ctx);
        isHoloDark = p.getBoolean("isHoloDark", false);
        isFlat = p.getBoolean("isFlat", false);
        glassEnable = p.getBoolean("glassEnable", false);
        colorish = p.getBoolean("colorish", false);
        AutoColorEnabled = p.getBoolean("ColorThemeEnabled", true);
        enableTinting = p.getBoolean("enableTinting", true);
        newWaveform = p.getBoolean("new_waveform", true);
        waveformScale = p.getFloat("waveform_scale", 1f);
        enableAnimations = p.getBoolean("enableAnimations", true);
        alwaysShowControls = p.getBoolean("alwaysShowControls", false);
        disableSwipe = p.getBoolean("disableSwipe", false);
        showAdvancedMenu = p.getBoolean("ShowAdvancedMenu", false);
        showGenre = p.getBoolean("showGenre", false);
        showSearchInActionBar = p.getBoolean("showSearchInActionBar", true);
        enableSearchInResults = p.getBoolean("enableSearchInResults", true);
        streamShowReposts = p.getBoolean("streamShowReposts", true);
        enableChromeCast = p.getBoolean("enableChromeCast", true);
        CCAutoPlay = p.getBoolean("CCAutoPlay", false);
        enableDlna = p.getBoolean("enableDlna", false);
        // "enableXBMC" shows the Kodi/XBMC settings; "XbmcEnabled" is the on/off of playing there
        enableXBMC = p.getBoolean("enableXBMC", false);
        // Playing on Kodi/XBMC needs both switches on.
        XbmcHelper.enabled = enableXBMC && p.getBoolean("XbmcEnabled", false);
        XbmcHelper.IP = p.getString("XbmcIP", "");
        XbmcHelper.Port = p.getString("XbmcPort", "");
        XbmcHelper.username = p.getString("XbmcUsername", "");
        XbmcHelper.password = p.getString("XbmcPassword", "");
        enableBTAutoPlay = p.getBoolean("enableBTAutoPlay", false);
        enableRemoteClient = p.getBoolean("RemoteClient", true);
        isWidgetDark = p.getBoolean("isWidgetDark", true);
        isNotificationDark = p.getBoolean("isNotificationDark", false);
        widgetTransparency = p.getInt("widgetTransparency", 0);
        allowCaching = p.getBoolean("allowCache", true);
        allowOnlyWIFI = p.getBoolean("allowOnlyWIFI", false);
        preloadNextTrack = p.getBoolean("preloadNextTrack", true);
        enableHttpCache = p.getBoolean("enableHttpCache", true);
        enableMp3Cache = p.getBoolean("enableMp3Cache", true);
        downloadOriginal = p.getBoolean("downloadOriginal", false);
        enableID3Tag = p.getBoolean("enableID3Tag", true);
        enableHearThis = p.getBoolean("enableHearThis", false);
        enableGoogleAnalytics = p.getBoolean("enableGoogleAnalytics", true);
        enableGooglePlayServices = p.getBoolean("enableGooglePlayServices", true);
        enableAppIndexing = p.getBoolean("enableAppIndexing", true);
        // There is no preference of its own; app invites follow the Play services switch.
        enableAppInvites = enableGooglePlayServices;
        ColorTheme = p.getInt("ColorTheme", 0);
        screenOrientation = p.getInt("screenOrientation", -1);
        podcastMode = p.getInt("podcastMode", 0);
        defaultTrackAction = p.getInt("DefaultTrackAction", 0);
        defaultSetAction = p.getInt("DefaultSetAction", 0);
        defaultShareAction = p.getInt("DefaultShareAction", 0);
        EQEnabled = p.getBoolean("EQEnabled", false);
        EQpresetPos = p.getInt("EQPreset", 0);
        EQcsv = p.getString("EQBands", "");
        BassBoostEnabled = p.getBoolean("BassBoostEnabled", false);
        // The value is stored as an int, and the cast keeps its low 16 bits.
        BassBoostValue = (short) p.getInt("BassBoostValue", 0);
        DSPEnabled = p.getBoolean("DSPEnabled", false);
        ProInstalled = p.getBoolean("ProInstalled", false);
        adShowCounter = p.getInt("adShowCounter", 0);
        Sc.trackResultsLimit = p.getInt("trackResultsLimit", 100);
        Sc.userResultsLimit = p.getInt("userResultsLimit", 50);
        // This copies the stored set, so the fields can be changed without touching the set the
        // preferences return. saveBTDevices copies again on the way back.
        btDevices = new HashSet<>(p.getStringSet("btDevices", new HashSet<String>()));
        btSelectedDevices = new HashSet<>(p.getStringSet("btSelectedDevices", new HashSet<String>()));
        showCasesShown = new ArrayList<>();
        // "".split(",") yields one empty piece, hence the length check. Every other piece must
        // parse as an integer. Java drops the empty piece after the trailing comma that
        // showCaseViewed writes.
        for (String s : p.getString("showCasesShown", "").split(",")) {
            if (s.length() > 0) showCasesShown.add(Integer.valueOf(s));
        }
        // saved queue state; the queue itself is restored from "currentTrackIds" by SplashScreen
        currentTrackNo = p.getInt("currentTrackNo", 0);
        currentTrackPosition = p.getInt("currentTrackPosition", 0);
        isShuffle = p.getBoolean("isShuffle", false);
        isRepeat = p.getBoolean("isRepeat", false);
        // signed-in user
        Luser.Token = p.getString("token", "");
        Luser.UserId = p.getString("userid", "");
        Luser.mcpToken = p.getString("mcpToken", "");
        // One try covers both values. If "_luser" does not parse, "playlists" is not read either,
        // and the fields keep their earlier values.
        try {
            String u = p.getString("_luser", "");
            if (u.length() > 0) Luser._user = new JSONObject(u);
            String pl = p.getString("playlists", "");
            if (pl.length() > 0) Luser._playlists = new JSONArray(pl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Luser._favoriteTracks = readList(p, "favoriteTracks");
        Luser._repostedTracks = readList(p, "repostedTracks");
        Luser._groups = readList(p, "groups");
        Utils.getMusicPathFromPrefs(ctx);
        try {
            // A font whose asset cannot be loaded stays Typeface.DEFAULT. If the first font fails,
            // the second is not tried.
            miIcons = Typeface.createFromAsset(ctx.getAssets(), "fonts/miIcons.ttf");
            cuIcons = Typeface.createFromAsset(ctx.getAssets(), "fonts/cuIcons.ttf");
        } catch (Exception e) {
            Utils.l("icon fonts missing");
        }
        // The loader is a shared instance that may already have been initialised elsewhere.
        if (!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(ctx.getApplicationContext()));
        isOnline = Utils.checkConnectivity(ctx);
    }

    private static ArrayList<String> readList(SharedPreferences p, String key) {
        String s = p.getString(key, "");
        // An empty stored value gives null, not an empty list. A list saved empty by join
        // therefore comes back as null.
        if (s.length() == 0) return null;
        ArrayList<String> l = new ArrayList<>();
        // Empty pieces are skipped, so the trailing comma that join writes does no harm: "a,b,"
        // gives [a, b].
        for (String id : s.split(",")) if (id.length() > 0) l.add(id);
        return l;
    }

    private static String join(Iterable<String> l) {
        if (l == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String s : l) sb.append(s).append(',');
        return sb.toString();
    }

    //region queue
    public static JSONArray getTracks() {
        // currentTracks is public and may be set to null directly.
        if (currentTracks == null) currentTracks = new JSONArray();
        return currentTracks;
    }

    public static void setTracks(JSONArray tracks) {
        currentTracks = tracks == null ? new JSONArray() : tracks;
    }

    /** The track at currentTrackNo, or an empty object when the queue has no such entry. */
    public static JSONObject getCurrentTrack() {
        // optJSONObject gives null both past the end and for a non-object entry. The empty object
        // returned then is not stored, so changes made to it are lost.
        JSONObject t = getTracks().optJSONObject(currentTrackNo);
        return t == null ? new JSONObject() : t;
    }

    public static String getCurrentTrackId() {
        return getCurrentTrack().optString("id");
    }

    public static void addTrack(JSONObject track) {
        getTracks().put(track);
    }

    /** Inserts the track at pos, moving the later tracks one down. */
    public static void addTrack(int pos, JSONObject track) {
        // A position past the end appends: pos 9 in a 3-track queue inserts at 3.
        currentTracks = Utils.insertItem(getTracks(), track, Math.min(pos, getTracks().length()));
    }

    /** Comma separated ids of the tracks. */
    public static String getTracksIds(JSONArray tracks) {
        StringBuilder sb = new StringBuilder();
        // A null array gives "". Entries without an id are skipped, and commas go only between
        // ids: [{id:1},{},{id:3}] gives "1,3".
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject t = tracks.optJSONObject(i);
            if (t == null || !t.has("id")) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(t.optString("id"));
        }
        return sb.toString();
    }

    /** Ids of the queue's service tracks (local files cannot be shared); empty when there are none. */
    public static String getCurrentTracksIds(Activity activity, String title) {
        String ids = getTracksIds(cleanTracks(getTracks()));
        Utils.l(title + ": " + ids);
        return ids;
    }

    /** Copy of the tracks without local files, id-less entries and the bulky waveform data. */
    public static JSONArray cleanTracks(JSONArray tracks) {
        JSONArray r = new JSONArray();
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject t = tracks.optJSONObject(i);
            if (t == null || !t.has("id") || "local".equals(t.optString("type"))) continue;
            try {
                // The copy goes through text so that removing waveform_data leaves the queue's own
                // objects untouched.
                JSONObject c = new JSONObject(t.toString());
                c.remove("waveform_data");
                r.put(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return r;
    }

    /** First artwork url of the tracks (the uploader's avatar when a track has none). */
    public static String getFirstArtwork(JSONArray tracks) {
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject t = tracks.optJSONObject(i);
            if (t == null) continue;
            String a = t.optString("artwork_url");
            // org.json reads a JSON null through optString as the text "null", so both "" and
            // "null" count as no artwork. The same test applies to the avatar below.
            if (a.length() == 0 || "null".equals(a)) {
                JSONObject u = t.optJSONObject("user");
                a = u == null ? "" : u.optString("avatar_url");
            }
            if (a.length() > 0 && !"null".equals(a)) return a;
        }
        return "";
    }

    /** Saves the queue's track ids (pref "currentTrackIds", read back by SplashScreen). */
    public static void saveTrackIds() {
        // Without a context nothing is saved.
        if (appContext == null) return;
        getPrefsSettings(appContext).edit().putString(ScConst.currentTrackIds, getTracksIds(getTracks())).apply();
    }

    public static void saveCurrentStateAndIds(boolean saveIds) {
        if (appContext != null) saveCurrentStateAndIds(appContext, saveIds);
    }

    /** Saves track number, position, shuffle and repeat, and with saveIds also the queue. */
    public static void saveCurrentStateAndIds(Context ctx, boolean saveIds) {
        if (appContext == null) appContext = ctx.getApplicationContext();
        getPrefsSettings(ctx).edit().putInt("currentTrackNo", currentTrackNo)
                .putInt("currentTrackPosition", currentTrackPosition)
                .putBoolean("isShuffle", isShuffle).putBoolean("isRepeat", isRepeat).apply();
        // The state is written first, then the ids go to their own key.
        if (saveIds) saveTrackIds();
    }

    /** Saves the signed-in user's id lists so initApp can restore them. */
    public static void saveIdsToSettings(Context ctx) {
        SharedPreferences.Editor e = getPrefsSettings(ctx).edit();
        // A null playlist array leaves the stored "playlists" as it was. The three id lists are
        // always overwritten, null ones with "".
        if (Luser._playlists != null) e.putString("playlists", Luser._playlists.toString());
        e.putString("favoriteTracks", join(Luser._favoriteTracks));
        e.putString("repostedTracks", join(Luser._repostedTracks));
        e.putString("groups", join(Luser._groups));
        e.apply();
    }
    //endregion

    //region cached and downloaded tracks
    public static File getCachePath(Context ctx, String sub) {
        File f = new File(Utils.getCachePath(ctx), sub);
        if (!f.exists()) f.mkdirs();
        return f;
    }

    /** Loads the list of tracks held in the cache (pref "cachedFiles"). */
    public static void getCachedFiles(Context ctx) {
        cachedMediaJsonArray = readArray(getPrefsSettings(ctx), "cachedFiles");
        // Both fields name the same array, so a change through one shows in the other.
        cachedTracks = cachedMediaJsonArray;
    }

    /** Path of the cached mp3 of the track, or "" when it is not cached. */
    public static String getCachedUrl(String id, Context ctx) {
        // The cached file is <cache>/tracks/<id>.mp3. getCachePath creates the folder as a side
        // effect.
        File f = new File(getCachePath(ctx, "tracks"), id + ".mp3");
        return f.exists() ? f.getAbsolutePath() : "";
    }

    public static boolean isTrackCached(String id, Activity activity) {
        return getCachedUrl(id, activity).length() > 0;
    }

    /** Adds the size of a track played from the proxy cache to "totalPlayedFromCacheKB". */
    public static void addMediaFileToCacheCounter(Context ctx, String id) {
        long kb = 0;
        for (int i = 0; i < getTracks().length(); i++) {
            JSONObject t = getTracks().optJSONObject(i);
            // The last queue entry with this id wins. original_content_size is in bytes: 5,000,000
            // bytes adds 4882 KB. A track not in the queue adds 0.
            if (t != null && id.equals(t.optString("id"))) kb = t.optLong("original_content_size") / 1024;
        }
        SharedPreferences p = getPrefsSettings(ctx);
        p.edit().putLong("totalPlayedFromCacheKB", p.getLong("totalPlayedFromCacheKB", 0) + kb).apply();
    }

    /** Loads the list of downloaded tracks (pref "downloadedFiles"). */
    public static void GetDownloadedTracks() {
        // With a context this reloads from the preferences, replacing the list in memory. Without
        // one, an existing list is kept.
        if (appContext != null) downloadedTracks = readArray(getPrefsSettings(appContext), "downloadedFiles");
        else if (downloadedTracks == null) downloadedTracks = new JSONArray();
    }

    /** Records a downloaded track ({title, id, duration}) once by id. */
    public static void AddDownloadedTrack(JSONObject track) {
        if (downloadedTracks == null) GetDownloadedTracks();
        // A duplicate id is not added, yet the list is still written back.
        if (indexOf(downloadedTracks, track.optString("id")) < 0) downloadedTracks.put(track);
        if (appContext != null)
            getPrefsSettings(appContext).edit().putString("downloadedFiles", downloadedTracks.toString()).apply();
    }

    public static boolean isTrackDownloaded(String id, Activity activity) {
        if (downloadedTracks == null) GetDownloadedTracks();
        return indexOf(downloadedTracks, id) >= 0;
    }

    private static int indexOf(JSONArray a, String id) {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optString("id").equals(id)) return i;
        }
        return -1;
    }

    private static JSONArray readArray(SharedPreferences p, String key) {
        try {
            // A missing key reads as "[]". Text that does not parse yields an empty array.
            return new JSONArray(p.getString(key, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static synchronized HttpProxyCacheServer getProxy(Context ctx) {
        // One proxy per process. The application context keeps it from holding an activity.
        if (proxy == null)
            proxy = new HttpProxyCacheServer(ctx.getApplicationContext());
        return proxy;
    }
    //endregion

    //region bluetooth, show cases
    public static void saveBTDevices(SharedPreferences p) {
        p.edit().putStringSet("btDevices", new HashSet<>(btDevices))
                .putStringSet("btSelectedDevices", new HashSet<>(btSelectedDevices)).apply();
    }

    /** True while the tutorial hint with this id has not been viewed. */
    public static boolean showShowCase(int id) {
        return !showCasesShown.contains(id);
    }

    public static void showCaseViewed(int id) {
        // The list is written to the preferences even when the id was already there.
        if (!showCasesShown.contains(id)) showCasesShown.add(id);
        if (appContext == null) return;
        StringBuilder sb = new StringBuilder();
        for (Integer i : showCasesShown) sb.append(i).append(',');
        getPrefsSettings(appContext).edit().putString("showCasesShown", sb.toString()).apply();
    }

    /** Title-bar shadow: hidden in the flat theme. */
    public static void showShadow(View v) {
        if (v != null) v.setVisibility(isFlat ? View.GONE : View.VISIBLE);
    }

    /** Title-bar shadow over a see-through header: hidden in the flat theme, half transparent otherwise. */
    public static void setShadowTrans(View v) {
        showShadow(v);
        // The alpha is set even when the flat theme has hidden the view.
        if (v != null) v.setAlpha(0.5f);
    }
    //endregion

    //region ads and licence
    public static void incrementAdShowCounter(SharedPreferences p) {
        // This counts on from the stored value, not from the field.
        adShowCounter = p.getInt("adShowCounter", 0) + 1;
        p.edit().putInt("adShowCounter", adShowCounter).apply();
    }

    public static boolean showAds() {
        return Luser.showAds();
    }

    /** Number of ad rows before list position pos. */
    public static int getAdCount(int pos) {
        // Ad rows sit at positions 14, 29, 44, ... (AD_EVERY - 1 modulo 15), matching
        // isAdItemType. getAdCount(30) = 2 counts those at 14 and 29. getAdCount(14) = 0, since
        // the ad at 14 is not before itself.
        return showAds() ? pos / AD_EVERY : 0;
    }

    public static boolean isAdItemType(int pos) {
        return showAds() && pos % AD_EVERY == AD_EVERY - 1;
    }

    public static AdView getAdViewRecycler(Activity activity) {
        AdView ad = new AdView(activity);
        ad.loadAd(new AdRequest.Builder().build());
        return ad;
    }

    public static boolean getLicence() {
        return ProInstalled;
    }

    /**
     * Licensed when the separate Pro app (this package name + "pro") is installed and signed with
     * the same key; otherwise unpaid. The Pro app may also answer through MusicIntentReceiver.
     */
    public static void isProInstalled(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        String pro = activity.getPackageName() + "pro";
        boolean licensed;
        try {
            pm.getPackageInfo(pro, 0);
            // This only runs when the Pro package exists. Any other signature result counts as
            // unlicensed.
            licensed = pm.checkSignatures(activity.getPackageName(), pro) == PackageManager.SIGNATURE_MATCH;
        } catch (PackageManager.NameNotFoundException e) {
            licensed = false;
        }
        ProInstalled = licensed;
        // The stored result lets initApp restore the licence before this check runs again.
        getPrefsSettings(activity).edit().putBoolean("ProInstalled", licensed).apply();
    }
    //endregion

    //region Google Play services, cast
    public static boolean enableGPS(Context ctx) {
        return enableGooglePlayServices;
    }

    public static VideoCastManager getCastManager() {
        return getCastManager(appContext);
    }

    /** The Cast Companion Library manager, initialised on first use with the default receiver. */
    public static synchronized VideoCastManager getCastManager(Context ctx) {
        // This returns null while casting is disabled or no context is known. Disabling casting
        // later does not drop an existing manager.
        if (castManager == null && ctx != null && enableChromeCast) {
            castManager = VideoCastManager.initialize(ctx.getApplicationContext(),
                    new CastConfiguration.Builder(CAST_RECEIVER_ID).build());
        }
        return castManager;
    }

    public static synchronized void stopCastManager() {
        if (castManager == null) return;
        try {
            castManager.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The manager is cleared even when disconnect throws, so the next getCastManager calls
        // initialize again.
        castManager = null;
    }
    //endregion

    public static void getCurrentUserFavoritesRepostsAndGroups(MainActivity activity) {
        new GetCurrentUserFavoritesRepostsAndGroups(activity).execute();
    }

    /** Loads the ids of the signed-in user's liked and reposted tracks, groups, followings, liked and reposted sets and liked stations into Luser. */
    public static class GetCurrentUserFavoritesRepostsAndGroups extends AsyncTask<Void, Void, Void> {
        private final Context ctx;

        public GetCurrentUserFavoritesRepostsAndGroups(Activity activity) {
            // The application context keeps the task from holding the activity.
            ctx = activity.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This returns when signed out or while a load is running. The finally block clears
            // the flag on every path after it is set.
            if (!Luser.isLoggedIn() || Luser._loadingUserInfos) return null;
            Luser._loadingUserInfos = true;
            try {
                String id = Luser.getId();
                // Each line replaces one Luser list. An exception part way keeps the lists fetched
                // so far and skips saveIdsToSettings.
                Luser._favoriteTracks = ids(Sc.getLikesJson(id, 0));
                Luser._repostedTracks = ids(Sc.getRepostsJson(id, 0));
                Luser._groups = ids(Sc.getGroups(id, ""));
                Luser._followings = ids(Sc.getFollowings(id, 0));
                Luser._favoriteSets = ids(Sc.getFavoriteSets(id, 0));
                Luser._repostedSets = ids(Sc.getRepostedSets(id, 0));
                Luser._favoriteStations = ids(Sc.getLikedStations(), "guid");
                // Only playlists, liked and reposted tracks and groups are persisted. Followings,
                // sets and stations live in memory only.
                saveIdsToSettings(ctx);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Luser._loadingUserInfos = false;
            }
            return null;
        }

        private static ArrayList<String> ids(JSONArray a) {
            return ids(a, "id");
        }

        /** The value under key of each object in a: liked stations go by their guid, the rest by id. */
        private static ArrayList<String> ids(JSONArray a, String key) {
            ArrayList<String> l = new ArrayList<>();
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                // Objects without the key are skipped.
                if (o != null && o.has(key)) l.add(o.optString(key));
            }
            return l;
        }
    }
}
