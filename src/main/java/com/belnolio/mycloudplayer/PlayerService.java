/*
 * Runs a media session that claims media-button and transport-control handling, starts paused with
 * fixed metadata and the launcher icon as art, requests music audio focus and then activates the
 * session. Each start command flips the session's state between playing and paused, always at
 * position 0, with speed 1.0 only when playing. The service itself plays no audio. The session is
 * created in onCreate and released in onDestroy, so onStartCommand relies on onCreate having run
 * first. Binding is refused, since onBind returns null.
 */
package com.belnolio.mycloudplayer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public class PlayerService extends Service
{
  public MediaSessionCompat mediaSession;

  @Override public void onCreate()
  {
    super.onCreate();

    // Media buttons are routed to the MyCloudPlayerSvc component and not to this class.
    ComponentName componentName = new ComponentName(getPackageName(), MyCloudPlayerSvc.class.getName());

    mediaSession = new MediaSessionCompat(this, "PlayerService", componentName, null);
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

    mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0, 0).setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE).build());

    mediaSession.setMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Test Artist")
        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Test Album")
        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Test Track Name")
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 10000L)
        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(),
            R.mipmap.ic_launcher))
        .build());

    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener()
    {
      // Focus changes are ignored, so losing focus does not change the session state.
      @Override public void onAudioFocusChange(int i)
      {
      }
    }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    mediaSession.setActive(true);
  }

  @Override public void onDestroy()
  {
    super.onDestroy();
    mediaSession.release();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The state is read back through the session's controller. onCreate always sets a state first,
    // so there is a value to read.
    int state = mediaSession.getController().getPlaybackState().getState();
    if (state == PlaybackStateCompat.STATE_PLAYING)
    {
      mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0, 0).setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE).build());
    }
    else
    {
      mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING,
          0, 1.0f)
          .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
          .build());
    }

    // The start mode is left to the Service default.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override public IBinder onBind(Intent intent)
  {
    return null;
  }
}
