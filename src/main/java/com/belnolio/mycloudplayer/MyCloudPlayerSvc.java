/*
 * Runs music playback as an Android background service. Start-command intents carry actions such
 * as play, pause, skip, shuffle, sleep timer and Bluetooth events, and each one drives either the
 * local MediaPlayer or a remote target: Cast, the XbmcRCP tasks or the DlnaRCP tasks. For local
 * playback the code picks a source (a cached file, the caching proxy, a resolved redirect or
 * joined HLS segments), prepares it asynchronously and starts it from the prepared callback. A
 * one-second handler loop then tracks position, applies equalizer changes, logs plays and tops up
 * station queues. Most shared state is in static mcpVars fields and the "MyCloudPlayer"
 * preferences, and state changes are sent out through a reused broadcast intent, the notification,
 * the remote-control client and the home-screen widgets.
 */
package com.belnolio.mycloudplayer;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.media.MediaRouter;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.belnolio.mycloudplayer.dlna.DlnaMediaController;
import com.belnolio.mycloudplayer.loaders.TrackLoader;
import com.belnolio.mycloudplayer.utils.AsyncTaskListener;
import com.belnolio.mycloudplayer.utils.AudioFocusHelper;
import com.belnolio.mycloudplayer.utils.DlnaRCP;
import com.belnolio.mycloudplayer.utils.DlnaTaskListener;
import com.belnolio.mycloudplayer.utils.HttpCache;
import com.belnolio.mycloudplayer.utils.JsonUtils;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.MediaButtonHelper;
import com.belnolio.mycloudplayer.utils.MusicFocusable;
import com.belnolio.mycloudplayer.utils.MusicIntentReceiver;
import com.belnolio.mycloudplayer.utils.NotificationHelper;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.ToggleFavoriteAsync;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.XBMCTaskListener;
import com.belnolio.mycloudplayer.utils.XbmcHelper;
import com.belnolio.mycloudplayer.utils.XbmcRCP;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.webserver.SimpleWebServer;
import com.belnolio.mycloudplayer.widget.McpWidgetProvider;
import com.belnolio.mycloudplayer.widget.McpWidgetProviderAlt;
import com.belnolio.mycloudplayer.widget.McpWidgetProviderArt;
import com.belnolio.mycloudplayer.widget.MyWidgetService;
import com.belnolio.mycloudplayer.widget.RemoteControlClientCompat;
import com.belnolio.mycloudplayer.widget.RemoteControlHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is the player's own completion, seek and info listener. Through the three
 * task-listener interfaces it also receives results: onCallBack handles "f" results, and
 * onXBMCCallBack and onDlnaActionCallBack handle the remote-control tasks it starts with this as
 * the listener.
 */
