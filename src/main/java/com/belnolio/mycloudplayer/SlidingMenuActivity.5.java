package com.belnolio.mycloudplayer;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Toast;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.libraries.cast.companionlibrary.cast.e;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.belnolio.mycloudplayer.adapters.CurrentTrackAdapter;
import com.belnolio.mycloudplayer.fragmentsdata.AddToPlaylistFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.ConnectFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.TrackInfoFragment;
import com.belnolio.mycloudplayer.utils.AsyncTaskListener;
import com.belnolio.mycloudplayer.utils.ContextMenuHelper;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.ToggleFavoriteAsync;
import com.belnolio.mycloudplayer.utils.ToggleRepostAsync;
import com.belnolio.mycloudplayer.utils.UpnpActionListener;
import com.belnolio.mycloudplayer.utils.Utilities;
import com.belnolio.mycloudplayer.utils.XBMCTaskListener;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.IconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlidingMenuActivity extends SlidingFragmentActivity implements View.OnClickListener,
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, 
AsyncTaskListener<Boolean, String>, UpnpActionListener<Boolean, String, Integer>, XBMCTaskListener<Boolean, String, Integer>{
	public boolean isHoloDark = false;
	public DragSortListView mDslv;
	public IconTextView btnRepeat;
	public IconTextView btnShuffle;
	public IconTextView btnPlay;
	public CurrentTrackAdapter adapter;
	public SlidingMenu menu;
	public Fragment fragment;
	public JSONObject currentContextTrack;
	public GoogleApiClient mGoogleApiClient;
	public e mCastManager;
	private String orderBy;
	private boolean orderAsc;

	/**
	 * Syncs the play button, repeat and shuffle colors, list selection and background with the
	 * global player state. Any exception is printed and the remaining updates are skipped.
	 */
	public void setupUI(boolean manuallyScrolled) {
		Utilities.l("scroll:"+manuallyScrolled);
		try{
			// The trickplay timer runs only while playing with a connected cast session, and is
			// stopped when playback pauses.
			if(!mcpVars.isPlaying) {
				btnPlay.setText(R.string.ic_play);
				if(mCastManager != null && mCastManager.isConnected()) {
					stopTrickplayTimer();	    		
				}
			}
			else {
				btnPlay.setText(R.string.ic_pause);
				
				toggleLoading(false);
				
				if(mCastManager != null && mCastManager.isConnected()) {
					restartTrickplayTimer();
				}
			}
			// Off-state color for repeat and shuffle. Active buttons use the vibrant color, with
			// the light variant chosen only when neither dark nor flat theme applies.
			int backGroundColor = getTextColor(isHoloDark || mcpVars.isFlat);

			if(mcpVars.isRepeat) {
				btnRepeat.setTextColor(Utilities.getFullVibrantColor((!isHoloDark && !mcpVars.isFlat)));
			} else {
				btnRepeat.setTextColor(backGroundColor);
			}
			if(mcpVars.isShuffle) {
				btnShuffle.setTextColor(Utilities.getFullVibrantColor((isHoloDark || mcpVars.isFlat) ? false : true));
			} else {
				btnShuffle.setTextColor(backGroundColor);
			}
			mDslv.setSelection(mcpVars.currentTrackNo);
			adapter.notifyDataSetChanged();
			setupAppBackground();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void onBtnFavoriteClick(View v) {
		try {
			Fragment f = getCurrentFragment();
			if(f != null) {
				if(f instanceof TrackInfoFragment) {
					favoriteTrack(((TrackInfoFragment)f).track.optString("id"));
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public void onBtnRepostClick(View v) {
		try {
			Fragment f = getCurrentFragment();
			if(f != null) {
				if(f instanceof TrackInfoFragment) {
					repostTrack(((TrackInfoFragment)f).track.optString("id"));
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public void favoriteTrack(final String id) {
		try {
			// Removing an existing favorite asks for confirmation first. Adding one toggles
			// immediately.
			if(Luser.getFavorites().contains(id)) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							new ToggleFavoriteAsync(SlidingMenuActivity.this).execute(new String[]{id});
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.confirm_remove_fav)).setPositiveButton(android.R.string.yes, dialogClickListener)
				.setNegativeButton(android.R.string.no, dialogClickListener).show();

			} else {
				new ToggleFavoriteAsync(this).execute(new String[]{id});
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public void repostTrack(final String id) {
		// As with favorites, only removing a repost asks for confirmation.
		if(Luser.getReposts().contains(id)) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						new ToggleRepostAsync(SlidingMenuActivity.this).execute(new String[]{id});
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.confirm_remove_repost)).setPositiveButton(android.R.string.yes, dialogClickListener)
			.setNegativeButton(android.R.string.no, dialogClickListener).show();
		} else {
			new ToggleRepostAsync(this).execute(new String[]{id});
		}
	}

	@Override
	public void onCallBack(Boolean result, String option) {
		// option is formatted as operation:id:isSet
		String oparetion = option.split(":")[0];
		String id = option.split(":")[1];
		boolean isSet = option.split(":")[2].equals("true");

		if(oparetion.equals("f")) {
			onFavoriteCallback(id, isSet, result);
		} else if(oparetion.equals("r")) {
			onRepostCallback(id, isSet, result);
		}
	}

	private void onFavoriteCallback(String id, boolean isSet, boolean result) {
		// The toast, list refresh and analytics run only when result is false. A true result
		// leaves the UI untouched.
		if(!result) {
			try{
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				Toast.makeText(getApplicationContext(), (isSet ? getString(R.string.toast_add_favorite) : getString(R.string.toast_remove_favorite)), Toast.LENGTH_SHORT).show();
				Fragment f = getCurrentFragment();
				if(f != null) {
					if(f instanceof TrackInfoFragment) {
						((TrackInfoFragment) f).setFavRepostResources();
					}
				}
			}catch(Exception e) {
				// If the UI update throws, analytics is skipped for this callback.
				e.printStackTrace();
				return;
			}
			
			//Analytics
			try {
				// Starts as an empty object so the dimensions below become empty strings when the
				// id is not in the current track list. The last matching entry wins.
				JSONObject track = new JSONObject();
				JSONArray tracks = mcpVars.getTracks();
				for(int i=0;i<tracks.length();i++) {
					// A non-object entry in tracks makes optJSONObject return null and throws
					// here. The empty catch below then drops the whole analytics event.
					if(id.equals(tracks.optJSONObject(i).optString("id"))) {
						track = tracks.optJSONObject(i);
					}
				}
				if(mcpVars.enableGoogleAnalytics) {
					Tracker tracker = ((mcpVars) getApplication()).getTracker();
					tracker.enableAdvertisingIdCollection(true);
					//Setup analytic tracking
					tracker.send(new HitBuilders.EventBuilder()
					.setCategory(isSet ? "favorited" : "unfavorited")
					.setAction(id)
					.setCustomDimension(1, track.optString("genre"))
					.setCustomDimension(2, track.optString("duration"))
					.setCustomDimension(3, track.has("user") ? track.optJSONObject("user").optString("id") : "")
					.build());
				}	
			}catch (Exception e) {}
		}
	}

	private void onRepostCallback(String id, boolean isSet, boolean result) {
		try {
			// As with favorites, feedback is shown only when result is false.
			if(!result) {
				Toast.makeText(getApplicationContext(), (isSet ? getString(R.string.toast_add_repost) : getString(R.string.toast_remove_repost)), Toast.LENGTH_SHORT).show();
				Fragment f = getCurrentFragment();
				if(f != null) {
					if(f instanceof TrackInfoFragment) {
						((TrackInfoFragment) f).setFavRepostResources();
					}
				}
				//Analytics
				try {
					JSONObject track = new JSONObject();

					JSONArray tracks = mcpVars.getTracks();
					for(int i=0;i<tracks.length();i++) {
						if(id.equals(tracks.optJSONObject(i).optString("id"))) {
							track = tracks.optJSONObject(i);
						}
					}

					if(mcpVars.enableGoogleAnalytics) {
						Tracker tracker = ((mcpVars) getApplication()).getTracker();
						tracker.setScreenName(this.getLocalClassName());
						//Setup analytic tracking
						tracker.send(new HitBuilders.EventBuilder()
						.setCategory(isSet ? "reposted" : "unreposted")
						.setAction(id)
						.setCustomDimension(1, track.optString("genre"))
						.setCustomDimension(2, track.optString("duration"))
						.setCustomDimension(3, track.has("user") ? track.optJSONObject("user").optString("id") : "")
						.build());
					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void onBtnSharePlaylistClick(View v) {
		String ids = mcpVars.getCurrentTracksIds(this, getString(R.string.share_current_playlist));
		// The returned id string must be longer than three characters before anything is shared.
		// Otherwise the button does nothing.
		if(ids.length() > 3) {
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			// FLAG_ACTIVITY_NEW_DOCUMENT opens the share target as its own entry in the recents
			// list.
			sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.current_playlist));
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "http://playlist-share.example/?ids=" + ids + "&ftitle=Current+playlist&fimage=" + mcpVars.getFirstArtwork(mcpVars.getTracks()));
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_current_playlist)));
		}
	}

	public void openPopup(View v) {
		try {
			PopupMenu popup = new PopupMenu(this, v);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.sort_tracks_current, popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					onOptionsItemSelected(item);
					return true;
				}
			});
			//show shuffle option
			MenuItem shuffle = popup.getMenu().findItem(R.id.by_shuffle_c);
			shuffle.setVisible(true);
			popup.show();
		} catch(Exception e) {
			e.printStackTrace();
			// If the popup cannot be built, the same choices are offered through the activity's
			// options menu.
			openOptionsMenu();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.sort_tracks_current, menu);
		return true;
	}

	/**
	 * Picking the field already sorted ascending flips it to descending. Picking any other field,
	 * or the same field while descending, sorts ascending. orderBy must be non-null before the
	 * first selection, or equals() throws.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.by_title_c) {
			orderAsc = (orderBy.equals("title") && orderAsc) ? false : true;
			orderBy = "title";
			BindData();
		} else if (item.getItemId() == R.id.by_plays_c) {
			orderAsc = (orderBy.equals("playback_count") && orderAsc) ? false : true;
			orderBy = "playback_count";
			BindData();
		} else if (item.getItemId() == R.id.by_favs_c) {
			orderAsc = (orderBy.equals("likes_count") && orderAsc) ? false : true;
			orderBy = "likes_count";
			BindData();
		} else if (item.getItemId() == R.id.by_length_c) {
			orderAsc = (orderBy.equals("duration") && orderAsc) ? false : true;
			orderBy = "duration";
			BindData();
		} else if (item.getItemId() == R.id.by_comment_c) {
			orderAsc = (orderBy.equals("comment_count") && orderAsc) ? false : true;
			orderBy = "comment_count";
			BindData();
		} else if (item.getItemId() == R.id.by_reposts_c) {
			orderAsc = (orderBy.equals("reposts_count") && orderAsc) ? false : true;
			orderBy = "reposts_count";
			BindData();
		} else if (item.getItemId() == R.id.by_date_c) {
			orderAsc = (orderBy.equals("id") && orderAsc) ? false : true;
			orderBy = "id";
			BindData();
		} else if (item.getItemId() == R.id.by_shuffle_c) {
			// An empty orderBy is the marker BindData uses to shuffle instead of sort.
			orderBy = "";
			BindData();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Rebuilds the adapter data in the new order and writes it back as the global track list.
	 * currentTrackNo is moved to the new index of the playing track, so playback continues with
	 * the same track.
	 */
	private void BindData() {
		if(adapter != null) {
			ArrayList<JSONObject> tracks = new ArrayList<JSONObject>();
			for(int i = 0; i < adapter.data.length(); i++) {
				tracks.add(adapter.data.optJSONObject(i));
			}
			ArrayList<JSONObject> newlist;
			if(orderBy.equals("")) {
				newlist = shuffleList(tracks);
			} else {
				newlist = SortTracks(tracks);
			}
			adapter.data = new JSONArray();
			// Stays -1 if there is no current track, so no index matches and currentTrackNo keeps
			// its old value. A track whose id is missing or non-numeric gives optInt 0.
			int currentId = -1;
			try {
				currentId = mcpVars.getCurrentTrack().optInt("id");
			} catch(Exception e) {e.printStackTrace();}
			for(int i = 0; i < newlist.size(); i++) {
				adapter.data.put(newlist.get(i));
				if(newlist.get(i).optInt("id") == currentId) {
					mcpVars.currentTrackNo = i;
				}
			}
			// The adapter and mcpVars now share the same JSONArray instance, so later edits to one
			// show up in the other.
			mcpVars.setTracks(adapter.data);
			adapter.notifyDataSetChanged();
			mDslv.setSelection(mcpVars.currentTrackNo);
		}
	}

	/**
	 * Requires getShuffledListPositions(n) to return a permutation of 0..n-1. Repeated indexes
	 * would duplicate tracks, and out-of-range ones would throw.
	 */
	private ArrayList<JSONObject> shuffleList(ArrayList<JSONObject> listToShuffle) {
		ArrayList<JSONObject> shuffled = new ArrayList<JSONObject>();
		int[] positions = Utilities.getShuffledListPositions(listToShuffle.size());
		for(int i = 0; i < listToShuffle.size(); i++) {
			shuffled.add(listToShuffle.get(positions[i]));
		}
		return shuffled;
	}

	/**
	 * Sorts the given list in place and returns that same list.
	 */
	private ArrayList<JSONObject> SortTracks(ArrayList<JSONObject> listToSort) {
		Collections.sort(listToSort, new Comparator<JSONObject>() {
			@Override
			public int compare(final JSONObject object1, final JSONObject object2) {
				// Titles compare case-insensitively, with signum reducing the result to -1, 0 or
				// 1.
				int result = -1;
				if(orderBy.equals("title")) {
					if(orderAsc) {
						result = (int)Math.signum(object1.optString(orderBy).compareToIgnoreCase(object2.optString(orderBy)));
					} else {
						result = (int)Math.signum(object2.optString(orderBy).compareToIgnoreCase(object1.optString(orderBy)));
					}
				} else {
					try {
						// Missing or non-numeric fields count as 0. Note that for numeric fields
						// "ascending" puts larger values first, so the first tap on plays lists
						// the most played track on top.
						int i1 = object1.optInt(orderBy , 0);
						int i2 = object2.optInt(orderBy , 0);
						if(orderAsc) {
							if(i1 > i2) {
								result = -1;
							} else if(i1 < i2) {
								result = 1;
							} else {
								result = 0;
							}
						} else {
							if(i1 < i2) {
								result = -1;
							} else if(i1 > i2) {
								result = 1;
							} else {
								result = 0;
							}
						}
					} catch(Exception e) { e.printStackTrace(); result = 0; }
				}
				return result;
			}
		});
		return listToSort;
	}

	public void onBtnSortCClick(View v) {
		openPopup(v);
	}

	public void onBtnSavePlaylistClick(View v){
		// Users who are not logged in are sent to ConnectFragment from the dialog instead of the
		// save screen.
		if(!Luser.isLoggedIn()) {
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.save_playlist_title))
			.setMessage(getString(R.string.save_playlist_not_logged))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) { 
					showFragment(new ConnectFragment());
					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create().show();
		} else {
			showSavePlaylist();
		}
	}

	private void showSavePlaylist() {
		// Nothing is shown when the track list is null or empty.
		if(mcpVars.getTracks() != null && mcpVars.getTracks().length() > 0) {
			Bundle args = new Bundle();
			args.putString("id", mcpVars.cleanTracks(mcpVars.getTracks()).toString());
			args.putString("title", getString(R.string.save_playlist_title));

			Fragment fragment = new AddToPlaylistFragment();
			fragment.setArguments(args);
			showFragment(fragment);
		}	
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	 
	    // For the share button, a connected Google API client gets the share context menu.
	    // Otherwise sharing starts directly through shareTrackGeneric.
	    if(v.getId() == R.id.btnShare) {
	    	Fragment f = getCurrentFragment();
			if(f != null) {
				if(f instanceof TrackInfoFragment) {
					currentContextTrack = ((TrackInfoFragment)f).track;
				}
			}
			if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				ContextMenuHelper.CreateShareTrackContextMenu(menu, v, menuInfo);
			} else {
				shareTrackGeneric(currentContextTrack);
			}		    		
	    } else {
	    	try {
	    		Fragment f = getCurrentFragment();
	    		int position = -1;
	    		boolean currentTrack = false;
	    		// The "track description" entry is offered unless a TrackInfoFragment is showing
	    		// and the menu came from an ImageButton, where that screen is already the
	    		// description.
	    		boolean streamMenu = !(f instanceof TrackInfoFragment) || !(v instanceof ImageButton);
	    		if(v instanceof ImageButton) {
					if(f instanceof TrackInfoFragment) {
						currentContextTrack = ((TrackInfoFragment)f).track;
						// Throws NullPointerException if nothing is playing. Only JSONException is
						// caught below, so this escapes the method.
						currentTrack = currentContextTrack.optString("id").equals(mcpVars.getCurrentTrack().optString("id")); 
					} else {
						currentContextTrack = mcpVars.getCurrentTrack();
						currentTrack = true;
					}
			    	// A position of -1 marks a menu not tied to a list row, so the "play next"
			    	// check in createContextMenu compares the current index against -1.
			    	position = -1;
				} else {
					// info.position indexes mcpVars.getTracks(), so the list's row order must
					// match the global track list. BindData keeps the two in step.
					currentContextTrack = mcpVars.getTracks().getJSONObject(info.position);
					currentTrack = (info.position == mcpVars.currentTrackNo);
					position = info.position;
				}
				createContextMenu(menu, position, currentTrack, streamMenu);				
	    	} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	}

	/**
	 * The numbers passed to menu.add are the item ids that the selection handler matches on.
	 * Changing one requires changing its handler too.
	 */
	private void createContextMenu(ContextMenu menu, int position, boolean currentTrack, boolean streamMenu) {
		menu.setHeaderTitle(currentContextTrack.optString("title"));

		try {
			if(streamMenu) {
				menu.add(Menu.NONE, 115, 0, getString(R.string.menu_item_track_description));
			}
			// "Play next" is hidden for the row already playing or already next. For a row at
			// currentTrackNo+1 it would be a no-op.
			if(position != mcpVars.currentTrackNo+1 && position != mcpVars.currentTrackNo && !currentTrack) {
				menu.add(Menu.NONE, 110, 0, getString(R.string.menu_item_play_next));
			}
			// Cached ("c") or downloaded ("d") tracks get only a remove or delete entry and skip
			// the online options. For the current track this branch is skipped, so the online menu
			// is shown even for local tracks.
			if(currentContextTrack.has("type") && !currentTrack) {
				if(currentContextTrack.getString("type").equals("c")) {
					menu.add(Menu.NONE, 107, 0, getString(R.string.menu_item_remove_from_cache));
				} else if(currentContextTrack.getString("type").equals("d")) {
					menu.add(Menu.NONE, 108, 0, getString(R.string.menu_item_delete));
				}
			} else {
				if(mcpVars.isOnline) {
					if(mcpVars.showAdvancedMenu) {
						if(Luser.isLoggedIn()) {
							String txt_to_display = Luser.getFavorites().contains(currentContextTrack.optString("id")) ? getString(R.string.menu_item_remove_from_favorites) : getString(R.string.menu_item_add_to_favorites);
							if(!currentTrack) {
								menu.add(Menu.NONE, 104, 0, txt_to_display);
							}
							if(!currentTrack) {
								txt_to_display = Luser.getReposts().contains(currentContextTrack.optString("id")) ? getString(R.string.menu_item_remove_from_reposts) : getString(R.string.menu_item_repost);
								menu.add(Menu.NONE, 9, 0, txt_to_display);
							}
							menu.add(Menu.NONE, 106, 0, getString(R.string.menu_item_add_to_playlist));
							menu.add(Menu.NONE, 116, 0, getString(R.string.menu_item_add_to_set));
						}
					}
					String download = currentContextTrack.optString("download_url");
					// Download appears when caching is allowed and the track has an http download
					// URL, or when a logged-in user has an admin level above 10. That user gets
					// the entry even without a download URL.
					if((mcpVars.allowCaching && download.contains("http")) || ((Luser.isLoggedIn() && Luser.isAdmin() > 10))) {
						if(!mcpVars.isTrackDownloaded(currentContextTrack.optString("id"), this)) {
							menu.add(Menu.NONE, 103, 0, getString(R.string.menu_item_download));
						}
						if(mcpVars.downloadOriginal) {
							if(download.contains("http")) {
								menu.add(Menu.NONE, 114, 0, getString(R.string.menu_item_download_original));
							}			
						}
					}
					
					if(mcpVars.allowCaching && !mcpVars.isTrackCached(currentContextTrack.optString("id"), this)) {
						menu.add(Menu.NONE, 101, 0, getString(R.string.menu_item_cache));
					}
					menu.add(Menu.NONE, 119, 0, R.string.share);
					if(Utilities.isCloudCastInstalled(this)) {
						menu.add(Menu.NONE, 55, 0, R.string.menu_item_cast);
					}
					// getJSONObject throws if the track has no "user" object. The outer catch then
					// ends the menu here, keeping only the items added so far.
					menu.add(Menu.NONE, 102, 0, String.format(getResources().getString(R.string.menu_item_browse_user), 
							currentContextTrack.getJSONObject("user").getString("username")));
						
					// The second "browse user" entry appears only when the activity user differs
					// from the uploader, so the same name is never listed twice.
					if(currentContextTrack.has("activity") && !currentContextTrack.getJSONObject("user").getString("username").
							equals(currentContextTrack.getJSONObject("activity").getString("username"))) {
						menu.add(Menu.NONE, 111, 0, String.format(getString(R.string.menu_item_browse_user), 
								currentContextTrack.getJSONObject("activity").getString("username")));
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}
}
