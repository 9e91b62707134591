/*
 * Lets the user put the tracks passed in the fragment arguments into one of their own sets, either
 * an existing one or a new one. The first page of the user's sets loads into a PlaylistAdapter on
 * creation, and more pages are appended as the list is scrolled to its end, with flag_loading and
 * no_more_results gating those requests. Tapping a set, or the new-set button, runs AddToSetAsync.
 * It chooses between creating, overwriting or appending. It then shows a toast and goes back on
 * success, or shows an error dialog.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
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
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import org.json.JSONArray;
import org.json.JSONException;

public class AddToSetFragment extends SlidingFragment  implements SwipeRefreshLayout.OnRefreshListener {
	public ListView gv;
	public PlaylistAdapter adapter2;
	public int myLastVisiblePos = -1;
	public String trackIds = "";
	public String trackTitle = "";
	public String plImg = "";
	public ProgressDialog dialog;
	public boolean isPlaylist;
	public boolean flag_loading;
	public SwipeRefreshLayout swipeLayout;
	public boolean no_more_results = false;

	/**
	 * Android recreates fragments through a public no-argument constructor, so this one must stay.
	 */
	public AddToSetFragment(){
	}
	
	@SuppressWarnings("deprecation")
	private void setTitleMine(Spanned title){
		activity.setTitle(title);
	}
	
	/**
	 * An empty title is rejected here, before any request is made. Otherwise the title and the
	 * image argument go to AddToSetAsync with an empty set id.
	 */
	private void btnAddToNewPlaylistOnClick(View view){
		String newPlaylistTitle = ((TextView)v.findViewById(R.id.edtNewPlName)).getText().toString();
		if (newPlaylistTitle.length() == 0){
			Toast.makeText(activity, R.string.toast_playlist_title_empty, Toast.LENGTH_LONG).show();
		}else{
			new AddToSetAsync().execute(trackIds,trackTitle,"",newPlaylistTitle, plImg);
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arg2) {
		v = inflater.inflate(R.layout.add_to_playlist_activity, container, false);
		setSwiper((SwipeRefreshLayout)v.findViewById(R.id.swipe_container));
		// The pull gesture is disabled; the layout is still used to show the loading indicator and
		// to receive onRefresh.
		v.findViewById(R.id.swipe_container).setEnabled(false);
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		
		Bundle args = getArguments();
		trackIds = args.getString("id");
		trackTitle = args.getString("title");
		plImg = args.getString("img");
		// more than one id means a whole playlist is being saved
		isPlaylist = (trackIds.split(",").length > 1);
		Utils.l("ids" + trackIds);
		
		
		((TextView)v.findViewById(R.id.edtNewPlName)).setHint(R.string.new_set_name);
		v.findViewById(R.id.btnAddToNewPlaylist).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				btnAddToNewPlaylistOnClick(view);
			}
		});
		
		gv = (ListView)v.findViewById(R.id.lvList);
		//show loading and fetch playlists
		new LoadSetsAsync().execute("");
		
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> lv, View view, final int pos, long id) {
				try {
					
					// Reads the guid and title of the tapped row straight from the adapter's JSON
					// data, so the position must match the adapter's current contents.
					final String a = adapter2.data.getJSONObject(pos).getString("guid");
					final String b = adapter2.data.getJSONObject(pos).getString("title");
					
					// Saving a playlist into an existing set replaces that set's tracks, so the
					// user must confirm first. Single tracks are appended without asking.
					if (isPlaylist){
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						        switch (which){
						        case DialogInterface.BUTTON_POSITIVE:
						        	// An empty fifth argument tells AddToSetAsync that the target
						        	// set already exists.
						        	new AddToSetAsync().execute(trackIds,trackTitle,a,b,"");
			    					break;
			    				
			    				case DialogInterface.BUTTON_NEGATIVE:
			    					//nothing happens
			    					break;
			    				}
						    }
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(String.format(getString(R.string.overwrite_playlist), b)).setPositiveButton(android.R.string.yes, dialogClickListener).setNegativeButton(android.R.string.no, dialogClickListener).show();
					}else{
						
						new AddToSetAsync().execute(trackIds,trackTitle,a,b, "");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}



			}
		});
		gv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Triggers when the last row is visible. Example: rows 40 to 49 of 50 gives 40 +
				// 10 == 50. The non-zero check skips the empty list shown before the first load
				// finishes.
				if( (firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0){
					if (!flag_loading && !no_more_results) {
						flag_loading = true;
						new LoadMoreSetsAsync().execute("");
					}
				}

				int currentFirstVisPos = view.getFirstVisiblePosition();
				// The direction of scrolling is judged by comparing the first visible row with its
				// value on the previous call.
				if(currentFirstVisPos > myLastVisiblePos){
					activity.hideControls(true, false, false);
				}
				if(currentFirstVisPos < myLastVisiblePos){
					activity.hideControls(false, true, false);
				}
				myLastVisiblePos = currentFirstVisPos;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {}
		});

		if (isPlaylist){
			@SuppressWarnings("deprecation")
			Spanned stringLabel = Html.fromHtml(getString(R.string.add_to_set_title_playlist));
			this.setTitleMine(stringLabel);
		}else{
			@SuppressWarnings("deprecation")
			Spanned stringLabel = Html.fromHtml(getString(R.string.add_to_set_title_track));
			this.setTitleMine(stringLabel);
		}
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		// Detaches the adapter from the list before the fragment goes away.
		gv.setAdapter(null);
		super.onDestroy();
	}
	
	private class LoadMoreSetsAsync extends AsyncTask<String, Void, JSONArray> {

		@Override
		public JSONArray doInBackground(String... params) {
			// The number of sets already loaded is the offset for the next page. Example: with 50
			// sets shown, the request starts at 50.
			return Sc
					.getSetsByUserID(Luser.getId(), adapter2.data.length());

		}

		public void onPreExecute() {
			swipeLayout.setRefreshing(true);
		}

		public void onPostExecute(JSONArray response) {
			flag_loading = false;
			swipeLayout.setRefreshing(false);
			// An empty page marks the end of the user's sets, and no further page is requested
			// after that.
			if (response.length() > 0) {
				for (int i=0;i<response.length();i++){
					adapter2.data.put(response.optJSONObject(i));
				}
				adapter2.notifyDataSetChanged();
			}else{
				no_more_results=true;
			}
		}
	}
	private class LoadSetsAsync extends AsyncTask<String, Void, JSONArray> {

		@Override
		public JSONArray doInBackground(String... params) {
			return Sc
					.getSetsByUserID(Luser.getId(), 0);

		}

		public void onPreExecute() {
			// start looading animation
			final Handler handler = new Handler();
			// The indicator is posted with a 5 ms delay instead of being set directly, so it is
			// switched on from a later message on the main thread.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeLayout.setRefreshing(true);
				}
			}, 5);
			super.onPreExecute();
		};

		public void onPostExecute(JSONArray response) {
			flag_loading = false;
			swipeLayout.setRefreshing(false);
			// Replaces the adapter with a fresh first page, so a refresh discards any pages
			// appended before.
			adapter2 = new PlaylistAdapter(activity, (JSONArray) response);
			gv.setAdapter(adapter2);
			gv.setVisibility(View.VISIBLE);

		}
	}

	
	private class AddToSetAsync extends AsyncTask<String, Void, String> {

		/**
		 * These fields shadow the fragment's fields of the same names and hold the values of this
		 * one request, in the order they were passed to execute.
		 */
		public String trackIds;
		public String trackTitle;
		public String setId;
		public String setTitle;
		public String setImage;
		public Boolean succeeded = false;

		@Override
		public String doInBackground(String... params) {
			trackIds = params[0];
			trackTitle = params[1];
			setId = params[2];
			setTitle = params[3];
			setImage = params[4];

			if (isPlaylist){
				// For a playlist, an empty set id means a new set should be created. Both branches
				// send the ids from mcpVars.currentTracks, not the ids passed in the arguments.
				if (setId.length() == 0){
					if (Sc.createSet(setTitle, Sc.tracksToIdsCSV(mcpVars.currentTracks)) != null){
						succeeded = true;
					}
				}else{
					if (Sc.updateTracksInSet(activity, Integer.parseInt(setId), Sc.tracksToIdsCSV(mcpVars.currentTracks)) != null){
						succeeded = true;
					}
				}
			}else{
				try{
					// For a single track, an empty image marks an existing set, so the track is
					// appended to it. Any other image value creates a new set.
					if (setImage != null && setImage.length() == 0){
						if (Sc.addTracksToSet(activity, Integer.parseInt(setId), trackIds) != null){
							succeeded = true;
						}

					}else{
						if (Sc.createSet(setTitle, trackIds) != null){
							succeeded = true;
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			// The return value is not used; the result is reported through succeeded instead.
			return "0";
		}

		public void onPreExecute() {
			dialog = new ProgressDialog(activity);
			dialog.setMessage("Working...");
			dialog.show();
		}

		public void onPostExecute(String response) {
			try{
				// Dismissal is guarded and any exception from it is swallowed, so that the result
				// handling below still runs.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}catch (Exception e){}
			
			if (isPlaylist){
				// A non-empty set id means an existing set was overwritten, and the message is
				// chosen to match.
				if (succeeded && setId.length() != 0){
					Toast.makeText(activity, String.format(getString(R.string.playlist_overwritten), setTitle), Toast.LENGTH_LONG).show();
				}else if(succeeded){
					Toast.makeText(activity, String.format(getString(R.string.playlist_created), setTitle), Toast.LENGTH_LONG).show();
				}
			}else{
				if (succeeded && setImage.length() == 0){
					Toast.makeText(activity, String.format(getString(R.string.track_added_to_set), trackTitle, setTitle), Toast.LENGTH_LONG).show();
				}else if(succeeded){
					Toast.makeText(activity, String.format(getString(R.string.track_added_to_new_set), trackTitle, setTitle), Toast.LENGTH_LONG).show();
				}
			}
			//returns null if fails
			if (!succeeded){
				new GenericOKDialog(activity, R.string.service_error, R.string.sc_server_error).show();
			}else{
				getActivity().onBackPressed();
			}
			

		}
	}

	@Override
	public void onRefresh() {
		// A refresh reloads the list from offset 0.
		new LoadSetsAsync().execute("");
	}
}
