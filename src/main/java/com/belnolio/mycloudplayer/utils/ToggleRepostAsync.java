/*
 * Off the UI thread, reposts the track if Luser's reposts lack its id, or removes the repost if
 * they contain it, then reports to the listener on the UI thread.
 */
package com.belnolio.mycloudplayer.utils;

import android.os.AsyncTask;

/**
 * Adds or removes a repost of a track.
 * Args: String trackId
 */
public class ToggleRepostAsync extends AsyncTask<String, Void, String>
{
    public Boolean isAdd = false;
    public Boolean success = false;
    public String trackId;

    public final AsyncTaskListener<Boolean, String> callback;

    public ToggleRepostAsync(AsyncTaskListener<Boolean, String> caller)
    {
        this.callback = caller;
    }

    @Override
    public String doInBackground(String... t)
    {
        trackId = t[0];
        isAdd = !Luser.getReposts().contains(trackId);

        // success holds Sc.repostTrack's own result; the returned "0" is not read by
        // onPostExecute.
        success = Sc.repostTrack(trackId, isAdd);

        return "0";
    }

    @Override
    public void onPostExecute(String result) {
        // Same shape as the favorites toggle, with an "r" prefix; a failed removal of track 42
        // sends true and "r:42:false".
        this.callback.onCallBack(!this.success, "r:"+trackId+":"+isAdd);
    }
}
