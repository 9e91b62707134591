/*
 * Fetches one URL on a background thread through Utils.getUrl and passes the response text to the
 * listener on the UI thread, together with a flag that is true when the fetch threw. The URL comes
 * from the constructor; the strings passed to execute are ignored.
 */
package com.belnolio.mycloudplayer.utils;

import android.os.AsyncTask;

public class CallApi extends AsyncTask<String, Void, String> {
    private final AsyncTaskListener <
            Boolean,                //Error
            String                 // Message

            > callback;
    private final String URL;
    private boolean responseError  = false;

    public CallApi(final AsyncTaskListener<Boolean, String> callback, String URL) {
        this.callback = callback;
        this.URL = URL;
    }

    @Override
    protected String doInBackground(String[] params) {
        String result = "";

        try {
            result = Utils.getUrl(URL);

        } catch (Exception e) {
            // The result stays the empty string in this case, so the listener receives true with
            // an empty message.
            responseError = true;
            e.printStackTrace();
        }

        return result;
    }


    @Override
    protected void onPostExecute(final String result) {
        callback.onCallBack(
                responseError,
                result

        );

        super.onPostExecute(result);
    }
}
