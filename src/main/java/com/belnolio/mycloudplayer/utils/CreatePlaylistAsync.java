/*
 * Toggles a track's favorite on a background thread. The new state is the opposite of whether
 * Luser's favorites hold the id, Sc.toggleFavorite applies it, and the listener receives the
 * outcome on the main thread.
 */
package com.belnolio.mycloudplayer.utils;

import android.os.AsyncTask;

public class CreatePlaylistAsync extends AsyncTask<String, Void, String> {

	public String trackId;
	public Boolean success = false;
	public Boolean favorite;
	public AsyncTaskListener<Boolean, String> listener;

	@Override
	public String doInBackground(String... params) {
		trackId = params[0];
		favorite = !Luser.getFavorites().contains(trackId);
		try {
			Boolean response = Sc.toggleFavorite(trackId, favorite);
			if (response)
				success = true;
		} catch (Exception ex) {

		}
		return "0";
	}

	@Override
	public void onPostExecute(String result) {
		// The first argument is true on failure; the action string reads, for example,
		// "f:123:true" for an add.
		listener.onCallBack(!success, "f:" + trackId + ":" + favorite);

	}
}