public class MyCloudPlayerSvc extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MusicFocusable,
		AsyncTaskListener<Boolean, String>, XBMCTaskListener<Boolean, String, Integer>,
		DlnaTaskListener<Boolean, String, Integer> {
	/**
	 * onCreate builds the web server with the literal 8765 while every URL given to remote targets
	 * uses PORT, so the two values must stay equal.
	 */
	public final int PORT = 8765;
	public final int FM_START = 0;
	public final int FM_RESUME = 1;
	public final int FM_PAUSE = 2;
	public final int FM_COMPLETE = 3;

	public static final String EXTRA_CONNECTED_CAST = "com.belnolio.mycloudplayer.action.CAST_NAME";
	public static final String ACTION_START_CASTCONSUMER = "com.belnolio.mycloudplayer.action.START_CASTCONSUMER";

	/**
	 * These action strings are matched in onStartCommand's switch; UpdateSingleWidget also puts
	 * several of them on the pending intents it sends to the widget providers.
	 */
	public static final String ACTION_TOGGLE_PLAYBACK_FG = "com.belnolio.mycloudplayer.action.TOGGLE_PLAYBACK_FG";

	public static final String ACTION_PLAY = "com.belnolio.mycloudplayer.action.PLAY";
	public static final String ACTION_START = "com.belnolio.mycloudplayer.action.START";
	public static final String ACTION_PAUSE = "com.belnolio.mycloudplayer.action.PAUSE";
	public static final String ACTION_STOP = "com.belnolio.mycloudplayer.action.STOP";
	public static final String ACTION_UPDATE_WIDGET = "com.belnolio.mycloudplayer.action.UPDATE_WIDGET";
	public static final String ACTION_FAVORITE = "com.belnolio.mycloudplayer.action.FAVORITE";
	public static final String ACTION_SHUFFLE = "com.belnolio.mycloudplayer.action.SHUFFLE";
	public static final String ACTION_REWIND = "com.belnolio.mycloudplayer.action.REWIND";
	public static final String ACTION_PREV = "com.belnolio.mycloudplayer.action.PREV";
	public static final String ACTION_REPEAT = "com.belnolio.mycloudplayer.action.REPEAT";
	public static final String ACTION_SKIP = "com.belnolio.mycloudplayer.action.SKIP";
	public static final String ACTION_SET_TRACK_NO = "com.belnolio.mycloudplayer.action.SET_TRACK_NO";
	public static final String ACTION_OPEN_PLAYER = "com.belnolio.mycloudplayer.action.SET_OPEN_PLAYER";
	public static final String ACTION_TIMER = "com.belnolio.mycloudplayer.action.TIMER";
	public static final String ACTION_EXIT = "com.belnolio.mycloudplayer.action.EXIT";

	public static final String ACTION_BT_CONNECT = "com.belnolio.mycloudplayer.action.BT_CONNECTED";
	public static final String ACTION_BT_DISCONNECT = "com.belnolio.mycloudplayer.action.BT_DISCONNECTED";
	public static final String ACTION_VOLUME_UP = "com.belnolio.mycloudplayer.action.VOLUME_UP";
	public static final String ACTION_VOLUME_DOWN = "com.belnolio.mycloudplayer.action.VOLUME_DOWN";

	/**
	 * Action of seekIntent, the one Intent object reused for playstate, counter, mediamax,
	 * buffered, changebg, network, update and other extras. Because the object is reused, an extra
	 * stays set until something overwrites it, which is why almost every sender resets update,
	 * changebg and network before broadcasting.
	 */
	public static final String BROADCAST_ACTION = "com.belnolio.mycloudplayer.action.seekprogress";
	/**
	 * Action of bufferIntent, whose "buffering" extra is "1" while a source prepares, "0" once it
	 * is ready or has failed, and "2" when the service is torn down.
	 */
	public static final String BROADCAST_BUFFER = "com.belnolio.mycloudplayer.action.broadcastbuffer";

	public MediaPlayer mediaPlayer = null;

	public AudioManager mAudioManager = null;
	public NotificationHelper mNotificationHelper = null;
	public PowerManager.WakeLock wakeLock;
	public WifiManager.WifiLock mWifiLock;
	/**
	 * True when the current track plays from a complete local copy: a file, a fully cached proxy
	 * stream, or 100 percent buffered. LogMediaPosition pauses for lost connectivity only while
	 * this is false.
	 */
	public static boolean trackCached = false;
	public MediaSessionCompat mediaSession;
	/** Held here, as the image library keeps only a weak reference to a target. */
	private Target artworkTarget;
	public MediaSessionCompat mSession;
	public MediaControllerCompat mController;

	public VideoCastConsumer mCastConsumer;

	/**
	 * Gain used while another app holds audio focus but allows ducking: one tenth of full volume
	 * on both channels.
	 */
	public static final float DUCK_VOLUME = 0.1f;
	/**
	 * iVolume runs on the integer scale 0..100, while MediaPlayer.setVolume takes a float gain in
	 * 0.0..1.0; updateVolume converts between the two.
	 */
	public static final int INT_VOLUME_MAX = 100;
	public static final int INT_VOLUME_MIN = 0;
	public static final float FLOAT_VOLUME_MAX = 1.0f;
	public static final float FLOAT_VOLUME_MIN = 0.0f;
	enum AudioFocus {
		NoFocusNoDuck, // we don't have audio focus, and can't duck
		NoFocusCanDuck, // we don't have focus, but can duck
		Focused // we have full audio focus
	}
	/**
	 * Starts without focus; tryToGetAudioFocus sets Focused only when the request succeeds, and
	 * the focus callbacks change it after that.
	 */
	public AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

	public VideoCastManager mCastManager;
	public FileInputStream fileInputStream;
	public RandomAccessFile raf;
	public ComponentName mMediaButtonReceiverComponent;
	public RemoteControlClientCompat mRemoteControlClientCompat;
	
	public Intent bufferIntent, seekIntent;
	/**
	 * Sleep-timer fade level on the 0..100 scale. playAudioLocal resets it to 100 only while focus
	 * is held, and each timer run lowers it by one through updateVolume.
	 */
	public int iVolume = 100;

	public Timer timer;
	public MyTimerTask myTimerTask;
	public SimpleWebServer server;
	public String formatedIpAddress;

	public AsyncHttpClient client;

	/**
	 * Both values are in milliseconds and are refreshed by LogMediaPosition. onCompletion and
	 * scrobbleCompleteCurrentTrack compare them to test whether more than half the track was
	 * heard.
	 */
	public int mediaPosition;
	public int mediaMax;
	/**
	 * Station refreshes already requested for the current track: 0 for none, 1 after the halfway
	 * refresh, 2 after the final-ten-seconds refresh. playAudioLocal resets it for each new track.
	 */
	public int loadStationTracksStatus = 0;
	/**
	 * Last buffering percent reported by the player, or 100 when the caching proxy already holds
	 * the whole stream.
	 */
	public int percentBuffered = 0;

	public JSONObject currentTrack;
	public GoogleApiClient mGoogleApiClient;
	public JSONObject appIndexListenTrack;

	public long s_date = System.currentTimeMillis();

	public Equalizer mEqualizer;
	public BassBoost mBassBoost;

	public boolean isNextPreparing = false;
	public boolean isDataSourceSet = false;

	/**
	 * Both listeners forward to onMyError with a player tag of 1 or 2. setPlayerListeners installs
	 * onError1, and onMyError branches only on what and extra, not on the tag.
	 */
	public final MediaPlayer.OnErrorListener onError1 = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return onMyError(1, what, extra, mp);
		}
	};

	public final MediaPlayer.OnErrorListener onError2 = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return onMyError(2, what, extra, mp);
		}
	};

	public MyCloudPlayerSvc() {
	}

	/**
	 * Binding is refused, so clients control the service only with startService intents, which
	 * onStartCommand handles.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mNotificationHelper = new NotificationHelper(this);
		mediaPlayer = new MediaPlayer();
		
		// The session id is kept in mcpVars so applyEQ can attach Equalizer and BassBoost to this
		// session, and so onMyError can give a rebuilt player the same session.
		mcpVars.audioSessionID = mediaPlayer.getAudioSessionId();
		Context applicationContext = getApplicationContext();
		WifiManager wm = (WifiManager)applicationContext.getSystemService(Context.WIFI_SERVICE);
		// The full Wi-Fi lock is acquired while network streams play and released on pause, on
		// local-file playback and on stop.
		mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,"mylock");

		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Remote playback acquires this partial wake lock with a timeout (track length plus two
		// seconds), so it releases itself even if nothing else releases it.
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
		
		SharedPreferences settings = getSharedPreferences("MyCloudPlayer", 0);
		Utils.getEQPreset(settings);
		bufferIntent = new Intent(BROADCAST_BUFFER);
		seekIntent = new Intent(BROADCAST_ACTION);

		// Listeners attached here survive reset(); only the replacement player built in onMyError
		// needs setPlayerListeners called again.
		setPlayerListeners();
		mediaPlayer.reset();
		mediaPlayer.setWakeMode(getApplicationContext(),
				PowerManager.PARTIAL_WAKE_LOCK);
		
		// The helper reports focus changes back through onGainedAudioFocus and onLostAudioFocus.
		mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
		
		IntentFilter headSetIntentFilter = new IntentFilter(
				Intent.ACTION_HEADSET_PLUG);
		headSetIntentFilter
				.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// Headset plug and becoming-noisy events both go to headsetReceiver; onDestroy unregisters
		// it.
		registerReceiver(headsetReceiver, headSetIntentFilter);

		IntentFilter networkIntentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, networkIntentFilter);

		registerMediaButtonReceiver();
		
		// Without this client, gAppIndexListenTrack returns early, so app indexing stays off
		// whenever enableGPS is false.
		if (mcpVars.enableGPS(this)) {
		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
		}

		try {
			// The file server lets Cast and DLNA receivers fetch local files. playAudioRemote
			// starts it only for non-http tracks, and local playback or http playback stops it
			// again.
			server = new SimpleWebServer(8765);
			WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ip = wifiInfo.getIpAddress();

			// WifiInfo.getIpAddress packs the IPv4 address with the first dotted field in the
			// lowest byte. The shifts therefore print the bytes from lowest to highest, which
			// gives the usual dotted order.
			formatedIpAddress = String.format(Locale.getDefault(), "%d.%d.%d.%d",
				        (ip & 0xff),
				        (ip >> 8 & 0xff),
				        (ip >> 16 & 0xff),
				        (ip >> 24 & 0xff));
			String serverUrl = "http://" + formatedIpAddress + ":" + PORT;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void initMediaSession() {
	}
	private void initSession() {
		
	}
	private void onStartCommand2(Intent intent, int flags, int startId) {
	}
	/**
	 * Pre-fetches the 500-pixel artwork of an http track into the image cache, so a later load of
	 * the same URL is served from cache. A null track or a local track does nothing.
	 */
	private void prepareNextTrackImages(JSONObject track) {
		if (track == null) {
			return;
		}
		String url = Sc.getStreamMp3Url(track);
		if (url.startsWith("http")) {
			try {
				Picasso.with(this).load(Sc.GetArtworkUrl(track, "t500x500"))
						.fetch();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts an idle or paused player and refreshes the UI and notification; if the player is
	 * already playing, nothing happens. It is called after preparation, after a seek, on headset
	 * reconnect and for the PLAY action.
	 */
	private void playMedia() {
		long etime = System.currentTimeMillis();
		Utils.l("prepareStartEnd:" + (etime - prepareStart));
		try {
			if (!mediaPlayer.isPlaying()) {
				try {
					if (currentTrack == null || !currentTrack.has("title")) {
						currentTrack = mcpVars.getCurrentTrack();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				SharedPreferences settings = getSharedPreferences("MyCloudPlayer", 0);
				// The start position comes from preferences rather than memory, so a position
				// written by setSettings or by updateSeekPos while paused wins. For example, if
				// the seekbar saved 60000, playback starts at one minute.
				int currentPosition = settings.getInt("currentTrackPosition", 0);
                mcpVars.currentTrackPosition =  currentPosition;
				mcpVars.isPlaying = true;
                // The seek must come before start so the first audible sample is at the resume
                // point and not at zero.
                mediaPlayer.seekTo(mcpVars.currentTrackPosition);
				mediaPlayer.start();
				// Full volume is restored only while focus is held; when ducked or unfocused the
				// current lower gain is kept.
				if (mAudioFocus == AudioFocus.Focused) {
					mediaPlayer.setVolume(1f, 1f);
				}
				if (Sc.getStreamMp3Url(currentTrack).startsWith("http") && !mWifiLock.isHeld()) {
					mWifiLock.acquire();
                }
				// Marks that playback has started at least once; headsetReceiver only auto-resumes
				// once this is no longer -1.
				headsetSwitchInit = 1;
                // State 2 means playing and 3 means paused; a start that did not take reports 3.
                sendUIState(mediaPlayer.isPlaying() ? 2 : 3);
                initNotification();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toggles rather than only pausing. A playing player is paused and its position saved
	 * (scrobble state 2); a stopped one resumes from mcpVars.currentTrackPosition (scrobble state
	 * 1). If even the playing check throws, the method returns with nothing changed.
	 */
	private void pauseMedia(Boolean force) {
		boolean playing;
		try {
			if (currentTrack == null || !currentTrack.has("title")) {
				currentTrack = mcpVars.getCurrentTrack();
			}
			playing = mediaPlayer.isPlaying();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (playing) {
			try {
				// The duration is sent in whole seconds: a track whose "duration" is 215000 ms is
				// scrobbled as 215. A track without a user object throws here, and only the
				// scrobble is skipped.
				scrobbleTrack(currentTrack.optJSONObject("user").optString("username"), currentTrack.optString("title"), currentTrack.optInt("duration")/1000, 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// The position is captured before pause and written by setSettings, so playMedia
				// and headsetConnected can later resume at this exact point.
				mcpVars.currentTrackPosition = mediaPlayer.getCurrentPosition();
				setSettings();
				mediaPlayer.pause();
				mcpVars.isPlaying = false;
				// stopForeground(false) drops foreground status but keeps the notification, so it
				// stays visible and becomes dismissible while paused.
				stopForeground(false);
				sendUIState(3);
				updatePlayState();
				// Stopping the one-second loop stops progress broadcasts and station refreshes
				// while paused.
				handler.removeCallbacks(sendUpdatesToUI);
				if (mWifiLock.isHeld()) {
					mWifiLock.release();
				}
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				scrobbleTrack(currentTrack.optJSONObject("user").optString("username"), currentTrack.optString("title"), currentTrack.optInt("duration")/1000, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Resume seeks to the in-memory position first; onSeekComplete then finds the
				// player already playing and only sets the flag.
				mediaPlayer.seekTo(mcpVars.currentTrackPosition);
				mediaPlayer.start();
				tryToGetAudioFocus();
				mcpVars.isPlaying = true;
				sendUIState(2);
				updatePlayState();
				if (Sc.getStreamMp3Url(currentTrack).startsWith("http") && !mWifiLock.isHeld()) {
					mWifiLock.acquire();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The three buffer broadcasts differ only in the buffering value ("2" teardown, "1" preparing,
	 * "0" ready or failed). They also clear update and changebg on seekIntent, which they do not
	 * send, so the next seekIntent broadcast does not repeat a stale flag.
	 */
	private void resetButtonPlayStopBroadcast() {
    	bufferIntent.putExtra("buffering", "2");
		seekIntent.putExtra("update", 0);
		seekIntent.putExtra("changebg", 0);
		sendBroadcast(bufferIntent);
	}

	private void sendBufferingBroadcast() {
    	bufferIntent.putExtra("buffering", "1");
		seekIntent.putExtra("update", 0);
		seekIntent.putExtra("changebg", 0);
		sendBroadcast(bufferIntent);
	}

	private void sendBufferCompleteBroadcast() {
    	bufferIntent.putExtra("buffering", "0");
		seekIntent.putExtra("update", 0);
		seekIntent.putExtra("changebg", 0);
		sendBroadcast(bufferIntent);
	}

	/**
	 * changebg is always cleared here. btDevice carries a name only when btDeviceConnected passes
	 * one; every other caller sends an empty string.
	 */
	private void sendUIBroadcast(Intent seekIntent, String btDevice) {
		seekIntent.putExtra("changebg", 0);
		seekIntent.putExtra("btDevice", btDevice);
		sendBroadcast(seekIntent);
	}

	private void sendUIBroadcast(Intent seekIntent) {
		sendUIBroadcast(seekIntent, "");
	}
	
	private void sendUIState(int state) {
		sendUIState(state, 0);
	}
	
	/**
	 * playstate values sent across the code: 2 playing, 3 paused, 1 paused after a remote toggle,
	 * -1 on progress ticks, and raw Cast player states from the cast consumer. network is reset to
	 * 0 because networkReceiver sets it to 1 on the same shared intent.
	 */
	private void sendUIState(int state, int trackNo) {
		seekIntent.putExtra("playstate", state);
		seekIntent.putExtra("update", 0);
		seekIntent.putExtra("changebg", 0);
		seekIntent.putExtra("network", 0);
		sendUIBroadcast(seekIntent);
	}

	/**
	 * Persists the track index and position; apply() writes asynchronously, and playMedia reads
	 * the position back on the next start.
	 */
	private void setSettings() {
		SharedPreferences settings = getSharedPreferences("MyCloudPlayer", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("currentTrackNo", mcpVars.currentTrackNo);
		editor.putInt("currentTrackPosition", mcpVars.currentTrackPosition);
		editor.apply();
	}

	/**
	 * Entry point for playing the current queue slot from the start. It clears the artwork state,
	 * routes to playAudioRemote when Cast is connected, XbmcHelper is enabled or DLNA is
	 * connected, and otherwise to playAudioLocal. After that it loads the artwork, restarts the
	 * progress loop, counts an ad impression and sends scrobble state 0.
	 */
	private void playAudio() {
    mcpVars.trackStreamCurrent = 0;
    mcpVars.currentArtwork = null;
    mcpVars.currentArtworkBg = null;
	  	s_date = System.currentTimeMillis();
	  	Utils.l("update:play:" + (s_date - System.currentTimeMillis()));
		currentTrack = mcpVars.getCurrentTrack();
		// Storing the duration now lets LogMediaPosition use it as mediaMax before the player can
		// report its own duration.
		mcpVars.currentTrackDuration = currentTrack.optInt("duration");
      // With a null bitmap the background only changes for tracks that have a "type"; other tracks
      // change it once artTarget delivers the loaded image.
      updateMainActivityIfNeeded(null);
		if ((mCastManager != null && mCastManager.isConnected() || XbmcHelper.enabled || DlnaMediaController.isConnected)) {
			  playAudioRemote();
      } else {
			  playAudioLocal();
      }
		String imgUrl = Sc.GetArtworkUrl(currentTrack, "t500x500");
	    if (imgUrl != null && imgUrl.length() > 0) {
	        Picasso.with(this).load(imgUrl).into(artTarget);
	    }
	    
		// The loop is restarted even though preparation is still running; LogMediaPosition ignores
		// ticks until playback is flagged as playing.
		setupHandler();
		try {
		SharedPreferences settings = getSharedPreferences("MyCloudPlayer",0);
		mcpVars.incrementAdShowCounter(settings);
		// The ad counter is incremented first, so if a track without a user object throws here,
		// only the scrobble (and the app-indexing start it triggers) is skipped.
		scrobbleTrack(currentTrack.optJSONObject("user").optString("username"), currentTrack.optString("title"), currentTrack.optInt("duration")/1000, 0);
		} catch (Exception e) {}
  }

	/**
	 * Sends the current track to the active remote target. An http stream is handed over as a URL,
	 * and the local file server is stopped because the receiver fetches the stream itself. A local
	 * file is served by SimpleWebServer at formatedIpAddress:PORT. XBMC and DLNA stay in the
	 * buffering state until their callbacks confirm.
	 */
	private void playAudioRemote() {
		try {
         if (Sc.getStreamMp3Url(currentTrack).startsWith("http")) {
        	 if (server != null) {
        	 server.stop();
        	 }
        	 Utils.l("stopserver");
        	 if (!wakeLock.isHeld()) {
        		 // The wake lock is timed to the track: 215000 ms of audio holds it for 217000 ms,
        		 // after which it releases itself.
        		 wakeLock.acquire(currentTrack.optLong("duration") + 2000);
        	 }
        	 if (!mWifiLock.isHeld()) {
        		 mWifiLock.acquire();
        	 }
        	 if (XbmcHelper.enabled) {
 				// Command "0" carries the track id and the URL-encoded permalink. isPlaying stays
 				// false until onXBMCCallBack code 0 confirms that the remote started.
 				xbmcCall("0", currentTrack.optString("id"), URLEncoder.encode(currentTrack.optString("permalink_url"), "utf-8"));
 				XbmcHelper.startTrackTime = System.currentTimeMillis();
 				mcpVars.isPlaying = false;
                
 				sendBufferingBroadcast();
 				updateWidget(true);
        	 }
        	 else if (DlnaMediaController.isConnected) {
        		// The renderer receives the whole track JSON; onDlnaActionCallBack code 0 marks
        		// playback as started.
        		dlnaCall("0", currentTrack.toString());
        	 }
        	 else {
        	 
   			SharedPreferences settings = getSharedPreferences("MyCloudPlayer", 0);
   			String currentPos = "currentPos:" + settings.getInt("currentTrackPosition", 0);
        	 if (mCastManager.isConnected()) {
        	    // Cast resumes at the saved preference position. Host "" and port 0 are passed
        	    // because an http track needs no local server address.
        	    mCastManager.loadMedia(Utils.toMediaInfo(currentTrack, "", 0), true, settings.getInt("currentTrackPosition", 0));
    	        initNotification();
        	 }
        	 }
         } else {
        	 // The server is started lazily, only the first time a local file goes to a remote
        	 // target.
        	 if (!server.isAlive()) {
        		 Utils.l("startserver");
                 server.start();    
        	 }
        	 if (XbmcHelper.enabled) {
  				xbmcCall("0", currentTrack.optString("id"), URLEncoder.encode(currentTrack.optString("permalink_url"), "utf-8"));
  				XbmcHelper.startTrackTime = System.currentTimeMillis();
  				mcpVars.isPlaying = false;
                
  				sendBufferingBroadcast();
         	 }
         	else if (DlnaMediaController.isConnected) {
                String fileUrl = Sc.getFileServerPath(formatedIpAddress, PORT, currentTrack);
                Utils.l("playDLNA:" + fileUrl);
                // The renderer gets a copy of the track whose stream_url points at the local
                // server; currentTrack itself keeps its original stream_url.
                dlnaCall("0", new JSONObject(currentTrack.toString()).put("stream_url", fileUrl).toString());
                if (!mWifiLock.isHeld()) {
                    mWifiLock.acquire();
                }
         	} else {
	 	        if (!mWifiLock.isHeld()) {
	 	        	mWifiLock.acquire();
	 	        }
	         	
         		MediaInfo mediaInfo = Utils.toMediaInfo(currentTrack, formatedIpAddress, PORT);
         		SharedPreferences settings = getSharedPreferences("MyCloudPlayer", 0);
         		mCastManager.loadMedia(mediaInfo, true, settings.getInt("currentTrackPosition", 0));
         		initNotification();
         	}
 	        // For a local track artwork_url is used as a file path; when no file exists there,
 	        // GetArtworkFromGoogle searches for an image by title and artist.
 	        File artworkFile = new File(currentTrack.optString("artwork_url"));
 	        if (!artworkFile.exists()) {
	 	        new GetArtworkFromGoogle().execute();
 	        }
         }
         if (XbmcHelper.enabled || DlnaMediaController.isConnected) {
        	 sendBufferingBroadcast();
         }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the current track into the local MediaPlayer and starts an asynchronous prepare;
	 * onPrepared then calls playMedia. http tracks stream from the network unless a cached copy
	 * exists and the device is off Wi-Fi, in which case the cached file plays. Local paths play
	 * through a file descriptor. Tracks that are not streamable are skipped, and the whole step is
	 * abandoned when offline.
	 */
	private void playAudioLocal() { 
		if (mediaPlayer == null)
			return;

		try {
			// A playing player is stopped before reset; an IllegalStateException from a player in
			// another state is logged and reset still runs.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.seekTo(0);
				mediaPlayer.stop();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		mediaPlayer.reset();

		try {
			// Closes the descriptor held for the previous local or cached file before a new one is
			// opened.
			if (fileInputStream != null) {
				fileInputStream.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			currentTrack = mcpVars.getCurrentTrack();

			if (currentTrack == null || !currentTrack.has("title")) {
				currentTrack = mcpVars.getCurrentTrack();
			}
			// A track counts as playable if it is flagged streamable, has a "type", or has
			// waveform data. Otherwise it is skipped: tracksSkipped counts consecutive skips, so
			// five unplayable tracks in a row reach 5 and the advance stops after four skips.
			if (currentTrack.optBoolean("streamable", false) || currentTrack.has("type") || currentTrack.has("waveform_data")) {
				tracksSkipped = 0;
			} else {
				Toast.makeText(this, R.string.toast_not_streamable, Toast.LENGTH_SHORT).show();
				tracksSkipped++;
				if (tracksSkipped < 5) {
					nextTrack(true);
				}
				return;
			}
			final String streamUrl = Sc.getStreamMp3Url(currentTrack);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// iVolume goes back to 100 only while focused, so a track started while ducked keeps
			// the lower gain.
			if (mAudioFocus == AudioFocus.Focused) {
				mediaPlayer.setVolume(1f, 1f);
				iVolume = 100;
			}

			// The widgets show the "loading" title and spinner until preparation finishes.
			updateWidget(true);

			mcpVars.trackStreamCurrent = 0;
			String cachedMediaName = mcpVars.getCachedUrl(currentTrack.optString("id"), getApplicationContext());
			// There are four cases. An http track with no cached file streams from the network. An
			// http track with a cached file streams from the network while on Wi-Fi and plays the
			// cached file on mobile data. A non-http path always goes to the file branch.
			if (streamUrl.startsWith("http") && cachedMediaName.length() == 0
					|| streamUrl.startsWith("http") && cachedMediaName.length() > 0 && !isOnMobileData()) {
				// When offline, the widget is cleared and stopAll tears the service down instead
				// of attempting a stream.
				if (!mcpVars.isOnline) {
					Toast.makeText(getApplicationContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
					updateWidget("", false);
					mcpVars.isPlaying = false;
					stopAll();
					return;
				}
				SharedPreferences settings = getSharedPreferences("MyCloudPlayer", 0);
				// The caching proxy is used only while the stored "totalPlayedFromCacheKB" total
				// is below 1048576; at or above that, playback goes direct or through the redirect
				// lookup.
				long cachedMediaSize = settings.getLong("totalPlayedFromCacheKB", 0);
				// This second check catches tracks explicitly marked not streamable that passed
				// the first test only because they carry a "type"; here the advance is
				// nextTrack(false).
				if (!currentTrack.optBoolean("streamable", true) && !currentTrack.has("waveform_data")) {
					Toast.makeText(this, R.string.toast_not_streamable, Toast.LENGTH_LONG).show();
					tracksSkipped++;
					sendBufferCompleteBroadcast();
					if (tracksSkipped < 5) {
						nextTrack(false);
					}
					return;
				}
				trackCached = false;
				if (mcpVars.enableMp3Cache && cachedMediaSize < 1048576) {
					Utils.l(streamUrl);
					final HttpProxyCacheServer proxy = mcpVars.getProxy(this);
					boolean isTrackCached = proxy.isCached(streamUrl);
					// A stream the proxy already holds completely is treated as fully buffered,
					// and the cache counter records the play.
					if (isTrackCached == true ) {
						percentBuffered = 100;
						mcpVars.addMediaFileToCacheCounter(this, currentTrack.getString("id"));
					}
					playCachedStream(proxy, streamUrl);
				} else {
					// URLs containing this one host go straight to the player. All others go
					// through getRedirectAsync, which prepares the final URL or falls back to the
					// findStreamUrl lookup.
					if (streamUrl.contains("://hearthis.at")) {
						mediaPlayer.reset();
						mediaPlayer.setDataSource(streamUrl);
						if (!mWifiLock.isHeld()) {
							mWifiLock.acquire();
						}
						mediaPlayer.prepareAsync();
					} else {
						new getRedirectAsync().execute(streamUrl);
					}
				}
			} else {
				// trackCached is true for file sources, so LogMediaPosition never pauses them for
				// lost connectivity.
				trackCached = true;
				if (streamUrl.startsWith("http")) {
					fileInputStream = new FileInputStream(cachedMediaName);
					mediaPlayer.reset();
					mediaPlayer.setDataSource(fileInputStream.getFD());
					mediaPlayer.prepareAsync();
				} else {
					Utils.l("stream:" + streamUrl);
					fileInputStream = new FileInputStream(streamUrl);
					mediaPlayer.reset();
					mediaPlayer.setDataSource(fileInputStream.getFD());
					mediaPlayer.prepareAsync();
					// A local file needs neither lock, so both are released here.
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
					if (mWifiLock.isHeld()) {
						mWifiLock.release();
					}

					// A downloaded file with the placeholder id "-1" gets its real id looked up by
					// file name and duration while online.
					if (mcpVars.isOnline && currentTrack.optString("id", "-1").equals("-1")) {
						new findDownTrackId().execute();
					}
				}
			}

			// These run only after a source was set successfully; any exception above skips them
			// and leaves the player reset in the idle state.
			tryToGetAudioFocus();
			tracksSkipped = 0;
			isPlayLogged = false;
			sendBufferingBroadcast();
		} catch (Exception e) {
			e.printStackTrace();
			mediaPlayer.reset();
		}
		try {
			// Local playback needs no file server, so a running one is stopped.
			if (server != null && server.wasStarted()) {
				Utils.l("startstopped");
				server.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Resetting the counter re-arms the two station refreshes for the new track.
		loadStationTracksStatus = 0;
	}

	/**
	 * Returns true whenever Wi-Fi is not connected, which includes having no network at all, not
	 * only cellular data.
	 */
	private boolean isOnMobileData() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo == null || !networkInfo.isConnected();
	}

	/**
	 * The id is appended straight to the directory string, so the file lands inside the directory
	 * only when Utils.getCachePath returns a path ending in a separator.
	 */
	private File getCacheFile(JSONObject track) {
		File cacheDir = new File(Utils.getCachePath(this));
		cacheDir.mkdirs();
		return new File(cacheDir.toString() + track.optString("id") + ".mp3");
	}

	/**
	 * After sending the completion scrobble, chooses the previous slot. Repeat without skip keeps
	 * the same index; shuffle picks a random index; otherwise the index steps back and wraps, so
	 * index 0 in a 10-track queue becomes 9. The position is then reset and saved, and playAudio
	 * restarts.
	 */
	private void prevTrack(boolean skip) {
       	scrobbleCompleteCurrentTrack();
        if (!mcpVars.isRepeat || skip) {
        	if (mcpVars.isShuffle) {
        		// floor(rand × length) always lands in 0..length-1; for example rand 0.73 over 10
        		// tracks gives index 7.
        		double rand = Math.random();
		    	double fmax = (double) mcpVars.currentTracks.length();
		    	mcpVars.currentTrackNo = (int)Math.floor(rand * fmax);
        	} else {
        		if (mcpVars.currentTrackNo > 0) {
        			mcpVars.currentTrackNo--;
        		} else {
        			mcpVars.currentTrackNo = mcpVars.getTracks().length() - 1;
        		}
        	}
        }
    	mcpVars.currentTrackPosition = 0;
		mcpVars.isPlaying = false;
		sendUIState(3);
		setSettings();
		playAudio();
	}

	/**
	 * Consecutive tracks skipped as unplayable. playAudioLocal auto-advances only while this is
	 * below 5. findStreamUrl sets it to 100 so that an unplayable track after a stream error does
	 * not auto-advance, until a playable track resets it to 0.
	 */
	public int tracksSkipped = 0;
	/**
	 * Chooses and starts the next slot. Repeat without skip replays the same track in place.
	 * Shuffle first tries a random id from shuffledIds (loaded asynchronously), then
	 * nextTrackIndex, then a random index. Sequential play steps forward and wraps, so the last of
	 * 10 tracks (index 9) is followed by index 0.
	 */
	private void nextTrack(boolean skip) {
		scrobbleCompleteCurrentTrack();
		mcpVars.currentTrackPosition = 0;
		mcpVars.isPlaying = false;
		mcpVars.currentArtwork = null;
		// The saved position is zeroed before anything starts, because playMedia reads the start
		// point from preferences.
		setSettings();
		if (!mcpVars.isRepeat || skip) {
			if (mcpVars.isShuffle) {
				if (mcpVars.shuffledIds != null) {
					double rand = Math.random();
				    double fmax = (double) mcpVars.shuffledIds.size();
                    // With a shuffled id list, a random id is chosen; loadTrackAsync inserts it
                    // after the current track and moves the play position onto it.
                    new loadTrackAsync().execute(mcpVars.shuffledIds.get((int) Math.floor(rand * fmax)));
                    return;
				} else if (mcpVars.nextTrackIndex > -1) {
					// A preset shuffle successor; ACTION_SHUFFLE clears it to -1 whenever shuffle
					// is toggled.
					mcpVars.currentTrackNo = mcpVars.nextTrackIndex;
				} else {
					double rand = Math.random();
			    	double fmax = (double) mcpVars.currentTracks.length();
			    	mcpVars.currentTrackNo = (int)Math.floor(rand * fmax);
				}
			} else {
				if (mcpVars.currentTrackNo < mcpVars.getTracks().length() - 1) {
					mcpVars.currentTrackNo++;
				} else {
					mcpVars.currentTrackNo = 0;
				}
			}
		}
		// XbmcHelper is not in this test. In repeat mode XBMC therefore gets seek command "3" with
		// "0", and otherwise playAudio routes it remotely.
		if ((mCastManager != null && mCastManager.isConnected())
				|| DlnaMediaController.isConnected) {
			playAudio();
		} else {
			try {
				// The local player is reset only when leaving the track; in repeat mode it keeps
				// its prepared source so it can restart in place.
				if (mediaPlayer.isPlaying() && (!mcpVars.isRepeat || skip)) {
					Utils.l("seek+reset");
					mediaPlayer.seekTo(0);
					mediaPlayer.reset();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If no valid session id was recorded, it is captured now so applyEQ has a session to
			// attach to.
			if (mcpVars.audioSessionID <= 0) {
				mcpVars.audioSessionID = mediaPlayer.getAudioSessionId();
			}
			// Repeat restarts the prepared source without preparing it again. If the player is not
			// in a startable state, the IllegalStateException falls back to a full playAudio.
			if (mcpVars.isRepeat && !skip) {
				if (XbmcHelper.enabled) {
					xbmcCall("3", "0");
				} else {
					try {
						Utils.l("seek+start");
						mediaPlayer.seekTo(0);
						mediaPlayer.start();
					} catch (IllegalStateException e) {
						e.printStackTrace();
						playAudio();
					}
				}
				mcpVars.isPlaying = true;
				sendUIState(2);
			} else {
				playAudio();
			}
		}
	}

	/**
	 * Runs when an asynchronous prepare finishes. It clears the buffering indicator, marks the
	 * player as prepared (which togglePlaybackForeground checks) and starts playback through
	 * playMedia.
	 */
	public final MediaPlayer.OnPreparedListener onPrepared = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			sendBufferCompleteBroadcast();
			mcpVars.isMainPlayerPrepared = true;
			mcpVars.isPlaying = true;
			playMedia();
		}
	};

	/**
	 * Once the player reports 100 percent buffered, the track counts as cached and can no longer
	 * be paused for lost connectivity.
	 */
	private void onBufferingUpdate1(MediaPlayer mp, int percent1) {
		percentBuffered = percent1;
		if (percent1 >= 100) {
			trackCached = true;
		}
	}

	private JSONObject respawnPlayerStateAndGetCurrentTrack(boolean saveCurrent) {

		return mcpVars.getCurrentTrack();
	}

	/**
	 * Timestamp taken when a proxy stream starts preparing; playMedia logs the elapsed time until
	 * playback starts.
	 */
	public long prepareStart = 0;
	/**
	 * Plays through the caching proxy's local URL. The listener is registered for the original
	 * URL, so cacheListener hears when the proxy holds the whole file.
	 */
	private void playCachedStream(HttpProxyCacheServer proxy, String songUrl) {
		String proxyUrl = proxy.getProxyUrl(songUrl);
     Utils.l(proxyUrl);
     prepareStart = System.currentTimeMillis();
     proxy.registerCacheListener(cacheListener, songUrl);
     if (!mWifiLock.isHeld()) {
    	 mWifiLock.acquire();
     }

     mediaPlayer.reset();
     try {
		mediaPlayer.setDataSource(proxyUrl);
		mediaPlayer.prepareAsync();
	} catch (Exception e) {
		e.printStackTrace();
	}
	}

	/**
	 * At 100 percent it records the track in the cached-files list, using currentTrack as it is
	 * when the callback fires.
	 */
	public final CacheListener cacheListener = new CacheListener() {
		@Override
		public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
			if (percentsAvailable == 100) {
				Utils.l("onCacheAv: " + cacheFile + " : " + url + " : " + percentsAvailable);
				addTrackToCachedJsonArray(MyCloudPlayerSvc.this);
			}
		}
	};

	/**
	 * If focus loss had paused playback, configAndStartMediaPlayer resumes it at full volume;
	 * otherwise a playing track only returns from the ducked gain to full volume.
	 */
	@Override
	public void onGainedAudioFocus() {
		mAudioFocus = AudioFocus.Focused;
		Utils.l("gain");
		try {
			if (isPausedInCall) {
				configAndStartMediaPlayer();
			} else if (mcpVars.isPlaying) {
				mediaPlayer.setVolume(FLOAT_VOLUME_MAX, FLOAT_VOLUME_MAX);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set when a focus loss without ducking paused playback. Focus gain resumes only in that case,
	 * btDeviceDisconnected clears it, and headset auto-resume requires it to be false.
	 */
	public boolean isPausedInCall = false;

	public AudioFocusHelper mAudioFocusHelper = null;

	/**
	 * Acts only while playing: a loss that allows ducking lowers the gain to DUCK_VOLUME, and any
	 * other loss pauses playback.
	 */
	@Override
	public void onLostAudioFocus(boolean canDuck) {
		Utils.l("lost");
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck
				: AudioFocus.NoFocusNoDuck;
		try {
			if (mediaPlayer != null && mcpVars.isPlaying) {
				configAndStartMediaPlayer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Advances only when the last tracked position is past half the length. With mediaMax 200000,
	 * completion at 150000 moves on and completion at 80000 does nothing. onMyError returns false,
	 * so errors reach this method too.
	 */
	@Override
	public void onCompletion(MediaPlayer _mediaPlayer) {
		if (mediaPosition > mediaMax / 2) {
			nextTrack(false);
		} 
	}

	/**
	 * Maps the focus state to an action. Without focus a playing player is paused and marked as
	 * focus-paused. With ducking or full focus the gain is set to 0.1 or 1.0 and a stopped player
	 * is started.
	 */
	private void configAndStartMediaPlayer() {
		Utils.l("configAndStart:" + mAudioFocus);
		if (mediaPlayer != null) {
			if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
				if (mediaPlayer.isPlaying()) {
					isPausedInCall = true;
					mcpVars.isPlaying = false;
					mediaPlayer.pause();
					stopForeground(false);
					initNotification();
				}
				return;
			} else {
				if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
					mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
				} else {
					mediaPlayer.setVolume(FLOAT_VOLUME_MAX, FLOAT_VOLUME_MAX);
				}

				isPausedInCall = false;
				if (!mediaPlayer.isPlaying()) {
					mcpVars.isPlaying = true;
					mediaPlayer.start();
					initNotification();
				}
			}
		}
	}

	/**
	 * Requests focus only when it is not already held; a refused request leaves mAudioFocus
	 * unchanged.
	 */
	private void tryToGetAudioFocus() {
		Utils.l("tryToGetFocus");
		if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus()) {
			mAudioFocus = AudioFocus.Focused;
		}
	}

	/**
	 * Routes hardware media-button presses to MusicIntentReceiver and stores the AudioManager that
	 * setupRemoteClient needs later; onDestroy and stopAll unregister the receiver.
	 */
	private void registerMediaButtonReceiver() {
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
		MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);

	}

	/**
	 * Creates the lock-screen remote-control client on first use, with a pending intent aimed at
	 * the media-button receiver. It then pushes the play state, the metadata and the transport
	 * buttons. It does nothing when enableRemoteClient is off, and it writes metadata only for art
	 * that is non-null and not recycled.
	 */
	@SuppressLint("InlinedApi")
	private void setupRemoteClient(Bitmap art) {
		 if (!mcpVars.enableRemoteClient) {
		 return;
		 }
		 try {
		 if (mRemoteControlClientCompat == null) {
		        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		        mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
		        mRemoteControlClientCompat =
		        new RemoteControlClientCompat(
		               PendingIntent.getBroadcast(this,
		                       0,
		                       mediaButtonIntent,
		                       0));
		        RemoteControlHelper.registerRemoteControlClient(mAudioManager,
		                    mRemoteControlClientCompat);
		 }
		 if (mRemoteControlClientCompat == null) {
			 return;
		 }
		 
		 mRemoteControlClientCompat.setPlaybackState(mcpVars.isPlaying? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_STOPPED);
		 JSONObject trackinfo = mcpVars.getCurrentTrack();
		 if (art != null && !art.isRecycled()) {
			 try {
		  mRemoteControlClientCompat.editMetadata(true)
		  .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
				  Sc.getUserDisplayText(trackinfo))
		  .putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
				  Sc.getTrackTitleText(trackinfo) )
				  .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, trackinfo.optInt("duration"))
				  .putBitmap( RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, art.copy(Bitmap.Config.RGB_565, true) )
				  .apply();
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		 }
		 // The lock screen offers only these five buttons: next, previous, play, pause and stop.
		 int flags = 
		            RemoteControlClient.FLAG_KEY_MEDIA_NEXT
		                | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
		                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
		                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
		                | RemoteControlClient.FLAG_KEY_MEDIA_STOP;
		 mRemoteControlClientCompat.setTransportControlFlags(flags);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * State values used across the code: 0 for start, 1 for resume, 2 for pause, 3 for completion.
	 * State 0 also starts the app-indexing action for the track. The broadcast is sent only when
	 * Utils.isSLSInstalled reports the receiving app.
	 */
	private void scrobbleTrack(String user, String trackTitle, Integer duration, int state) {
		if (state == 0) {
			gAppIndexListenTrack(mcpVars.getCurrentTrack());
		}
		if (Utils.isSLSInstalled(this)) {
			String msg = "scroble:" + state;
			// notify an installed scrobbler app of the play state
			Intent i = new Intent("com.adam.aslfms.notify.playstatechanged");
			i.putExtra("state", state);
			i.putExtra("app-name", getString(R.string.app_name));
			i.putExtra("app-package",getPackageName());
			i.putExtra("artist", user );
			i.putExtra("track", trackTitle);
			i.putExtra("duration", duration);
			sendBroadcast(i);
		}
	}

	/**
	 * Receives the notification artwork loaded in initNotification. The bitmap is copied to
	 * RGB_565, the notification, remote client and widgets are rebuilt, and the copy is recycled.
	 * The target is held in a final field for the same reason as artworkTarget.
	 */
	public final Target notiTarget = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			Bitmap art = bitmap.copy(Bitmap.Config.RGB_565, true);
			// The original bitmap is passed on, so updateMainActivityIfNeeded may keep it as
			// currentArtwork while the copy below is recycled.
			updateMainActivityIfNeeded(bitmap);
			String trackTitle = currentTrack.optString("title");
			String username;
			if (currentTrack.has("user")) {
				username = currentTrack.optJSONObject("user").optString("username");
			} else {
				username = "";
			}
			Palette.from(art).maximumColorCount(16).generate(new Palette.PaletteAsyncListener() {
				@Override
				public void onGenerated(Palette palette) {
					Utils.getVibrantColor(MyCloudPlayerSvc.this);
				}
			});
			mNotificationHelper.buildNotification(trackTitle, username, art, isFav());
			buildMediaSessionNotification(trackTitle, username, art, isFav(), generateAction
					(android.R.drawable.ic_media_pause, "Previous", ACTION_PAUSE));
			setupRemoteClient(art);
			updateWidget("", false, false, art);
			// Recycled only after every consumer above has been called; setupRemoteClient keeps
			// its own copy.
			art.recycle();
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			updateMainActivityIfNeeded(null);
			String trackTitle = currentTrack.optString("title");
			String username;
			if (currentTrack.has("user")) {
				username = currentTrack.optJSONObject("user").optString("username");
			} else {
				username = "";
			}
			mNotificationHelper.buildNotification(trackTitle, username, mcpVars.currentArtwork, isFav());
			buildMediaSessionNotification(trackTitle, username, mcpVars.currentArtwork, isFav(), generateAction
					(android.R.drawable.ic_media_pause, "Previous", ACTION_PAUSE));
			setupRemoteClient(mcpVars.currentArtwork);
			updateWidget("", false, false, mcpVars.currentArtwork);
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	};

	/**
	 * Refreshes the notification, remote client and widgets for the current track. A non-empty
	 * artwork URL is loaded asynchronously into notiTarget; otherwise the views are built at once
	 * from currentArtwork. If anything throws, the unsized artwork URL is loaded instead, unless
	 * art for this track id is already held.
	 */
	private void initNotification() {
		Utils.l("updateNotification:"
				+ (s_date - System.currentTimeMillis()));

		try {
			if (currentTrack == null || !currentTrack.has("title")) {
				currentTrack = mcpVars.getCurrentTrack();
			}

			String imgUrl = Sc.GetArtworkUrl(currentTrack, "t500x500");

			String trackTitle = Sc.getTrackTitleText(currentTrack);
			String username = Sc.getUserDisplayText(currentTrack);
			if (imgUrl.length() > 0) {
		    		Picasso.with(this)
                    .load(imgUrl)
					.into(notiTarget);
			} else {

				if (mcpVars.currentArtwork != null) {
					mNotificationHelper.buildNotification(trackTitle, username, mcpVars.currentArtwork.copy(Bitmap.Config.RGB_565, true), isFav());
				} else {
					mNotificationHelper.buildNotification(trackTitle, username, null, isFav());
				}

				buildMediaSessionNotification(trackTitle, username, mcpVars.currentArtwork, isFav(), generateAction
						(android.R.drawable.ic_media_pause, "Previous", ACTION_PAUSE));
				
				setupRemoteClient(mcpVars.currentArtwork.copy(Bitmap.Config.RGB_565, true));
				updateWidget("", false, false, mcpVars.currentArtwork);
			}
		} catch (Exception e) {
			e.printStackTrace();
			String imgUrl = Sc.GetArtworkUrl(currentTrack, "");
			boolean isArtDefaultOrLoaded = false;
			// The art counts as already loaded when loadedTrackId is non-empty and equal to the
			// current id and currentArtwork is present and not recycled.
			if (mcpVars.loadedTrackId.equals(currentTrack.optString("id", ""))
					&& mcpVars.loadedTrackId.length() > 0
					&& mcpVars.currentArtwork != null && !mcpVars.currentArtwork.isRecycled())
			{
				isArtDefaultOrLoaded = true;
			}
			if (imgUrl.length() > 0 &&  !isArtDefaultOrLoaded) {
				Picasso.with(this)
		            .load(imgUrl)
					.into(notiTarget);
			}
		}
		if (mcpVars.currentArtwork != null) {
			updateWidget("", false, false,  mcpVars.currentArtwork.copy(Bitmap.Config.RGB_565, true));	
		} else {
			updateWidget("", false, false, null);
		}
	}

	/**
	 * True only for a logged-in user whose favorites list exists and contains the current track's
	 * id; a null currentTrack is first taken from mcpVars.
	 */
	private boolean isFav() {
		boolean isFavorview = false;
		if (currentTrack == null) {
			currentTrack = mcpVars.getCurrentTrack();
		}
		if (Luser.isLoggedIn() && Luser.getFavorites() != null
				&& Luser.getFavorites().contains(
						currentTrack.optString("id"))) {
			isFavorview = true;
		}
		return isFavorview;
	}

	/** Hands the player's events to this service; the first player and its replacement both get them. */
	private void setPlayerListeners() {
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(onError1);
		mediaPlayer.setOnPreparedListener(onPrepared);
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						onBufferingUpdate1(mp, percent);
					}
				});
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnInfoListener(this);
	}

   /**
    * Returning false makes MediaPlayer call OnCompletion after the error, and onCompletion then
    * advances only if more than half the track had played.
    */
   private boolean onMyError(int mplayer, int what, int extra, MediaPlayer mp) {
       switch (what) {
       case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
           Toast.makeText( this, "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra, Toast.LENGTH_SHORT ).show();
           break;
       case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
    	   // When the media server dies, the position is saved, the player is released and rebuilt
    	   // with the same listeners, wake mode and audio session, and the current track restarts
    	   // through playAudio.
    	   setSettings();
    	   if (mediaPlayer != null) {
    	       mediaPlayer.release();
    	   }
    	   mediaPlayer = new MediaPlayer();
    	   setPlayerListeners();
    	   mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
           // -1 means no session id was recorded, so the new player keeps its own session.
           if (mcpVars.audioSessionID != -1) {
               mediaPlayer.setAudioSessionId(mcpVars.audioSessionID);
           }
           playAudio();
           Toast.makeText( this, "MEDIA ERROR SERVER DIED " + extra + ", RESTARTING MEDIA PLAYER" , Toast.LENGTH_SHORT ).show();
           break;
       case MediaPlayer.MEDIA_ERROR_UNKNOWN:
       	Utils.l("error:" + extra + mp);
           // For unknown errors, the extra code goes to findStreamUrl, which fetches fresh stream
           // URLs for the track and retries or gives up based on that code.
           new findStreamUrl().execute(String.valueOf(extra));
           break;
           }
       return false;
   }
   
   public boolean headsetConnected = false, headsetDisconnectedPause = false;

   /**
    * headsetSwitch is -1 before any plug event, 0 after an unplug and 1 after a plug.
    * headsetSwitchInit stays -1 until playMedia has run once.
    */
   public int headsetSwitch = -1, headsetSwitchInit = -1;
   /**
    * A becoming-noisy event pauses playback. Plug events record connection changes, and a plug may
    * resume a pause that an unplug caused.
    */
   public final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
       @Override
       public void onReceive(Context context, Intent intent) {
    	   Utils.l("headsetReceiver:" + intent.getAction());
           if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
               headsetDisconnected();
           } else {
               if (intent.hasExtra("state")) {
                   // Only real transitions change headsetConnected, so a repeated event with the
                   // same state leaves headsetSwitch alone.
                   if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
                       headsetConnected = false;
                       headsetSwitch = 0;
                   }
                   else if (!headsetConnected && intent.getIntExtra("state", 0) == 1) {
                       headsetConnected = true;
                       headsetSwitch = 1;
                   }
               }

               // resume playback when a headset is plugged back in after it paused playback
               if (headsetSwitch == 1
               		&& headsetDisconnectedPause && !intent.hasExtra("sentAudioLink")
               		&& headsetSwitchInit != -1 && !isPausedInCall  && !mcpVars.isPlaying
               		&& mAudioFocus != AudioFocus.NoFocusNoDuck
               		) {
            	   headsetSwitchInit = 1;
            	   headsetConnected();
               }
           }
       } 
   };

	/**
	 * Pauses only when both the flag and the player say playing, and marks the pause as
	 * headset-caused so that plugging in again can resume it.
	 */
	private void headsetDisconnected() {
		if (mcpVars.isPlaying && mediaPlayer.isPlaying()) {
			mcpVars.isPlaying = false;
			headsetDisconnectedPause = true;
			pauseMedia(false);
			updatePlayState();
		}

	}

   /**
    * Resumes a headset-caused pause. pauseMedia saved the position through setSettings, and
    * playMedia reads it back, so playback continues where it stopped.
    */
   private void headsetConnected() {
	   mcpVars.isPlaying = true;
	   headsetDisconnectedPause = false;
	   playMedia();
	   updatePlayState();
	   sendUIState(2);
		sendUIBroadcast(seekIntent);
   }

   /**
    * updateSeekPos clears mcpVars.isPlaying before seeking a playing player, so the seek lands in
    * the else branch and marks playback again. A seek finishing while both say stopped starts
    * playback through playMedia.
    */
   @Override
   public void onSeekComplete(MediaPlayer mp) {
       if (!mediaPlayer.isPlaying() && !mcpVars.isPlaying) {
    	   playMedia();  
       }
       else {
    	   mcpVars.isPlaying = true;
       }
   }
   
   /**
    * Rechecks connectivity through Utils, then tells the UI with network set to 1.
    */
   public final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
       @Override
       public void onReceive(Context context, Intent intent) {
        Utils.checkConnectivity(getApplicationContext());
   		seekIntent.putExtra("network", 1);
   		seekIntent.putExtra("update", 0);
   		seekIntent.putExtra("changebg", 0);
   		sendUIBroadcast(seekIntent);
       }
   };
   
	/**
	 * Sends scrobble state 3 only past the halfway mark: with mediaMax 200000, position 100001
	 * qualifies (200002 > 200000) and 100000 does not.
	 */
	private void scrobbleCompleteCurrentTrack() {
		try {
		if (currentTrack == null) {
			currentTrack = mcpVars.getCurrentTrack();
		}
		if (currentTrack != null) {
			try {
				if (mediaPosition * 2 > mediaMax) {
					scrobbleTrack(currentTrack.optJSONObject("user").optString("username"), currentTrack.optString("title"), currentTrack.optInt("duration")/1000, 3);
					Utils.l("complete scrobble");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * One progress tick. It reads the position and length, applies pending equalizer changes,
	 * pauses if an offline stream outruns its buffer, logs a play once per track after 15 seconds,
	 * broadcasts progress to a visible UI, and requests station refreshes.
	 */
	private void LogMediaPosition(boolean forceUpdate) {

		if (!((mediaPlayer != null && mediaPlayer.isPlaying() || XbmcHelper.enabled || DlnaMediaController.isConnected)
				&& mcpVars.isPlaying)) {
			return;
		}
		if ((XbmcHelper.enabled || DlnaMediaController.isConnected) && !mcpVars.isPlaying) {
			return;
		}
		
		if (XbmcHelper.enabled) {
			// XBMC position is wall-clock time since the remote started, minus one second: started
			// 31000 ms ago reads as 30000.
			mediaPosition = (int) (System.currentTimeMillis() - XbmcHelper.startTrackTime) - 1000;
		} else if (DlnaMediaController.isConnected) {
			// DLNA reuses XbmcHelper.startTrackTime as its clock; the DLNA callback sets it and
			// updateSeekPos shifts it.
			mediaPosition = (int) (System.currentTimeMillis() - XbmcHelper.startTrackTime);
    	} else {
    		mediaPosition = mediaPlayer.getCurrentPosition();
    	}
		mediaMax = mcpVars.currentTrackDuration;
		if (mediaMax == 0) {
			mediaMax = mediaPlayer.getDuration();
		}
		mcpVars.currentTrackPosition = mediaPosition;
		mcpVars.currentTrackDuration = mediaMax;
		
		// applyEQ does work only when mcpVars.setEQ is set, so calling it every tick picks up
		// settings changes within a second.
		applyEQ();

		// Pauses when offline and the played percent reaches the buffered percent. For example,
		// mediaMax 200000 and position 90000 give 45, so with 45 percent buffered playback pauses
		// with a connection-lost toast.
		if (!mcpVars.isOnline && !trackCached && mcpVars.isPlaying && mediaPosition * 100 / mediaMax >= percentBuffered) { 
			pauseMedia(false);
			Toast.makeText(getApplicationContext(), R.string.connection_lost, Toast.LENGTH_LONG).show();
			sendUIState(3);
			updatePlayState(false, null);
			return;
		}
		
		// isPlayLogged limits this to one play log per track; playAudioLocal clears it for the
		// next one.
		if (!isPlayLogged && mcpVars.isOnline &&  mediaPosition > 15000) {
			isPlayLogged = true;
			if (currentTrack == null || !currentTrack.has("title")) {
				currentTrack = mcpVars.getCurrentTrack();
			}
			JSONObject	mcpCurrentTrack = this.currentTrack;
			new logActivity().execute(mcpCurrentTrack.toString(), "p");
			if (mcpVars.enableGoogleAnalytics) {
				mcpVars ap = (mcpVars) getApplication();
				Tracker t = ap.getTracker();
				t.setScreenName("MyCloudPlayerSvc");
				if ("local".equals(mcpCurrentTrack.optString("type"))) {
					//play local
					t.send(new HitBuilders.EventBuilder()
					.setCategory(Luser.getId())
					.setAction("played")
					.setValue(mcpCurrentTrack.optInt("id"))
					.setLabel(Sc.getTrackTitleText(mcpCurrentTrack))
					.build());

				} else {
				// Custom dimensions 1 to 3 carry genre, duration and uploader id; the category is
				// the logged-in user's id.
				t.send(new HitBuilders.EventBuilder()
						.setCustomDimension(1, mcpCurrentTrack.optString("genre"))
						.setCustomDimension(2, mcpCurrentTrack.optString("duration"))
						.setCustomDimension(3, mcpCurrentTrack.has("user") ? mcpCurrentTrack.optJSONObject("user").optString("id") : "")
						.setCategory(Luser.getId())
						.setAction("played")
						.setValue(mcpCurrentTrack.optInt("id"))
					.setLabel(Sc.getTrackTitleText(mcpCurrentTrack))
						.build());
				}
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mcpCurrentTrack.optString("id"));
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mcpCurrentTrack.optString("title"));
				bundle.putString(FirebaseAnalytics.Param.CHARACTER, mcpCurrentTrack.has("user") ? mcpCurrentTrack.optJSONObject("user").optString("id") : "");
				bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, mcpCurrentTrack.optString("genre"));
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "track");
				mFirebaseAnalytics.logEvent( FirebaseAnalytics.Event.VIEW_ITEM, bundle);
			}
		}
		
		// Progress goes out only while mcpVars.active is set, so nothing is broadcast with no
		// active UI.
		if (mcpVars.active) {
			seekIntent.putExtra("network", 0);
			seekIntent.putExtra("playstate", -1);
			seekIntent.putExtra("counter", mediaPosition);
			seekIntent.putExtra("mediamax", mediaMax);
			seekIntent.putExtra("buffered", percentBuffered);

			seekIntent.putExtra("tracksupdate", 0);
			seekIntent.putExtra("update", 0);
			if (myTimerTask != null && myTimerTask.scheduledExecutionTime() > 0) {
				seekIntent.putExtra("sleepTimer", myTimerTask.scheduledExecutionTime());
			}
			if (forceUpdate) {
		    	seekIntent.putExtra("update", 1);	
			}
	    	seekIntent.putExtra("changebg", 0);
	    	seekIntent.putExtra("network", 0);
			sendUIBroadcast(seekIntent);
		}

		// Each track requests up to two station refreshes: one past halfway and one in the last
		// ten seconds. With mediaMax 240000 they fire after 120000 and 230000. A jump to 235000
		// fires both in the same tick, taking the counter from 0 to 2.
		if (mcpVars.isOnline && mcpVars.currentStation.length() > 0 && loadStationTracksStatus < 1 && mediaPosition > mediaMax / 2) {
			new updateStation().execute();
			loadStationTracksStatus++;
		}

		if (mcpVars.isOnline && mcpVars.currentStation.length() > 0 && loadStationTracksStatus < 2 && mediaMax - mediaPosition < 10000) {
			new updateStation().execute();
			loadStationTracksStatus++;
		}
	}
	
	/**
	 * Fetches the station's track list in the background and appends the entries that follow the
	 * last one already queued. With queue ids [a,b,c] and result [b,c,d,e], c matches at index 1,
	 * so d and e are appended. If nothing matches, startPosition stays -1 and every result is
	 * appended.
	 */
	private class updateStation extends AsyncTask<String, Void, JSONArray> {
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public JSONArray doInBackground(String... params) {
			JSONArray mTracksArray = null;
			try {
				mTracksArray = Sc
						.getStation(mcpVars.currentStation);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return mTracksArray;
		}

		@Override
		public void onPostExecute(JSONArray result) {
			if (result == null) {
				return;
			}
			int startPosition = -1;

			JSONArray resultUnion = mcpVars.getTracks();
			// try to find new additions
			for (int z = 0; z < result.length(); z++) {
				for (int i = 0; i < resultUnion.length(); i++) {
					try {
						if (result.getJSONObject(z).getString("id")
								.equals(resultUnion.getJSONObject(i).getString("id"))) {
							startPosition = z;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			for (int i = startPosition + 1; i < result.length(); i++) {
				try {
					resultUnion.put(result.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			mcpVars.setTracks(resultUnion);
			updateWidget(false);
			// The UI is told about new tracks only when the match was past index 0, so a result
			// like [c,d] appends d without a tracksupdate broadcast.
			if (startPosition > 0) {
				seekIntent.putExtra("tracksupdate", 1);
				seekIntent.putExtra("update", 0);
				seekIntent.putExtra("network", 0);
				seekIntent.putExtra("changebg", 0);
				sendUIBroadcast(seekIntent);
			}
			mcpVars.saveCurrentStateAndIds(MyCloudPlayerSvc.this, true);
		}
	}

	public boolean isPlayLogged = false;
	/**
	 * Created during construction on the service's main thread, so sendUpdatesToUI and everything
	 * it calls run on that thread.
	 */
	public final Handler handler = new Handler();

	/**
	 * Ticks once per second. For local playback it always reschedules itself. For XBMC or DLNA it
	 * advances when elapsed time exceeds the track length by more than two seconds, which stops
	 * the loop until playAudio restarts it. For example, with duration 180000, an elapsed time of
	 * 182001 gives 180001 > 180000, so it advances.
	 */
	public final Runnable sendUpdatesToUI = new Runnable() {
		@Override
		public void run() {
			long dif = 0;
			dif = System.currentTimeMillis()  - XbmcHelper.startTrackTime;
				try {
					//reset stuck DLNA startPosition
					if (mcpVars.currentTrackPosition < 15000 && DlnaMediaController.isConnected) {
						dlnaCall("6");
					}
					
					if (!XbmcHelper.enabled && !DlnaMediaController.isConnected) {
						handler.postDelayed(this, 1000);
					}
					else if (mcpVars.isPlaying && dif - 2000 > mcpVars.currentTrackDuration && mcpVars.currentTrackDuration > 1000) {
						if (!wakeLock.isHeld()) {
							// A five-second wake lock keeps the CPU awake through the change to
							// the next remote track.
							wakeLock.acquire(5000);
						}
						nextTrack(false);
					}
					else {
						handler.postDelayed(this, 1000);
					}
					if (mcpVars.isPlaying) {
						LogMediaPosition(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception in a tick stops the whole service.
					stopSelf();
				}
		}
	};

	/**
	 * Removing before posting keeps a single loop; without it, each call would add another chain
	 * of one-second ticks.
	 */
	private void setupHandler() {
        handler.removeCallbacks(sendUpdatesToUI);
        handler.postDelayed(sendUpdatesToUI, 1000); // 1 second
    }

	/**
	 * First, if Cast is enabled and already connected, registers a one-time cast consumer and
	 * hands any local playback over to the receiver. Then it dispatches on the intent's action. A
	 * null or blank action and ACTION_STOP end the service with START_NOT_STICKY; every other
	 * action returns START_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mcpVars.initApp(getApplicationContext());
		if (mcpVars.enableChromeCast && mcpVars.enableGPS(this)) {
			mCastManager = mcpVars.getCastManager(this);
			// The consumer is created at most once and only while a Cast session is already
			// connected; later starts reuse it.
			if (mCastManager != null && mCastManager.isConnected() && mCastConsumer == null) {
				mCastConsumer = new VideoCastConsumerImpl() {

					@Override
					public void onRemoteMediaPlayerStatusUpdated() {
						Utils.l("plstatusSvc:" + mCastManager.getPlaybackStatus());
						int plStatus = mCastManager.getPlaybackStatus();
						switch (plStatus) {
						// Buffering, idle and paused set castPlaystate 1 and isPlaying false;
						// playing sets 2 and true. castUserAction marks a user-started change, so
						// an idle state caused by the user loading a track does not trigger the
						// auto-advance below.
						case MediaStatus.PLAYER_STATE_BUFFERING:
							castUserAction = false;
							mcpVars.isPlaying = false;
							mcpVars.castPlaystate = 1;
							break;
						case MediaStatus.PLAYER_STATE_IDLE: {
							String msg = "ChromeCast Idle: " + mcpVars.CCAutoPlay + ":" + !castUserAction;
							mcpVars.castPlaystate = 1;
							mcpVars.isPlaying = false;
                            if (mcpVars.CCAutoPlay && !castUserAction) {
                            	 nextTrack(false);
							}
							break;
						}
						case MediaStatus.PLAYER_STATE_PAUSED:
							mcpVars.castPlaystate = 1;
							mcpVars.isPlaying = false;
							if (wakeLock.isHeld()) {
								wakeLock.release();
							}
							break;
						case MediaStatus.PLAYER_STATE_PLAYING:
							castUserAction = false;
							mcpVars.castPlaystate = 2;
							mcpVars.isPlaying = true;
							if (!wakeLock.isHeld()) {
								// As in playAudioRemote, the wake lock is timed to the track
								// length plus two seconds.
								wakeLock.acquire(mcpVars.getCurrentTrack().optLong("duration") + 2000);
							}
						}
						// The raw Cast player state is sent as the UI playstate.
						sendUIState(plStatus);
						updatePlayState(mcpVars.isPlaying, null);
					}

					@Override
					public void onRemoteMediaPlayerMetadataUpdated() {
					}

					@Override
					public void onFailed(int errorCode, int reason) {
					}

					@Override
					public void onConnectionSuspended(int cause) {
					}

					@Override
					public void onCastDeviceDetected(MediaRouter.RouteInfo routeInfo) {
						Utils.l("detect");
						String msg = "Cast Icon is visible: "
								+ routeInfo.getName();
						String msg1 = "is connected: " + mCastManager.isConnected();
					}

					@Override
					public void onApplicationConnected(ApplicationMetadata applicationMetadata,
							String sessionId, boolean wasLaunched) {
						if (currentTrack == null || !currentTrack.has("title")) {
							currentTrack = mcpVars.getCurrentTrack();
						}
						Utils.l("appconnected");
						stopAll();
					}

					@Override
					public void onCastAvailabilityChanged(boolean connected) {
						Utils.l("change");
					}

					@Override
					public void onConnectivityRecovered() {
						Utils.l("recover");
					}

					/**
					* Called when connection to the device is established.
					*/
					@Override
					public void onConnected() {
						Utils.l("connected");
						// On connection, a playing local track is paused, its state saved, and
						// playAudio then routes it to the receiver.
						if (mcpVars.isPlaying && mediaPlayer != null) {
							pauseMedia(false);
							mcpVars.saveCurrentStateAndIds(MyCloudPlayerSvc.this, false);
							playAudio();
						}
						mcpVars.castPlaystate = 0;
					}
					
					@Override
					public void onDisconnected() {
						mcpVars.castPlaystate = 0;
						mcpVars.isPlaying = false;
						sendUIState(3);
						updatePlayState(false, null);
					}
				};
				mCastManager.addVideoCastConsumer(mCastConsumer);
				mCastManager.incrementUiCounter();
				if (mcpVars.isPlaying && mediaPlayer != null) {
					pauseMedia(false);
					mcpVars.saveCurrentStateAndIds(MyCloudPlayerSvc.this, false);
					playAudio();
				}
				mcpVars.castPlaystate = 0;
				// Mirrors the receiver's current state so a service that starts while the receiver
				// plays shows it as playing.
				if (mCastManager.isConnected()) {
					if (mCastManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING) {
						mcpVars.isPlaying = true;
					} else {
						mcpVars.isPlaying = false;
					}
				}
			}
		}
		String action = "";
		if (intent != null) {
		    action = intent.getAction();
		}
		Utils.l("actionSvc:" + action);
		// A restart under START_STICKY can deliver a null intent; with no action, the service
		// removes its notification and stops instead of guessing.
		if (action == null || action.trim().length() == 0) {
			stopForeground(true);
		    stopSelf();
		    return Service.START_NOT_STICKY;
		}
		switch (action) {
			case ACTION_TOGGLE_PLAYBACK_FG: togglePlaybackForeground(); break;
			case ACTION_BT_CONNECT:
				try {
					BluetoothDevice device = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
					btDeviceConnected(device); } catch (Exception e) { e.printStackTrace(); } break;
			case ACTION_BT_DISCONNECT:btDeviceDisconnected(); break;
			case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
				if (mcpVars.isPlaying) {
					pauseMedia(true);
				} break;
			case ACTION_START_CASTCONSUMER:
				if (mcpVars.isPlaying) {
					initNotification();
				} break;
			// A seekbar intent whose "action" extra starts with "pause" toggles through
			// pauseMedia; any other seekbar intent seeks.
			case "com.belnolio.mycloudplayer.action.sendseekbar": {
				if (intent.hasExtra("action") && intent.getStringExtra("action").startsWith("pause")) {
					pauseMedia(true);
				} else {
					updateSeekPos(intent);
				}
			} break;
			case ACTION_OPEN_PLAYER: {
				Intent i = new Intent(this, MainActivity.class);
				i.setAction(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			} break;
			// The step of 0.05 only reaches remote targets, because changeVolume has no local
			// branch.
			case ACTION_VOLUME_UP: changeVolume(0.05); break;
			case ACTION_VOLUME_DOWN: changeVolume(-0.05); break;
			// Selects a slot chosen in the widget list: scrobbles completion if playing, takes the
			// index and start position from "pos" and "tpos", clears loadedTrackId so artwork
			// reloads, saves, and plays.
			case ACTION_SET_TRACK_NO: {
				Utils.mThemeCache.clear("", null);
				castUserAction = true;
				if (mcpVars.isPlaying) {
					scrobbleCompleteCurrentTrack();
				}
				mcpVars.currentTrackNo = intent.getIntExtra("pos", 0);
				mcpVars.currentTrackPosition = intent.getIntExtra("tpos", 0);
				mcpVars.isPlaying = false;
				mcpVars.loadedTrackId = "";
				SharedPreferences settings = getSharedPreferences("MyCloudPlayer", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("currentTrackPosition", mcpVars.currentTrackPosition);
				editor.apply();
				setSettings();
				playAudio();
			} break;
			case ACTION_PLAY: {
				castUserAction = true;
				playMedia();
				sendUIState( 2); } break;
			case ACTION_START: {
				castUserAction = true;
				sendUIState(2); 
				playAudio(); } break;
			case ACTION_FAVORITE: {
				currentTrack = mcpVars.getCurrentTrack();
				if (currentTrack == null || !currentTrack.has("title")) {
					currentTrack = mcpVars.getCurrentTrack();
				}
				if (currentTrack != null) {
					new ToggleFavoriteAsync(this).execute(currentTrack.optString("id"));
				} } break;
			case ACTION_PAUSE: pauseMedia(false); sendUIState(3); break;
			case ACTION_STOP: stopAll(); return Service.START_NOT_STICKY;
			// Toggling shuffle always turns repeat off and toggling repeat always turns shuffle
			// off, so both are never on after these actions.
			case ACTION_SHUFFLE: mcpVars.isShuffle = !mcpVars.isShuffle; mcpVars.nextTrackIndex = -1; mcpVars.isRepeat = false; updateWidget("", false); break;
			case ACTION_REPEAT: mcpVars.isRepeat = !mcpVars.isRepeat; mcpVars.isShuffle = false; updateWidget("", false); break;
			case ACTION_REWIND:  { 
				castUserAction = true;
				// In podcast mode the rewind action jumps forward through fastForward; otherwise
				// it goes to the previous track.
				if (mcpVars.podcastMode > 0) {
					fastForward();
				} else {
					prevTrack(true);
				}  } break;
			case ACTION_PREV:  {
				castUserAction = true;
				mcpVars.loadedTrackId = ""; prevTrack(true); } break;
			case ACTION_SKIP:  {
				castUserAction = true;
				Utils.mThemeCache.clear("", null);
				mcpVars.loadedTrackId = "";
				// SKIP may first set the index from "pos", and nextTrack then advances from it: in
				// sequential mode pos 4 plays slot 5.
				mcpVars.currentTrackNo = intent.getIntExtra("pos", mcpVars.currentTrackNo);
				mcpVars.currentTrackPosition = intent.getIntExtra("tpos", 0);
				nextTrack(true); } break;
			case ACTION_TIMER: toggleTimer(true); break;
			case ACTION_UPDATE_WIDGET: updateWidget("", false); break;
			case ACTION_EXIT:  stopAll(); break;
		}
		return Service.START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (mSession != null) {
			mSession.release();
		}
		return super.onUnbind(intent);
	}

	/**
	 * Toggles playback on whichever target is active. Cast toggles only after it has reported a
	 * state and restarts the track through playAudio if toggling throws. XBMC and DLNA send
	 * command "1" and flip the flag in their callbacks. A local player that was never prepared
	 * starts playAudio; otherwise it pauses or resumes with scrobble, locks and loop. The index
	 * and position are saved at the end.
	 */
	private void togglePlaybackForeground() {
		Utils.l("toglePlaybackFG");
		if (mCastManager != null && mCastManager.isConnected()) {
                try {
			if (mcpVars.castPlaystate > 0) {
				mCastManager.togglePlayback();
			}
                } catch (Exception e) {
                   if (mcpVars.isPlaying) {
                      // The position is reset so the retry through playAudio starts the track from
                      // the beginning.
                      mcpVars.currentTrackPosition = 0;
                      scrobbleCompleteCurrentTrack();
                      mcpVars.isPlaying = false;
                   }
                   playAudio();
                } 
		} else if (XbmcHelper.enabled) {
			xbmcCall("1");}
		else if (DlnaMediaController.isConnected) {
			dlnaCall("1");}
		else {
			if (!mcpVars.isMainPlayerPrepared) {
				playAudio();
			} else {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause(); 
					stopForeground(false);
					mcpVars.isPlaying = false; 
					sendUIState(3); 
					try {
					scrobbleTrack(currentTrack.optJSONObject("user").optString("username"), currentTrack.optString("title"), currentTrack.optInt("duration")/1000, 2);} catch (Exception e) {
						e.printStackTrace();
					}
					
					handler.removeCallbacks(sendUpdatesToUI);
					
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
					if (mWifiLock.isHeld()) {
						mWifiLock.release();
					}
				}
				else {
					mediaPlayer.start();
					mcpVars.isPlaying = true; 
					sendUIState(2);
					setupHandler();
					try {
					scrobbleTrack(currentTrack.optJSONObject("user").optString("username"), currentTrack.optString("title"), currentTrack.optInt("duration")/1000, 1);
					if (Sc.getStreamMp3Url(currentTrack).startsWith("http") && !mWifiLock.isHeld()) {
						mWifiLock.acquire();
					}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				updatePlayState(mcpVars.isPlaying, null);
			}
		}
		setSettings();
	}
	
	public boolean castUserAction = false;
	
	/**
	 * Runs on the Timer thread every 150 ms once the delay has passed, lowering iVolume by one
	 * each run. From 100, it reaches 0 after 100 runs (about 15 seconds), then cancels itself and
	 * sends ACTION_STOP back to the service.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			updateVolume(-1);
			if (iVolume == 0) {
			myTimerTask.cancel();
			timer.cancel();
			timer.purge();
			mcpVars.timerDelay = 0;
				Intent stopIntent = new Intent(ACTION_STOP);
				stopIntent.setPackage(getPackageName());
				startService(stopIntent);
			}
		}
	}

	/**
	 * A positive mcpVars.timerDelay cancels any earlier task and schedules a new fade; a delay of
	 * zero cancels the task and the timer.
	 */
	private void toggleTimer(boolean forceUpdate) {
		if (mcpVars.timerDelay > 0) {
			if (this.myTimerTask != null) {
				myTimerTask.cancel();
			}
			myTimerTask = new MyTimerTask();
			timer = new Timer();
			// The scheduled time is now plus the delay, so a 30-minute delay records the moment
			// 1800000 ms from now.
			mcpVars.timerSheduledTime = System.currentTimeMillis() + mcpVars.timerDelay;

			timer.schedule(this.myTimerTask, mcpVars.timerDelay, 150);
		} else {
			if (this.myTimerTask != null) {
				myTimerTask.cancel();
			}
			if (timer != null) {
				timer.cancel();
				timer.purge();	
			}
			mcpVars.timerDelay = 0;
		}

	}

	// fades the volume down one step; used by the sleep timer
	private void updateVolume(int change) {
		iVolume += change;
		if (iVolume < INT_VOLUME_MIN) {
			iVolume = INT_VOLUME_MIN;
		} else if (iVolume > INT_VOLUME_MAX) {
			iVolume = INT_VOLUME_MAX;
		}
		// Logarithmic curve: iVolume 99 gives 1 - 0 = 1.0, 90 gives 1 - log 10 / log 100 = 0.5, 50
		// gives about 0.15 and 0 gives 0.0. At 100, log 0 is negative infinity, so the result is
		// infinity, which the clamp turns into 1.0.
		float fVolume = 1.0f - (float) Math.log(INT_VOLUME_MAX - iVolume) / (float) Math.log(INT_VOLUME_MAX);
		if (fVolume < FLOAT_VOLUME_MIN) {
			fVolume = FLOAT_VOLUME_MIN;
		} else if (fVolume > FLOAT_VOLUME_MAX) {
			fVolume = FLOAT_VOLUME_MAX;
		}
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(fVolume, fVolume);
		}
	}

	/**
	 * XBMC stores the position and sends seek command "3". DLNA shifts the start time by the jump:
	 * going from 30000 to 90000 moves startTrackTime back 60000, so elapsed time reads one minute
	 * later. A playing local player clears the flag and seeks, and onSeekComplete sets it again. A
	 * paused one only saves the position, which the next start reads.
	 */
	private void updateSeekPos(Intent intent) {
		int seekPos = intent.getIntExtra("seekpos", 0);
		if (XbmcHelper.enabled) {
			mcpVars.currentTrackPosition = seekPos;
			xbmcCall("3", "" + seekPos);
		} else if (DlnaMediaController.isConnected) {
			XbmcHelper.startTrackTime -= (long) (seekPos - mcpVars.currentTrackPosition);
			mcpVars.currentTrackPosition = seekPos;
			dlnaCall("3", "" + seekPos);
		} else {
			try {
				if (mediaPlayer.isPlaying() && mcpVars.isPlaying) {
					mcpVars.isPlaying = false;
					mediaPlayer.seekTo(seekPos);
				} else {
					mcpVars.currentTrackPosition = seekPos;
					SharedPreferences settings = getSharedPreferences("MyCloudPlayer", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("currentTrackPosition", mcpVars.currentTrackPosition);
					editor.apply();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Jumps podcastMode minutes ahead, or one minute when that would pass the end, or skips to the
	 * next track. With podcastMode 5 and max 3600000: 600000 goes to 900000; 3500000 falls back to
	 * 3560000; 3570000 skips to the next track. XBMC is ignored.
	 */
	private void fastForward() {
		if (!XbmcHelper.enabled) {
			int currentPos = mediaPlayer.getCurrentPosition();
			int max = mediaPlayer.getDuration();
			int seekPos = currentPos + mcpVars.podcastMode * 60 * 1000;
			int seekPos1 = currentPos + 1000 * 60;
			if (seekPos < max &&  max > mcpVars.podcastMode * 60 * 1000) {
				mediaPlayer.seekTo(seekPos);
			} else if (seekPos1 < max) {
				mediaPlayer.seekTo(seekPos1);
			} else {
				nextTrack(true);
			}
		}
	}

    /**
     * Changes only remote volume. XBMC and DLNA use a 0..100 scale with steps of (int)(±0.05 × 50)
     * = ±2, clamped, so 99 + 2 is stored as 100, and send command "4". Cast adjusts by the raw
     * delta.
     */
    private void changeVolume(double delta) {
        if (mCastManager != null && mCastManager.isConnected() || XbmcHelper.enabled || DlnaMediaController.isConnected) {
            int pl = 1;

            if (XbmcHelper.enabled) {
                pl = (int) (delta * 50);
                XbmcHelper.volume = pl + XbmcHelper.volume;
                if (XbmcHelper.volume > 100) {
                    XbmcHelper.volume = 100;
                }
                if (XbmcHelper.volume < 0) {
                    XbmcHelper.volume = 0;
                }
                new XbmcRCP(this, this).execute(new String[] { "4", XbmcHelper.volume + "" });
            }
            else if (DlnaMediaController.isConnected) {
                pl = (int) (delta * 50);
                XbmcHelper.volume = pl + XbmcHelper.volume;
                if (XbmcHelper.volume > 100) {
                    XbmcHelper.volume = 100;
                }
                if (XbmcHelper.volume < 0) {
                    XbmcHelper.volume = 0;
                }
                new DlnaRCP(this).execute("4", XbmcHelper.volume + "");
            } else {
                if (mCastManager == null) {
                    return;
                }
                try {
                    mCastManager.adjustVolume(delta);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Remembers and saves each new device name, and broadcasts it to the UI when auto-play is on.
	 * Playback starts automatically only when nothing is playing, auto-play is on and the device
	 * is among the selected ones.
	 */
	private void btDeviceConnected(BluetoothDevice device) {
		try {
			if (!mcpVars.btDevices.contains(device.getName())) {
				mcpVars.btDevices.add(device.getName());
				SharedPreferences settings = getSharedPreferences("MyCloudPlayer", 0);
				mcpVars.saveBTDevices(settings);
					if (mcpVars.enableBTAutoPlay) {
						seekIntent.putExtra("update", 0);
						seekIntent.putExtra("changebg", 0);
						seekIntent.putExtra("network", 0);
						sendUIBroadcast(seekIntent, device.getName());
					}
			}

			if (!mcpVars.isPlaying  && mcpVars.enableBTAutoPlay &&
					mcpVars.btSelectedDevices.contains(device.getName())) {
			playAudio();
			sendUIState(2);
			updatePlayState();
			initNotification();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Pauses playback that was running, and clears the focus-pause flag so that a later focus gain
	 * does not resume audio after the device is gone.
	 */
	private void btDeviceDisconnected() {
		try {
			if (mcpVars.isPlaying) {
				pauseMedia(false);
				mcpVars.isPlaying = false;
				sendUIState(3);
				updatePlayState();
			}
			if (isPausedInCall) {
				isPausedInCall = false;
			}
			String msg = "finished:";
			Utils.l(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the current track to the cached-files list if its id is not already there and downloads
	 * its waveform and artwork into cache folders. The list is saved to preferences under
	 * "cachedFiles" in every case.
	 */
	private void addTrackToCachedJsonArray(final Context c) {
		String id = currentTrack.optString("id");
		boolean found = false;
		if (mcpVars.cachedMediaJsonArray == null) {
			mcpVars.getCachedFiles(this);
		}
		for (int i = 0; i < mcpVars.cachedMediaJsonArray.length(); i++) {
			if (mcpVars.cachedMediaJsonArray.optJSONObject(i).optString("id").equals(id)) {
				found = true;
			}
		}
		if (found == false) {
			mcpVars.cachedMediaJsonArray.put(currentTrack);

			AsyncHttpClient client = new AsyncHttpClient();
			// The waveform URL is rewritten by plain text replacement: "w1" becomes "wis", ".png"
			// becomes ".json", and the https scheme becomes http, so a name ending "_w1.png"
			// becomes "_wis.json".
			String waveformUrl = currentTrack.optString("waveform_url").replace("w1", "wis").replace(".png", ".json").replace("https:", "http:");

			client.get(c, waveformUrl,  new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
										JSONArray response) {
					super.onSuccess(statusCode, headers, response);
					File cachePath = mcpVars.getCachePath(MyCloudPlayerSvc.this, "tracks");
					File waveformsPath = mcpVars.getCachePath(MyCloudPlayerSvc.this, "waveforms");
					HttpCache.writeContentToFile(waveformsPath + "/" + id + ".json", response.toString());
					// The track JSON is written only when the waveform request succeeds, so a
					// failed waveform leaves no cached track file either.
					HttpCache.writeContentToFile(cachePath + "/" + id + ".json", currentTrack.toString());
				}
			});
			File cachePathc = mcpVars.getCachePath(MyCloudPlayerSvc.this, "artworks");
			// The artwork is saved as artworks/<id>.jpg; success and failure are both ignored.
			client.get(c, Sc.GetArtworkUrl(currentTrack, "t500x500"),  new FileAsyncHttpResponseHandler(new File(cachePathc+ "/" + id + ".jpg")) {
				@Override
				public void onSuccess(int statusCode, Header[] headers, File file) {

				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

				}
			});
		}

		SharedPreferences settings = getSharedPreferences("MyCloudPlayer", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("cachedFiles", mcpVars.cachedMediaJsonArray.toString());
		editor.apply();
	}

	//ASync Task to look up a track id for a track played from the download folder
	private class findDownTrackId extends AsyncTask<String, Void, JSONObject> {
		/**
		 * Looks up the remote track whose name and duration match the downloaded file;
		 * onPostExecute records the found id, title and duration in the downloaded-track registry.
		 */
		@Override
		public JSONObject doInBackground(String... params) {
			JSONObject track = mcpVars.getCurrentTrack();
			JSONObject foundTrack;

			foundTrack = Sc.getTrackByNameAndDuration(TrackLoader.getDownTrackFileName(track), track.optInt("duration"));

			return foundTrack;
		}

		@Override
		public void onPostExecute(JSONObject foundTrack) {
			if (foundTrack.has("id")) {
				try {
					JSONObject o = new JSONObject();
					// The registry title is the file name without ".mp3".
					o.put("title", TrackLoader.getDownTrackFileName(foundTrack).replace(".mp3", ""));
					o.put("id", foundTrack.optString("id"));
					o.put("duration", foundTrack.optString("duration"));
					mcpVars.AddDownloadedTrack(o);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	//ASyncTask to fetch the track's stream urls after a playback error
	private class findStreamUrl extends AsyncTask<String, Void, String> {
		/**
		 * errorCode holds the player's extra code, or -1004 when getRedirectAsync found no
		 * redirect; mp3Url is filled in the background and stays empty when no MP3 stream exists.
		 */
		int errorCode = 0;
		String mp3Url = "";

		@Override
		public String doInBackground(String... params) {

			errorCode = Integer.parseInt(params[0]);

			JSONObject trackStreams = Sc
					.getTrackStreams(currentTrack.optString("id", ""));

			mp3Url = Sc.getTrackStream(trackStreams,
					"http_mp3_128_url");

			return Sc.getTrackStream(trackStreams, "hls");
		}

		@Override
		public void onPostExecute(String result) {
			Utils.l("stream:" + mp3Url);
			// With an MP3 URL, or for code -1004, the player is reset and prepared on the MP3 URL
			// or else on the HLS URL. For other listed codes it falls back once to downloading the
			// HLS segments. Anything else shows an error and sets tracksSkipped to 100.
			if (errorCode == -1004 || mp3Url.length() > 0) {
				try {
					mediaPlayer.reset();
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					if (mp3Url.length() > 0) {
						mediaPlayer.setDataSource(mp3Url);
					} else {
						mediaPlayer.setDataSource(result);
					}

					if (!mWifiLock.isHeld()) {
						mWifiLock.acquire();
					}
					
					mediaPlayer.prepareAsync();
					tryToGetAudioFocus();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (errorCode == -1004 || errorCode == -1007 || errorCode == Integer.MIN_VALUE) {
				// trackStreamCurrent limits the segment fallback to one attempt per track;
				// playAudio, playAudioLocal and playRtmpAudio reset it to 0.
				if (mcpVars.trackStreamCurrent == 0 && result.startsWith("http")) {
					try {
						getHls(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
		            mcpVars.trackStreamCurrent++;
				} else {
					Toast.makeText(MyCloudPlayerSvc.this, "MEDIA ERROR " + errorCode, Toast.LENGTH_SHORT ).show();
					sendBufferCompleteBroadcast();
					tracksSkipped = 100;
				}
			} else {
				Toast.makeText(MyCloudPlayerSvc.this, "MEDIA ERROR " + errorCode, Toast.LENGTH_SHORT ).show();
				sendBufferCompleteBroadcast();
				tracksSkipped = 100;
			}
		}
	}

	//ASYNC Task to resolve the final stream url of a track
	private class getRedirectAsync extends AsyncTask<String, Void, String> {
		/**
		 * Resolves a stream URL's final location in the background and rewrites https to http; if
		 * resolution throws, the original URL comes back. In onPostExecute an unchanged URL
		 * triggers findStreamUrl with -1004, and a changed one is prepared directly. An https URL
		 * without a redirect still changes through the scheme rewrite, so its http form is played.
		 */
		String oldUrl;

		@Override
		public String doInBackground(String... params) {
			try {
				oldUrl = params[0];
				String newUrl = Utils.getRedirect(oldUrl);
				newUrl = newUrl.replace("https://", "http://");
				return newUrl;
			} catch (Exception e) {
				e.printStackTrace();
				return params[0];
			}
		}

		@Override
		public void onPostExecute(String result) {
			try {
				Utils.l("old:" + oldUrl);
				String newUrl = result;
				String msg = "new:" + newUrl;
				if (oldUrl.equals(newUrl)) {
					new findStreamUrl().execute("-1004");
				} else {
					oldUrl = newUrl;
					mediaPlayer.reset();
					mediaPlayer.setDataSource(oldUrl);
					if (!mWifiLock.isHeld()) {
						mWifiLock.acquire();
					}
					mediaPlayer.prepareAsync();	
					tryToGetAudioFocus();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class loadTrackAsync extends AsyncTask<String, String, JSONObject> {
		/**
		 * Runs on a worker thread. A known id is copied into the slot after the current one; an
		 * unknown id is fetched with Sc.getTracksByIds and the first result inserted.
		 * onPostExecute plays the current slot whether or not anything was inserted.
		 */
		@Override
		public JSONObject doInBackground(String... params) {
			try {
				int trackIndex = JsonUtils.findById(params[0], mcpVars.getTracks());
				if (trackIndex > -1) {
					// The looked-up track is inserted after the current one, and the index moves
					// onto it. playAudio then plays that slot.
					mcpVars.addTrack(mcpVars.currentTrackNo + 1, mcpVars.currentTracks.getJSONObject(trackIndex));
					mcpVars.currentTrackNo++;
					mcpVars.saveCurrentStateAndIds(MyCloudPlayerSvc.this, true);
					return mcpVars.currentTracks.getJSONObject(trackIndex);
				}
				JSONArray tracksByIds = Sc.getTracksByIds(params[0]);
				if (tracksByIds.length() > 0) {
					mcpVars.addTrack(mcpVars.currentTrackNo + 1, tracksByIds.getJSONObject(0));
					mcpVars.currentTrackNo++;
					mcpVars.saveCurrentStateAndIds(MyCloudPlayerSvc.this, true);
					return tracksByIds.getJSONObject(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(JSONObject track) {
			try {
				playAudio();
			} catch (Exception e) {
				e.printStackTrace();
				nextTrack(false);
			}
		}
	}

	/**
	 * Per-playlist counts of segment downloads that succeeded and failed; getHls resets both when
	 * a playlist arrives.
	 */
	public int hlsSuccess = 0, hlsFailed = 0;
	/**
	 * Downloads an HLS playlist, keeps the lines that start with "http", and downloads each
	 * segment through getHlsPart in playlist order.
	 */
	private void getHls(String url) {
		String path = Utils.getMusicPath() + "/temp/";
		File f=new File(path);
		f.mkdirs();
		AsyncHttpClient client = new AsyncHttpClient();

		client.get(url, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {

			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				hlsSuccess =0;
				hlsFailed = 0;
				ArrayList<String> l = new ArrayList<String>();

		      String[] lines = responseString.split(System.getProperty("line.separator"));
				for (String line : lines) {
		        	if(line.startsWith("http")) {
		        		l.add(line);
		             }
				}
				for (int i = 0; i < l.size(); i++) {
		        	getHlsPart(l.get(i), i, l.size());
				}
			}
		});
    }
	
	/**
	 * Downloads one segment into the shared client and copies it to temp/temp.<id>.<partNo>.
	 * Segment 0 starts playback at once; when every segment has arrived, AppendHlsAndUpdateInfo
	 * joins them. With 12 segments, 12 successes trigger the join, while 10 successes and 2
	 * failures show a toast naming 2.
	 */
	private void getHlsPart(String partUrl, final int partNo, final int msize) {
		if (client == null) {
			client = new AsyncHttpClient();
		} else {
			client.cancelRequests(this, false);
		}
		client.get(partUrl, new FileAsyncHttpResponseHandler(this) {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				hlsFailed++;
				checkifHLS();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				try {
                    // This writer and the readers in playRtmpAudio and AppendHlsAndUpdateInfo must
                    // resolve to the same temp folder and the same naming pattern.
                    File f2 = new File(Utils.getMusicPath() + "temp/temp." + mcpVars.getCurrentTrack().optString("id") + "." + partNo);
                    copy(file, f2, false);
				    if (partNo == 0) {
				    	playRtmpAudio();
				    }
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				file.delete();
				hlsSuccess++;
				checkifHLS();
			}

			// The counters are shared by all segments of the playlist, so the join starts only
			// when the last of msize downloads has succeeded.
			public final void checkifHLS() {
				Utils.l("checkifHLS:" + hlsSuccess + ":" + msize);
				if (hlsSuccess == msize) {
					try {
                        new AppendHlsAndUpdateInfo().execute(msize);
                    } catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (hlsSuccess +  hlsFailed == msize && hlsFailed > 0) {
						Toast.makeText(getApplicationContext(), "Error downloading " + hlsFailed + " streams", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * Switches from the first segment to the joined file without losing place. It reads the
	 * position, opens temp.tmp, prepares synchronously on the calling thread, starts, and seeks
	 * back to that position.
	 */
	private void updateRtmpMediaInfo() {
		try {

			int currentPosition = mediaPlayer.getCurrentPosition();
			mediaPlayer.reset();

			fileInputStream = new FileInputStream(Utils.getMusicPath() + "temp/temp.tmp");

			mediaPlayer.reset();
			mediaPlayer.setDataSource(fileInputStream.getFD());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepare();
			mediaPlayer.start();
			mediaPlayer.seekTo(currentPosition);
			headsetSwitchInit = 1;
			mcpVars.isPlaying =  true;
			sendUIState(mediaPlayer.isPlaying() ? 2 : 3);
            initNotification();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Plays segment 0 as soon as it is saved; onPrepared starts it, while the remaining segments
	 * keep downloading.
	 */
	private void playRtmpAudio() {
		try {
			if (raf != null) {
				raf.close();
			}
			String msg = "playRTMP:" + Utils.getMusicPath() + "temp/temp." + mcpVars.getCurrentTrack().optString("id") + ".0";

			mediaPlayer.reset();
			mcpVars.trackStreamCurrent = 0;
			fileInputStream = new FileInputStream(mcpVars.downloadFolder + "temp/temp." + mcpVars.getCurrentTrack().optString("id") + ".0");

			mediaPlayer.reset();
			mediaPlayer.setDataSource(fileInputStream.getFD());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
			if (!mWifiLock.isHeld()) {
				mWifiLock.acquire();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the whole source file through one channel transfer; append true lets
	 * AppendHlsAndUpdateInfo stack segments one after another.
	 */
	private void copy(File src, File dst, boolean append) throws IOException {
		FileInputStream inStream = new FileInputStream(src);
		FileOutputStream outStream = new FileOutputStream(dst, append);
		FileChannel inChannel = inStream.getChannel();
		FileChannel outChannel = outStream.getChannel();
		inChannel.transferTo(0, inChannel.size(), outChannel);
		inStream.close();
		outStream.close();
	}
	
	/**
	 * On a worker thread, joins segments 0..msize-1 in order into temp.tmp and deletes each one
	 * after it is copied. The result is true when joining failed, so onPostExecute shows an error
	 * for true and switches playback for false.
	 */
	private class AppendHlsAndUpdateInfo extends AsyncTask<Integer, Void, Boolean> {
		int msize = 0;
		
		@Override
		public Boolean doInBackground(Integer... params) {
			boolean failed = false;
			try {
			msize = params[0];
			File f1, f2;
			Utils.l("append");
			f2 = new File(mcpVars.downloadFolder + "temp/temp.tmp");
		      // An old joined file is deleted first, so appending starts from an empty file.
		      if (f2.exists()) f2.delete();
					for (int i = 0; i < msize; i++) {
						f1 = new File(mcpVars.downloadFolder + "temp/temp." + mcpVars.getCurrentTrack().optString("id") + "." + i);
						copy(f1, f2, true);
						f1.delete();
					}
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}
			return failed;
		}
		
		@Override
		public void onPostExecute(Boolean result) {

			if (result == true) {
					Toast.makeText(getApplicationContext(), "Stream error", Toast.LENGTH_LONG).show();
			}
			else {
				updateRtmpMediaInfo();
			}
		}
	}

	/**
	 * Releases everything the service holds: locks, media buttons, Cast consumer, receivers, the
	 * DLNA session (command "7"), the effects session, the player (after saving its position), the
	 * equalizer, the notification, audio focus, the indexing client and the file server. It also
	 * sends a completion scrobble and the "2" buffer broadcast. stopAll also calls it directly.
	 */
	@Override
	public void onDestroy() {	
		Utils.l("onDestroy");
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		try {
			MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(
					mAudioManager, mMediaButtonReceiverComponent);
		} catch (Exception e) {
			e.printStackTrace();
		}
        mcpVars.isPlaying = false;
		mcpVars.isMainPlayerPrepared = false;
        if (mCastManager != null) {
            mCastManager.removeVideoCastConsumer(mCastConsumer);
            mCastManager.decrementUiCounter();
        }

		try {
		unregisterReceiver(headsetReceiver);
		}   catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (DlnaMediaController.isConnected){
			 	dlnaCall("7");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			unregisterReceiver(networkReceiver);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mcpVars.DSPEnabled) {
				setupAudioEffect(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// stop and release the Media Player, if it's available
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			// The position is saved before release so the next start resumes at the same point.
			setSettings();
			handler.removeCallbacks(sendUpdatesToUI);
			mediaPlayer.reset();
		    mediaPlayer.release();
		    mediaPlayer = null;
		}
			if (this.currentTrack != null) {
		JSONObject user = this.currentTrack.optJSONObject("user");
		
		// A missing user object is scrobbled with an empty artist rather than throwing.
		scrobbleTrack(user != null ? user.optString("username") : "", this.currentTrack.optString("title"), this.currentTrack.optInt("duration")/1000, 3);
			}
		if (mEqualizer != null) {
			mEqualizer.release();
		}

		updateWidget("", false);
		mNotificationHelper.killNotification();
		handler.removeCallbacks(sendUpdatesToUI);
		resetButtonPlayStopBroadcast();
		giveUpAudioFocus();
		if (mcpVars.enableGPS(this)) {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		}
		if (server != null) {
			server.stop();
		}
		stopSelf();

		super.onDestroy();

	}

	/**
	 * true shows the localized "loading" text with the spinner; false redraws the widgets from the
	 * current track.
	 */
	private void updateWidget(boolean isLoading) {
		if (isLoading) {
			updateWidget(getString(R.string.loading), false);
		}
		else {
			updateWidget("", false);
		}
	}

	/**
	 * restorePlayBtn is true whenever playback is stopped, so the play icon is forced.
	 */
	private void updateWidget(String tempTrackTitle, boolean updateAll) {
		updateWidget(tempTrackTitle, updateAll, !mcpVars.isPlaying, null);
	}

	/**
	 * Redraws every placed widget of the three provider kinds; the numbers 1, 2 and 3 select the
	 * plain, art and alternate layouts in UpdateSingleWidget.
	 */
	private void updateWidget(String tempTrackTitle, boolean updateAll,
							  boolean restorePlayBtn, Bitmap albumArt) {
		System.currentTimeMillis();
		mcpVars.initApp(this);

        boolean isWDark = mcpVars.isWidgetDark;

		 try {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getApplicationContext());

		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				getApplicationContext(), McpWidgetProvider.class));
		
		for (int appWidgetId : appWidgetIds) {
			UpdateSingleWidget(appWidgetId, appWidgetManager, isWDark, tempTrackTitle, updateAll, restorePlayBtn, 1, albumArt);
		} 
		
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				getApplicationContext(), McpWidgetProviderArt.class));
		
		for (int appWidgetId : appWidgetIds) {
			UpdateSingleWidget(appWidgetId, appWidgetManager, isWDark, tempTrackTitle, updateAll, restorePlayBtn, 2, albumArt);
		} 
		
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				getApplicationContext(), McpWidgetProviderAlt.class));
		
		for (int appWidgetId : appWidgetIds) {
			UpdateSingleWidget(appWidgetId, appWidgetManager, isWDark, tempTrackTitle, updateAll, restorePlayBtn, 3, albumArt);
		}
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	}

	/**
	 * Builds and pushes one widget's views. A temporary title shows only that text with the
	 * spinner. Otherwise it draws the title, colors, art, button icons and click intents, and
	 * either refreshes or installs the track list. It returns without pushing anything when there
	 * is no current track with a title.
	 */
	private void UpdateSingleWidget(int appWidgetId,
			AppWidgetManager manager, boolean isWDark,
			String updateTemp, boolean populateList,
			boolean restorePlayBtn, int widgetVersion, Bitmap widgetAlbumArt) {
		Class<?> provider;
		if (widgetVersion == 1) {
			provider = McpWidgetProvider.class;
		} else if (widgetVersion == 2) {
			provider = McpWidgetProviderArt.class;
		} else {
			provider = McpWidgetProviderAlt.class;
		}
		Context context = getApplicationContext();
		RemoteViews views = null;
		if (widgetVersion == 1) {
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget); 	
		} else  if (widgetVersion == 2) {
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_42);
		} else  {
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_41);
		} 
		
		Integer txtColor = (Utils.getWidgetTextColor(isWDark));
    	views.setTextColor(R.id.tvWidgetTitle, txtColor);

        String msg = "isWDark:Mcp:";
        msg+= isWDark;

		if (updateTemp.length() > 0) {
			views.setTextViewText(R.id.tvWidgetTitle, updateTemp);
			views.setViewVisibility(R.id.pbrLoadingW, View.VISIBLE); 
			views.setViewVisibility(R.id.btnPlayW, View.GONE);
		} else {
			JSONObject currentTrack = mcpVars.getCurrentTrack();
			if (currentTrack == null || !currentTrack.has("title")) {
				return;
			}

			String trackCombined = Sc.getTrackTitleText(currentTrack) + Sc.getUserDisplayText(currentTrack);
			if (trackCombined.trim().length() > 0) {
				String str = "<strong>"
						+ Sc
								.getTrackTitleText(currentTrack)
								+ "</strong> by "
								+ Sc
								.getUserDisplayText(currentTrack);
				views.setTextViewText(R.id.tvWidgetTitle, Html.fromHtml(str));

			}
			int panelBgColor = Utils.getWidgetBg(isWDark);
			views.setInt(R.id.llWidgetCtls, "setBackgroundColor", isWDark? panelBgColor  | 0x35ffffff : panelBgColor & 0xf0000000);

			views.setInt(R.id.lvWidget, "setBackgroundColor", panelBgColor);

			// The spinner is hidden when playing or when the play button is restored; otherwise
			// the spinner from a "loading" update stays.
			if (mcpVars.isPlaying || restorePlayBtn) {
				views.setViewVisibility(R.id.pbrLoadingW, View.GONE);
				views.setViewVisibility(R.id.btnPlayW, View.VISIBLE);
			}
			
			// Only layouts 2 and 3 show art, scaled to a 96 dp square.
			if (widgetVersion > 1 && widgetAlbumArt != null) {
				try {
				int devicePixelDensity = Utils.dpToPixel(96, context);
				Bitmap albumArtResized  = Bitmap.createScaledBitmap(widgetAlbumArt, devicePixelDensity, devicePixelDensity, false);
				views.setImageViewBitmap(R.id.app_widget_large_alternate_image, albumArtResized);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			int id = mcpVars.isPlaying ? (isWDark ? R.drawable.img_btn_pause_w : R.drawable.img_btn_pause) : (isWDark ? R.drawable.img_btn_play_w : R.drawable.img_btn_play);
	
			// A forced restore always shows the play icon; otherwise the icon follows isPlaying,
			// with white variants on dark widgets.
			if (restorePlayBtn) {
	    		views.setImageViewResource(R.id.btnPlayW, isWDark ? R.drawable.img_btn_play_w : R.drawable.img_btn_play);
	    	} else {
				views.setImageViewResource(R.id.btnPlayW, id);
	    	}
			//Repeat shuffle images
			Bitmap y;
			Bitmap i; //icon
			if (mcpVars.isShuffle) {
				int colorRes  = R.drawable.img_btn_shuffle;
				i = Utils.tintBitmap(context, colorRes, mcpVars.isWidgetDark);
			} else {
				i = BitmapFactory.decodeResource(context.getResources(),
							isWDark ? R.drawable.img_btn_shuffle_w : R.drawable.img_btn_shuffle);	
			}
			if (mcpVars.isRepeat) {
				int colorRes  = R.drawable.img_btn_repeat;
				y = Utils.tintBitmap(context, colorRes, mcpVars.isWidgetDark);
			} else {
				y = BitmapFactory.decodeResource(context.getResources(),
                        isWDark ? R.drawable.img_btn_repeat_w : R.drawable.img_btn_repeat);	
			}
			views.setImageViewBitmap(R.id.btnShuffleW, i);
	    	views.setImageViewBitmap(R.id.btnRepeatW, y);
	    	
			Intent shuffleIntent = new Intent(context, provider);
			shuffleIntent.setAction(ACTION_REPEAT);
			// All these pending intents use request code 0 but different actions, so
			// Intent.filterEquals keeps them distinct; FLAG_UPDATE_CURRENT refreshes their extras.
			PendingIntent repeat = PendingIntent.getBroadcast(context, 0, shuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
			shuffleIntent = new Intent(context, provider);
			shuffleIntent.setAction(ACTION_SHUFFLE);
			PendingIntent shuffle = PendingIntent.getBroadcast(context, 0, shuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.btnShuffleW, shuffle);
			views.setOnClickPendingIntent(R.id.btnRepeatW, repeat);
			
			// The favorite button appears only for a logged-in user while online; its icon is
			// tinted when the track is already a favorite.
			if (Luser.isLoggedIn() && mcpVars.isOnline) {
				Intent i1 = new Intent(context, provider);
				i1.setAction(ACTION_FAVORITE);
				PendingIntent favorite = PendingIntent.getBroadcast(context, 0, i1, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.btnFavW, favorite);
				views.setViewVisibility(R.id.btnFavW, View.VISIBLE);
				//favorite
				Bitmap l; //icon
				if (Luser.getFavorites() != null && Luser.getFavorites().contains(currentTrack.optString("id"))) {
					int colorRes  = R.drawable.img_btn_fav;
					l = Utils.tintBitmap(context, colorRes, mcpVars.isWidgetDark);
				} else {
					l = BitmapFactory.decodeResource(context.getResources(),
							isWDark ? R.drawable.img_btn_fav_w : R.drawable.img_btn_fav);	
				}
		    	views.setImageViewBitmap(R.id.btnFavW, l);
				} else {
					views.setViewVisibility(R.id.btnFavW, View.GONE);
				}
			Intent prevIntent = new Intent(context, provider);
			prevIntent.setAction(ACTION_PREV);
			PendingIntent prevPending = PendingIntent.getBroadcast(context, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent playPending = null;
			Intent playIntent = new Intent(context, provider);
			playIntent.setAction(ACTION_TOGGLE_PLAYBACK_FG);
			playPending = PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			PendingIntent nextPending = null;
			Intent nextIntent = new Intent(context,  provider);
			nextIntent.setAction(ACTION_SKIP);
			nextPending = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			views.setOnClickPendingIntent(R.id.btnPreviousW, prevPending);
			views.setOnClickPendingIntent(R.id.btnPlayW, playPending);
			views.setOnClickPendingIntent(R.id.btnNextW, nextPending);
			Intent mainapp = new Intent(context, MainActivity.class);
			PendingIntent albumPendingIntent = PendingIntent.getActivity(context, 0, mainapp, 0);
			views.setOnClickPendingIntent(R.id.app_widget_large_alternate_image, albumPendingIntent);
			views.setOnClickPendingIntent(R.id.tvWidgetTitle, albumPendingIntent);
			// Remote list adapters need API 16 or later. An update with populateList only scrolls
			// to the current slot and reloads the data; a full update also installs the adapter
			// and the click template.
			if (Build.VERSION.SDK_INT >= 16 ) {
				if (populateList) {
					views.setScrollPosition(R.id.lvWidget, mcpVars.currentTrackNo);
					manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvWidget);
				} else {
					Intent activityIntent = new Intent(context, MyWidgetService.class);
					// Add the app widget ID to the intent extras.
					activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// Intent extras are ignored by filterEquals, so encoding the intent as its own
					// data URI makes it unique per widget id and stops widgets from sharing one
					// adapter.
					activityIntent.setData(Uri.parse(activityIntent
							.toUri(Intent.URI_INTENT_SCHEME)));
					views.setRemoteAdapter(R.id.lvWidget, activityIntent);
					
					// Templates
					Intent openTrackIntent = new Intent(context, provider);
					openTrackIntent
							.setAction(ACTION_SET_TRACK_NO);
					openTrackIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

					
					PendingIntent openTrackPendingIntent = PendingIntent
							.getBroadcast(context,
									0, openTrackIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);

					// Clicks on list items are merged into this template, so they reach the
					// provider with ACTION_SET_TRACK_NO.
					views.setPendingIntentTemplate(R.id.lvWidget,
							openTrackPendingIntent);
					views.setScrollPosition(R.id.lvWidget, mcpVars.currentTrackNo);
					manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvWidget);
					
				}
			}
		}
		manager.updateAppWidget(appWidgetId, views);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	//ASYNC Task to fetch an artwork from a Google search by artist username and track title
	private class GetArtworkFromGoogle extends AsyncTask<String, Void, String> {

		@Override
		public String doInBackground(String... params) {
			if (!mcpVars.isOnline) {
				return "";
			}
			String artist = "";
			if (currentTrack.has("user") && 
					currentTrack.optJSONObject("user").has("username")) {
				artist = currentTrack.optJSONObject("user")
						.optString("username");
			}
			String artworkUrl = Sc.getTrackArtworkFromGoogle(currentTrack.optString("title"),
					artist);
			return artworkUrl;
		}

		@Override
		public void onPostExecute(final String result) {
			if (!mcpVars.isOnline) {
				return;
			}
			if (currentTrack == null || !currentTrack.has("title")) {
				currentTrack = mcpVars.getCurrentTrack();
			}
			Utils.l("loadGoogle:" + result);
			if (mcpVars.loadedTrackId.equals(currentTrack.optString("id",  ""))
					|| mcpVars.currentArtwork == null || mcpVars.currentArtwork.isRecycled() && result != null) {
				Picasso.with(MyCloudPlayerSvc.this)
				.load(result)
	            .into(artworkTarget = new Target() {
	                @Override
	                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
	    				String trackTitle = currentTrack.optString("title");
	    				String username = "";
	    				if (currentTrack.has("user")) {
	    					username = currentTrack.optJSONObject("user").optString("username");
	    				}
                        // A null bitmap falls back to the bundled default artwork and asks the UI
                        // to redraw its background.
                        if (bitmap == null) {
							mcpVars.currentArtwork = BitmapFactory.decodeResource(getResources(),
									 R.drawable.default_artwork);

							seekIntent.putExtra("changebg", 1);
							seekIntent.putExtra("network", 0);
				    		sendUIBroadcast(seekIntent);
							mcpVars.loadedTrackId = "";
							mNotificationHelper.buildNotification(trackTitle, username, mcpVars.currentArtwork, isFav());
	    					buildMediaSessionNotification(trackTitle, username, mcpVars.currentArtwork, isFav(), generateAction
									(android.R.drawable.ic_media_previous, "Previous", ACTION_PAUSE));
                        } else {
			                Bitmap b = Utils.getResizedBitmap(bitmap, 500, 500);
			                SaveToDisk(b);

		    				setupRemoteClient(b);
		    				updateWidget("", false, false, b);

							Bitmap achieved = b.copy(Bitmap.Config.RGB_565, true);
		    				mcpVars.currentArtwork = b;
							// loadedTrackId is cleared, so updateMainActivityIfNeeded treats the
							// track as not loaded and accepts a later bitmap for it.
							mcpVars.loadedTrackId = "";
							updateMainActivityIfNeeded(b);
							mNotificationHelper.buildNotification(trackTitle, username, achieved, isFav());
							buildMediaSessionNotification(trackTitle, username, achieved, isFav(), generateAction
									(android.R.drawable.ic_media_previous, "Previous", ACTION_PAUSE));
                        }
	                }

	                @Override
	                public void onBitmapFailed(Drawable drawable) {
	                }

	                @Override
	                public void onPrepareLoad(Drawable drawable) {
	                }
	            });
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Writes the artwork as a JPEG at quality 85 to the track's local artwork path with the
	 * "file:/" prefix removed. If opening the file fails, out stays null and the exception from
	 * the close attempt is swallowed.
	 */
	private void SaveToDisk(Bitmap b) {
		String destinationFilePath = TrackLoader.getLocalArtworkFilename(mcpVars.getCurrentTrack().optString("type"), mcpVars.getCurrentTrack().optString("id"))
				.replace("file:/", "");
		Utils.l(destinationFilePath);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(destinationFilePath);
		   b.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} catch (Exception e) {
		     e.printStackTrace();
		} finally {
		       try {
		           out.close();
		       } catch (Throwable ignore) {}
		}
	}

	/**
	 * Sends the track JSON and the type code from the caller to Sc.logActivity on a worker thread.
	 */
	private class logActivity extends AsyncTask<String, Void, Void> {
		@Override
		public Void doInBackground(String... params) {
			try {
				Sc.logActivity(new JSONObject(params[0]), params[1]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Opens or closes an audio-effect control session for the player's audio session by broadcast,
	 * so an external effects app can attach to it or let it go.
	 */
	private void setupAudioEffect(boolean enable) {
        Utils.l("sendEQbroadcast:" + enable);
        if (enable) {
		Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
		intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
		intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
		sendBroadcast(intent);
        } else {
			Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
			intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
			intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
			sendBroadcast(intent);
        }

	}
	
	/**
	 * Applies pending effect settings when mcpVars.setEQ is set. With DSPEnabled it only opens the
	 * external effects session. Otherwise it closes that session, clears the flag, and enables,
	 * releases or creates Equalizer and BassBoost on the stored session id.
	 */
	private void applyEQ() {
		 if (mcpVars.setEQ) {
			 
			 if (mcpVars.DSPEnabled) {
				 setupAudioEffect(true);
			 } else {
				 setupAudioEffect(false);
				 
				try {
					Utils.l("afx:applyEQ");
					mcpVars.setEQ = false;
					if (mEqualizer != null) {
						mEqualizer.setEnabled(mcpVars.EQEnabled);
						 
						if (!mcpVars.EQEnabled) {
					        mEqualizer.release();
							mEqualizer = null;
						}
					}
					if (mBassBoost != null) { 
						mBassBoost.setEnabled(mcpVars.BassBoostEnabled);
						if (!mcpVars.BassBoostEnabled) {
							mBassBoost.release();
							mBassBoost = null;
						}
					}
					
					if (mcpVars.EQEnabled) {
						if (mEqualizer == null) {
							mEqualizer = new Equalizer(0, mcpVars.audioSessionID);
						}
						mEqualizer.setEnabled(mcpVars.EQEnabled);
						// Custom levels come as comma-separated band levels in millibels, one per
						// band: for a five-band equalizer, "300,0,-200,0,300" raises band 0 by 300
						// mB.
						if (mcpVars.EQpresetPos == -1 && mcpVars.EQcsv.length() > 0) {
						    final String[] values = mcpVars.EQcsv.split(",");
						    final short numEQbands = mEqualizer.getNumberOfBands();
						    for (short i=0; i< numEQbands; i++) {
						    	mEqualizer.setBandLevel(i, Short.parseShort(values[i]));
						    }
						} else if (mcpVars.EQpresetPos > 0) {
							final short numEQbands = mEqualizer.getNumberOfBands();
							for (short i=0; i< numEQbands; i++) {
								mEqualizer.setBandLevel(i, mEqualizer.getBandLevel(i));
							}
							// EQpresetPos is offset by one: 0 means no preset, -1 means the custom
							// CSV, 1..saved the saved presets, whose levels SaveEQ stored in EQcsv,
							// and above that device preset n - 1 - saved.
							int saved = new JSONArray(getSharedPreferences("MyCloudPlayer", 0).getString("EQPresets", "[]")).length();
							if (mcpVars.EQpresetPos > saved)
								mEqualizer.usePreset((short) (mcpVars.EQpresetPos-1-saved));
							else
								for (short i=0; i< numEQbands; i++)
									mEqualizer.setBandLevel(i, Short.parseShort(mcpVars.EQcsv.split(",")[i]));
						}
					}
					
					if (mcpVars.BassBoostEnabled) {
						if (mBassBoost == null) {
							mBassBoost = new BassBoost(0, mcpVars.audioSessionID);
						}
						mBassBoost.setEnabled(mcpVars.BassBoostEnabled);
						// BassBoost strength runs from 0 to 1000.
						mBassBoost.setStrength(mcpVars.BassBoostValue);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			 
			 }
		}
	}

	@Override
	public void onCallBack(Boolean success, String x) {
		String type = x.split(":")[0];
		String id = x.split(":")[1];
		boolean isFavorite = x.split(":")[2].equals("true");
		if (type.equals("f") && !success) {
			if (currentTrack == null || !currentTrack.has("title")) {
				currentTrack = mcpVars.getCurrentTrack();
			}
			if (mcpVars.enableGoogleAnalytics) {

				mcpVars ap = (mcpVars) getApplication();
				Tracker t = ap.getTracker();
				t.setScreenName("BackgroundService");
					t.send(new HitBuilders.EventBuilder()
						.setCategory((isFavorite) ? "favorited" : "unfavorited").setAction(id)
						.setCustomDimension(1, currentTrack.optString("genre"))
						.setCustomDimension(2, currentTrack.optString("duration"))
						.setCustomDimension(3, currentTrack.has("user") ? currentTrack.optJSONObject("user").optString("id") : "").build());
			}
			mNotificationHelper.updateFavState(isFavorite);
		}
	}

	//handle calls from local or remote instance for XBMC remote control
	@Override
	public void onXBMCCallBack(Boolean success, String result, Integer code) {
		// A true success returns at once; the state changes below run only when success is false.
		// Code 0 means the remote started playing, 3 that a seek finished (forcing a UI update),
		// and 1 that a toggle flipped the play state.
		String msg = "s_response:" + result + ":" + code;
		Utils.l(msg);
		if (success) {
			return;
		}
				switch (code) {
				case 0:
					mcpVars.isPlaying =  true;
					sendBufferCompleteBroadcast();
					sendUIState(2);

					XbmcHelper.startTrackTime = System.currentTimeMillis();
					LogMediaPosition(false);
					if (mcpVars.isPlaying) {
						setupHandler();
					} else {
						handler.removeCallbacks(sendUpdatesToUI);
					}
					initNotification();
					break;
				case 3:
					seekIntent.putExtra("network", 0);
					seekIntent.putExtra("update", 1);
		    		sendUIBroadcast(seekIntent);
					break;
				case 1:
					mcpVars.isPlaying = !mcpVars.isPlaying;
					// A remote pause is reported as state 1, not the 3 that local pauses use.
					sendUIState(mcpVars.isPlaying ? 2 : 1);
					if (mcpVars.isPlaying) {
						setupHandler();
					} else {
						handler.removeCallbacks(sendUpdatesToUI);
					}
					updatePlayState();
					break;
				}
	}
	
	/**
	 * Commands used with XbmcRCP: "0" plays (with id and URL), "1" toggles, "3" seeks to a
	 * position, "4" sets volume.
	 */
	private void xbmcCall(String command) {
		new XbmcRCP(this, this).execute( new String[] { command });
	}
	
	private void xbmcCall(String command, String data) {
		new XbmcRCP(this, this).execute( new String[] { command, data });
	}
	
	private void xbmcCall(String command, String data, String data2) {
		new XbmcRCP(this, this).execute( new String[] { command, data, data2});
	}


	@Override
	public void onDlnaActionCallBack(Boolean success, String data, Integer code) {
        Utils.l("upnpResponse:" + success + ":" + data + ":" + code);
			switch (code) {
			case 0:
				if (!success) {
					sendBufferCompleteBroadcast();
	    			mcpVars.isPlaying =  true;
	    			XbmcHelper.startTrackTime = System.currentTimeMillis();
					setupHandler();
					LogMediaPosition(false);
					sendUIState(2); 
					initNotification();
					setupRemoteClient(mcpVars.currentArtwork);
				}
				break;
			case 6:
				if (!success) {
					String msg = "getPosition:" + success + ":" + data + ":" + code;
					// A renderer still under 500 ms restarts the elapsed clock one second back, so
					// computed positions match its actual start.
					if (Integer.parseInt(data) < 500) {
						XbmcHelper.startTrackTime = System.currentTimeMillis() - 1000; 
					}
				}
				break;
			case 1:
				if (!success) {
					mcpVars.isPlaying = !mcpVars.isPlaying;
					if (mcpVars.isPlaying) {
						if (!mWifiLock.isHeld()) {
							mWifiLock.acquire();
						}
						setupHandler();
					} else {
						if (mWifiLock.isHeld()) {
							mWifiLock.release();
						}
						handler.removeCallbacks(sendUpdatesToUI);
					}
					sendUIState(mcpVars.isPlaying ? 2 : 1);
					updatePlayState();
				}
			}
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}
	
	/**
	 * Commands used with DlnaRCP: "0" plays a track JSON, "1" toggles, "3" seeks, "4" sets volume,
	 * "6" asks for the position, "7" is sent on destroy.
	 */
	private void dlnaCall(String command, String data) {
		new DlnaRCP(this).execute( new String[] { command, data });
	}

	private void dlnaCall(String command) {
		new DlnaRCP(this).execute( new String[] { command });
	}
	
	/**
	 * Artwork is passed only while playing; when stopped, null makes setupRemoteClient update the
	 * state without touching the metadata.
	 */
	private void updatePlayState() {
		Bitmap artwork = null;
		if (mcpVars.isPlaying) {
			artwork = mcpVars.currentArtwork;
		}
		updatePlayState(mcpVars.isPlaying, artwork);
	}

	private void updatePlayState(boolean isPlaying, Bitmap artwork) {
		mNotificationHelper.updatePlayState(isPlaying);
		setupRemoteClient(artwork);
		updateWidget("", false);
	}

	/**
	 * The action is built with a null pending intent, so it carries only an icon and a title.
	 */
	private NotificationCompat.Action generateAction( int icon, String title, String intentAction ){
		return new NotificationCompat.Action.Builder( icon, title, null ).build();
	}

	private void buildMediaSessionNotification(String trackTitle, String trackUsername, Bitmap albumArt, boolean isFavView, NotificationCompat.Action prev) {
	}

	private void buildMediaSessionNotification(NotificationCompat.Action prev) {
	}

	private class getRedirectCachedAsync extends AsyncTask<String, Void, String> {
		String mp3Url;
		MyCloudPlayerSvc c;

		@Override
		public String doInBackground(String... params) {
			try {
			JSONObject trackStreams = Sc
					.getTrackStreams(c.currentTrack.optString("id", ""));

			mp3Url = Sc.getTrackStream(trackStreams,
					"http_mp3_128_url");

			return Sc.getTrackStream(trackStreams, "hls");
			} catch (Exception e) {
				e.printStackTrace();
				return params[0];
			}
		}

		@Override
		public void onPostExecute(String result) {
			final HttpProxyCacheServer proxy = mcpVars.getProxy(c);
			try {
				 c.playCachedStream(proxy, mp3Url);
			} catch (Exception e) {
				c.playCachedStream(proxy, result);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hands artwork loaded by playAudio to updateMainActivityIfNeeded; failures are ignored.
	 */
	public final Target artTarget = new Target() {

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			updateMainActivityIfNeeded(bitmap);
		}
		@Override
		public void onPrepareLoad(Drawable errorDrawable) {

		}
		@Override
		public void onBitmapFailed(final Drawable placeHolderDrawable) {
		}
	};

	/**
	 * Acts only for a track with an id that differs from the theme cache's trackId, and only when
	 * there is a bitmap or the track has a "type". It records the id and bitmap (possibly null) as
	 * the loaded artwork. It uses sendBroadcast directly because sendUIBroadcast would reset
	 * changebg to 0.
	 */
	private void updateMainActivityIfNeeded(Bitmap bitmap) {
		JSONObject currentTrack1 = mcpVars.getCurrentTrack();
		
		if (Utils.mThemeCache != null
				&& currentTrack1 !=null && currentTrack1.has("id") && !currentTrack1.optString("id", "").equals(Utils.mThemeCache.trackId)
				&& (bitmap != null || currentTrack1.has("type"))
				) {
			mcpVars.loadedTrackId = mcpVars.getCurrentTrack().optString("id", "");
			mcpVars.currentArtwork = bitmap;
			// tell MainActivity to refresh its background
			seekIntent.putExtra("changebg", 1);
			seekIntent.putExtra("network", 0);
    		sendBroadcast(seekIntent);
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Utils.l("onInfo:" + mp.getAudioSessionId() + ":" + what + ":" + extra);
		return false;
	}
	
	/**
	 * Shuts playback down completely. A connected Cast session is stopped and disconnected;
	 * otherwise a playing local track is paused. It then releases the cast manager, media buttons,
	 * server and locks, tells the UI to close, stops the service, ends app indexing and runs
	 * onDestroy directly.
	 */
	private void stopAll() {
		if (mCastManager != null && mCastManager.isConnected()) {
			try {
				mCastManager.stop();
				mCastManager.stopApplication();
				mCastManager.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				pauseMedia(true);
				setupRemoteClient(null);
				sendUIState(3);
			}
		}
        
    	mcpVars.stopCastManager();
    	MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(
				mAudioManager, mMediaButtonReceiverComponent);
		try {
		if (server != null && server.wasStarted()) {
			Utils.l("server_stopped");
			server.stop();
		}
        
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		stopApp();
		stopSelf();
		stopForeground(true);

		gAppIndexListenEnd();
		onDestroy();
	}
	
	/**
	 * Focus is marked lost only when it was held and the helper reports that abandoning it
	 * succeeded.
	 */
	private void giveUpAudioFocus() {
		if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()) {
			mAudioFocus = AudioFocus.NoFocusNoDuck;
		}
	}
	
	/**
	 * The UI gets "close" only when neither DLNA nor Cast is connected or connecting, so a remote
	 * session keeps the UI open.
	 */
	private void stopApp() {
		VideoCastManager mCastManager = mcpVars.getCastManager(this);
		if (!DlnaMediaController.isConnected && (mCastManager == null || (!mCastManager.isConnected() && !mCastManager.isConnecting()))) {
			seekIntent.putExtra("close", true);
			sendBroadcast(seekIntent);
		}
	}

	/**
	 * Connects the indexing client if needed, ends any action for the previous track, and starts a
	 * listen action titled "title by user", or just the title when the username is empty. The
	 * track is remembered so gAppIndexListenEnd can end the same action.
	 */
	private void gAppIndexListenTrack(JSONObject track) {
		if (mGoogleApiClient == null || !mcpVars.enableAppIndexing) {
			return;
		}
		if (!mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
		gAppIndexListenEnd();
		String title = Sc.getTrackTitleText(track);
		String username = Sc.getUserDisplayText(track);
		Action ListenAction = Action.newAction(
				"http://schema.org/ListenAction",
				title + (username.length() > 0 ? " by " + username : ""),
				Uri.parse(getTrackWebUrl(track)),
				Uri.parse(getTrackAppUrl(track))
		);
        AppIndex.AppIndexApi.start(mGoogleApiClient, ListenAction);
		appIndexListenTrack = track;
	}
	
	private String getTrackWebUrl(JSONObject t) {
		return "http://music.example/?id=" + t.optString("id");
	}
	
	private String getTrackAppUrl(JSONObject t) {
		return "android-app://com.belnolio.mycloudplayer/http/music.example/?id=" + t.optString("id");
	}

	/**
	 * Ends the listen action for the remembered track, using its web URL; it does nothing until
	 * gAppIndexListenTrack has stored a track.
	 */
	private void gAppIndexListenEnd() {
		if (mGoogleApiClient != null && appIndexListenTrack != null) {
			String title = Sc.getTrackTitleText(appIndexListenTrack);
			String username = Sc.getUserDisplayText(appIndexListenTrack);
			Action ListenAction = Action.newAction(
					"http://schema.org/ListenAction",
					title + (username.length() > 0 ? " by " + username : ""),
					null,
					Uri.parse(getTrackWebUrl(appIndexListenTrack))
			);
			AppIndex.AppIndexApi.end(mGoogleApiClient, ListenAction);
			Utils.l("webUrl:" + getTrackWebUrl(appIndexListenTrack));
			String msg = "appUrl:" + getTrackAppUrl(appIndexListenTrack);
		}
	}

}
