/*
 * Lets the user put tracks into one of their saved playlists or into a new one. onCreateView reads
 * a JSON array of tracks, a title and an image from the arguments, and more than one track
 * switches to saving the whole list as a playlist. loadPlaylistsAsync fetches the user's playlists
 * into the static Luser._playlists and fills the list. Tapping an entry, or the new-playlist
 * button, runs addToPlaylistAsync, which posts the change, reloads the playlists, shows the
 * outcome and calls the activity's back action on success.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.adapters.PlaylistAdapter;
import com.belnolio.mycloudplayer.dialogs.GenericOKDialog;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.mcpVars;

import org.json.JSONArray;
import org.json.JSONException;

public class AddToPlaylistFragment extends SlidingFragment implements
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * First visible row at the previous scroll callback; starting at -1 makes the first callback
	 * count as scrolling down.
	 */
	public int myLastVisiblePos = -1;
	public ListView gv;
	public SwipeRefreshLayout swipeLayout;
	public JSONArray tracks = new JSONArray();
	public String trackTitle = "";
	public String plImg = "";
	/**
	 * Set in onCreateView, true when more than one track was passed, and read by both tasks and
	 * the item click handler.
	 */
	public boolean isPlaylist;
	public ProgressDialog dialog;
	
	/**
	 * Fetches the playlists off the UI thread, then builds the adapter from Luser.getPlaylists on
	 * the UI thread.
	 */
	private class loadPlaylistsAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {

			// Item clicks later index into this same cached array, so row positions match the
			// adapter's rows.
			Luser._playlists = Sc.getAllPlayListsJson(activity, Luser.getPermalink(), true);
			mcpVars.saveIdsToSettings(activity);

			return null;
		}

		@Override
		protected void onPreExecute() {
			// Showing refresh animation before making http call
			
			Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		        @Override
		        public void run() {
		        	swipeLayout.setRefreshing(true);
		        }
		    }, 5);			

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			swipeLayout.setRefreshing(false);

			PlaylistAdapter adapter = new PlaylistAdapter(activity, Luser.getPlaylists(activity));
			gv.setAdapter(adapter);
			gv.setVisibility(View.VISIBLE);
			activity.hideControls(true);
		}
	}
	
	/**
	 * Takes five args in this order: tracks JSON, track title, playlist guid, playlist title,
	 * image; they are kept in fields so onPostExecute can report on them.
	 */
	private class addToPlaylistAsync extends AsyncTask<String, Void, String> {
		
		private JSONArray trackList;
		private String trackTitle, playlistGuid, playlistTitle, playlistImg;
		private Boolean success = false;
		
		@Override
		protected String doInBackground(String... args) {

			try {
				trackList = new JSONArray(args[0]);
				trackTitle = args[1];
				playlistGuid = args[2];
				playlistTitle = args[3];
				playlistImg = args[4];
				

				// Saving a list turns an empty guid into "0", which onPostExecute reads as a new
				// playlist. For one track, an empty image adds it to the chosen playlist, while a
				// non-empty or null image creates a new playlist.
				if (isPlaylist) {
					if (playlistGuid.length() == 0)
						playlistGuid = "0";

					success = Sc.saveCurrentPlaylistPost(playlistTitle, playlistGuid);
				} else {
					if (playlistImg != null && playlistImg.length() == 0) 
						success = Sc.addTrackToPlaylistPost(trackList, playlistGuid);
					else 
						success = Sc.createPlaylist(playlistTitle, playlistImg, trackList);
				}
				
				// The playlists are reloaded even after a failed write; any exception is caught,
				// leaving success false.
				Luser._playlists = Sc.getAllPlayListsJson(activity, Luser.getPermalink(), false);
				mcpVars.saveIdsToSettings(activity);
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The returned value is not read; onPostExecute relies on success instead.
			return "0";
		}

		@Override
		protected void onPreExecute() {
			// Showing progress dialog before making http request

			dialog = new ProgressDialog(activity);
			dialog.setMessage(getResources().getString(R.string.working));
			dialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			
			try {
				if (dialog != null && dialog.isShowing()){
					dialog.dismiss();	
				}
			} catch (Exception e){
				// ignore dismiss failures
			}
			
			try {
				// Example: the new-playlist button sends guid "", which becomes "0", so a saved
				// list shows playlist_created; a single track with image "" shows
				// track_added_to_playlist.
				if (isPlaylist) {
					if (success && !playlistGuid.equals("0"))
						Toast.makeText(activity, String.format(getString(R.string.playlist_overwritten), playlistTitle), Toast.LENGTH_LONG).show();
					else if (success)
						Toast.makeText(activity, String.format(getString(R.string.playlist_created), playlistTitle), Toast.LENGTH_LONG).show();
				} else {
					if (success && (playlistImg == null || playlistImg.length() == 0))
						Toast.makeText(activity, String.format(getString(R.string.track_added_to_playlist), trackTitle, playlistTitle), Toast.LENGTH_LONG).show();
					else if (success)
						Toast.makeText(activity, String.format(getString(R.string.track_added_to_new_playlist), trackTitle, playlistTitle), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();		
			}
			
			// On failure the fragment stays open behind an error dialog.
			if (!success)
				new GenericOKDialog(activity, R.string.service_error, R.string.sc_server_error).show();
			else
				activity.onBackPressed();
		}
	}

	private void btnAddToNewPlaylistOnClick(View view){
		// Reads the name from the fragment's root view v, not from the clicked view.
		final String newPlTitle = ((TextView) v.findViewById(R.id.edtNewPlName)).getText().toString();	
			
		// An empty name only shows a toast and starts no task.
		if (newPlTitle.length() == 0){
			Toast.makeText(activity, R.string.toast_playlist_title_empty, Toast.LENGTH_LONG).show();	
		}
		else
			new addToPlaylistAsync().execute(tracks.toString(), trackTitle, "", newPlTitle, plImg);
	}
	
	private void setTitleMine(String title){
		activity.setTitle(title);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		v = inflater.inflate(R.layout.add_to_playlist_activity,
				container, false);
		setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));
		// Pull-to-refresh is disabled here, so onRefresh runs only if something else triggers it.
		v.findViewById(R.id.swipe_container).setEnabled(false);
		
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);	

		try {
			// If "id" does not parse, tracks stays the empty array set at its declaration, so
			// isPlaylist ends up false.
			tracks = new JSONArray(getArguments().getString("id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		trackTitle = getArguments().getString("title");
		plImg = getArguments().getString("img");
		// Example: three tracks mean the whole list is saved, while one track means it is added to
		// a playlist.
		isPlaylist = tracks.length() > 1;
		
		v.findViewById(R.id.btnAddToNewPlaylist).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnAddToNewPlaylistOnClick(v);
				
			}
		});

		gv = (ListView) v.findViewById(R.id.lvList); // Getting reference to the ListView Playlists

		// The adapter is set later, in onPostExecute.
		new loadPlaylistsAsync().execute();
		

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				
				try {
					// Position i indexes the cached playlist array the adapter was built from.
					final String playlistGuid = Luser.getPlaylists(activity).getJSONObject(i).getString("guid");
					final String playlistTitle = Luser.getPlaylists(activity).getJSONObject(i).getString("title");
					
					if (isPlaylist) {				
						// Shared by both dialog buttons; only the positive one starts the save
						// that overwrites the playlist.
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									new addToPlaylistAsync().execute(tracks.toString(), trackTitle, playlistGuid, playlistTitle, "");
								}
							}
						};
						new AlertDialog.Builder(activity).setMessage(String.format(getString(R.string.overwrite_playlist), playlistTitle))
							.setPositiveButton(android.R.string.yes, onClickListener)
							.setNegativeButton(android.R.string.no, onClickListener).show();
					} else 
						new addToPlaylistAsync().execute(tracks.toString(), trackTitle, playlistGuid, playlistTitle, "");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		gv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// do nothing
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			    
				// Direction comes from comparing with the previous first visible row; an unchanged
				// position changes nothing.
				final int currentFirstVisibleItem = view.getFirstVisiblePosition();  
				if(currentFirstVisibleItem > myLastVisiblePos) {
					// Scroll Down              
					activity.hideControls(true, false, false);
				}
				if(currentFirstVisibleItem < myLastVisiblePos) {
					//Scroll Up
					activity.hideControls(false, true, false);
				} 

				myLastVisiblePos = currentFirstVisibleItem;
			}
			  
		});
		
		// Shows the single-track title unless a whole list is being saved.
		String h = getString(R.string.add_to_playlist_title_track);
		if (isPlaylist) {
			h = getString(R.string.add_to_playlist_title_playlist);
			setTitleMine(h);
		} else {
			setTitleMine(h);
		}
		
		return v;
	}
	
	@Override
	public void onDestroy() {
		// Clears the adapter from the list before the fragment is destroyed.
		if (gv != null)
			gv.setAdapter(null);

		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		// Reloads the playlists with the same task that onCreateView starts.
		new loadPlaylistsAsync().execute();		
	}
}
