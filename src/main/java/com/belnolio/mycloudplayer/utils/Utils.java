package com.belnolio.mycloudplayer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers of the app: logging, sizes, colours taken from the artwork palette, formatting,
 * file locations, bitmaps, JSON list helpers and small view animations.
 */
public class Utils {

    private static final String TAG = "MyCloudPlayer";
    /**
     * The same value as holoColors[0]; it is used whenever mcpVars.ColorTheme is 0.
     */
    private static final int DEFAULT_COLOR = 0xFF33B5E5;

    /** Holo colours, and the framework colour resources of the same set. */
    public static final int[] holoColors = {0xFF33B5E5, 0xFFAA66CC, 0xFF99CC00, 0xFFFFBB33, 0xFFFF4444,
            0xFF0099CC, 0xFF9933CC, 0xFF669900, 0xFFFF8800, 0xFFCC0000};
    public static final Integer[] holoColorsRes = {android.R.color.holo_blue_light, android.R.color.holo_purple,
            android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light,
            android.R.color.holo_blue_dark, android.R.color.holo_purple, android.R.color.holo_green_dark,
            android.R.color.holo_orange_dark, android.R.color.holo_red_dark};

    public static int screenWidth, screenHeight, statusBarHeight;
    /** Whether the Simple Last.fm Scrobbler is installed; null = not looked up yet. */
    public static Boolean SLSInstalled = null;
    /** Palette of the current track's artwork. */
    public static final ThemeCache mThemeCache = new ThemeCache();

    /** Palette of one track's artwork; clear("", null) forgets it. */
    public static class ThemeCache {
        /**
         * Empty id and null palette mean no artwork colours, so getters fall back to the chosen
         * colour.
         */
        public String trackId = "";
        public Palette palette;

        public void clear(String trackId, Palette palette) {
            this.trackId = trackId;
            this.palette = palette;
        }
    }

    /** One-pixel list divider in the theme's divider drawable. */
    public static class SampleDivider extends RecyclerView.ItemDecoration {
        private final Drawable mDivider;

