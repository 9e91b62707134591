/*
 * Off the UI thread, adds the track to favorites through Sc if Luser's favorites lack its id, or
 * removes it if they contain it, then reports to the listener on the UI thread.
 */
package com.belnolio.mycloudplayer.utils;

import android.os.AsyncTask;

/**
 * Adds or removes a track from the user's favorites.
 * Args: String trackId
 */
public class ToggleFavoriteAsync extends AsyncTask<String, Void, String>
{
    public Boolean success = false;
    public Boolean addFav = false;
    public String trackId;

    public final AsyncTaskListener<Boolean, String> callback;

    public ToggleFavoriteAsync(AsyncTaskListener<Boolean, String> caller)
    {
        this.callback = caller;
    }

    @Override
    public String doInBackground(String... t)
    {
        trackId = t[0];
        // With no favorites list, returns before any request, so the callback reports failure with
        // addFav still false.
        if (Luser.getFavorites() == null) return "";
        addFav = !Luser.getFavorites().contains(trackId);

        try
        {
            if (Sc.toggleFavorite(trackId, addFav))
            {
                success = true;
            }
        }
        catch (Exception e) { }

        return "0";
    }

    @Override
    public void onPostExecute(String result) {
        // The first argument is true on failure; adding track 42 successfully sends false and
        // "f:42:true".
        this.callback.onCallBack(!this.success, "f:"+trackId+":"+addFav);
    }
}
