/*
 * Cast media-channel result callback that reads whether the status succeeded but ignores that
 * value, so a command's outcome triggers no further action.
 */
package com.belnolio.mycloudplayer.utils;

import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.ResultCallback;

public final class MediaChannelResultCallback implements
		ResultCallback<RemoteMediaPlayer.MediaChannelResult> {

	@Override
	public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
		result.getStatus().isSuccess();
	}

}
