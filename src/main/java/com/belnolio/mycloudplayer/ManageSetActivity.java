/*
 * Loads the tracks of one set in the background, lets the user reorder them by dragging a row's
 * handle or drop them by swipe or context menu, and saves the new order back. GetDataASync fetches
 * the set with Sc.getSetJson(playlistId) and builds adapter2 on the UI thread; the drop, remove,
 * undo and context-menu code all edit adapter2's list. SaveSetASync reads that list in order,
 * joins the track ids with commas and sends them with Sc.updateTracksInSet, then closes the screen
 * on success. Saving is ignored until adapter2 exists, so a save can only follow a finished load
 * that returned tracks. removedPos and removedTrack hold one removal at a time so the undo bar can
 * restore it.
 */
package com.belnolio.mycloudplayer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.belnolio.mycloudplayer.adapters.TrackAdapter;
import com.belnolio.mycloudplayer.dialogs.GenericOKDialog;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageSetActivity extends SlidingMenuActivity {

	public DragSortListView lv;
	public DragSortController mController;
	
    /**
     * Read from the "id" extra, 0 when absent; the same id is used both to fetch the set and to
     * save it.
     */
    public int playlistId;
    
    /**
     * Keeps the array as fetched; the adapter is built from a separate ArrayList of its entries,
     * so reordering goes through the adapter's list.
     */
    public JSONArray tracks;
    
    public TrackAdapter adapter2;
   
    public ProgressDialog dialog;
    
    /**
     * Handed to setDragInitMode in buildController.
     */
    public final int dragStartMode = 1;
    public final boolean removeEnabled = true;
    public final boolean sortEnabled = true;
    public final boolean dragEnabled = true;
    
    public static final int MENU_ITEM_PLAY_ALL = 1;
	/**
	 * Matched in onContextItemSelected; onCreateContextMenu adds only the remove item.
	 */
	public static final int MENU_ITEM_REMOVE = 4;
	
	/**
	 * Moves a row by removing it and then inserting it at the target index of the shortened list.
	 * For example, dropping from 1 to 3 in [A,B,C,D,E] gives [A,C,D,E] and then [A,C,D,B,E].
	 */
	public final DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop back onto the same slot skips the edit and the refresh.
            if (from != to) {
    			// The item is read before the remove, because the remove shifts every later index
    			// down by one.
    			JSONObject item = (JSONObject) adapter2.getItem(from);
    			adapter2.remove(from);
    			adapter2.insert(item, to);
    			adapter2.notifyDataSetChanged();
            }
        }
    };
    
    /**
     * The library passes w, which grows as the drag nears the list edge. Above 0.8 the speed is
     * count/0.001, so 50 tracks give 50000. Otherwise it is linear: w = 0.5 gives 2.5.
     */
    public final DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
        	if (w > 0.8f) {
                // Traverse all views in a millisecond
                return ((float) adapter2.getCount()) / 0.001f;
            } else {
                return 5.0f * w;
            }
        }
    };
	
	/**
	 * Holds only the latest removal, with -1 and null meaning there is nothing to undo. A second
	 * removal overwrites the first, so only the last one can be restored.
	 */
	public int removedPos = -1;
	public JSONObject removedTrack = null;
	
	public final DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			try {
				removedPos = which;
				// Reparses the row's string form, so the saved entry is a new JSONObject and not
				// the adapter's instance.
				removedTrack = new JSONObject(adapter2.getItem(which).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			adapter2.remove(which);
			adapter2.notifyDataSetChanged();

			// The undo bar is labelled with the removed track's title, and onUndo is what restores
			// the track.
			showUndoBar(Sc.getTrackTitleText(removedTrack));
		}
	};
	
	@Override
	public void onUndo(Parcelable token)
	{
		// Reinserts the saved track straight into adapter2.data at its old index, scrolls there
		// and re-checks the row for mcpVars.currentTrackNo.
		if(removedPos != -1)
		{
			if(removedTrack != null)
			{
				try {
					adapter2.data.add(removedPos, removedTrack);
					lv.setSelection(removedPos);
					lv.setItemChecked(mcpVars.currentTrackNo, true);
					adapter2.notifyDataSetChanged();
					// Clearing both fields makes undo one-shot, so a second tap does nothing.
					removedPos = -1;
					removedTrack = null;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme is set before setContentView, so the inflated layout picks up the dark or
        // light style.
        if(mcpVars.isHoloDark)
        {
        	setTheme(R.style.AppTheme);
        }
        else
        {
        	setTheme(R.style.AppThemeLight);
        }
        setContentView(R.layout.drag_sort_list);
        
        Intent intent = getIntent();
        playlistId = intent.getIntExtra("id", 0);
        
        setFakeMenu();
        showMenuIcon(false);
        // String concatenation turns a missing "title" extra into the text "null".
        setTitle(getString(R.string.menu_item_edit) + ": " + getIntent().getStringExtra("title"));
        
        lv = (DragSortListView) findViewById(R.id.lvList);
        
        // One controller both draws the floating row and handles touches, so it is registered
        // twice below.
        mController = buildController(lv);

        lv.setCacheColorHint(0);
        lv.setDropListener(onDrop);
        lv.setRemoveListener(onRemove);

        lv.setFloatViewManager(mController);
        lv.setOnTouchListener(mController);
        lv.setDragEnabled(dragEnabled);
        lv.setDragScrollProfile(ssProfile);
        
        // btnSaveSet is a field of the base activity and is made visible on this screen.
        btnSaveSet = (TextView) findViewById(R.id.btnSaveSet);
        btnSaveSet.setVisibility(View.VISIBLE);
        
        findViewById(R.id.llTitleBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ManageSetActivity.this.btnMenuShowClick(v);
			}
		});
        
        findViewById(R.id.btnSaveSet).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Save does nothing until the load has built adapter2, and an empty set never
				// builds one.
				if(adapter2 != null && adapter2.data != null)
				{
					new SaveSetASync().execute();
				}
			}
		});
        
        setTitleBgAplha(255);
        
        registerForContextMenu(lv);
        
        // A plain tap opens the same context menu as a long-press.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				lv.showContextMenuForChild(view);
			}
		});
        
        // The load starts after every listener is attached, and the adapter is set later in
        // onPostExecute.
        new GetDataASync().execute();     
        setupAppBackground();
    }
    
    @Override
    public DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv, 0, 0, 1, 0, 0);
        // Dragging starts only from the paraImg view inside each row.
        controller.setDragHandleId(R.id.paraImg);
        controller.setDragInitMode(dragStartMode);
        controller.setRemoveEnabled(true);
        controller.setSortEnabled(true);
        controller.setRemoveMode(1);
        return controller;
    }
    
    @Override
    public void onDestroy() {
        lv.setAdapter(null);
        super.onDestroy();
    }
    
    private class GetDataASync extends AsyncTask<String, Void, ArrayList<JSONObject>>
	{
		@Override
		public void onPreExecute() {
		}

		@Override
		public ArrayList<JSONObject> doInBackground(String... variable) {
			try {
				tracks = Sc.getSetJson(playlistId);
				
				ArrayList<JSONObject> data = new ArrayList<JSONObject>();
				for(int i = 0; i < tracks.length(); i++)
				{
					data.add(tracks.optJSONObject(i));
				}
				
				return data;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return new ArrayList<JSONObject>();

		}
		
		@Override
		public void onPostExecute(ArrayList<JSONObject> data) {
			lv.setVisibility(View.VISIBLE);
			 
			// The branch tests tracks and not data, so both a failed fetch (tracks null) and an
			// empty set show the no-data text.
			if(tracks != null && tracks.length() > 0)
			{
				adapter2 = new TrackAdapter(ManageSetActivity.this, data);
				lv.setAdapter(adapter2);
			}
			else
			{
				TextView tvNoData = (TextView)findViewById(R.id.tvNoData);
				lv.setVisibility(View.GONE);
				tvNoData.setText("No tracks found.");
			}
		 }
	}
    
    private class SaveSetASync extends AsyncTask<String, Void, Boolean>
	{
		@Override
		public void onPreExecute() {
			// The dialog is kept in a field so onPostExecute can dismiss it.
			dialog = new ProgressDialog(ManageSetActivity.this);
			dialog.setMessage(getString(R.string.working));
			dialog.show();
		}

		@Override
		public Boolean doInBackground(String... variable) 
		{
			// Builds the ids with a trailing comma: ids 11 and 22 give "11,22,". A track with no
			// id adds just ",", since optString returns "".
			StringBuilder trackIds = new StringBuilder();
			for (int i = 0; i < adapter2.data.size(); i++) 
			{
				trackIds.append(adapter2.data.get(i).optString("id") + ",");
			}
			
			// Success means only that a non-null JSON response came back.
			JSONObject json = Sc.updateTracksInSet(ManageSetActivity.this, playlistId, trackIds.toString());
			
			if(json != null)
			{
				return true;
			}
			
			return false;
		}
		
		@Override
		public void onPostExecute(Boolean success) 
		 {
			 try {
				// Dismiss is guarded and wrapped, so a dialog whose window is already gone cannot
				// stop the toast.
				if(dialog != null && dialog.isShowing())
				 {
					 dialog.dismiss();
				 }
			} catch (Exception e) {
				e.printStackTrace();
			}
			 
			 if(success)
			 {
				 Toast.makeText(ManageSetActivity.this, R.string.toast_set_saved, Toast.LENGTH_LONG).show();
				 // The screen closes only on success; after a failure it stays open with the edits
				 // intact, so the user can retry.
				 finish();
			 }
			 else
			 {
				 Toast.makeText(ManageSetActivity.this, R.string.sc_server_error, Toast.LENGTH_LONG).show();
			 }
		 }
	}
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
	    // info.position indexes the adapter's current order.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    
	    try{
		    // The header title is read from the adapter, so it names the track at the position
		    // in the current order.
		    menu.setHeaderTitle(((JSONObject) adapter2.getItem(info.position)).optString("title"));
		    menu.add(0, MENU_ITEM_REMOVE, 0, getString(R.string.menu_item_delete));
	    }catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) 
    {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    JSONObject set = null;
	    try{
	    	// set is looked up in tracks, the array as fetched, at the menu position. If
	    	// getJSONObject throws, the switch is skipped and the item still counts as handled.
	    	set = tracks.getJSONObject(info.position);
	    	
		    switch (item.getItemId()) 
		    {
			    case MENU_ITEM_PLAY_ALL:
			    	try
			    	{
			    		// Fetches the set's tracks by their "ids" string, stores them globally and
			    		// returns to MainActivity with result 500. Any failure shows an error
			    		// dialog instead.
			    		JSONArray tracksInSet = Sc.getTracksByIds(set.getString("ids"));
				    	mcpVars.setTracks(tracksInSet);
				    	
				     	Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				     	intent.putExtra("result", 500);
						intent.putExtra("title", getString(R.string.my_set) + ": " + set.getString("title"));
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
			    	}
			    	catch (Exception e)
		    		{
		    			new GenericOKDialog(this, R.string.service_error,
		    					R.string.sc_server_error).show();
		    			e.printStackTrace();
		    		}

			        return true;
			        

			    case MENU_ITEM_REMOVE:
			        // A removal from the context menu does not set removedPos or removedTrack, so
			        // it cannot be undone.
			        adapter2.remove(info.position);
		            adapter2.notifyDataSetChanged();
			        return true;
			  default:
			        return true;
		    }
	    }catch(JSONException e)
	    {
	    	e.printStackTrace();
	    }
	    
	    return true;
    }
    
    @Override
    public void btnMenuShowClick(View v)
    {
    	// The title-bar back area acts like the Back key.
    	onBackPressed();
    }
    
    @Override
    public void onBtnBackClick(View v)
    {
    	finish();
    }
    
}
