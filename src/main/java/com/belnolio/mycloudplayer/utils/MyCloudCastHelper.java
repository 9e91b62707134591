/*
 * Builds intents that hand a track to other components. pushTo opens an activity in a separate
 * package and passes a reduced JSON copy of the track. The other methods start a service in this
 * app's own package, choosing the action string for start, play, pause or seek and passing title,
 * URL, duration or position as extras. Every URL sent comes from Sc.getStreamMp3Url.
 */
package com.belnolio.mycloudplayer.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCloudCastHelper {
    /**
     * Uses an explicit component and one "track" extra holding JSON text. optString and optInt
     * fill missing keys with "" and 0. If building the copy throws, the whole original track is
     * sent instead. Request code 100 is the code the calling activity receives back in
     * onActivityResult.
     */
    public static void pushTo(Activity activity, JSONObject track) {
        Intent shareIntent = new Intent();
        shareIntent.setComponent(new ComponentName("com.belnolio.mycloudcast", "com.belnolio.mycloudcast.MainActivity"));

        shareIntent.setType("text/plain");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", track.optString("title"));
            jsonObject.put("user", track.optJSONObject("user"));
            jsonObject.put("duration", track.optInt("duration", 0));
            jsonObject.put("permalink_url", track.optString("permalink_url"));
            jsonObject.put("artwork_url", track.optString("artwork_url"));
            jsonObject.put("waveform_url", track.optString("waveform_url"));
            jsonObject.put("stream_url", Sc.getStreamMp3Url(track));
            shareIntent.putExtra("track", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            shareIntent.putExtra("track", track.toString());
        }

        Utils.l(track.optString("stream_url") + "?client_idYOUR_CLIENT_ID");
        activity.startActivityForResult(shareIntent, 100);
    }

    /**
     * Sends the same start action as castTrack, but with an empty title and a duration of 0.
     */
    public static void pushToPro(Context context, JSONObject track) {
        Intent i = new Intent("com.belnolio.dlna.action.START");
        i.putExtra("title", "");
        i.putExtra("url", Sc.getStreamMp3Url(track));
        i.putExtra("duration", 0);
        i.setPackage(context.getPackageName());
        Utils.l(Sc.getStreamMp3Url(track));
        context.startService(i);
    }
    /**
     * Expects the track to have a "user" object; without one, optJSONObject returns null and the
     * chained optString call throws.
     */
    public static void castTrack(Context context, JSONObject track) {
        castTrack(context, track.optJSONObject("user").optString("username"), track.optString("title"), track.optInt("duration"), Sc.getStreamMp3Url(track));
    }

    /**
     * The title extra joins both names; for example, title "Song" and artist "Band" give "Song by
     * Band".
     */
    public static void castTrack(Context context, String artist, String title, Integer duration, String url) {
        Utils.l("castStart");
        Intent i = new Intent("com.belnolio.dlna.action.START");
        i.putExtra("title", title + " by " + artist);
        i.putExtra("url", url);
        i.putExtra("duration", duration);
        i.setPackage(context.getPackageName());
        context.startService(i);
    }

    public static void castPlayToggle(Context context, boolean shouldPlay) {
        Utils.l("castPlayToggle");
        Intent i = new Intent(shouldPlay ? "com.belnolio.dlna.action.PLAY" : "com.belnolio.dlna.action.PAUSE");
        i.setPackage(context.getPackageName());
        context.startService(i);
    }

    /**
     * The position extra is the seek target in milliseconds.
     */
    public static void castSeek(Context context, int msec) {
        Utils.l("castSeek");
        Intent i = new Intent("com.belnolio.dlna.action.SEEK");
        i.putExtra("position", msec);
        i.setPackage(context.getPackageName());
        context.startService(i);
    }
}
