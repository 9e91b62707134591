/*
 * Hands a track, given as a JSON object, to a playback target. pushToPro starts a service in this
 * app's own package with the MP3 stream URL from Sc.getStreamMp3Url. pushTo opens an activity of
 * another app with a trimmed JSON copy of the track. The JSON overload of castTrack unpacks user
 * name, title, duration and stream URL and forwards them to the field-based overload.
 */
package com.belnolio.mycloudplayer.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class UpnpHelper {
    public static void castTrack(final Context context, final String username, final String title, final Integer duration,
                                 final String track_url) {
    }


    public static void castTrack(final Context context, final JSONObject track) {
        castTrack(
                context,
                track.optJSONObject("user").optString("username"),
                track.optString("title"),
                track.optInt("duration"),
                Sc.getStreamMp3Url(track)
        );
    }

    public static void castPlayToggle(final Context context, final boolean isPlying) {
    }


    public static void castSeek(final Context context, final int position) {
    }

    public static void pushToPro(final Context context, final JSONObject track) {
        final Intent svc = new Intent("com.belnolio.upnp.action.START");
        svc.putExtra("title", "");
        svc.putExtra("url", Sc.getStreamMp3Url(track));
        svc.putExtra("duration", 0);

        // Limiting the intent to this app's own package means only a service declared by this app
        // can receive the START action.
        svc.setPackage(context.getPackageName());
        Utils.l(Sc.getStreamMp3Url(track));
        context.startService(svc);
    }

    public static void pushTo(final Activity activity, final JSONObject track) {

        Intent push = new Intent();
        // An explicit component means the intent is delivered only to that activity and is not
        // resolved by action.
        push.setComponent(new ComponentName("com.belnolio.mycloudcast", "com.belnolio.mycloudcast.MainActivity"));
        push.setType("text/plain");

        try {
            // Only the fields a receiver needs are copied, and the stream URL is replaced by the
            // resolved MP3 URL.
            JSONObject info = new JSONObject();
            info.put("title", track.optString("title"));
            info.put("user", track.optJSONObject("user"));
            info.put("duration", track.optInt("duration", 0));
            info.put("permalink_url", track.optString("permalink_url"));
            info.put("artwork_url", track.optString("artwork_url"));
            info.put("waveform_url", track.optString("waveform_url"));
            info.put("stream_url", Sc.getStreamMp3Url(track));
            push.putExtra("track", info.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // If building the trimmed copy fails, the receiver still gets the whole original track
            // JSON under the same key.
            push.putExtra("track", track.toString());
        }


        Utils.l(track.optString("stream_url") + "?client_id" + Sc.SCKey);
        // The receiving activity's answer comes back to the caller's onActivityResult with request
        // code 100.
        activity.startActivityForResult(push, 100);
    }
}
