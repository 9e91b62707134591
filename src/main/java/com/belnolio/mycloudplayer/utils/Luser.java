/*
 * Process-wide holder of the logged-in user's session: the token, the cached profile JSON, and id
 * lists for favorites, reposts, followings, playlists and groups, all kept in static fields.
 * isLoggedIn just means Token is non-empty. Most getters create or fetch their data lazily and
 * only when logged in, so some return null when logged out while others always return a list. The
 * toggle methods add or remove a single id to keep the local lists in step with user actions.
 * Counts prefer the profile's totals when _user has them and fall back to list sizes. Logout
 * clears most of these fields and wipes every HTTP cache file.
 */
package com.belnolio.mycloudplayer.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Luser {

    //-- variables --
    public static String Token = "";
    /**
     * showAds parses this with Integer.parseInt, so when logged in it must be empty or a valid
     * integer.
     */
    public static String UserId = "";
    public static String nextUrl = "";
    public static String nextUrlSets = "";
    public static ArrayList<String> _favoriteTracks = null;
    public static ArrayList<String> _favoriteStations = null;
    public static ArrayList<String> _favoriteSets = null;
    public static List<String> _followings = null;
    public static List<String> _followers = null;
    public static JSONArray _playlists = null;
    public static List<String> _playlistIds = null;
    public static ArrayList<String> _repostedTracks = null;
    public static ArrayList<String> _repostedSets = null;
    public static ArrayList<String> _groups = null;
    /**
     * Empty means not yet fetched. getMcpToken fills it on first use and Logout resets it.
     */
    public static String mcpToken = "";
    /**
     * 0 means not an admin; isAdmin fetches a new value only while this is null.
     */
    public static Integer _isAdmin = 0;
    public static JSONObject _user = null;
    public static int playlistsCount = -1;
    public static boolean _loadingUserInfos = false;

    public static String getMcpToken() {
        // Only a non-empty result is kept; an empty one leaves mcpToken empty, so the next call
        // asks Sc.getMcpToken again.
        if (mcpToken.length() == 0) {
            mcpToken = Sc.getMcpToken();
        }
        return mcpToken;
    }

    public static Boolean isLoggedIn() {
        return Token.length() > 0;
    }

    public static void Logout() {
        _followings = null;
        _followers = null;
        _favoriteTracks = null;
        _favoriteSets = null;
        _repostedTracks = null;
        _groups = null;
        // _playlists becomes an empty array, not null, and getPlaylists fetches only when it is
        // null.
        _playlists = new JSONArray();
        Token = "";
        mcpToken = "";
        _user = null;
        // all = true deletes even fresh responses cached for this account.
        HttpCache.deleteOldFiles(mcpVars.getContext(), true);
    }




    //region Info = user

    public static String getId() {
        // Needs both a token and a loaded profile and returns "" otherwise; the id comes back as
        // text even when the JSON holds a number.
        if (isLoggedIn() && _user != null)
            return _user.optString("id");
        else
            return "";
    }

    public static String getUsername() {
        // These getters read only the cached profile and never fetch, so they return "" until
        // getUser has loaded it.
        if (_user != null)
            return _user.optString("username");
        else return "";
    }

    public static String getPermalink() {
        if (_user != null)
            return _user.optString("permalink");
        else return "";
    }

    public static String getFullname() {
        if (_user != null)
            return _user.optString("full_name");
        else return "";
    }

    public static String getAvatarUrl() {
        // Goes through getUser(), which may fetch the profile from the server when none is cached.
        if (getUser() != null)
            return getUser().optString("avatar_url");
        else return "";
    }


    public static JSONObject getUser() {
        return getUser(false);
    }

    /** Older name of getUser(): the logged-in user's JSON, or null when logged out. */
    public static JSONObject getUserJson() {
        return getUser(false);
    }

    public static JSONObject getUser(boolean update) {
        // With no token this returns null and never fetches. Otherwise it fetches /me when nothing
        // is cached or when update is true.
        if (Token.length() == 0) return null;
        if (_user == null || update) {
            KeyValuePair<Boolean, JSONObject> meResponse = Sc.getAuthRequestObject("/me");
            // On a failed fetch the caller gets a new empty JSONObject rather than null, and _user
            // keeps its previous value.
            if (!meResponse.t) {
                Utils.l("loginError");
                return new JSONObject();
            }
            _user = meResponse.u;
        }
        return _user;
    }

    public static void setUserProperty(String key, int value) {
        try {
            // Changes the cached profile in place, so _user must already be loaded; a null _user
            // throws NullPointerException, which this JSONException catch does not cover.
            _user.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Info = permissions

    public static Integer isAdmin() {
        // A logged-out user always gets 0. The fetched value is kept, any exception stores 0, and
        // getMcpToken runs first so mcpToken is filled before Sc.getMcpAdmins is called.
        if (!isLoggedIn()) return 0;
        if (_isAdmin == null) {
            try {
                getMcpToken();
                _isAdmin = Sc.getMcpAdmins();
            } catch (Exception ex) {
                _isAdmin = 0;
            }
        }
        return _isAdmin;
    }
    //endregion


    //region Favorites
    public static ArrayList<String> getFavorites() {
        return getFavorites(false);
    }

    public static int getFavoritesCount() {
        if (getFavorites() != null) return getFavorites().size();
        else return 0;
    }

    public static ArrayList<String> getFavorites(boolean update) {
        // Created on first use whether or not the user is logged in, so this never returns null.
        if (_favoriteTracks == null) {
            _favoriteTracks = new ArrayList<>();
        }
        return _favoriteTracks;
    }

    public static void toggleFavorite(String title, Boolean val) {
        getFavorites();
        // Adding a title that is already present stores a duplicate, and remove drops only its
        // first occurrence.
        if (val) _favoriteTracks.add(title);
        else _favoriteTracks.remove(title);
    }
    //endregion

    //region Playlists
    public static JSONArray getPlaylists(Context ctx) {
        // Without _user it returns a new empty array and caches nothing. When logged in and not
        // yet loaded, it fetches all playlists for the user's permalink, caches them, and fills
        // _playlistIds with positions as strings; three playlists give ["0","1","2"].
        if (_user == null) return new JSONArray();
        if (isLoggedIn() && _playlists == null) {
            _playlists = Sc.getAllPlayListsJson(ctx, _user.optString("permalink"), false);

            _playlistIds = new ArrayList<>();
            for (int i = 0; i < _playlists.length(); i++) {
                _playlistIds.add(Integer.toString(i));
            }
            return _playlists;
        } else if (_playlists == null) {
            return new JSONArray();
        } else return _playlists;
    }

    public static void setPlaylists(Context ctx, JSONArray pl) {
        // Replaces the cached array and persists through mcpVars.saveIdsToSettings; _playlistIds
        // is left unchanged.
        _playlists = pl;
        mcpVars.saveIdsToSettings(ctx);

    }

    public static void addPlaylist(int index, JSONObject obj) {
        try {
            // JSONArray.put(index, …) overwrites the entry at index and pads with nulls when index
            // is past the end; _playlists must not be null.
            _playlists.put(index, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static int getPlaylistsCount() {
        // Prefers the size of _playlistIds when non-empty, then the array length, else 0.
        if (_playlistIds != null && _playlistIds.size() > 0) return _playlistIds.size();
        else if (_playlists != null && _playlists.length() > 0) return _playlists.length();
        else return 0;
    }
    //endregion

    //region Groups
    /**
     * Ids of the groups the user belongs to; filled by mcpVars.GetCurrentUserFavoritesRepostsAndGroups.
     */
    public static ArrayList<String> getGroups() {
        if (_groups == null) _groups = new ArrayList<>();
        return _groups;
    }
    //endregion

    //region Reposts
    public static ArrayList<String> getReposts() {
        // Created only when logged in; if logged out and never created, this returns null.
        if (isLoggedIn() && _repostedTracks == null) {
            _repostedTracks = new ArrayList<>();
        }
        return _repostedTracks;
    }

    public static ArrayList<String> getRepostsSets() {
        if (isLoggedIn() && _repostedSets == null) {
            _repostedSets = new ArrayList<>();
        }
        return _repostedSets;
    }

    public static void toggleRepost(String id, Boolean val) {
        getReposts();

        // Same duplicate and first-occurrence rules as toggleFavorite, applied to the list
        // getReposts prepares.
        if (val) _repostedTracks.add(id);
        else _repostedTracks.remove(id);
    }

    public static void toggleRepostSet(String id, Boolean val) {
        getRepostsSets();

        if (val) _repostedSets.add(id);
        else _repostedSets.remove(id);
    }

    public static int getRepostsCount() {
        // A loaded profile always wins, giving its reposts_count or 0 when absent, even if the
        // local list holds entries.
        if (_user != null) return _user.optInt("reposts_count", 0);
        else if (getReposts() != null && getReposts().size() > 0) return getReposts().size();
        else return 0;
    }
    //endregion

    //region Followings
    public static List<String> getFollowings() {
        // Created lazily only when logged in; if logged out and never created, this returns null.
        if (isLoggedIn() && _followings == null) {
            _followings = new ArrayList<>();
        }
        return _followings;
    }

    public static int getFollowingsCount() {
        // The profile is used only when it actually has followings_count; otherwise the local list
        // size is used.
        if (_user != null && _user.has("followings_count")) return _user.optInt("followings_count");
        else if (getFollowings() != null && getFollowings().size() > 0) return getFollowings().size();
        else return 0;
    }

    public static void toggleFollow(String id, Boolean val) {
        getFollowings();

        if (val)
            _followings.add(id);
        else
            _followings.remove(id);
    }
    //endregion

    //region Followers
    public static List<String> getFollowers() {
        // When logged in with nothing stored, this returns a fresh empty list that is not kept, so
        // adding to it changes nothing; when logged out it returns _followers as it is, possibly
        // null.
        if (isLoggedIn() && _followers == null) {
            return new ArrayList<String>();
        }
        return _followers;
    }

    public static int getFollowersCount() {
        if (_user != null && _user.has("followers_count")) return _user.optInt("followers_count");
        else if (getFollowers() != null && getFollowers().size() > 0)
            return getFollowings().size();
        else return 0;
    }
    //endregion

    //region Radio
    public static ArrayList<String> getFavoriteStations() {
        if (isLoggedIn() && _favoriteStations == null) {
            _favoriteStations = new ArrayList<>();
        }
        return _favoriteStations;
    }

    public static void toggleFavoriteStation(String title, Boolean val) {
        getFavoriteStations();
        if (val) _favoriteStations.add(title);
        else _favoriteStations.remove(title);
    }
    //endregion

    //region Set
    public static ArrayList<String> getFavoriteSets() {
        if (isLoggedIn() && _favoriteSets == null) {
            _favoriteSets = new ArrayList<>();
        }
        return _favoriteSets;
    }

    public static void toggleFavoriteSet(String title, Boolean val) {
        getFavoriteSets();
        if (val) _favoriteSets.add(title);
        else _favoriteSets.remove(title);
    }

    public static int getFavoriteSetsCount() {
        // Returns 0 when logged out and the list was never created.
        if (getFavoriteSets() != null) return getFavoriteSets().size();
        else return 0;
    }
   //endregion

    //region GetInfo
    public static int getCommentsCount() {
        if (_user != null && _user.has("comments_count")) return _user.optInt("comments_count");
        else return 0;
    }
  //endregion

    //region Ads
    public static boolean showAds() {
        // Logged out, ads show once mcpVars.adShowCounter exceeds 10. Logged in, they show only
        // when UserId parses above 392996, isAdmin() is 0 and mcpVars.getLicence() is false; for
        // example, UserId "500000" with no admin flag and no licence shows ads.
        return (!isLoggedIn() && mcpVars.adShowCounter > 10) ||
                (isLoggedIn() && UserId.length() > 0 && Integer.parseInt(UserId) > 392996 && isAdmin() == 0 && !mcpVars.getLicence());
    }
    //endregion
}
