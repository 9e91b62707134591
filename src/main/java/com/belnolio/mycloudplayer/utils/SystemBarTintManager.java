package com.belnolio.mycloudplayer.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Window;

/**
 * Tints the status and navigation bars of an activity with the theme colour (Lollipop and later
 * colour the system bars directly; older systems keep their bars).
 */
public class SystemBarTintManager {

    /**
     * Kept from construction; the bars are coloured only when setTintColor runs, so toggling a
     * flag later has no visible effect until the next call.
     */
    private final Window window;
    private boolean statusBarTint, navigationBarTint;

    public SystemBarTintManager(Activity activity) {
        window = activity.getWindow();
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        statusBarTint = enabled;
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        navigationBarTint = enabled;
    }

    /** Colours every enabled bar. */
    public void setTintColor(int color) {
        // Window.setStatusBarColor and setNavigationBarColor exist only from API 21, so older
        // systems return here and keep their bars.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        if (statusBarTint) window.setStatusBarColor(color);
        if (navigationBarTint) window.setNavigationBarColor(color);
    }
}
