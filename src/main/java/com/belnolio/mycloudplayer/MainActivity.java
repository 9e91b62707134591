/*
 * Runs the main player screen: it turns incoming intents into shown fragments or into playback of
 * a track. An intent's data URI goes first to CheckToken and then to CheckURLParams. Link
 * resolution and track fetches run in AsyncTasks. Results that are single tracks end in
 * HandleTrackFromUrl, which finds or inserts the track in the playlist held in the static mcpVars
 * fields and calls playAudio. playAudio passes the track number to the player service through
 * startService. Broadcast intents given to onBroadCastReceive update the play button, sleep timer
 * text and cast trickplay timer. onCreate ends by calling onNewIntent, so the launching intent and
 * later intents take the same path.
 */
package com.belnolio.mycloudplayer;

import outline.shared.support.helpers.DebugTrace;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.libraries.cast.companionlibrary.cast.BaseCastManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.belnolio.mycloudplayer.dialogs.GenericOKDialog;
import com.belnolio.mycloudplayer.fragmentpagers.SearchFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.ConnectFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.TrackInfoFragment;
import com.belnolio.mycloudplayer.loaders.TrackLoader;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.XbmcHelper;
import com.belnolio.mycloudplayer.utils.XbmcRCP;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.MenuItemView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** MainActivity , main screen, displays tracks and player */
public class MainActivity extends SlidingMenuActivity {
	public static String URL = "https://maker-profile.example/posts";
	public Intent intent;
	/**
	 * Kept in a field so the scan callback can disconnect this same connection once the scan has
	 * finished.
	 */
	public MediaScannerConnection msc;
	/** Held here, as the image library keeps only a weak reference to a target. */
	private Target coverTarget;
	/**
	 * Resolves a soundcloud.com link off the UI thread and picks a screen from the path suffix:
	 * followers, following, sets, tracks or favorites; any other link is resolved as a user,
	 * playlist or single track.
	 */
	private class HandleSoundCloudURLAsync extends AsyncTask<String, Void, Void> {

