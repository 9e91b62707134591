/*
 * Holds shared constants: string tags naming the kinds of track, playlist, user and station lists,
 * search and settings keys, two sampling-profile numbers, and arrays of string resource ids that
 * make up the logged-in, public and settings menu sections. getMenuLoggedValue turns a logged-in
 * menu id into a count taken from Luser's account data.
 */
package com.belnolio.mycloudplayer.utils;

import com.belnolio.mycloudplayer.R;

public class Const {

    /**
     * The names mark 100 as microseconds, and 8388608 bytes is 8 MiB (8 × 1024 × 1024).
     */
    public static final int JAVA_SAMPLING_PROFILE_DELTA_US = 100;
    public static final int JAVA_SAMPLING_PROFILE_MEMORY_BYTES = 8388608;

    public static final String MOMENTS_TYPE_PLAYED = "MomentsPlayed";
    public static final String MOMENTS_TYPE_COMMENTS = "MomentsComments";

    /**
     * Tags are compared by value, and several repeat across groups. "favorites", "mystream",
     * "myfavorites" and "reposts" exist for both tracks and playlists, and "recommended" for both
     * tracks and users, so a bare string does not tell which group it came from.
     */
    public static final String TRACKS_TYPE_TRACKS = "tracks";
    public static final String TRACKS_TYPE_FAVORITES = "favorites";
    public static final String TRACKS_TYPE_TAG = "tag";
    public static final String TRACKS_TYPE_CHART = "chart";
    public static final String TRACKS_TYPE_GENRE = "genre";
    public static final String TRACKS_TYPE_RELATED = "related";
    /**
     * ContextMenuHelper compares against the literal "local" rather than this constant, so
     * changing this value would make the two disagree.
     */
    public static final String TRACKS_TYPE_LOCAL = "local";
    public static final String TRACKS_TYPE_LOCAL_ARTISTS = "local_artists";
    public static final String TRACKS_TYPE_LOCAL_ALBUMS = "local_albums";
    public static final String TRACKS_TYPE_LOCAL_PLAYLISTS = "local_playlists";
    public static final String TRACKS_TYPE_LOCAL_GENRES = "local_genres";

    public static final String TRACKS_TYPE_DOWNLOAD = "download";
    /**
     * The stored value is "json", which differs from the constant's name, so logged or persisted
     * tags will not match it by name.
     */
    public static final String TRACKS_TYPE_SET = "json";
    public static final String TRACKS_TYPE_CACHE = "cache";
    public static final String TRACKS_TYPE_PLAYLIST = "playlist";
    public static final String TRACKS_TYPE_RECOMMENDED = "recommended";
    /**
     * MOMENTS and MYPLAYHISTORY are the only list types for which ContextMenuHelper offers the
     * remove-entry item.
     */
    public static final String TRACKS_TYPE_MOMENTS = "moments";
    public static final String TRACKS_TYPE_CURRENT = "current";
    public static final String TRACKS_TYPE_RECENT = "recent";
    public static final String TRACKS_TYPE_FEATURED = "featured";
    public static final String TRACKS_TYPE_TRENDING = "trending";
    public static final String TRACKS_TYPE_TOP_TRACKS = "top_tracks";
    public static final String TRACKS_TYPE_RADIO = "radio";
    public static final String TRACKS_TYPE_STATION = "station";
    public static final String TRACKS_TYPE_FEATURED_MIXES = "featured_mixes";
    public static final String TRACKS_TYPE_NEW_FOR_YOU = "new_for_you";
    public static final String TRACKS_TYPE_REPOSTS = "reposts";
    public static final String TRACKS_TYPE_MYPLAYHISTORY = "playhistory";
    public static final String TRACKS_TYPE_MYSTREAM = "mystream";
    public static final String TRACKS_TYPE_MYTRACKS = "mytracks";
    public static final String TRACKS_TYPE_MYFAVORITES = "myfavorites";
    public static final String TRACKS_TYPE_MYREPOSTS = "myreposts";
    public static final String TRACKS_TYPE_MYSET = "myset";

