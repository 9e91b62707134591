package outline.shared.support.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.CheckBox;

import org.json.JSONArray;

import java.util.List;

/**
 * Small shared helpers the app calls under several names: string building, pager tab memory,
 * fragment lists, checkbox settings and the fallback of failed list loads.
 */
public final class DebugTrace {

    private DebugTrace() {
    }

    public static StringBuilder builder(String s) {
        return new StringBuilder(s);
    }

    /**
     * Identical to builder(String).
     */
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    /**
     * Identical to builder(String).
     */
    public static StringBuilder startBuilder(String s) {
        return new StringBuilder(s);
    }

    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        // A null part is appended as the text "null", as StringBuilder does.
        for (String p : parts) sb.append(p);
        return sb.toString();
    }

    /** The string as given (used for the LIKE wildcard "%"). */
    public static String escape(String s) {
        return s;
    }

    public static Bundle bundleOf(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    /** Adds a new fragment of the class, with the arguments, to the pager's list. */
    public static void addFragment(Class<? extends Fragment> cls, Context ctx, Bundle args, List<Fragment> fragments) {
        fragments.add(Fragment.instantiate(ctx, cls.getName(), args));
    }

    /** The saved pager tab of the screen: pref "<SimpleClassName><suffix>". */
    public static int savedTabIndex(Class<?> cls, StringBuilder sb, String suffix, SharedPreferences prefs, int def) {
        // The key is appended to the caller's builder, so a non-empty sb prefixes it: with sb "",
        // class MainActivity and suffix "_tab" the key is "MainActivity_tab". A stored non-int
        // under that key makes getInt throw.
        return prefs.getInt(sb.append(cls.getSimpleName()).append(suffix).toString(), def);
    }

    public static int readPrefInt(Class<?> cls, StringBuilder sb, String suffix, SharedPreferences prefs, int def) {
        // Identical to savedTabIndex.
        return savedTabIndex(cls, sb, suffix, prefs, def);
    }

    /** Stores the checkbox state under the key and applies the editor. */
    public static void saveCheckBox(CheckBox cb, SharedPreferences.Editor editor, String key) {
        editor.putBoolean(key, cb.isChecked());
        // apply() ends this editor's batch; puts made later need another apply.
        editor.apply();
    }

    /** Logs a failed load and gives an empty list in place of its result. */
    public static JSONArray logException(Exception e) {
        Log.e("MyCloudPlayer", "load failed", e);
        // An empty array rather than null, so callers can iterate the result without a check.
        return new JSONArray();
    }

    public static JSONArray errorArray(Exception e) {
        // Identical to logException.
        return logException(e);
    }

    public static JSONArray fromError(Exception e) {
        // Identical to logException.
        return logException(e);
    }
}