		/**
		 * Set in doInBackground and read in onPostExecute on the UI thread; each branch sets at
		 * most one of them, and both stay null on failure.
		 */
		Fragment fragment = null;
		JSONObject track = null;
		@Override
		public Void doInBackground(String... params) {
			String input = params[0];
			// A likes path is rewritten so that it takes the favorites branch below.
			if (input.endsWith("/likes") || input.endsWith("/likes/"))
				input = input.replace("/likes", "/favorites");
			try {
				if (input.endsWith("/followers") || input.endsWith("/followers/"))
					fragment = getUsersFragment(null, "followers", input.split("/")[input.split("/").length - 2], "");
				else if (input.endsWith("/following") || input.endsWith("/following/"))
					fragment = getUsersFragment(null, "following", input.split("/")[input.split("/").length - 2], "");
				else if (input.endsWith("/sets") || input.endsWith("/sets/")) {
					String upermalink = input.split("/")[input.split("/").length - 2];
					// Element 1 of the resolved array holds the object whose id is read. If it is
					// missing, the JSONException is caught by the outer catch and no fragment is
					// shown.
					JSONArray json = Sc.resolveUrl("http://soundcloud.com/" + upermalink);
					fragment = getSetsFragment(null, "sets", "", json.getJSONObject(1).getString("id"), upermalink);
				}
				else if (input.endsWith("/tracks") || input.endsWith("/tracks/")) {
					String upermalink = input.split("/")[input.split("/").length - 2];
					JSONArray json = Sc.resolveUrl("http://soundcloud.com/" + upermalink);
					// Any failure here is caught locally, so fragment stays null and onPostExecute
					// shows nothing.
					try {
						JSONObject tt = json.getJSONObject(1);
						fragment = getTracksFragment(null, upermalink + " " + getString(R.string.tracks), "tracks", tt.getString("id"), upermalink);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (input.endsWith("/favorites") || input.endsWith("/favorites/")) {
					String upermalink = input.split("/")[input.split("/").length - 2];
					JSONArray json = Sc.resolveUrl("http://soundcloud.com/" + upermalink);
					try {
						JSONObject tt = json.getJSONObject(1);
						fragment = getTracksFragment(null, upermalink + " " + getString(R.string.favorites), "favorites", tt.getString("id"), upermalink);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					JSONArray jsonArray = Sc.resolveUrl(input);
					// Only a first element equal to "1" is accepted; other kinds than user,
					// playlist and track are ignored.
					if (jsonArray.getString(0).equals("1")) {
						JSONObject json = jsonArray.getJSONObject(1);
						if (json.optString("kind").equals("user"))
							fragment = getUserInfoFragment(json.optString("permalink"), json);
						else if (json.optString("kind").equals("playlist"))
							fragment = getTracksFragment(null, "Shared json", "json", json.optString("id"), "");
						else if (json.optString("kind").equals("track"))
							track = json;
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return null;
		}
		@Override
		public void onPostExecute(Void result) {
			// A fragment is shown before a single track is played, though the branches above set
			// only one of them.
			if (fragment != null)
				showFragment(fragment);
			if (track != null) {
				HandleTrackFromUrl(track);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches tracks for the given id string and plays the first one. If the fetch throws, tracks
	 * stays an empty array and nothing happens.
	 */
	private class LoadUrlAsync extends AsyncTask<String, Void, Void> {
		public JSONArray tracks = new JSONArray();

		@Override
		public Void doInBackground(String... params) {
			try {
				tracks = Sc.getTracksByIds(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (this.tracks.length() > 0)
				try {
					HandleTrackFromUrl(this.tracks.getJSONObject(0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			super.onPostExecute(result);
		}
	}

	/**
	 * Handles the broadcast extras "update", "playstate", "stop", "play" and "tracksupdate", and
	 * refreshes a visible TrackInfoFragment with the same intent.
	 */
	public void onBroadCastReceive(Context context, Intent intent2) {
		if (fragment != null && fragment instanceof TrackInfoFragment)
			((TrackInfoFragment)fragment).updateUI(intent2);

		if (mcpVars.timerDelay > 0) {
			// Remaining sleep time in whole minutes. For example, 150000 ms left is 2.5 minutes,
			// which rounds to 3; a scheduled time already passed gives a negative value.
			long remTime = Math.round((mcpVars.timerSheduledTime - System.currentTimeMillis()) / 60000D); //ms to m
			MenuItemView mv = (MenuItemView) findViewById(R.id.miSleepTimer);
			mv.setText(String.format(getString(R.string.sleep_in), remTime));
		}
		if (intent2.getIntExtra("update", 0) == 1)
			setupUI(true);

		int plState = intent2.getIntExtra("playstate", -1);
		if (plState != -1) {
			// Playstate 2 shows the pause icon and restarts the cast trickplay timer. Any other
			// value except -1 shows the play icon and stops the timer.
			if (plState == 2) {
				btnPlay.setText(R.string.ic_pause);
				if (mCastManager != null && mCastManager.isConnected()) {
					restartTrickplayTimer();											
				}				
			} else {
				btnPlay.setText(R.string.ic_play);
				if (mCastManager != null && mCastManager.isConnected()) {
					stopTrickplayTimer();
				}				
			}
			toggleLoading(false);
		} else {
			// Without a playstate, stop and play extras are honoured only when they agree with
			// mcpVars.isPlaying.
			if (intent2.getIntExtra("stop", 0) == 1 && !mcpVars.isPlaying) {
				toggleLoading(false);
				btnPlay.setText(R.string.ic_play);
				if (mCastManager != null && mCastManager.isConnected()) {
					stopTrickplayTimer();
				}				
			}

			if (intent2.getIntExtra("play", 0) == 1 && mcpVars.isPlaying) {
				btnPlay.setText(R.string.ic_pause);
				toggleLoading(false);
				if (mCastManager != null && mCastManager.isConnected()) {
					restartTrickplayTimer();
				}
			}
		}

		if (intent2.getIntExtra("tracksupdate", 0) == 1)
			setCurrentPlaylist();
	}

	/**
	 * Opens a SearchFragment with the query after 100 ms. An extra stored under the intent's
	 * action name is passed on as "activity".
	 */
	private void CheckSearchIntent(final Intent intent) {
		if (intent.hasExtra("query")) {
			new Handler().postDelayed(new Runnable() {				
				@Override
				public void run() {
					Fragment fragment = new SearchFragment();
					Bundle bundle = new Bundle();
					bundle.putString("title", getString(R.string.search));
					bundle.putString("extra", intent.getStringExtra("query"));
					if (intent.getStringExtra(intent.getAction()) != null)
						bundle.putString("activity", intent.getStringExtra(intent.getAction()));
					fragment.setArguments(bundle);
					showFragment(fragment);					
				}
			}, 100);

		}
	}

	private void CheckToken(Uri uri) {
		if (uri == null) return;
		try {
			if (uri.toString().contains("#")) {
				// Only the first key=value pair after '#' is read. "...#access_token=abc&scope=x"
				// gives key "access_token" and value "abc".
				String parameters = uri.toString().split("#")[1];
				String key = parameters.split("=")[0];
				String value = parameters.split("=")[1].split("&")[0];
				if (key.equals("access_token")) {
					Luser.Token = value;
					// Reset to null whenever a new token arrives.
					Luser._isAdmin = null;
					SharedPreferences.Editor spe = getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE).edit();
					spe.putString("token", Luser.Token);
					spe.apply();
					// After the token is saved, the logged-in user is set up and the user's
					// favorites, reposts and groups are fetched.
					new SetLoggedUserAsync().execute("1");
					new mcpVars.GetCurrentUserFavoritesRepostsAndGroups(this).execute();

				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sends soundcloud.com links and file URIs to their handlers, and otherwise reads the first
	 * parameter after '#' or '?'. Returns true only when a tracks fragment was scheduled;
	 * onNewIntent ignores the result.
	 */
	private boolean CheckURLParams(Uri uri) {
		if (uri == null)	return false;
		String data = uri.toString();
		if (data.contains("_escaped_fragment_=/"))
			data = data.replace("_escaped_fragment_=/", "");
		// The soundcloud.com check comes before the file check, so a file path containing that
		// host is treated as a link.
		if (uri.toString().contains("soundcloud.com")) {
			new HandleSoundCloudURLAsync().execute(data);
			return false;
		}
		if (uri.toString().startsWith("file")) {
			HandleLocalFile(uri.toString());
			return false;
		}
		// The '#' branch splits the raw URI string, while the '?' branch uses data with the
		// escaped-fragment marker removed.
		if (uri.toString().contains("#") || uri.toString().contains("?")) {
			String parameters = ""; 
			if (uri.toString().contains("#")) {
				if (uri.toString().split("#").length < 2) return false; 
				parameters = uri.toString().split("#")[1];
			} else {
				if (data.split("\\?").length < 2) return false; 
				parameters = data.split("\\?")[1];
			}
			if (parameters.contains("_escaped_fragment_=/"))
				parameters = parameters.replace("_escaped_fragment_=/", "");		
			String key = parameters.split("=")[0];
			// The limit -1 keeps an empty value, so "?pid=" yields value "" instead of a missing
			// element. For "?pid=123&x=1" the key is "pid" and the value is "123".
			final String value = parameters.split("=", -1)[1].split("&")[0];
			// Keys match with contains, so the order of tests matters: "pid" also contains "id"
			// and is caught here first, and an "ids" query parameter is tested before the generic
			// "id" branch.
			if (key.contains("spid") || key.contains("pid")) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						showFragment(getTracksFragment(null, "Shared playlist", "playlist", value, ""));					
					}
				}, 200);
				return true;
			} else if (key.contains("json")) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						showFragment(getTracksFragment(null, "Shared json", "playlist", value, ""));					
					}
				}, 200);
				return true;
			}  else if (uri.getQueryParameter("ids") != null) {
				final String ids = uri.getQueryParameter("ids");
				new Handler().postDelayed(new Runnable() {
					public void run() {
						showFragment(getTracksFragment(null, "Shared playlist", ids, "", ""));							
					}
				}, 100);
				return true;	

			} else if (key.contains("id") || key.contains("play"))
				try {
					// A failure to start the task shows a service error dialog.
					new LoadUrlAsync().execute(value);
				} catch (Exception e) {
					new GenericOKDialog(this,R.string.service_error,R.string.sc_server_error).show();
					e.printStackTrace();
				}			
		}		
		return false;
	}

	/**
	 * Scans the file into the media store, then looks up its row to build a local track object and
	 * play it. The steps run in this order: connect, then onMediaScannerConnected calls scanFile,
	 * then onScanCompleted does the lookup.
	 */
	private void HandleLocalFile(final String path) {
		msc = new MediaScannerConnection(this,new MediaScannerConnection.MediaScannerConnectionClient() {
			public void onScanCompleted(String path, Uri uri) {
				Utils.l(DebugTrace.builder("Complete").append(MediaStore.getMediaScannerUri()).toString());
				msc.disconnect();
				Uri uri2 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				String[] proj = {"_id", "title", "_data", "duration", "artist", "album", "album_id"};
				Cursor c = managedQuery(uri2, proj, null, null, null);
				JSONObject jStream = new JSONObject();
				String query = path;

				// Strips "/file:" and URL-decodes, so a scanned path "/file:/sdcard/My%20Song.mp3"
				// becomes "/sdcard/My Song.mp3" for comparison with the DATA column. If decoding
				// fails, the raw path is used.
				try {query = URLDecoder.decode(path.replace("/file:", ""), "UTF-8");} catch (Exception e1) {e1.printStackTrace();}
				// Every external audio row is compared. When several rows match, the last one
				// wins; when none match, jStream has no stream_url and nothing plays.
				while (c.moveToNext()) {
					if (query.equals(c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)))) {
						try {
							jStream = new JSONObject();
							jStream.put("id", c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID)));
							jStream.put("title", c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
							jStream.put("album", c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
							jStream.put("albumid", c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
							jStream.put("artist", c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
							jStream.put("duration", c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION)));
							jStream.put("artwork_url", TrackLoader.getLocalArtworkFilename("local", c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID)) + ""));							
							JSONObject jUser = new JSONObject();
							jUser.put("username", c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
							jStream.put("user", jUser);
							jStream.put("type", "local");
							jStream.put("stream_url", c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
						} catch (Exception e) {}
					}
				}
				if (jStream.has("stream_url")) {
					JSONArray jtemp = mcpVars.getTracks();
					boolean HasSoftlink = false;
					// A playlist entry with the same id and type "local" is reused by jumping to
					// its index. Otherwise the track is inserted after the current one, and the
					// new state is saved.
					for (int i = 0; i < jtemp.length(); i++) {
						if (jtemp.optJSONObject(i).optString("id").equals(jStream.optString("id"))) {
							if (jtemp.optJSONObject(i).optString("type").equals("local")) {
								HasSoftlink = true;
								mcpVars.loadedTrackId = "";
								mcpVars.currentTrackPosition = 0; mcpVars.currentTrackNo = i;
								break;
							}
						}
					} if (!HasSoftlink) {
						mcpVars.addTrack(mcpVars.currentTrackNo + 1, jStream);
						mcpVars.currentTrackPosition = 0;
						mcpVars.currentTrackNo = mcpVars.currentTrackNo + 1;
						mcpVars.saveCurrentStateAndIds(MainActivity.this, true);
					}

					// Playback and list selection are posted to the UI thread with runOnUiThread.
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							mcpVars.currentTrackPosition = 0;
							playAudio(true);
							mDslv.setSelection(mcpVars.currentTrackNo);
						}
					});				
				}
			}

			public void onMediaScannerConnected() {
				try {
					File f = new File(path);
					msc.scanFile(f.getAbsolutePath(), null);
					Utils.l(f.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		msc.connect();		
	}

	/**
	 * Looks for a track with the same id anywhere in the playlist and jumps to it. Otherwise it
	 * inserts the track after the current one: with currentTrackNo 4, the track goes in at 5 and 5
	 * becomes current. Playback always restarts from position 0.
	 */
	private void HandleTrackFromUrl(JSONObject tr) {
		hideControls(false);
		try {
			boolean HasSimilarTrack = false;
			JSONArray jtemp = mcpVars.getTracks();
			for (int i = 0; i < jtemp.length(); i++) {
				if (jtemp.getJSONObject(i).optString("id").equals(tr.optString("id"))) {
					HasSimilarTrack = true;
					mcpVars.loadedTrackId = "";
					mcpVars.currentTrackNo = i;
					break;
				}
			} if (!HasSimilarTrack) {
				mcpVars.addTrack(mcpVars.currentTrackNo + 1, tr);
				mcpVars.currentTrackNo = mcpVars.currentTrackNo + 1;
				mcpVars.saveCurrentStateAndIds(MainActivity.this, true);
			}
			// A TrackInfoFragment showing the current track is pointed at the new current track
			// and redrawn before playback starts.
			if(fragment != null && fragment instanceof TrackInfoFragment && ((TrackInfoFragment)fragment).isCurrentTrack) {
				((TrackInfoFragment)fragment).track = mcpVars.getCurrentTrack();
				((TrackInfoFragment)fragment).setupTrackInfo(true);
			}
			mcpVars.currentTrackPosition = 0;
			playAudio(true);
			mDslv.setSelection(mcpVars.currentTrackNo);
		} catch (JSONException e) {
			e.printStackTrace();
		}				
	}

	/**
	 * Acts on the result code: 100 plays the extras' songIndex, 200 opens a tracks list, 300 opens
	 * user info, and 500 starts a radio station or the playlist from its first track. Other codes
	 * do nothing.
	 */
	private void ProcessForResult (int resCode, Intent data) {
		if (resCode == 100) {
			if(menu.isMenuShowing())
				menu.showContent(false);
			setCurrentPlaylist();
			mcpVars.currentTrackNo = data.getExtras().getInt("songIndex");
			mcpVars.currentTrackPosition = 0;
			mcpVars.saveCurrentStateAndIds(this, true);			
			playAudio(true);
		} else if (resCode == 200) {
			showFragment(getTracksFragment(null, data.getExtras().getString("title"),
					data.getExtras().getString("type"), data.getExtras().getString("value"), ""));
		} else if (resCode == 300) {
			showUserInfo(data.getExtras().getString("upermalink"), null);
		} else if (resCode == 500) {
			if ("radio".equals(data.getExtras().getString("type"))) {
				// For radio, the last playlist entry becomes current and the station value is
				// remembered; otherwise the station is cleared.
				mcpVars.currentTrackNo = mcpVars.getTracks().length() - 1;
				mcpVars.currentStation = data.getExtras().getString("value");					
			} else {
				mcpVars.currentTrackNo = 0;
				mcpVars.currentStation = "";				
			}

			mcpVars.currentTrackPosition = 0;
			mcpVars.saveCurrentStateAndIds(this, true);
			setCurrentPlaylist();
			if(menu.isMenuShowing())
				menu.showContent(false);
			playAudio(true);
		}		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is used; requestCode is ignored.
		ProcessForResult(resultCode, data);
	}

	/** Sends the current track number to the player service and refreshes the UI
	 * @param startPlayer passed on to setupUI */
	final void playAudio(boolean startPlayer) {
		// Connectivity is checked only for http streams, so local tracks skip the check.
		if (Sc.getStreamMp3Url(mcpVars.getCurrentTrack()).startsWith("http")) {
			Utils.checkConnectivity(this);
			this.SetMenuItemsVisibility();
		}
		Intent intentSetTrackNo = new Intent("com.belnolio.mycloudplayer.action.SET_TRACK_NO");
		// Setting the package makes this an explicit intent for this app's service. "tpos" 0
		// starts the track from its beginning.
		intentSetTrackNo.setPackage(getPackageName());
		intentSetTrackNo.putExtra("pos", mcpVars.currentTrackNo);
		intentSetTrackNo.putExtra("tpos", 0);
		startService(intentSetTrackNo);	
		setupUI(startPlayer);
	}

	public void buildTutorial() {
		// Picks one of eight values, 0 to 7, and shows at most one showcase, only when
		// mcpVars.showShowCase allows that index.
		int tutorial = new Random().nextInt(8);
		if (!mcpVars.showShowCase(tutorial))
			return;

		switch(tutorial) {
		case 0: 
			addShowCase(mMenu, R.string.sc_menu,R.string.sc_menu_descr, null,0);
			break;
		case 1:
			Point point = getScreenSize();
			addShowCase(new Point(point.x / 2, point.y / 4), R.string.current_playlist, R.string.sc_current_playlist_descr, 
					AnimationUtils.loadAnimation(this, R.anim.drag_right_to_left),1);
			break;
		case 2:
			if (!Luser.isLoggedIn()) {
				// Listener-based cases wait until the matching menu side is opened. Each listener
				// removes itself before calling addShowCase, so the showcase is added only once.
				menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
					public void onOpened() {
						if (MainActivity.this.menu.isMenuShowing()) {
							if (!MainActivity.this.menu.isSecondaryMenuShowing()) {
								MainActivity.this.menu.setOnOpenedListener(null);
								addShowCase(findViewById(R.id.llBtnLogin), R.string.login, 
										R.string.sc_login_descr,null,2);
							}
						}							
					}
				});
			}
			break;			
		case 3:
			if (isLargeScreen) {
				addShowCase(findViewById(R.id.btnSortC), R.string.sort_shuffle, 
						R.string.sc_shuffle_descr,null,3);
			} else {
				menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
					public void onOpened() {
						if (MainActivity.this.menu.isSecondaryMenuShowing()) {
							MainActivity.this.menu.setOnOpenedListener(null);
							addShowCase(findViewById(R.id.btnSortC), R.string.sort_shuffle, 
									R.string.sc_shuffle_descr,null,3);
						}							
					}
				});				
			}
			break;
		case 4:
			if (Luser.isLoggedIn()) {
				menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
					public void onOpened() {
						if (MainActivity.this.menu.isMenuShowing() && !MainActivity.this.menu.isSecondaryMenuShowing() && 
								MainActivity.this.llLogged.getVisibility() == View.VISIBLE) {
							MainActivity.this.menu.setOnOpenedListener(null);
							View view = MainActivity.this.findViewById(R.id.miCharts);
							Point point = MainActivity.this.getViewCenter(view);
							// Keeps the vertical centre of the menu item but moves the highlight
							// to 48 dp from the left edge.
							point.x = Utils.dpToPixel(48, MainActivity.this);
							addShowCase(point, R.string.charts, R.string.sc_charts_descr,null,4);							
						}
					}
				});				
			}
			break;
		case 5:
			if (!Luser.isLoggedIn()) {
				menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
					public void onOpened() {
						if (MainActivity.this.menu.isMenuShowing()) {
							if (!MainActivity.this.menu.isSecondaryMenuShowing()) {
								MainActivity.this.menu.setOnOpenedListener(null);
								View view = MainActivity.this.findViewById(R.id.miExplore);
								Point point = MainActivity.this.getViewCenter(view);
								point.x = Utils.dpToPixel(48, MainActivity.this);
								addShowCase(point, R.string.explore, 
										R.string.sc_radios_descr,null,5);
							}
						}							
					}
				});
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utils.l("confChanged");
		// Re-applies the stored orientation after each configuration change.
		setRequestedOrientation(mcpVars.screenOrientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// startup timing markers
		long start = System.currentTimeMillis();

		if (Utils.checkConnectivity(this) && !mcpVars.ProInstalled) 
			mcpVars.isProInstalled(this);

		long now = System.currentTimeMillis();
		DebugTrace.builder("MA1: ").append(now - start).toString();
		if (mcpVars.enableGPS(this)) {
			BaseCastManager.checkGooglePlayServices(this);
		}
		now = System.currentTimeMillis();
		DebugTrace.builder("MA2: ").append(now - start).toString();

		// The layout must be set before setMenu and the findViewById calls below.
		setContentView(R.layout.player);
		if (mcpVars.screenOrientation != -1)
			setRequestedOrientation(mcpVars.screenOrientation);

		now = System.currentTimeMillis();
		DebugTrace.builder("MA21: ").append(now - start).toString();
		setMenu(true);
		now = System.currentTimeMillis();
		DebugTrace.builder("MA21.5: ").append(now - start).toString();
		mcpVars.currentTrackDuration = mcpVars.getCurrentTrack().optInt("duration");
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		this.SetMenuItemsVisibility();

		now = System.currentTimeMillis();
		DebugTrace.builder("MA22: ").append(now - start).toString();
		if (intent == null)
			intent = new Intent("com.belnolio.mycloudplayer.action.sendseekbar");

		if (Luser.isLoggedIn()) {
			new SetLoggedUserAsync().execute("0");
		}

		now = System.currentTimeMillis();
		DebugTrace.builder("MA3: ").append(now - start).toString();
		// With an empty playlist, the menu is opened at start.
		if (mcpVars.getTracks().length() == 0)
			menu.showMenu();

		now = System.currentTimeMillis();
		DebugTrace.builder("MA4: ").append(now - start).toString();
		// A fresh start adds the first fragment. A recreated activity restores the menu icon from
		// the back stack, takes the current fragment and reloads the cover art.
		if (savedInstanceState == null) {
			addFirstFragment();
		} else {
			showMenuIcon(getSupportFragmentManager().getBackStackEntryCount() == 0);			

			fragment = getCurrentFragment();
			String cover = Sc.GetArtworkUrl(mcpVars.getCurrentTrack(), "t500x500");
			if (cover != null && cover.length() > 0) {
				Picasso.with(this)
				.load(cover)
				.into(coverTarget = new Target() {
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
						// The loaded bitmap and the id of the track it belongs to are stored
						// before the background is redrawn.
						mcpVars.currentArtwork = bitmap;
						mcpVars.loadedTrackId = mcpVars.getCurrentTrack().optString("id", "");
						setupAppBackground();
					}
					public void onBitmapFailed(Drawable fe) {
					}
					public void onPrepareLoad(Drawable e) {
					}
				});		
			} else {
				setupAppBackground();
			}
		}

		findViewById(R.id.fragMain).setVisibility(View.VISIBLE);
		now = System.currentTimeMillis();
		DebugTrace.builder("MA5: ").append(now - start).toString();
		// On a fresh start only, the user's favorites, reposts and groups are fetched after 30
		// seconds.
		if (savedInstanceState == null) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					mcpVars.getCurrentUserFavoritesRepostsAndGroups(MainActivity.this);
				}
			}, 30000);			
		}
		now = System.currentTimeMillis();
		DebugTrace.builder("MA6: ").append(now - start).toString();
		// Sends the launching intent through the same handling used for later intents.
		onNewIntent(getIntent());
	}

	/** Called when a new Intent is passed to activity */
	@Override
	public void onNewIntent(Intent intent) {
		// Handles at most one source, in this order: data URI, "activity" extra, "result" extra,
		// then a search query. setIntent is not called, so getIntent() still returns the launching
		// intent.
		Uri uri = null;		
		Utils.l("newIntent");
		uri = intent.getData();
		if (uri != null) {
			CheckToken(uri);
			CheckURLParams(uri);
		} else if (intent.hasExtra("activity")) {		    	  
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					showFragment(new ConnectFragment());
				}		    	  
			}, 200);
		} else if (intent.hasExtra("result")) {
			ProcessForResult(intent.getIntExtra("result", 0), intent);
		} else
			CheckSearchIntent(intent);
		String action = intent.getAction();
		String data = intent.getDataString();
		if (Intent.ACTION_VIEW.equals(action) && data != null) {
			String recipeId = data.substring(data.lastIndexOf("/") + 1);
			Uri uri_deep = Uri.parse("content://com.recipe_app/recipe/");
			uri_deep = uri_deep.buildUpon().appendPath(recipeId).build();
		}
	}

	@Override
	public void onResume() {
		if (XbmcHelper.enabled)
			new XbmcRCP(this, this).execute("5");
		if (XbmcHelper.enabled)
			new XbmcRCP(this, this).execute("5");
		// After a theme change, the activity finishes and restarts itself with its launching
		// intent after 50 ms, then clears the flag.
		if (mcpVars.themeSwitched) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					MainActivity.this.finish();
					MainActivity.this.startActivity(MainActivity.this.getIntent());
					mcpVars.themeSwitched = false;						
				}
			}, 50);
		}

		if (mcpVars.isPlaying) 
			btnPlay.setText(R.string.ic_pause);
		else 
			btnPlay.setText(R.string.ic_play);

		toggleLoading(false);
		super.onResume();

		SharedPreferences prefs = getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE);
		// A stored value of 0 means no accent color was saved. In that case the color is left
		// alone and setupAppBackground receives true.
		int defaultColor = prefs.getInt("accentColor", 0);
		if (defaultColor != 0)
			setAppColor(defaultColor);
		setupAppBackground(defaultColor == 0);
		if (mDslv != null && mDslv.getAdapter() != null)
			mDslv.setSelection(mcpVars.currentTrackNo);
	}

	/** Called when activity gains visibility 
	 * Connects the API client and starts app indexing when enabled */	 
	@Override
	public void onStart() {
		super.onStart();

		// Connects the API client before starting the indexing action; onStop ends the action
		// before disconnecting, in the reverse order.
		if (mcpVars.enableGPS(this)) {
			mGoogleApiClient.connect();
			AppIndex.AppIndexApi.start(mGoogleApiClient, getIndexApiAction());  
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mcpVars.enableGPS(this)) {
			AppIndex.AppIndexApi.end(mGoogleApiClient, getIndexApiAction());  
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Builds a completed listen action whose URL carries the current track's id. It is rebuilt on
	 * each call, so start and end use the track current at that moment.
	 */
	private Action getIndexApiAction() {
		Thing object = new Thing.Builder()
		.setName("Main Page")
		.setUrl(Uri.parse(DebugTrace.builder("http://player-site.example/?id=").append(mcpVars.getCurrentTrack().optString("id")).toString()))
		.build();

		return new Action.Builder("http://schema.org/ListenAction")
		.setObject(object)
		.setActionStatus("http://schema.org/CompletedActionStatus")
		.build();
	}
}