        public SampleDivider(Context context) {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
            mDivider = a.getDrawable(0);
            a.recycle();
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // The theme may define no divider, and then nothing is drawn.
            if (mDivider == null) return;
            int left = parent.getPaddingLeft(), right = parent.getWidth() - parent.getPaddingRight();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // The divider starts below the child's bottom margin and is drawn under every
                // child, the last one included.
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
                // Drawables without a size report an intrinsic height of -1, so at least one pixel
                // is forced.
                mDivider.setBounds(left, top, right, top + Math.max(1, mDivider.getIntrinsicHeight()));
                mDivider.draw(c);
            }
        }
    }

    //region logging
    public static void l(String msg) {
        // String.valueOf turns a null message into "null" before it is logged.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void l(String msg, boolean isError) {
        l(TAG, msg, isError);
    }

    public static void l(String tag, String msg, boolean isError) {
        if (isError) Log.e(tag, String.valueOf(msg));
        else Log.d(tag, String.valueOf(msg));
    }

    /** Ends a method trace if one is running. */
    public static void stopTrace() {
        // Debug.stopMethodTracing throws when no trace is active, and that case is only logged.
        try {
            Debug.stopMethodTracing();
        } catch (RuntimeException e) {
            l("no trace running");
        }
    }
    //endregion

    //region device
    public static int dpToPixel(float dp, Context ctx) {
        DisplayMetrics m = ctx.getResources().getDisplayMetrics();
        // The result is truncated, not rounded: 10.5dp at density 1.5 is 15.75, which gives 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, m);
    }

    /** Updates mcpVars.isOnline and returns it. */
    public static boolean checkConnectivity(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline.
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        mcpVars.isOnline = ni != null && ni.isConnected();
        return mcpVars.isOnline;
    }

    /** 1 for portrait, 2 for landscape (Configuration.ORIENTATION_*). */
    public static int getScreenOrientation(Activity activity) {
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        // Derived from the display size rather than the configuration, so a square screen counts
        // as portrait.
        return m.widthPixels > m.heightPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    private static boolean isPackageInstalled(Context ctx, String pkg) {
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isSLSInstalled(Context ctx) {
        // Looked up once per process; an install or uninstall after the first call is not noticed
        // until restart.
        if (SLSInstalled == null) SLSInstalled = isPackageInstalled(ctx, "com.adam.aslfms");
        return SLSInstalled;
    }

    /** True when the companion app the pushes go to (com.belnolio.mycloudcast) is installed. */
    public static boolean isCloudCastInstalled(Context ctx) {
        return isPackageInstalled(ctx, "com.belnolio.mycloudcast");
    }

    /** Locale code of a language name as listed in the settings (e.g. "Deutsch" or "German" -> "de"); "en" if unknown. */
    public static String getLocaleByLang(String lang) {
        // lang must not be null. The first available locale whose name matches, in its own
        // language or in English, wins, and only its language code is returned.
        for (Locale l : Locale.getAvailableLocales()) {
            if (lang.equalsIgnoreCase(l.getDisplayLanguage(l)) || lang.equalsIgnoreCase(l.getDisplayLanguage(Locale.ENGLISH)))
                return l.getLanguage();
        }
        return "en";
    }

    /** The saved equaliser preset (pref "EQPreset"). */
    public static short getEQPreset(SharedPreferences prefs) {
        // Reading also stores the position in mcpVars.EQpresetPos as a side effect.
        mcpVars.EQpresetPos = prefs.getInt("EQPreset", 0);
        return (short) mcpVars.EQpresetPos;
    }
    //endregion

    //region colours
    /** The artwork palette of the current track, kept in mThemeCache. */
    public static void getPalette(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        // generate() runs synchronously on the calling thread. The palette is filed under whatever
        // track is current at this moment.
        mThemeCache.clear(mcpVars.getCurrentTrackId(), Palette.from(bitmap).generate());
    }

    public static void clearPalette() {
        mThemeCache.clear("", null);
    }

    /** Theme colour: the artwork's vibrant colour when dynamic colour is on, else the chosen colour. */
    public static int getFullVibrantColor() {
        // A ColorTheme of 0 means none chosen. getVibrantColor(base) returns base when the artwork
        // has no vibrant swatch.
        int base = mcpVars.ColorTheme != 0 ? mcpVars.ColorTheme : DEFAULT_COLOR;
        if (mcpVars.AutoColorEnabled && mThemeCache.palette != null) return mThemeCache.palette.getVibrantColor(base);
        return base;
    }

    /** Theme colour, darkened for use on a light background. */
    public static int getFullVibrantColor(boolean onLight) {
        return onLight ? shade(getFullVibrantColor(), 0.8f) : getFullVibrantColor();
    }

    public static int getVibrantColor() {
        // Dark and flat themes are both treated as a dark background.
        return getVibrantColor(null, mcpVars.isHoloDark || mcpVars.isFlat, null);
    }

    public static int getVibrantColor(boolean onDark) {
        return getVibrantColor(null, onDark, null);
    }

    public static int getVibrantColor(Context ctx) {
        return getVibrantColor();
    }

    public static int getVibrantColor(Context ctx, boolean onDark) {
        return getVibrantColor(ctx, onDark, null);
    }

    /** Accent colour from the palette (the current artwork's when null): light vibrant on dark themes. */
    public static int getVibrantColor(Context ctx, boolean onDark, Palette palette) {
        int base = mcpVars.ColorTheme != 0 ? mcpVars.ColorTheme : DEFAULT_COLOR;
        // A palette passed in is used even when automatic colour is off; the cached artwork
        // palette is used only when it is on.
        Palette p = palette != null ? palette : (mcpVars.AutoColorEnabled ? mThemeCache.palette : null);
        if (p == null) return onDark ? base : shade(base, 0.8f);
        // Each lookup falls back in turn: light or dark vibrant, then vibrant, then base.
        return onDark ? p.getLightVibrantColor(p.getVibrantColor(base)) : p.getDarkVibrantColor(p.getVibrantColor(base));
    }

    private static int shade(int color, float f) {
        // Alpha is kept and each channel is scaled down and truncated. With 0xFF33B5E5 and f 0.8:
        // 51→40, 181→144, 229→183.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * f), (int) (Color.green(color) * f),
                (int) (Color.blue(color) * f));
    }

    /** The colour with the alpha of alphaMask (e.g. 0x66000000). */
    public static int transparentColor(int color, int alphaMask) {
        // For example, color 0xFF33B5E5 with mask 0x66000000 gives 0x6633B5E5.
        return (color & 0x00FFFFFF) | (alphaMask & 0xFF000000);
    }

    /** Widget background: black (dark) or white (light) with the chosen transparency. */
    public static int getWidgetBg(boolean dark) {
        // A transparency of 100 gives alpha 155. Values outside 0..255 are clamped, so the alpha
        // stays valid.
        int alpha = Math.max(0, Math.min(255, 255 - mcpVars.widgetTransparency));
        return dark ? Color.argb(alpha, 0, 0, 0) : Color.argb(alpha, 255, 255, 255);
    }

    public static Integer getWidgetTextColor(boolean dark) {
        return dark ? Color.WHITE : Color.BLACK;
    }
    //endregion

    //region bitmaps
    /** The drawable in the theme colour (the active state of widget/notification buttons). */
    public static Bitmap tintBitmap(Context ctx, int drawableRes, boolean dark) {
        Bitmap src = BitmapFactory.decodeResource(ctx.getResources(), drawableRes);
        return colorize(src, getVibrantColor(dark));
    }

    private static Bitmap colorize(Bitmap src, int color) {
        if (src == null) return null;
        // SRC_IN keeps the source's alpha and replaces every colour with color, so only the shape
        // of the mask survives.
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(out).drawBitmap(src, 0, 0, p);
        return out;
    }

    /** The waveform image (a mask) drawn in the given colour. */
    public static Bitmap doWaveform(Bitmap waveform, int color) {
        return colorize(waveform, color);
    }

    /** The launcher logo on a circle of the given colour. */
    public static Bitmap getLauncherIcon(Bitmap src, int color) {
        // The square takes the longer side. The circle fills it, and the logo is centred over it
        // without scaling.
        int size = Math.max(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        c.drawCircle(size / 2f, size / 2f, size / 2f, p);
        c.drawBitmap(src, (size - src.getWidth()) / 2f, (size - src.getHeight()) / 2f, null);
        return out;
    }

    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    /** Scales the bitmap to cover newWidth x newHeight and crops the middle. */
    public static Bitmap scaleCenterCrop(Bitmap src, int newWidth, int newHeight) {
        // The larger factor makes the image cover both sides. Example: 200x100 into 100x100 gives
        // scale 1, w 200 and left -50, so 50 px are cut from each side.
        float scale = Math.max((float) newWidth / src.getWidth(), (float) newHeight / src.getHeight());
        float w = scale * src.getWidth(), h = scale * src.getHeight();
        float left = (newWidth - w) / 2, top = (newHeight - h) / 2;
        Bitmap out = Bitmap.createBitmap(newWidth, newHeight, src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, null, new android.graphics.RectF(left, top, left + w, top + h), null);
        return out;
    }

    /** Window background from the artwork: blurred by down- and up-scaling, cropped to the screen and darkened. */
    public static Bitmap makeAppBg(Bitmap art, Context ctx) {
        if (art == null) return null;
        DisplayMetrics m = ctx.getResources().getDisplayMetrics();
        // Shrinking to 16x16 and stretching back with filtering produces the blur; a
        // quarter-screen target keeps the bitmap small.
        Bitmap small = Bitmap.createScaledBitmap(art, 16, 16, true);
        Bitmap bg = scaleCenterCrop(small, Math.max(1, m.widthPixels / 4), Math.max(1, m.heightPixels / 4));
        // The overlay is semi-transparent black on the dark theme and semi-transparent white
        // otherwise.
        new Canvas(bg).drawColor(mcpVars.isHoloDark ? 0x99000000 : 0x66FFFFFF);
        return bg;
    }
    //endregion

    //region formatting
    /** "m:ss" or "h:mm:ss". */
    public static String milliSecondsToTimer(int ms) {
        // For example, 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05".
        int s = ms / 1000, h = s / 3600, m = (s % 3600) / 60;
        s = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** Short count: 950, 1.2K, 3.4M. */
    public static CharSequence formatNumber(int n) {
        if (n < 1000) return String.valueOf(n);
        // DecimalFormat rounds half-even to one decimal, so 1250 becomes "1.2K" and 1260 becomes
        // "1.3K".
        DecimalFormat f = new DecimalFormat("#.#");
        if (n < 1000000) return f.format(n / 1000d) + "K";
        return f.format(n / 1000000d) + "M";
    }

    /** Count with grouping separators: 1,234,567. */
    public static CharSequence formatFullNumber(int n) {
        // Separators follow the default locale: "1,234,567" in English and "1.234.567" in German.
        return NumberFormat.getIntegerInstance().format(n);
    }

    /** Parses the service's dates ("2015/01/31 12:00:00 +0000" or ISO 8601); now when unparsable. */
    public static Date parseDate(String s) {
        String[] formats = {"yyyy/MM/dd HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss", "yyyy/M/d HH:mm:ss Z"};
        for (String f : formats) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(f, Locale.US);
                // A quoted 'Z' is only a literal character and sets no zone, so those formats are
                // pinned to UTC. The format without a zone uses the device zone.
                if (f.endsWith("'Z'")) df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                return df.parse(s);
            } catch (Exception e) {
                // next format
            }
        }
        // The fallback is the current time, so callers never receive null.
        return new Date();
    }

    public static boolean isHtml(String s) {
        // (?s) lets the pattern span newlines. A letter must follow '<', so "a < b" is not taken
        // as HTML.
        return s != null && s.matches("(?s).*<\\s*[a-zA-Z][^>]*>.*");
    }

    /** Message for an empty track list of the given list type. */
    public static CharSequence getNoTracksText(String type, String value, String username, Resources res) {
        StringBuilder sb = new StringBuilder("No tracks");
        if (username != null && username.length() > 0) sb.append(" of ").append(username);
        if (type != null && type.length() > 0) sb.append(" in ").append(type.replace('_', ' '));
        // value is left out when it equals the username, so the name is not shown twice.
        if (value != null && value.length() > 0 && !value.equals(username)) sb.append(" \"").append(value).append('"');
        return sb.toString();
    }

    /** Shows the count on a menu item, a TextView or the first TextView of a button group; hides the view at 0. */
    public static void setTextViewValueOrHide(View v, int value) {
        if (v == null) return;
        if (v instanceof com.belnolio.mycloudplayer.views.MenuItemView) {
            ((com.belnolio.mycloudplayer.views.MenuItemView) v).setValue(value);
            // Returns before the visibility change, so this view's visibility is not set here.
            return;
        }
        View t = v;
        // For a group, only its first child is given the text, and only when that child is a
        // TextView.
        if (v instanceof android.view.ViewGroup && ((android.view.ViewGroup) v).getChildCount() > 0)
            t = ((android.view.ViewGroup) v).getChildAt(0);
        if (t instanceof TextView) ((TextView) t).setText(formatNumber(value));
        v.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
    }
    //endregion

    //region files
    /** Cache folder: external cache unless "useExternalCache" is off. */
    public static String getCachePath(Context ctx) {
        boolean ext = mcpVars.getPrefsSettings(ctx).getBoolean("useExternalCache", true);
        File dir = ext && ctx.getExternalCacheDir() != null ? ctx.getExternalCacheDir() : ctx.getCacheDir();
        // HttpCache appends its file names straight to this path.
        return dir.getAbsolutePath() + "/";
    }

    /** Download folder in use: the chosen one (mcpVars.downloadFolder) when set, else the default. */
    public static String getMusicPath() {
        // An empty string counts as unset, just like null.
        return mcpVars.downloadFolder != null && mcpVars.downloadFolder.length() > 0 ? mcpVars.downloadFolder : getDefaultMusicPath();
    }

    /** Default download folder: Music/MyCloudPlayer on external storage. */
    static String getDefaultMusicPath() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "MyCloudPlayer").getAbsolutePath();
    }

    /** Download folder from pref "downloadFolder" (default getDefaultMusicPath()), kept in mcpVars.downloadFolder. */
    public static String getMusicPathFromPrefs(Context ctx) {
        mcpVars.downloadFolder = mcpVars.getPrefsSettings(ctx).getString("downloadFolder", getDefaultMusicPath());
        return mcpVars.downloadFolder;
    }

    public static void setMusicPathToPrefs(FragmentActivity activity, String path) {
        mcpVars.downloadFolder = path;
        mcpVars.getPrefsSettings(activity).edit().putString("downloadFolder", path).apply();
    }

    /** Deletes the files (not sub-folders) of the folder; true when all went. */
    public static boolean DeleteFilesInFolder(File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null when the path is not a readable folder; that reports false. An
        // empty folder reports true.
        if (files == null) return false;
        boolean ok = true;
        // &= does not short-circuit, so every file is attempted even after one delete fails.
        for (File f : files) if (f.isFile()) ok &= f.delete();
        return ok;
    }

    public static ArrayList<String> LoadSearchHistory(String key, Context ctx) {
        ArrayList<String> l = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(mcpVars.getPrefsSettings(ctx).getString(key, "[]"));
            for (int i = 0; i < a.length(); i++) l.add(a.getString(i));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return l;
    }

    public static void SaveSearchHistory(List<String> history, String key, Context ctx) {
        // Stored as a JSON array string under key, which LoadSearchHistory reads back.
        mcpVars.getPrefsSettings(ctx).edit().putString(key, new JSONArray(history).toString()).apply();
    }
    //endregion

    //region http
    /** Target of a redirect, or the url itself when there is none. */
    public static String getRedirect(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Must be set before the request is made, or the redirect would be followed and no
        // Location would be seen. getHeaderField below sends the request.
        c.setInstanceFollowRedirects(false);
        try {
            String loc = c.getHeaderField("Location");
            return loc != null ? loc : url;
        } finally {
            c.disconnect();
        }
    }

    /** Body of a GET request. */
    public static String getUrl(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return read(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    /** POSTs a JSON-RPC body to Kodi/XBMC with the configured user and password. */
    public static String httpXBMCPost(Context ctx, String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The Authorization header is added only when a username is configured; the header
            // must be set before getOutputStream connects.
            if (XbmcHelper.username != null && XbmcHelper.username.length() > 0) {
                String auth = XbmcHelper.username + ":" + XbmcHelper.password;
                // NO_WRAP keeps the encoded value on one line, as a header requires.
                c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            OutputStream os = c.getOutputStream();
            os.write(json.getBytes("UTF-8"));
            // The body is closed before reading so that the request is completed.
            os.close();
            return read(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // The response is buffered whole and decoded as UTF-8.
        for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
        in.close();
        return bo.toString("UTF-8");
    }

    /** Cast media item of a track: its stream url, or the embedded web server's url when ip is given. */
    public static MediaInfo toMediaInfo(JSONObject track, String ip, int port) {
        MediaMetadata md = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        md.putString(MediaMetadata.KEY_TITLE, track.optString("title"));
        JSONObject user = track.optJSONObject("user");
        // A missing user gives an empty artist; a missing duration gives 0.
        md.putString(MediaMetadata.KEY_ARTIST, user != null ? user.optString("username") : "");
        String url = ip != null && ip.length() > 0 ? Sc.getFileServerPath(ip, port, track) : Sc.getStreamMp3Url(track);
        return new MediaInfo.Builder(url).setContentType("audio/mpeg").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(md).setStreamDuration(track.optLong("duration")).build();
    }
    //endregion

    //region json lists
    public static ArrayList<JSONObject> arrayToList(JSONArray a) {
        ArrayList<JSONObject> l = new ArrayList<>();
        // A null array gives an empty list; entries that are not objects become null.
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    public static JSONArray listToArray(ArrayList<JSONObject> l) {
        JSONArray a = new JSONArray();
        for (JSONObject o : l) a.put(o);
        return a;
    }

    /** Copy of the array without the item at index. */
    public static JSONArray remove(JSONArray a, int index) {
        JSONArray r = new JSONArray();
        // An index outside 0..length-1 returns an unchanged copy; a null array gives an empty one.
        for (int i = 0; a != null && i < a.length(); i++) if (i != index) r.put(a.opt(i));
        return r;
    }

    /** Copy of the array with item inserted at index (appended when index is past the end). */
    public static JSONArray insertItem(JSONArray a, JSONObject item, int index) {
        JSONArray r = new JSONArray();
        int n = a == null ? 0 : a.length();
        for (int i = 0; i < n; i++) {
            // Item goes in before the element now at index. With [A,B]: index 1 gives [A,X,B],
            // while index 2 or -1 gives [A,B,X].
            if (i == index) r.put(item);
            r.put(a.opt(i));
        }
        if (index >= n || index < 0) r.put(item);
        return r;
    }

    /** A random order of 0..n-1. */
    public static int[] getShuffledListPositions(int n) {
        ArrayList<Integer> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add(i);
        Collections.shuffle(l);
        // n must be at least 0; 0 gives an empty array.
        int[] r = new int[n];
        for (int i = 0; i < n; i++) r[i] = l.get(i);
        return r;
    }
    //endregion

    //region view animations
    public static void show(View v, Animation anim) {
        if (v == null) return;
        v.setVisibility(View.VISIBLE);
        if (anim != null) v.startAnimation(anim);
    }

    /** Shows the view with the animation after delay ms, running for duration ms. */
    public static void show(Animation anim, int duration, int delay, View v) {
        if (anim != null) {
            anim.setDuration(duration);
            // Duration and offset stay set on the Animation object, so they carry over if it is
            // reused.
            anim.setStartOffset(delay);
        }
        show(v, anim);
    }

    public static void hide(final View v, Animation anim) {
        if (v == null) return;
        if (anim == null) {
            v.setVisibility(View.GONE);
            return;
        }
        // This replaces any listener already on anim. The view goes GONE only when the animation
        // ends, so it stays visible while it plays.
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) {
            }

            public void onAnimationRepeat(Animation a) {
            }

            public void onAnimationEnd(Animation a) {
                v.setVisibility(View.GONE);
            }
        });
        v.startAnimation(anim);
    }

    /** Hides the views, each with the animation (if any) lasting duration ms. */
    public static void hide(Animation anim, int duration, final View... views) {
        // A duration of 0 or less keeps the animation's own duration.
        if (anim != null && duration > 0) anim.setDuration(duration);
        if (anim == null) {
            for (View v : views) hide(v, null);
            return;
        }
        // One listener and one animation are shared by all views, so every view is hidden when it
        // ends.
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) {
            }

            public void onAnimationRepeat(Animation a) {
            }

            public void onAnimationEnd(Animation a) {
                for (View v : views) if (v != null) v.setVisibility(View.GONE);
            }
        });
        for (View v : views) if (v != null) v.startAnimation(anim);
    }

    /** Slides the layout in when hidden and out when shown. */
    public static void toggleView(LinearLayout v, int inAnim, int outAnim) {
        // INVISIBLE and GONE both count as hidden, so both slide in.
        if (v.getVisibility() == View.VISIBLE) hide(v, AnimationUtils.loadAnimation(v.getContext(), outAnim));
        else show(v, AnimationUtils.loadAnimation(v.getContext(), inAnim));
    }
    //endregion
}