    public static final String PLAYLIST_TYPE_PLAYLISTS = "playlists";
    public static final String PLAYLIST_TYPE_IN_SETS = "insets";
    public static final String PLAYLIST_TYPE_SETS = "sets";
    public static final String PLAYLIST_TYPE_MYSETS = "mysets";
    public static final String PLAYLIST_TYPE_FAVORITES = "favorites";
    public static final String PLAYLIST_TYPE_MYSTREAM = "mystream";
    public static final String PLAYLIST_TYPE_MYFAVORITES = "myfavorites";
    public static final String PLAYLIST_TYPE_MYPLAYLISTS = "myplaylists";
    public static final String PLAYLIST_TYPE_REPOSTS = "reposts";

    public static final String USER_TYPE_FOLLOWINGS = "following";
    public static final String USER_TYPE_BY_TRACKS = "bytracks";
    public static final String USER_TYPE_REPOSTERS = "reposters";
    public static final String USER_TYPE_FAVORITERS = "favoriters";
    public static final String USER_TYPE_FRIENDS = "friends";
    public static final String USER_TYPE_FOLLOWERS = "followers";
    public static final String USER_TYPE_RECOMMENDED = "recommended";
    public static final String USER_TYPE_BY_FAVS = "byfavs";
    public static final String USER_TYPE_MYFRIENDS = "myfriends";
    public static final String USER_TYPE_MYFOLLOWERS = "myfollowers";
    public static final String USER_TYPE_MYFOLLOWINGS = "myfollowings";
    public static final String USER_TYPE_LATEST = "latest";
    public static final String USER_TYPE_WHO_TO_FOLLOW = "who";
    public static final String USER_TYPE_NEIGH = "neigh";
    public static final String USER_TYPE_MEMBERS = "members";

    public static final String STATIONS_TYPE_LIKES = "likedstations";


    public static final String TYPE_SEARCH = "search";
    public static final String TYPE_SEARCH_HEARTHIS = "search_hs";

    public static final String SETTINGS_PLAYLIST_TYPE = "PlaylistId";

    public static final String SETTINGS_PLAYLIST_VALUE = "PlaylistName";
    public static String SELECTED_FIRST_SCREEN = "first_screen";

    /**
     * Entries are string resource ids in display order. getMenuLoggedValue recognises eight of
     * them and yields 0 for the rest, such as stream or logout.
     */
    public static final Integer[] menuTitlesLogged = {
            R.string.stream,
            R.string.recommended,
            R.string.activities,

            R.string.play_history,
            R.string.charts,
            R.string.tracks,
            R.string.favorites,
            R.string.reposts,
            R.string.playlists,
            R.string.sets,
            R.string.following,
            R.string.followers,
            R.string.comments,
            R.string.logout,
    };

    /**
     * Index 1 is null, so code reading these Integer arrays must check each element before
     * unboxing it or using it as a resource id.
     */
    public static final Integer[] menuTitlesPublic = {
            R.string.current_playlist,
            null,
            R.string.search,

            R.string.explore,
            R.string.top_tracks,
            R.string.featured_tracks,
            R.string.featured_users,
    };

    /**
     * This array also holds a null entry, between about and exit.
     */
    public static final Integer[] menuTitlesSettings = {
            R.string.offline,
            R.string.local_media,
            R.string.options,
            R.string.sleep_timer,
            R.string.equalizer,
            R.string.settings,
            R.string.help_and_info,
            R.string.rate_and_support,
            R.string.contact_us,
            R.string.follow_us,
            R.string.about,
            null,
            R.string.exit
    };
    public static String parentString = ".. (up)";

    /**
     * This is an instance method, so callers need a Const object. Five of the counts come from
     * Luser getters. Favorites, sets and tracks are read from the user JSON with optInt, which
     * yields 0 when the key is absent.
     */
    public int getMenuLoggedValue(int id) {
        switch (id) {
            case R.string.followers:
                return Luser.getFollowersCount();
            case R.string.following:
                return Luser.getFollowingsCount();
            case R.string.comments:
                return Luser.getCommentsCount();
            case R.string.playlists:
                return Luser.getPlaylistsCount();
            case R.string.reposts:
                return Luser.getRepostsCount();
            case R.string.favorites:
                return Luser.getUser().optInt("likes_count");
            case R.string.sets:
                return Luser.getUser().optInt("playlist_count");
            case R.string.tracks:
                return Luser.getUser().optInt("track_count");
            // Any other id, for example R.string.stream, returns 0.
            default:
                return 0;
        }
    }
}
