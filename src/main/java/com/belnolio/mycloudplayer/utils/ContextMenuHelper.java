/*
 * Builds the long-press menus for a track row and for sharing the current track. The track menu
 * combines the track's JSON, the list type, Luser's login state, lists and admin level, and the
 * caching, download and queue flags in mcpVars, adding only the items that apply. Each item's id
 * is one of the MENU_ITEM constants. When no JSON error occurs, it stores the track on the
 * SlidingMenuActivity so a later selection can act on it.
 */
package com.belnolio.mycloudplayer.utils;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.View;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ContextMenuHelper {
    /**
     * Values become the item ids passed to menu.add, not positions; they are neither contiguous
     * nor in the order shown.
     */
    public static final int MENU_ITEM_TOGGLE_FAV = 4;
    public static final int MENU_ITEM_DESCRIPTION = 18;
    public static final int MENU_ITEM_CACHE = 1;
    public static final int MENU_ITEM_BROWSE_USER = 2;
    public static final int MENU_ITEM_BROWSE_AFF_USER = 13;
    public static final int MENU_ITEM_DOWNLOAD = 3;
    public static final int MENU_ITEM_DOWNLOAD_ORIGINAL = 17;
    public static final int MENU_ITEM_ADD_TO_PLAYLIST = 6;
    public static final int MENU_ITEM_DELETE_CACHED = 7;
    public static final int MENU_ITEM_DELETE_DOWN = 8;
    public static final int MENU_ITEM_REPOST = 9;
    public static final int MENU_ITEM_REMOVE = 19;
    public static final int MENU_ITEM_PLAY_NEXT = 10;
    public static final int MENU_ITEM_ADD_TO_CURRENT_PLAYLIST = 11;
    public static final int MENU_ITEM_PLAY_ALL = 12;
    public static final int MENU_ITEM_PLAY_NOW = 16;
    public static final int MENU_ITEM_ADD_TO_SET = 23;
    public static final int MENU_ITEM_ENQUEUE_ALL = 22;
    public static final int MENU_ITEM_SHARE = 21;
    public static final int MENU_ITEM_SHARE_GPLUS = 52;
    public static final int MENU_ITEM_SHARE_GENERIC = 53;
    public static final int MENU_ITEM_SHARE_APP_INVITE = 54;
    public static final int MENU_ITEM_CAST = 54;

    /**
     * listType must be non-null and activity must be a SlidingMenuActivity, because only
     * JSONException is caught. Every item uses group 0 and order 0, so the menu keeps insertion
     * order.
     */
    public static void CreateTrackContextMenu(ContextMenu menu, View view,
                                              ContextMenu.ContextMenuInfo menuInfo, JSONObject j, Activity activity,
                                              boolean enableExtraActions, String listType) {
        try {
            boolean allowRemove = false;

            // Only moments and play-history lists allow removing an entry; the flag is used only
            // in the untyped-track branch below.
            if (listType.equals(Const.TRACKS_TYPE_MOMENTS) || listType.equals(Const.TRACKS_TYPE_MYPLAYHISTORY)) {
                allowRemove = true;
            }

            menu.setHeaderTitle(j.optString("title"));

            // The literal equals Const.TRACKS_TYPE_LOCAL, so local lists get no description item.
            if (!"local".equals(listType)) {
                menu.add(0,
                        MENU_ITEM_DESCRIPTION,
                        0,
                        activity
                                .getString(R.string.menu_item_track_description));
            }

            menu.add(0,
                    MENU_ITEM_PLAY_ALL,
                    0,
                    activity
                            .getString(R.string.menu_item_play_all));

            menu.add(0,
                    MENU_ITEM_ENQUEUE_ALL,
                    0,
                    activity
                            .getString(R.string.menu_item_enqueue_all));
            menu.add(0,
                    MENU_ITEM_PLAY_NOW,
                    0,
                    activity
                            .getString(R.string.menu_item_play_now));

            // Play-next and add-to-current need an existing queue, so they appear only when
            // mcpVars holds at least one track.
            if (mcpVars.getTracks().length() > 0) {
                menu.add(0,
                        MENU_ITEM_PLAY_NEXT,
                        0,
                        activity
                                .getString(R.string.menu_item_play_next));

                menu.add(0,
                        MENU_ITEM_ADD_TO_CURRENT_PLAYLIST,
                        0,
                        activity
                                .getString(R.string.menu_item_add_to_current_playlist));
            }


            // A "type" field of "c" offers removal from the cache, "d" offers deletion, and any
            // other value adds nothing. In every typed case the rest of the menu is skipped,
            // including share, user info and remove.
            if (j.has("type")) {
                if ("c".equals(j.getString("type"))) {

                    menu.add(0,
                            MENU_ITEM_DELETE_CACHED,
                            0,
                            R.string.menu_item_remove_from_cache);
                } else if ("d".equals(j.getString("type"))) {

                    menu.add(0,
                            MENU_ITEM_DELETE_DOWN,
                            0,
                            R.string.menu_item_delete);
                }
            } else {
                // Account actions need a login and enableExtraActions. The favorite and repost
                // labels flip according to whether the track id is already in the user's lists;
                // for example, a liked id shows remove-from-favorites.
                if (Luser.isLoggedIn() && enableExtraActions) {
                    menu.add(0,
                            MENU_ITEM_TOGGLE_FAV,
                            0,
                            Luser.getFavorites().contains(j.optString("id")) ? R.string.menu_item_remove_from_favorites : R.string.menu_item_add_to_favorites);

                    menu.add(0,
                            MENU_ITEM_REPOST,
                            0,
                            Luser.getReposts().contains(j.optString("id")) ? R.string.menu_item_remove_from_reposts : R.string.menu_item_repost);
                    menu.add(0,
                            MENU_ITEM_ADD_TO_PLAYLIST,
                            0,
                            R.string.menu_item_add_to_playlist);

                    menu.add(0,
                            MENU_ITEM_ADD_TO_SET,
                            0,
                            R.string.menu_item_add_to_set);

                }

                if (allowRemove) {
                    menu.add(0,
                            MENU_ITEM_REMOVE,
                            0,
                            activity.getString(R.string.menu_item_remove_entry));

                }

                // && binds before ||, so this reads (allowCaching && enableExtraActions) ||
                // (logged in && admin level above 10). An admin therefore reaches this block even
                // with caching off.
                if (mcpVars.allowCaching && enableExtraActions || (Luser.isLoggedIn() && (Luser.isAdmin() > 10))) {

                    String du = j.optString("download_url");

                    // optString gives "" for a missing download_url, which contains no "http".
                    // Plain users then get no download item, while admins still do.
                    if (du.contains("http") || (Luser.isLoggedIn() && (Luser.isAdmin() > 10))) {

                        // The download item is left out when the track is already downloaded.
                        if (!mcpVars.isTrackDownloaded(j.optString("id"), activity)) {
                            menu.add(0,
                                    MENU_ITEM_DOWNLOAD,
                                    0,
                                    activity.getString(R.string.menu_item_download));
                        }
                        // The original-download item needs the preference and an http URL, even
                        // for admins.
                        if (mcpVars.downloadOriginal) {
                            if (du.contains("http")) {
                                menu.add(0,
                                        MENU_ITEM_DOWNLOAD_ORIGINAL,
                                        0,
                                        activity.getString(R.string.menu_item_download_original));
                            }
                        }
                    }
                    // Caching requires allowCaching on its own, so the admin route alone never
                    // adds this item.
                    if (mcpVars.allowCaching && !mcpVars.isTrackCached(j.optString("id"), activity)) {
                        menu.add(0,
                                MENU_ITEM_CACHE,
                                0,
                                activity.getString(R.string.menu_item_cache));
                    }
                }

                menu.add(0,
                        MENU_ITEM_SHARE_GENERIC,
                        0,
                        R.string.share);
                if (Utils.isCloudCastInstalled(activity)) {
                    menu.add(0,
                            MENU_ITEM_CAST,
                            0,
                            R.string.menu_item_cast);
                }
                menu.add(0,
                        MENU_ITEM_BROWSE_USER,
                        0,
                        R.string.user_info);

                // Adds a second user-info item when the activity entry names a different username
                // than the track's user object. A track lacking "user" makes getJSONObject throw
                // at this point.
                if (j.has("activity")
                        && j.getJSONObject("activity").has("username")
                        && !j.getJSONObject("user")
                        .getString("username")
                        .equals(j.getJSONObject("activity")
                                .getString("username"))) {

                    if (Luser.isLoggedIn()) {

                    }
                    menu.add(
                            0,
                            MENU_ITEM_BROWSE_AFF_USER,
                            0,
                            activity
                                    .getString(R.string.user_info)
                                    + " - "
                                    + j.getJSONObject(
                                    "activity")
                                    .getString(
                                            "username"));
                }
            }
            ((SlidingMenuActivity) activity).currentContextTrack = j;
        } catch (JSONException e) {
            // On a JSONException the items already added stay in the menu, and currentContextTrack
            // keeps its previous value.
            e.printStackTrace();
        }
    }

    /**
     * Adds the same three share items every time, regardless of any track data.
     */
    public static void CreateShareTrackContextMenu(ContextMenu menu, View view,
                                                   ContextMenu.ContextMenuInfo menuInfo) {
        try {

            menu.setHeaderTitle(R.string.share_current_track);

            menu.add(0,
                    MENU_ITEM_SHARE_APP_INVITE,
                    0,
                    R.string.app_invite);
            menu.add(0,
                    MENU_ITEM_SHARE_GPLUS,
                    0,
                    R.string.google_plus);
            menu.add(0,
                    MENU_ITEM_SHARE_GENERIC,
                    0,
                    R.string.more_share_options);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
