/*
 * Adapts the RecyclerListAdapter base to a JSONArray of tracks, taking the item count, items and
 * ids straight from that array. Binding is handed to the base's setupTrackLayout.
 * onCreateViewHolder inflates either the plain or the card track layout depending on renderMode,
 * and builds an ad holder for view type 1.
 */
package com.belnolio.mycloudplayer.adapters;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.dsrv.RecyclerListAdapter;
import com.belnolio.mycloudplayer.dsrv.helper.OnStartDragListener;
import com.belnolio.mycloudplayer.fragmentstemplates.TracksGenericFragment;
import com.belnolio.mycloudplayer.utils.mcpVars;

import org.json.JSONArray;

//TrackAdapterRV ===========================================
public class TrackAdapterRV extends RecyclerListAdapter {
	/**
	 * Selects the row layout. The value 1 gives item_track and any other value gives
	 * item_track_card. The drag-enabled constructor leaves it at -1, so those adapters always use
	 * the card layout.
	 */
	public int renderMode = -1;

	public TrackAdapterRV(SlidingMenuActivity a, TracksGenericFragment f, JSONArray d, String infoLine1, String infoLine2) {
		super(a, f, d, infoLine1, infoLine2);
		// The value is read once from the saved settings and defaults to 1 when no RenderMode is
		// stored.
		renderMode = mcpVars.getPrefsSettings(a).getInt("RenderMode", 1);
	}

	public TrackAdapterRV(SlidingMenuActivity a, TracksGenericFragment f, JSONArray d, String infoLine1, OnStartDragListener mDragStartListener,
												int grabHandle, String infoLine2) {
		super(a, f, d, infoLine1, mDragStartListener, grabHandle, infoLine2);
	}


	@Override
	public int getItemViewType(int position) {
		// Returning 0 for every position puts all rows in a single recycling pool.
		return 0;
	}

	public Object getItem(int position) {
		return data.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// A track without an "id" gets the id 0.
		return data.optJSONObject(position).optInt("id");
	}

	@Override
	public int getItemCount() {
		return (data.length());
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		// view type 1 is an ad
		if (holder.getItemViewType() == 1) return;
		setupTrackLayout(holder, this, position, position, data, activity, fragment, null);
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 1) {
			AdView AdViewRecycler = mcpVars.getAdViewRecycler(activity);
			return new RecyclerListAdapter.ItemViewHolder(AdViewRecycler) ;
		} else if (renderMode == 1) {
			return new RecyclerListAdapter.ItemViewHolder(inflater.inflate(R.layout.item_track, parent, false));
		} else {
			return new RecyclerListAdapter.ItemViewHolder(inflater.inflate(R.layout.item_track_card, parent, false));
		}
	}

}//end TrackAdapterRV
