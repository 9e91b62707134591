/*
 * Runs one DLNA remote-control command off the main thread through the shared mcpVars.uPnpMc
 * controller and reports the outcome to a DlnaTaskListener. params[0] is a numeric command code
 * and params[1] is its argument. The result comes back as a string, or as null on failure,
 * together with the code.
 */
package com.belnolio.mycloudplayer.utils;

import android.os.AsyncTask;

import org.json.JSONObject;

public class DlnaRCP extends AsyncTask<String, Void, String> {
	public final DlnaTaskListener<Boolean, String, Integer> callback;
	/**
	 * Stays -1 when no controller exists, because the early return comes before parsing; the
	 * callback then receives -1.
	 */
	public int method = -1;

	public DlnaRCP(DlnaTaskListener<Boolean, String, Integer> callback) {
		this.callback = callback;
	}

	/**
	 * Formats milliseconds as HH:MM:SS, with negative values clamped to 0. For example, 3725000 ms
	 * gives 1 h, the 125000 left gives 2 min and the 5000 left gives 5 s, so the result is
	 * "01:02:05".
	 */
	public static String formatTimeFromMs(long time) {

		if (time < 0) {
			time = 0;
		}
		int hours = (int) (time / 3600000);
		long remainder = time % 3600000;
		int minutes = (int) remainder / 60000;
		remainder = remainder % 60000;
		int seconds = (int) (remainder / 1000);

		String displayHours = "0";
		String displayMinutes = "0";
		String displaySeconds = "0";

		if (hours >= 10) {
			displayHours = hours + "";
		} else {
			displayHours = "0" + hours;
		}
		displayHours += ":";
		if (minutes < 10) {
			displayMinutes = new StringBuilder("0").append(minutes).toString();
		} else {
			displayMinutes = new StringBuilder("").append(minutes).toString();
		}
		displayMinutes += ":";
		if (seconds < 10) {
			displaySeconds = new StringBuilder("0").append(seconds).toString();
		} else {
			displaySeconds = new StringBuilder("").append(seconds).toString();
		}

		return new StringBuilder().append(displayHours)
				.append(displayMinutes).append(displaySeconds).toString();
	}

	@Override
	public String doInBackground(String... params) {
		if (mcpVars.uPnpMc == null)
			return null;
		method = Integer.parseInt(params[0]);
		// Codes: 0 plays the JSON item, 1 toggles pause or play by isPlaying, 3 seeks, 4 sets the
		// volume, and 5 to 9 query the renderer. Code 2 or any unlisted code yields null.
		switch (Integer.parseInt(params[0])) {
		case 0:
			try {
				return "" + mcpVars.uPnpMc.play(new JSONObject(params[1]));
			} catch (Exception ex) {
				ex.printStackTrace();
				// On failure this returns null, so the callback's null check flags it.
				return null;
			}
		case 1:
			if (mcpVars.isPlaying) {
				return ""
						+ mcpVars.uPnpMc.pause();
			} else {
				return ""
                        + mcpVars.uPnpMc.play();
			}
		case 3:
			int msTime = Integer.parseInt(params[1]);
			String time = formatTimeFromMs(msTime);
			return ""+mcpVars.uPnpMc.seek(time);
		case 4:
			return ""+mcpVars.uPnpMc.setVolume(Integer.parseInt(params[1]));
		case 5:
			return ""+mcpVars.uPnpMc.getVolume();
		case 6:
			return ""+mcpVars.uPnpMc.getPosition();
		case 7:
			return ""+mcpVars.uPnpMc.stopMine();
		case 8:
			return ""+mcpVars.uPnpMc.getStatus();
		case 9:
			return ""+mcpVars.uPnpMc.getMediaInfo();
		}
		return null;

	}

	@Override
	public void onPostExecute(String result) {
		// method echoes the command code, so a single listener can tell which command a reply
		// belongs to.
		callback.onDlnaActionCallBack(result == null, result, method);
		super.onPostExecute(result);
	}
}
