/*
 * Plain data holder for one menu entry: title and icon ids, a flag marking a custom icon, and an
 * integer value.
 */
package com.belnolio.mycloudplayer.utils;

public class MenuUtils {
    public static class MenuItem {
        public int titleResId = 0;
        public int iconResId = 0;
        public boolean isCustomIcon = false;
        public int value = 0;

        public MenuItem(int title_, int icon_, boolean isCustom, int value_) {
            titleResId = title_;
            iconResId = icon_;
            isCustomIcon = isCustom;
            value = value_;
        }
    }
}
