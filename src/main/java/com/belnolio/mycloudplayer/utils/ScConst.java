/*
 * Collects fixed strings as public static final fields so every class spells the same text the
 * same way; there is no state and no method. Each one is a compile-time constant String, so the
 * compiler copies its value into every class that reads it, and changing a value needs all those
 * classes rebuilt. Most values repeat their field name exactly. The comments below mark where the
 * value differs in case, separators or length, since any lookup or comparison uses the value and
 * not the field name.
 */
package com.belnolio.mycloudplayer.utils;

public class ScConst
{
    /**
     * Holds the four letters null as text, so it matches a string spelled that way and never a
     * missing reference; the capital N is needed because null is reserved in Java.
     */
    public static final String Null = "null";
    public static final String http = "http";
    public static final String next_href = "next_href";

    public static final String user = "user";
    public static final String followings = "followings";
    public static final String collection = "collection";
    public static final String activity = "activity";
    public static final String comment = "comment";
    public static final String reply = "reply";
    public static final String repost = "repost";
    public static final String playlist = "playlist";
    public static final String station = "station";
    public static final String track = "track";
    public static final String repost_sets = "repost_sets";

    /**
     * These two values use hyphens, not underscores, so track_repost resolves to "track-repost"
     * and a literal copied from the field name would not match.
     */
    public  static final String track_repost = "track-repost";
    public  static final String track_sharing = "track-sharing";

    public  static final String tracks = "tracks";
    public  static final String description = "description";
    public  static final String tag_list = "tag_list";
    public  static final String release_day = "release_day";
    public  static final String release_month = "release_month";
    public  static final String release_year = "release_year";
    public  static final String genre = "genre";

    public  static final String kind = "kind";
    public  static final String title = "title";
    public  static final String full_name = "full_name";
    public  static final String playlist_count = "playlist_count";
    public  static final String comments_count = "comments_count";
    /**
     * comments_count and comment_count, like tracks_count and track_count below, differ by one
     * letter and hold different text, so picking the wrong one gives a string that never equals
     * the other.
     */
    public  static final String comment_count = "comment_count";
    public  static final String private_playlists_count = "private_playlists_count";
    public  static final String uri = "uri";
    public  static final String permalink = "permalink";
    public  static final String public_favorites_count = "public_favorites_count";
    public  static final String tracks_count = "tracks_count";
    public  static final String track_count = "track_count";

    public  static final String reposts_count = "reposts_count";
    public  static final String id = "id";

    public  static final String plays = "plays";
    /**
     * plays and playback_count are separate values, and neither matches the other.
     */
    public  static final String playback_count = "playback_count";

    public  static final String avatar_url = "avatar_url";
    public  static final String username = "username";
    public  static final String followers_count = "followers_count";
    public  static final String followings_count = "followings_count";

    /**
     * The field is capitalised only because private is a Java keyword; the value itself is
     * lowercase.
     */
    public  static final String Private = "private";
    public  static final String type = "type";
    public  static final String created_at = "created_at";
    public  static final String artwork_url = "artwork_url";
    public  static final String duration = "duration";

    public  static final String stream_url = "stream_url";
    public  static final String download_url = "download_url";

    public  static final String streamable = "streamable";
    public  static final String state = "state";

    public  static final String creator = "creator";
    public  static final String timestamp = "timestamp";
    public  static final String artwork = "artwork";

    public  static final String recommended = "recommended";
    public  static final String new_waveform = "new_waveform";
    public  static final String waveform_url = "waveform_url";
    public  static final String padding = "padding";
    public  static final String waveform_scale = "waveform_scale";
    public  static final String waveform_data = "waveform_data";
    /**
     * The value is the short "pos", not the field name position, so anything stored or read with
     * this constant uses "pos".
     */
    public  static final String position = "pos";

    public  static final String uploaded = "uploaded";
    public  static final String attachments_uri = "attachments_uri";
    public  static final String favorite = "favorite";
    /**
     * From here the values switch to camelCase, spelled exactly like their fields (currentTrackNo
     * holds "currentTrackNo"), so case matters in any comparison.
     */
    public  static final String cachedFiles = "cachedFiles";
    public  static final String local = "local";
    public  static final String currentTrackNo = "currentTrackNo";
    public  static final String currentTrackPosition = "currentTrackPosition";
    public  static final String currentTrackIds = "currentTrackIds";
    public  static final String accentColor = "accentColor";
    /**
     * The field starts with a capital C, but its value is all lowercase "changebg".
     */
    public  static final String Changebg = "changebg";
    public static final String value = "value";
    public  static final String introPassed = "introPassed";
    public  static final String totalPlayedFromCacheKB = "totalPlayedFromCacheKB";
    public  static final String upnpDeviceId = "upnpDeviceId";

    /**
     * The value lacks the Failed suffix of the field name; it is just "gPlusAuth".
     */
    public  static final String gPlusAuthFailed = "gPlusAuth";
    public  static final String commentable = "commentable";
    public  static final String track_type = "track_type";
    public  static final String video_url = "video_url";
    public  static final String purchase_url = "purchase_url";

    public  static final String label_name = "label_name";
    public  static final String release = "release";
    public  static final String contributors_count = "contributors_count";
    public  static final String original_content_size = "original_content_size";
    public  static final String original_format = "original_format";


    public static final String unknown = "unknown";


    public static final String sharing = "sharing";
    public static final String embeddable_by = "embeddable_by";
    public static final String guid = "guid";
    public static final String bpm = "bpm";

    public static final String extra = "extra";
    public static final String permalink_url = "permalink_url";
    public static final String short_description = "short_description";
    public static final String likes_count = "likes_count";
    public static final String favoritings_count = "favoritings_count";
    public static final String members_count = "members_count";
    public static final String mix = "mix";
    public static final String favoriting = "favoriting";
    public static final String follow = "follow";
    public static final String t500x500 = "t500x500";
    public static final String license = "license";
    public static final String img = "img";
    public static final String large = "large";
    public static final String name = "name";

}
