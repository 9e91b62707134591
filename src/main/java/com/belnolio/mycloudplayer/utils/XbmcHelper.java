package com.belnolio.mycloudplayer.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class XbmcHelper
{
    /**
     * getURL joins IP and Port, and XbmcRCP sends nothing while IP is empty.
     */
    public static String IP = "";
    public static String Port = "";
    public static String username = "";
    public static String password = "";
    /**
     * -1 means not yet detected. nextTrack asks the server only while version is below zero, so a
     * failed detection is retried on the next call.
     */
    public static int version = -1,  versionMinor = -1;
    public static long startTrackTime;
    public static int currentTrackPosition2;
    public static boolean enabled = false;
    public static int volume = 100;
    public static final String contentType = "soundcloud";

    public static String getURL()
    {
        return "http://" + IP + ':' + Port;
    }

    public static boolean isMultiHostEnabled()
    {
        return false;
    }

    /**
     * The token argument is not read. An oauth_token parameter is added from Luser.Token only when
     * Luser.isLoggedIn(), and mediaId is inserted unencoded, so id 123 gives a path ending in
     * ?audio_id=123 for a logged-out user.
     */
    public static String buildPluginPath(String mediaId, String token)
    {
        try
        {
            return "plugin://plugin.audio.soundcloud/play/?"
                    + "audio_id=" + mediaId
                    + (Luser.isLoggedIn() ?
                    "&oauth_token=" + Luser.Token
                    : "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Stopping and then clearing both playlists leaves the added track as the only entry, so
     * starting the playlist at position 0 plays it.
     */
    public static String playTrack(Context context, String trackId, String token)
    {
        doAction(context, actions.Stop);
        clearPlaylist(context);
        String result = addItemToPlaylist(context, trackId, token, true);
        return result;
    }

    public static String seekTo(Context context, int position)
    {
        Integer playerId = getActivePlayerId(context);
        // Without an active player, no seek request is sent and null is returned, which XbmcRCP
        // reports as failure.
        if (playerId == -1) return null;

        // Player.Seek here receives a percentage of mcpVars.currentTrackDuration; position 30000
        // of a 120000 duration gives 25.
        double percent = (position * 100) / mcpVars.currentTrackDuration;

        String JSON = "{\"jsonrpc\": \"2.0\", \"method\": \"Player.Seek\", "
                + "\"params\":{\"playerid\":" + playerId.toString() + ", "
                + "\"value\": "+ percent + "}, \"id\" : 1}";

        return callApi(context, JSON);
    }


    /**
     * Takes the player id of the first entry in the result array; an empty array, an empty reply
     * from callApi or any parse error gives -1.
     */
    public static Integer getActivePlayerId(Context context)
    {
        try
        {
            String JSON = "{\"jsonrpc\": \"2.0\", \"method\": \"Player.GetActivePlayers\", \"id\": 1}";
            String result = callApi(context, JSON);

            JSONObject resultJSON = new JSONObject(result);
            JSONArray resultArr = resultJSON.getJSONArray("result");

            if (resultArr.length() > 0)
            {
                return resultArr.getJSONObject(0).getInt("playerid");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Every request goes through this one POST. Any exception becomes "", which the parsing
     * callers cannot read, so they drop to their own fallback values.
     */
    public static String callApi(Context context, String JSON)
    {
        String url = getURL() + "/jsonrpc";
        Utils.l("POST " + JSON);
        try {
            String result = Utils.httpXBMCPost(context, url, JSON);
            return result;
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * volume is inserted as raw text, so it must already be a number such as "50" for the request
     * to be valid JSON.
     */
    public static String setVolume(Context context, String volume)
    {
        String JSON = "{\"jsonrpc\": \"2.0\", \"method\": \"Application.SetVolume\", "
                + "\"params\":{\"volume\":" + volume + "}, "
                + "\"id\" : 1}";

        return callApi(context, JSON);
    }

    public static String getVolume(Context context)
    {
        String JSON = "{\"jsonrpc\": \"2.0\", \"method\": \"Application.GetProperties\", "
                + "\"params\": { \"properties\": [ \"volume\"] }, \"id\": 1}";

        return callApi(context, JSON);
    }

    /**
     * Major version 6 or later uses Player.GoTo with "next". Anything lower, including a
     * still-unknown -1 after a failed detection, falls back to the Player.GoNext action.
     */
    public static String nextTrack(Context context)
    {
        if (version < 0)
        {
            getXbmcJsonVersion(context);
        }

        if (version >= 6)
        {
            return playNextTrackV6(context);
        }
        else
        {
            return doAction(context, actions.GoNext);
        }
    }

    public static String playNextTrackV6(Context context)
    {
        // The player lookup is done inline, so with no active player the request carries playerid
        // -1.
        String JSON = "{\"jsonrpc\": \"2.0\", \"method\": \"Player.GoTo\", "
                + "\"params\":{\"playerid\":" + getActivePlayerId(context) + ", "
                + "\"to\":\"next\"}, "
                + "\"id\" : 1}";

        String result = callApi(context, JSON);

        return result;
    }

    /**
     * Unlike nextTrack, no version check is made here; the request always uses the Player.GoTo
     * form with "previous".
     */
    public static String playPrevTrackV6(Context context)
    {
        String JSON = "{\"jsonrpc\": \"2.0\", \"method\": \"Player.GoTo\", "
                + "\"params\":{\"playerid\":" + getActivePlayerId(context) + ", "
                + "\"to\":\"previous\"}, "
                + "\"id\" : 1}";

        String result = callApi(context, JSON);

        return result;
    }

    /**
     * act is a method name from actions and is sent with only a playerid parameter. With no active
     * player it returns "" without any request, so a Stop on an idle server does nothing.
     */
    public static String doAction(Context context, String act)
    {
        Integer playerId = getActivePlayerId(context);
        if (playerId != -1)
        {
            String JSON = "{\"jsonrpc\": \"2.0\", \"method\": "
                    + "\"" + act + "\", "
                    + "\"params\":{\"playerid\":" + playerId + "}, \"id\" : 1}";

            String result = callApi(context, JSON);

            return result;
        }
        return "";
    }

    public static String clearPlaylist(Context context)
    {
        // Clears playlist 1 and then 0; only the second reply is returned, so a failure of the
        // first is not reported.
        String JSON = "{\"jsonrpc\": \"2.0\", \"method\": \"Playlist.Clear\", "
                + "\"params\":{\"playlistid\":1}, "
                + "\"id\": 1}";

        callApi(context, JSON);

        JSON = "{\"jsonrpc\": \"2.0\", \"method\": \"Playlist.Clear\", "
                + "\"params\":{\"playlistid\":0}, "
                + "\"id\": 1}";

        String result = callApi(context, JSON);

        return result;
    }

    /**
     * Reads result.version.major and minor from the reply. If parsing fails, version and
     * versionMinor keep their previous values and the raw reply is still returned.
     */
    public static String getXbmcJsonVersion(Context context)
    {
        String JSON = "{\"jsonrpc\": \"2.0\", \"method\": \"JSONRPC.Version\", \"id\" : 1}";

        String result = callApi(context, JSON);

        try
        {
            version = new JSONObject(result).getJSONObject("result").getJSONObject("version").getInt("major");
            versionMinor = new JSONObject(result).getJSONObject("result").getJSONObject("version").getInt("minor");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

            return result;
    }

    /**
     * Returns the playlistid of the first playlist whose type is "audio"; with no such playlist,
     * an empty reply or a parse error it returns 0.
     */
    public static Integer getPlaylistId(Context context)
    {
        try
        {
            String JSON = "{\"jsonrpc\": \"2.0\", \"method\": \"Playlist.GetPlaylists\", \"id\": 1}";

            String res = callApi(context, JSON);

            JSONObject resultJSON = new JSONObject(res);
            JSONArray resultArr = resultJSON.getJSONArray("result");

            for (int i = 0; i < resultArr.length(); i++)
            {
                if (resultArr.getJSONObject(i).optString("type").equals("audio"))
                {
                    return resultArr.getJSONObject(i).optInt("playlistid");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    public static void addTrack(Context context, String id, String token)
    {
        addItemToPlaylist(context, id, token, false);
    }

    /**
     * url is passed to buildPluginPath as the media id. Each item becomes one Playlist.Add in a
     * JSON-RPC batch, with ids counting from 1. A quote in the path makes the JSONArray parse
     * throw, and the method then returns null.
     */
    public static String addItemToPlaylist(Context context, String url, String token, boolean startIt)
    {
        try
        {
            String pluginPath = buildPluginPath(url, token);

            String tracksJSON = "[ "
                    + "{\"contentType\":\"" + contentType + "\", "
                    + "\"pluginPath\":\"" + pluginPath + "\"}"
                    + "]";

            JSONArray tracksArray = new JSONArray(tracksJSON);
            Integer playlistId = getPlaylistId(context);
            StringBuilder builder = new StringBuilder();

            builder.append("[");
            for (int i = 0; i < tracksArray.length(); i++)
            {
                if (i > 0) builder.append(",");
                builder.append("{\"jsonrpc\": \"2.0\", \"method\": \"Playlist.Add\", ")
                        .append("\"params\":{\"playlistid\":")
                        .append(playlistId)
                        .append(", \"item\" :{ \"file\" : \"")
                        .append(tracksArray.getJSONObject(i).optString("pluginPath"))
                        .append("\" }}, \"id\" :")
                        .append((i+1))
                        .append("}");
            }
            builder.append("]");

            String result = callApi(context, builder.toString());

            // Playback starts at position 0 of the same playlist id found above.
            if (startIt)
                startPlayerOpt(context, playlistId);

            return result;
        }
        catch (Exception e) {e.printStackTrace();}
        return null;
    }

    /**
     * url goes into the file field unchanged, so it must already be a full path such as the one
     * buildPluginPath makes.
     */
    public static String insertItemToPlaylist(Context context, String url, int pos)
    {
        String JSON = "{\"jsonrpc\": \"2.0\", \"method\": \"Playlist.Insert\", "
                + "\"params\":{\"playlistid\":" + getPlaylistId(context) + ", "
                + "\"position\": "+ pos + ", "
                + "\"item\" :{ \"file\" : \""+ url + "\" }}, "
                + "\"id\" : 1}";

        String result = callApi(context, JSON);

        return result;
    }

    /**
     * Opens the item directly with Player.Open, sending no Stop or Playlist.Clear first.
     */
    public static String playTrackNew(Context context, String url, String token)
    {
        String pluginPath = buildPluginPath(url, token);

        String JSON = "{\"jsonrpc\": \"2.0\", \"method\": \"Player.Open\", "
                + "\"params\":{\"item\":{\"file\":\"" + pluginPath + "\"}}, \"id\": 1}";

        String result = callApi(context, JSON);

        return result;
    }

    public static String startPlayerOpt(Context context, int playlistId)
    {
        // -1 asks for a fresh lookup; addItemToPlaylist passes the id it already found, so no
        // extra request is made there.
        playlistId = (playlistId == -1)? getPlaylistId(context): playlistId;

        String JSON = "{\"jsonrpc\": \"2.0\", \"method\": \"Player.Open\", "

                + "\"params\":{\"item\":{\"playlistid\":" + playlistId + ", "
                + "\"position\" : 0}}, \"id\": 1}";

        String result = callApi(context, JSON);

        return result;
    }

    /**
     * Integer codes that XbmcRCP reads from its first argument; it dispatches only 0 to 5, and the
     * rest fall to its default case.
     */
    public static final class methods {
        public static final int PlayTrack = 0;
        public static final int PlayToggle = 1;
        public static final int ClearPlaylist = 2;
        public static final int Seek = 3;
        public static final int SetVolume = 4;
        public static final int GetVolume = 5;
        public static final int GetPosition = 6;
        public static final int Stop = 7;
        public static final int GetStatus = 8;
        public static final int GetMediaInfo = 9;
    }

    /**
     * JSON-RPC method names, each of which doAction sends with only a playerid parameter.
     */
    public static final class actions {
        public static final String PlayPause = "Player.PlayPause";
        public static final String Stop = "Player.Stop";
        public static final String GoNext = "Player.GoNext";
        public static final String GoPrevious = "Player.GoPrevious";
        public static final String Volume = "Application.SetVolume";
    }
}
