/*
 * Shows the user's moments as a list of tracks that can be played, downloaded or deleted. When the
 * API client is connected, the moments are loaded, and the text after "=" in each moment's target
 * URL is collected as a track id. The track JSON for those ids is then fetched off the UI thread.
 * Each track that matches a moment gets that moment's id, title, timestamp and type under an
 * "activity" key and becomes an adapter row. mListItems carries the loaded moments from onResult
 * to GetData, and selectedTrack carries the long-pressed row from onCreateContextMenu to
 * onContextItemSelected.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.model.moments.Moment;
import com.google.android.gms.plus.model.moments.MomentBuffer;
import com.google.android.gms.plus.Moments;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.adapters.MomentAdapter;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.utils.ContextMenuHelper;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own swipe-refresh listener and as the callback for every moments load, so a
 * pull-to-refresh and the first load both end in onResult.
 */
public class MomentsFragment extends SlidingFragment implements OnCancelListener,
		SwipeRefreshLayout.OnRefreshListener, ResultCallback<Moments.LoadMomentsResult> {
	
	ListView gv;	
	MomentAdapter adapter2;
	
	private TextView tv;
	/**
	 * Frozen moments from the last successful load, kept so GetData can match fetched tracks back
	 * to them.
	 */
	private ArrayList<Moment> mListItems;
	
	String mNextPageToken;

	
	SwipeRefreshLayout swipeLayout;
	/**
	 * Set when an idle scroll stops within three rows of the end; cleared by each successful load.
	 */
	boolean flag_loading;
	
	/**
	 * Set once a load finishes with no moments, which stops the scroll listener from setting
	 * flag_loading.
	 */
	boolean no_more_results = false;
	private boolean showAdvancedMenu = false;
		int defaultTrackAction = 0;
	int myLastVisiblePos = 0;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.list, container, false);
		
		setTitle(R.string.moments);
		
		gv = (ListView)v.findViewById(R.id.lvList);
		tv = (TextView) v.findViewById(R.id.tvNoData);
		
		mListItems = new ArrayList<Moment>();
		
	    
		setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));
 		
 		swipeLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_container);
 		swipeLayout.setOnRefreshListener(this);

	    // The adapter starts empty and is attached to the list only in onConnected, once a load
	    // has been started.
	    adapter2 = new MomentAdapter(activity, new ArrayList<JSONObject>());
	    
	    SharedPreferences sp = activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE);
		defaultTrackAction  = sp.getInt("DefaultTrackAction",0);
	    showAdvancedMenu = sp.getBoolean("ShowAdvancedMenu", false);
		
        // Long-pressing a row opens the track menu built in onCreateContextMenu.
        registerForContextMenu(gv);
        
 		gv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				PlayNext(position, adapter2);
			}
		});
 		
 		gv.setOnScrollListener(new OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// mcpVars.isScrolling is true only while the finger drags the list; flinging and
				// idle both clear it.
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
					mcpVars.isScrolling = true;
				} else {
					mcpVars.isScrolling = false;
				}
				
				if(scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					if (!no_more_results){
						
						// Example: with 20 rows, an idle stop whose last visible position is 17 or
						// more counts as near the end.
						if(view.getLastVisiblePosition() >= view.getCount() - 3){

							if(!flag_loading){

								flag_loading = true;

							}

						}

					}


				}
				// Recorded on every scroll state change, not only on idle.
				myLastVisiblePos = view.getLastVisiblePosition();	
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
 			
 		});
 		
 		
 		if (activity.mGoogleApiClient.isConnected()) {
		    //didn't get triggered so let's call it
		    onConnected(null);
		}
 		
 		View rl = v.findViewById(R.id.rlSearch_FK);
 		// The search bar in the shared list layout is hidden here.
 		rl.setVisibility(View.GONE);
 		
        return v;
        
        
	}
	
	@Override
	public void onRefresh() {
		// Starts a fresh load; the result arrives in onResult, which replaces the list contents.
		com.google.android.gms.plus.Plus.MomentsApi.load(activity.mGoogleApiClient).setResultCallback(this);

	}
	
	@Override
    public void onDestroy() {
		
		// The adapter is detached from the list before its data is nulled.
		if (gv != null) {
			gv.setAdapter(null);
	  	  }
    	  
    	  if (adapter2 != null) {
    		  adapter2.data = null; 
    		  adapter2 = null; 
    	  }       

        super.onDestroy();
    }
	

	@Override
	public void onResult(Moments.LoadMomentsResult momentsResult) {
		  
		  switch (momentsResult.getStatus().getStatusCode()) {
		    case 0: // success

		      MomentBuffer momentBuffer = momentsResult.getMomentBuffer();
		      flag_loading = false;
		      // Each successful load replaces the previous moments rather than adding a page.
		      mListItems.clear();
		      
		      mNextPageToken = momentsResult.getNextPageToken();
		      
		      String ids = "";
		      
		      try {
		    	  try {
		    		  int number = momentBuffer.getCount();
		    		  for (int i = 0; i < number; i++) {
		    			  // freeze() gives a copy that stays usable after the buffer is closed in
		    			  // the finally block below.
		    			  Moment moment = momentBuffer.get(i).freeze();
		    			  // Example: a target URL ending in "a=5" adds "5," so two moments give
		    			  // "5,9,", the comma-separated list passed to GetData.
		    			  ids += moment.getTarget().getUrl().split("=")[1] + ",";
		    			  
		    			  mListItems.add(moment);
		    		  }
		    	  } finally {
		    		  // The buffer is closed even when a URL without "=" throws, and that
		    		  // exception then skips GetData.
		    		  momentBuffer.close();
		    	  }
		    	  new GetData().execute(ids);
		      } catch (Exception e) {
		    	  e.printStackTrace();
		      }
		      return;
		    case 4: // sign-in required
			
		      // Reconnecting the client is the only response to a sign-in error here; the spinner
		      // is left as it is.
		      activity.mGoogleApiClient.disconnect();
		      activity.mGoogleApiClient.connect();
		      return;
		    default:
		      
		      Utils.l("error", "Error when listing people: " + momentsResult.getStatus().getStatusCode(), false);
		      // On any other status the spinner is stopped so the refresh gesture can be used
		      // again.
		      swipeLayout.setRefreshing(false);
		      return;
		  }
		
	}
	
	/**
	 * Builds adapter rows in the order of the fetched tracks. For track i, the moments from index
	 * i onward are scanned, and only the first moment whose id matches is merged, so a track
	 * appears at most once per call. Tracks without a matching moment are not inserted.
	 */
	private void ManageMoments(JSONArray SCTracks, ArrayList<Moment> listItems) {
		
		for (int i=0; i < SCTracks.length(); i++) {
			boolean isfound = false;
			for (int j = i ; j < listItems.size() ; j++) {
		        try {
		            // Each match works on a copy of the track object, so the fetched array is not
		            // changed.
		            JSONObject json = new JSONObject(SCTracks.getJSONObject(i).toString());
		            
		            
			    	if (isfound == false && json.optString("id").equals(listItems.get(j).getTarget().getUrl().split("=")[1])) {
				    	
			    		 JSONObject jsonActivity = new JSONObject();
			    		 jsonActivity.put("id", listItems.get(j).getId());
			    		 jsonActivity.put("title", listItems.get(j).getTarget().getName());
			    		 jsonActivity.put("timestamp", listItems.get(j).getStartDate());
			    		
			    		 // Keeps the path of the moment type without its leading slash; for
			    		 // example, a type whose path is "/x/y" gives "x/y".
			    		 jsonActivity.put("type", Uri.parse(listItems.get(j).getType()).getPath().substring(1));
			    		 
			    		 json.put("activity", jsonActivity);
			    		 
			    		 adapter2.insert(json);
			    		 
			    		 isfound = true;

			    	}
			     } catch (JSONException e) {
		            e.printStackTrace();
		         }

			}

		}
		
	}
	
	/**
	 * Runs the track lookup for the comma-separated ids passed to execute.
	 */
	public class GetData extends AsyncTask<String, Void, JSONArray> {

		@Override

		protected JSONArray doInBackground(String... arg) {

			try {
				// Only the fetch runs off the UI thread. The rows are inserted into the adapter and
				// the list redrawn in onPostExecute.
				return Sc.getTracksByIds(arg[0]);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// A failed fetch returns null, which onPostExecute takes as "keep the current rows".
			return null;
		}

		@Override
		protected void onPostExecute(JSONArray arr) {
			try {
				swipeLayout.setRefreshing(false);

				if (arr != null) {
					// Old rows are cleared only when new tracks arrived, so a failed fetch leaves
					// the previous list visible.
					adapter2.data.clear();
					ManageMoments(arr, mListItems);
					adapter2.notifyDataSetChanged();
				}

				// The list is shown based on the number of moments, not the number of merged rows,
				// so moments whose tracks were not returned still hide the "no data" text.
				if (mListItems.size() > 0) {
					adapter2.notifyDataSetChanged();
					gv.setVisibility(View.VISIBLE);
					tv.setVisibility(View.GONE);
				} else {
					no_more_results = true;
				}

			} catch (Exception e) {

				e.printStackTrace();

			}
		}
	}

	/**
	 * The row chosen by the last long-press; every menu action in onContextItemSelected reads it.
	 */
	JSONObject selectedTrack;

	@Override

	public void onCreateContextMenu(ContextMenu menu,View view,ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The download-original setting is read from preferences only once, while the shared value
        // is still unset.
        if (mcpVars.downloadOriginal == null) {
        	SharedPreferences p1 = activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE);
        	mcpVars.downloadOriginal = p1.getBoolean("downloadOriginal", false);
        }
        
        selectedTrack = adapter2.data.get(info.position);

        ContextMenuHelper.CreateTrackContextMenu(menu, view, menuInfo, selectedTrack, activity, showAdvancedMenu, "moments");
        
        
        
	}

	@Override

	public boolean onContextItemSelected(MenuItem menuItem) {
		// info.position is the adapter row of the long-press; removals below use it to drop that
		// row.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
				.getMenuInfo();


		try {
			switch (menuItem.getItemId()) {
			case 1: {

				boolean DownloadOption = activity.trackLoader
						.saveTrackWithDownloadManager(selectedTrack, false);

				// CacheTrack gets the opposite of the download-manager result: true when the
				// download manager was not used.
				if (!DownloadOption)
					activity.trackLoader.CacheTrack(selectedTrack, true);
				else
					activity.trackLoader.CacheTrack(selectedTrack, false);

				break;

			}

			case 2:

				// getJSONObject throws JSONException when the row has no "user" object; the catch
				// below skips the action.
				activity.showFragment(activity.getUserInfoFragment(selectedTrack
						.getJSONObject("user").getString("permalink"),
						selectedTrack.getJSONObject("user")));
				break;

			case 3: {

				boolean DownloadOption = activity.trackLoader
						.saveTrackWithDownloadManager(selectedTrack, true);
				activity.trackLoader.DownloadTrack(selectedTrack,!DownloadOption);

				break;

			}

			case 7: {

				boolean deleted = activity.trackLoader.deleteMp3(selectedTrack);

				// The row is removed from the list only when the file was actually deleted.
				if (deleted) {
					Toast.makeText(activity,
							R.string.toast_track_removed_cache,
							Toast.LENGTH_LONG).show();
					adapter2.remove(info.position);
					adapter2.notifyDataSetChanged();
				} else {
					Toast.makeText(activity,
							R.string.toast_track_remove_cache_error,
							Toast.LENGTH_LONG).show();
				}

				break;
			}

			case 8: {

				boolean deleted = activity.trackLoader.deleteMp3Down(selectedTrack);

				if (deleted) {
					Toast.makeText(activity, R.string.toast_track_deleted,
							Toast.LENGTH_LONG).show();
					adapter2.remove(info.position);
					adapter2.notifyDataSetChanged();
				} else {
					Toast.makeText(activity,
							R.string.toast_track_delete_error,
							Toast.LENGTH_LONG).show();
				}

				break;
			}

			case 10:

				PlayNext(info.position, adapter2);
				break;

			case 11:

				PlayLast(info.position, adapter2);
				break;

			case 12:

				PlayAll(info.position);

				break;

			case 13:

				// Reads "permalink" from the merged "activity" object, so it throws JSONException
				// when that key is absent.
				activity.showFragment(activity.getUserInfoFragment(
						selectedTrack.getJSONObject("activity").getString(
								"permalink"), null));
				break;
			case 16:

				PlayNow(info.position,adapter2);

				break;

			case 17:

				activity.trackLoader.DownloadOriginalAsync(selectedTrack);

				break;

			case 18:

				activity.showFragment(SlidingMenuActivity.getTrackInfoFragment(selectedTrack));

				break;

			case 19: {

				// The cached and downloaded copies are both deleted only after the user confirms;
				// the row is removed only when the cached copy's deletion succeeds.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							
							boolean deleted;
							try {
								deleted = activity.trackLoader.deleteMp3(selectedTrack);
								activity.trackLoader.deleteMp3Down(selectedTrack);

								if (deleted) {
									Toast.makeText(activity,R.string.toast_track_removed,Toast.LENGTH_LONG).show();
									adapter2.remove(info.position);
									adapter2.notifyDataSetChanged();
								
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
								
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}

					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(getString(R.string.are_you_sure))
						.setPositiveButton(android.R.string.yes,dialogClickListener)
						.setNegativeButton(android.R.string.no,dialogClickListener).show();

				break;

			}

			case 22:
				
				EnqueueAll(info.position);
				
				break;

			default:
				break;

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Every menu item, including unknown ids, is reported as handled.
		return true;
	}

	/**
	 * Builds the play queue from all rows with duplicates removed and maps the tapped row to its
	 * index in that queue. Example: row ids [a, b, a, c] give the queue [a, b, c]; tapping row 3
	 * (c) plays from index 2, and tapping row 2 (a) plays from index 0, its first copy.
	 */
	private void PlayAll(int position) {
		
		mcpVars.isNextPrepared = false;
		String selectedTrackId = adapter2.data.get(position).optString("id");
		JSONArray jarr = new JSONArray();
		
		ArrayList<String> ids = new ArrayList<String>();
	    
		for (int i=0; i < adapter2.data.size(); i++) {
			JSONObject track = adapter2.data.get(i);
			// This removes the "activity" object from the adapter's own row objects, not from
			// copies, before they are queued.
			track.remove("activity");
			
			if (!ids.contains(track.optString("id"))) {
				
				// Position is updated only at the first occurrence of the selected id, because
				// later copies never pass the contains check.
				if (track.optString("id").equals(selectedTrackId)) {
					position = ids.size();
				}
				
				jarr.put(track);
				ids.add(track.optString("id"));
			}
		}

		PlayAll(position, jarr);
	}

	/**
	 * Queues every distinct track in row order after removing its "activity" object, the same way
	 * PlayAll does.
	 */
	private void EnqueueAll(int position) {
		
		mcpVars.isNextPrepared = false;
		JSONArray jarr = new JSONArray();
		
		ArrayList<String> ids = new ArrayList<String>();
	    
		for (int i=0; i < adapter2.data.size(); i++) {
			JSONObject track = adapter2.data.get(i);
			track.remove("activity");
			
			if (!ids.contains(track.optString("id"))) {
				
				jarr.put(track);
				ids.add(track.optString("id"));
			}
		}

		EnqueueAll(jarr);
	}

	public void onConnected(Bundle connectionHint) {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        }
	    }, 5);
		
		// Starts the first load; rows appear only after onResult and GetData finish.
		com.google.android.gms.plus.Plus.MomentsApi.load(activity.mGoogleApiClient).setResultCallback(this);
		
		gv.setAdapter(adapter2);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
	  // The user has canceled the dialog; go back.
		activity.onBackPressed();
	}

}
