/*
 * Reads the device media store through a ContentResolver and turns each album, artist, genre,
 * playlist or song row into a JSONObject. Each object carries a "type" string naming its kind and
 * an "artwork_url" built by TrackLoader from that kind and the row id. Every list method runs one
 * query and returns an empty list when the cursor is null or has no rows. Otherwise it walks the
 * rows with do/while and closes the cursor after the loop. A row whose JSON building throws is
 * logged and skipped, so the rows after it are still read. loadSongArtWorkLocal stands apart: it
 * decodes the cover art embedded in a file path.
 */
package com.belnolio.mycloudplayer.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.belnolio.mycloudplayer.loaders.TrackLoader;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicRetriever {
    /**
     * Every query in this class goes through this resolver; the context field is not read by any
     * method here.
     */
    public final ContentResolver mContentResolver;
    public final Context context;

    public MusicRetriever(ContentResolver cr, Context c) {
        mContentResolver = cr;
        context = c;
    }

    public ContentResolver getContentResolver() {
        return mContentResolver;
    }

    /**
     * Appends songID as the last path segment of the external audio media URI; for example, 42
     * gives that URI ending in /42.
     */
    public Uri getURI(int songID){
        return ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songID);
    }

    /**
     * Albums come back sorted by album name. Each gives its id, its name as "title", its artist,
     * and its song count from the "numsongs" column as "tracks".
     */
    public ArrayList<JSONObject> getLocalAlbumsArray() {
        Cursor cur_albums = mContentResolver.query(
                android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null,null,null, MediaStore.Audio.Albums.ALBUM);
        if (cur_albums == null) {
            return new ArrayList<>();
        }
        // moveToFirst returning false means zero rows; the do/while below reads a row before it
        // checks for more, so it must not start on an empty cursor.
        if (!cur_albums.moveToFirst()) {
            return new ArrayList<>();
        }

        ArrayList<JSONObject> lcl_tracks_json_array = new ArrayList<>();
        do {
            try {
                JSONObject cur_track_json = new JSONObject();
                cur_track_json.put("id", cur_albums.getLong(
                        cur_albums.getColumnIndex(MediaStore.Audio.Albums._ID)));
                cur_track_json.put("title", cur_albums.getString(
                        cur_albums.getColumnIndex(MediaStore.Audio.Albums.ALBUM)));
                cur_track_json.put("artist", cur_albums.getString(
                        cur_albums.getColumnIndex(MediaStore.Audio.Albums.ARTIST)));
                cur_track_json.put("tracks", cur_albums.getLong(
                        cur_albums.getColumnIndex("numsongs")));

                // The artwork name is built from the category string and the album id turned into
                // a string.
                cur_track_json.put("artwork_url", TrackLoader.getLocalArtworkFilename("local_albums", ""+cur_albums.getLong(
                        cur_albums.getColumnIndex(MediaStore.Audio.Albums._ID))));
                cur_track_json.put("type","local_albums");
                lcl_tracks_json_array.add(cur_track_json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (cur_albums.moveToNext());

        // The close is wrapped and its exceptions are ignored, so a failure there still returns
        // the rows already collected.
        try {
            if (!cur_albums.isClosed()) {
                cur_albums.close();
            }
        } catch (Exception ignored) {}
        return lcl_tracks_json_array;
    }

    /**
     * Artists are queried with a null sort order, so rows come in the provider's default order.
     * "albums" is stored as a string and "tracks" as a long.
     */
    public ArrayList<JSONObject> getLocalArtistsArray() {
        Cursor cur_artists = mContentResolver.query(
                android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null,null,null, null);
        if (cur_artists == null) {
            return new ArrayList<>();
        }
        if (!cur_artists.moveToFirst()) {
            return new ArrayList<>();
        }

        ArrayList<JSONObject> lcl_tracks_json_array = new ArrayList<>();
        do{

            try {
                JSONObject cur_track_json = new JSONObject();
                cur_track_json.put("id",cur_artists.getLong(
                        cur_artists.getColumnIndex(MediaStore.Audio.Artists._ID)));
                cur_track_json.put("title", cur_artists.getString(
                        cur_artists.getColumnIndex(MediaStore.Audio.Artists.ARTIST)));
                cur_track_json.put("albums", cur_artists.getString(
                        cur_artists.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)));
                cur_track_json.put("tracks", cur_artists.getLong(
                        cur_artists.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)));

                cur_track_json.put("artwork_url", TrackLoader.getLocalArtworkFilename("local_artists",""+cur_artists.getLong(
                        cur_artists.getColumnIndex(MediaStore.Audio.Artists._ID))));
                cur_track_json.put("type","local_artists");

                lcl_tracks_json_array.add(cur_track_json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (cur_artists.moveToNext());

        try {
            if (!cur_artists.isClosed()) { cur_artists.close(); }
        } catch (Exception ignored) {}
        return lcl_tracks_json_array;
    }

    /**
     * Genres are sorted by name, and rows with an empty name are skipped. A null name throws
     * inside the outer try, and that row is dropped the same way.
     */
    public ArrayList<JSONObject> getLocalGenres() {
        Cursor cur_genres = mContentResolver.query(
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null,null,null, MediaStore.Audio.Genres.NAME);
        if (cur_genres == null) {
            return new ArrayList<>();
        }
        if (!cur_genres.moveToFirst()) {
            return new ArrayList<>();
        }

        ArrayList<JSONObject> lcl_tracks_json_array = new ArrayList<>();
        do{

            try {
                if( cur_genres.getString(cur_genres.getColumnIndex(MediaStore.Audio.Genres.NAME)).length() > 0 ) {
                    JSONObject cur_track_json = new JSONObject();
                    cur_track_json.put("id", cur_genres.getLong(
                            cur_genres.getColumnIndex(MediaStore.Audio.Genres._ID)));
                    cur_track_json.put("title", cur_genres.getString(
                            cur_genres.getColumnIndex(MediaStore.Audio.Genres.NAME)));
                    // If reading the "_count" column throws, "extra" falls back to an empty string
                    // and the genre is still added.
                    try {
                        cur_track_json.put("extra", cur_genres.getString(
                                cur_genres.getColumnIndex("_count")));
                    } catch (Exception e) {
                        cur_track_json.put("extra", "");
                    }

                    cur_track_json.put("artwork_url", TrackLoader.getLocalArtworkFilename("local_genres", ""+cur_genres.getLong(
                            cur_genres.getColumnIndex(MediaStore.Audio.Genres._ID))));
                    cur_track_json.put("type", "local_genres");

                    lcl_tracks_json_array.add(cur_track_json);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }while (cur_genres.moveToNext());

        try {
            if (!cur_genres.isClosed()) { cur_genres.close(); }
        } catch (Exception ignored) {}
        return lcl_tracks_json_array;
    }

    /**
     * "created_at" holds the playlist's DATE_MODIFIED value read as an int, not a creation time.
     */
    public ArrayList<JSONObject> getLocalPlaylists() {
        Cursor cur_playlists = mContentResolver.query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null,null,null, null);
        if (cur_playlists == null) {
            return new ArrayList<>();
        }
        if (!cur_playlists.moveToFirst()) {
            return new ArrayList<>();
        }

        ArrayList<JSONObject> lcl_tracks_json_array = new ArrayList<>();
        do{

            try {
                JSONObject cur_track_json = new JSONObject();
                cur_track_json.put("id",cur_playlists.getLong(
                        cur_playlists.getColumnIndex(MediaStore.Audio.Playlists._ID)));
                cur_track_json.put("title", cur_playlists.getString(
                        cur_playlists.getColumnIndex(MediaStore.Audio.Playlists.NAME)));
                cur_track_json.put("created_at", cur_playlists.getInt(
                        cur_playlists.getColumnIndex(MediaStore.Audio.Playlists.DATE_MODIFIED)));

                cur_track_json.put("artwork_url", TrackLoader.getLocalArtworkFilename("local_playlists",""+cur_playlists.getLong(
                        cur_playlists.getColumnIndex(MediaStore.Audio.Playlists._ID))));
                cur_track_json.put("type","local_playlists");

                lcl_tracks_json_array.add(cur_track_json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }while (cur_playlists.moveToNext());

        try {
            if (!cur_playlists.isClosed()) { cur_playlists.close(); }
        } catch (Exception ignored) {}
        return lcl_tracks_json_array;
    }

    /**
     * A general song query where the caller gives the URI, selection, selection arguments and sort
     * order. The query call is inside the try, so a query that throws gives an empty list instead
     * of an exception.
     */
    public ArrayList<JSONObject> getLocalMediaArray(Uri theURI, String selection, String[] selectionArgs, String SortOrder) {
        Cursor cur_songs;
        try {
            cur_songs = mContentResolver.query(theURI, null, selection,selectionArgs, SortOrder);

            if (cur_songs == null) {
                return new ArrayList<>();
            }
            if (!cur_songs.moveToFirst()) {
                return new ArrayList<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }

        ArrayList<JSONObject> lcl_tracks_json_array = new ArrayList<>();
        // Column indexes are looked up once before the loop instead of on every row.
        final int artistColumn = cur_songs.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        final int titleColumn = cur_songs.getColumnIndex(MediaStore.Audio.Media.TITLE);
        final int albumColumn = cur_songs.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        final int albumIDColumn = cur_songs.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        final int durationColumn = cur_songs.getColumnIndex(MediaStore.Audio.Media.DURATION);
        final int idColumn = cur_songs.getColumnIndex(MediaStore.Audio.Media._ID);
        try {
            do {
                try {
                    JSONObject cur_track_json = new JSONObject();
                    // Rows with an empty title are skipped. A null title throws a
                    // NullPointerException, which the inner catch does not take, so it ends the
                    // walk through the outer catch.
                    if (cur_songs.getString(titleColumn).length() > 0) {
                        cur_track_json.put("id", cur_songs.getLong(idColumn));
                        cur_track_json.put("title", cur_songs.getString(titleColumn));
                        cur_track_json.put("album", cur_songs.getString(albumColumn));
                        cur_track_json.put("albumid", cur_songs.getLong(albumIDColumn));
                        cur_track_json.put("artist", cur_songs.getString(artistColumn));
                        cur_track_json.put("duration", cur_songs.getLong(durationColumn));

                        cur_track_json.put("artwork_url", TrackLoader.getLocalArtworkFilename("local", ""+cur_songs.getLong(idColumn)));

                        // The nested user object repeats the artist as "username", which is the
                        // field the castTrack(Context, JSONObject) overload reads.
                        JSONObject user = new JSONObject();
                        user.put("username", cur_songs.getString(artistColumn));

                        cur_track_json.put("user", user);

                        cur_track_json.put("type","local");
                        // stream_url is the DATA column, the path of the audio file on the device.
                        cur_track_json.put("stream_url",cur_songs.getString(cur_songs.getColumnIndex(MediaStore.Audio.Media.DATA)));
                        Sc.setupExtraInfo(cur_track_json);

                        lcl_tracks_json_array.add(cur_track_json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cur_songs.moveToNext());
        } catch (Exception e) {
            // Any other failure stops reading and keeps what was collected so far
            e.printStackTrace();
            return lcl_tracks_json_array;
        }

        try {
            if (!cur_songs.isClosed()) { cur_songs.close(); }
        } catch (Exception ignored) {}

        return lcl_tracks_json_array;
    }

    /**
     * Returns null when the file has no embedded picture or the bytes fail to decode. It releases
     * the given retriever before returning, so the caller should not reuse that retriever.
     */
    public static Bitmap loadSongArtWorkLocal(String data_url, MediaMetadataRetriever metadataRetriever) throws IOException {
        Bitmap bm = null;

        metadataRetriever.setDataSource(data_url);
        byte[] art = metadataRetriever.getEmbeddedPicture();

        if (art != null) {
            bm = BitmapFactory.decodeByteArray(art, 0, art.length);
        }
        metadataRetriever.release();

        return bm;
    }
}
