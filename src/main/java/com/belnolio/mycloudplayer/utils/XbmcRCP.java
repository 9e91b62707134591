/*
 * Runs one XbmcHelper command on a background thread, chosen by the integer code in the first
 * argument, and passes the reply to the listener on the UI thread. PlayTrack reads a track id and
 * a token from the next two arguments. Seek reads a position from the second argument, and
 * SetVolume reads a volume from it.
 */
package com.belnolio.mycloudplayer.utils;

import android.content.Context;
import android.os.AsyncTask;

/**
 * 0 - PlayTrack; 1 - PlayToggle; 2 - ClearPlaylist; 3 - Seek; 4 - SetVolume; 5 - GetVolume
 */
public class XbmcRCP extends AsyncTask<String, Void, String>
{
    public final XBMCTaskListener<Boolean, String, Integer> callback;
    /**
     * Stays -1 when the command is skipped, so the listener can tell that no code was read.
     */
    public int method = -1;
    public final Context context;

    public XbmcRCP(XBMCTaskListener<Boolean, String, Integer> caller, Context context)
    {
        this.callback = caller;
        this.context = context;
    }

    @Override
    public String doInBackground(String... t)
    {
        // With remote control disabled or no IP set, nothing is sent and the listener gets true,
        // null and -1.
        if (XbmcHelper.enabled && XbmcHelper.IP.length() != 0)
        {
            this.method = Integer.parseInt(t[0]);

            switch(method)
            {
                case XbmcHelper.methods.PlayTrack: //Play selected
                    return XbmcHelper.playTrack(context, t[1], t[2]);

                case XbmcHelper.methods.PlayToggle: //Play toggle
                    return XbmcHelper.doAction(context, XbmcHelper.actions.PlayPause);

                case XbmcHelper.methods.ClearPlaylist:  //Playlist clear
                    return XbmcHelper.clearPlaylist(context);

                case XbmcHelper.methods.Seek:  //Seek
                    return XbmcHelper.seekTo(context, Integer.parseInt(t[1]));

                case XbmcHelper.methods.GetVolume: //getVolume
                    return XbmcHelper.getVolume(context);

                case XbmcHelper.methods.SetVolume: //Volume
                    return XbmcHelper.setVolume(context, t[1]);

                // Codes 6 to 9 from XbmcHelper.methods, such as Stop, land here and are reported
                // as failure.
                default: return null;
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(String result)
    {
        // The flag is true only for a null reply. callApi turns a failed request into "", which is
        // not null, so that case is reported with false.
        this.callback.onXBMCCallBack(result == null, result, this.method);
        super.onPostExecute(result);
    }
}
