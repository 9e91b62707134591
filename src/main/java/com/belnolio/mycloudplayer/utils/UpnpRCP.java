/*
 * Runs one UPnP control command per execute call on a background thread, against the shared
 * controller in mcpVars.uPnpMc. The command code comes from params[0] and, where needed, the
 * argument from params[1]. The controller's return value is turned into a string and passed to the
 * listener with an error flag and the command code. formatTimeFromMs turns a seek offset in
 * milliseconds into the time string the controller's seek takes.
 */
package com.belnolio.mycloudplayer.utils;

import android.os.AsyncTask;

import org.json.JSONObject;

public class UpnpRCP extends AsyncTask<String, Void, String> {

    private final UpnpActionListener<Boolean, String, Integer> callback;
    /**
     * Stays -1 when no controller is set, so the listener can tell that no command ran.
     */
    int method = -1;

    /**
     * Splits milliseconds into hours, minutes and seconds and drops the remainder below one
     * second. For example, 3723500 gives 1 h, 2 min and 3 s, which is "01:02:03". Negative input
     * becomes "00:00:00".
     */
    public static String formatTimeFromMs(long ms) {
        String formattedTime = "00:00:00";

        if (ms < 0) {
            ms = 0;
        }

        long remaining = ms;
        int hours = (int) (remaining / 3600000);

        remaining = remaining % 3600000;
        int mins = (int) (remaining / 60000);
        remaining = remaining % 60000;
        int secs = (int) (remaining / 1000);

        // Format string output
        StringBuilder timeStr = new StringBuilder();

        // Hours are padded to at least two digits but never capped, so 100 hours prints as
        // "100:00:00".
        if (hours >= 10) {
            timeStr.append(hours).append(":");
        } else {
            timeStr.append("0").append(hours).append(":");
        }

        if (mins < 10) {
            timeStr.append("0").append(mins);
        } else {
            timeStr.append(mins);
        }

        timeStr.append(":");

        if (secs < 10) {
            timeStr.append("0").append(secs);
        } else {
            timeStr.append(secs);
        }

        formattedTime = timeStr.toString();

        return formattedTime;
    }


    public UpnpRCP(final UpnpActionListener<Boolean, String, Integer> callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String[] params) {

        String result = null;

        if (mcpVars.uPnpMc != null) {
            // params[0] must be a decimal integer, or parseInt throws and the task ends.
            method = Integer.parseInt(params[0]);
            switch (Integer.parseInt(params[0])) {
                case 0:
                    // Only case 0 catches failures, turning them into a null result that is
                    // reported as an error; in other cases an exception ends the task.
                    try {
                        // Concatenating with "" turns any return value into text, so a null return
                        // becomes the string "null" and is not reported as an error.
                        result = "" + mcpVars.uPnpMc.play(new JSONObject(params[1]));
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = null;

                    }
                    break;
                case 1:
                    // This toggles on the shared isPlaying flag. The flag is only read here, so it
                    // must be kept current elsewhere.
                    if (mcpVars.isPlaying) {
                        result = "" + mcpVars.uPnpMc.pause();
                    } else {
                        result = "" + mcpVars.uPnpMc.play();
                    }
                    break;
                case 3:
                    // params[1] is a position in milliseconds, parsed as an int before it is
                    // converted to H:MM:SS.
                    result = "" + mcpVars.uPnpMc.seek(formatTimeFromMs(Integer.parseInt(params[1])));
                    break;
                case 4:
                    result = "" + mcpVars.uPnpMc.setVolume(Integer.parseInt(params[1]));
                    break;
                case 5:
                    result = "" + mcpVars.uPnpMc.getVolume();
                    break;
                case 6:
                    result = "" + mcpVars.uPnpMc.getPosition();
                    break;
                case 7:
                    result = "" + mcpVars.uPnpMc.stopMine();
                    break;
                case 8:
                    result = "" + mcpVars.uPnpMc.getStatus();
                    break;
                case 9:
                    result = "" + mcpVars.uPnpMc.getMediaInfo();
                    break;

            }
        }


        return result;
    }

    @Override
    protected void onPostExecute(final String result) {
        // A null result, meaning no controller, no matching case or a failed play, is the only
        // error signal.
        callback.onUpnpActionCallBack(result == null, result, method);
        super.onPostExecute(result);
    }

}
