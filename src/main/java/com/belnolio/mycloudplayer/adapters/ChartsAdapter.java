/*
 * Shows track JSON objects in a RecyclerView with ad rows mixed in, where view type 1 is an ad and
 * 0 is a track. Each conversion from adapter position to data index subtracts mcpVars.getAdCount
 * for that position, and getItemCount adds the ads counted for the data length. Tapping a row
 * stores its adapter position in mSelected and rebinds it so its strip of play buttons appears;
 * those buttons pass the track to the fragment or activity to play, queue, show info, favorite or
 * repost. Binding also marks the playing track and fills in counts, genre, artwork and a
 * downloadable mark from the track's JSON fields.
 */
package com.belnolio.mycloudplayer.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.dsrv.RecyclerListAdapter;
import com.belnolio.mycloudplayer.fragmentsdata.ChartsFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows are RecyclerView positions, but data holds only tracks, so ad rows shift each later track
 * by the number of ads before it.
 */
public class ChartsAdapter extends RecyclerView.Adapter {

	public final SlidingMenuActivity activity;
	public final ChartsFragment fragment;
	/**
	 * Static, so all instances share one inflater and each constructor replaces it;
	 * onCreateViewHolder relies on an adapter having been constructed first.
	 */
	public static LayoutInflater inflater = null;
	public JSONArray data;
	/**
	 * Adapter position of the row whose play buttons are open, or -1 when none is; unlike a data
	 * index, it counts ad rows.
	 */
	public int mSelected = -1;

	static class ViewHolder extends RecyclerView.ViewHolder {
		public final TextView titleView;
		public final TextView authorView;
		public final TextView durationView;
		public final TextView genreView;
		public final TextView extraView;
		public final TextView activityView;
		public final ImageView artworkView;
		public final ImageView downloadableView;
		public final TextView playsView;
		public final TextView favsView;
		public final TextView repostsView;
		public final TextView commentsView;
		public final LinearLayout playButtonsLayout; // holds the play now, play last, track info, favorite and repost buttons
		public ViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.textTitle);
			authorView = (TextView) itemView.findViewById(R.id.textAuthor);
			durationView = (TextView) itemView.findViewById(R.id.textTrDuration);
			genreView = (TextView) itemView.findViewById(R.id.textGenre);
			extraView = (TextView) itemView.findViewById(R.id.textExtra);
			activityView = (TextView) itemView.findViewById(R.id.textActivity);
			artworkView = (ImageView) itemView.findViewById(R.id.paraImg);
			downloadableView = (ImageView) itemView.findViewById(R.id.imageTrDownloadable);
			playsView = (TextView) itemView.findViewById(R.id.textTrPlays);
			favsView = (TextView) itemView.findViewById(R.id.textTrFavs);
			repostsView = (TextView) itemView.findViewById(R.id.textTrReposts);
			commentsView = (TextView) itemView.findViewById(R.id.textTrComments);
			playButtonsLayout = (LinearLayout) itemView.findViewById(R.id.llPlayButtons);
		}
	}
	/**
	 * ar becomes data directly; insert and remove later replace data with the arrays Utils
	 * returns.
	 */
	public ChartsAdapter(final SlidingMenuActivity activity, final ChartsFragment fragment, final JSONArray ar) {
		this.activity = activity;
		this.data = ar;
		this.fragment = fragment;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public Object getItem(int position) {
		// Converts an adapter position to a data index: if getAdCount returns 1 for position 5,
		// item 4 of data is returned; an index out of range gives null from optJSONObject.
		return data.optJSONObject(position - mcpVars.getAdCount(position));
	}
	public void insert(JSONObject object, int location) {
		data = Utils.insertItem(data, object, location);
	}
	public void remove(int location) {
		data = Utils.remove(data, location);
	}
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
		int viewType = viewHolder.getItemViewType();
		if (viewType == 1) return;
		final ViewHolder holder = (ViewHolder)viewHolder;
		final JSONObject track = data.optJSONObject(i - mcpVars.getAdCount(i));
		((ViewGroup)holder.itemView).getChildAt(0).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				fragment.selectedTrack = track;
				// Stored as a data index, not an adapter position, so the fragment can address the
				// track in data; returning false leaves the long click unconsumed.
				fragment.selectedIndex = viewHolder.getAdapterPosition() - mcpVars.getAdCount(viewHolder.getAdapterPosition());
				return false;
			}
		});
		((ViewGroup)holder.itemView).getChildAt(0).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both the old and the new row are rebound, so the old one hides its play buttons
				// and the new one shows them through the visibility check further down; tapping
				// the open row again keeps it open.
				final int previous = mSelected;
				mSelected = holder.getAdapterPosition();
				activity.hideControls(true);
				if (previous != -1) notifyItemChanged(previous);
				notifyItemChanged(mSelected);
			}
		});
		holder.playButtonsLayout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.hideControls(false);
				// The position is read when the click happens, not at bind time, because rows can
				// move after binding.
				final int index = holder.getAdapterPosition();
				mSelected = -1;
				// The index passed is the current position minus the ads before it; the row is
				// then rebound so its buttons close.
				fragment.PlayNow(track, index - mcpVars.getAdCount(viewHolder.getAdapterPosition()));
				notifyItemChanged(index);
			}
		});
		holder.playButtonsLayout.getChildAt(1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSelected = -1;
				fragment.PlayLast(track, -1);
			}
		});
		holder.playButtonsLayout.getChildAt(2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSelected = -1;
				final Fragment fragment = SlidingMenuActivity.getTrackInfoFragment(track);
				// The fragment tag joins "track" with the adapter position, so row 7 gives track7.
				String tag = "track" + holder.getAdapterPosition();
				activity.showFragment(fragment, v, tag);
			}
		});
		// Recycled holders reuse their views, so visibility is set on every bind rather than only
		// when the buttons are shown.
		holder.playButtonsLayout.setVisibility(mSelected == holder.getAdapterPosition() ? View.VISIBLE : View.GONE);
		// advanced menu displays fav and repost
		if (mcpVars.showAdvancedMenu && Luser.isLoggedIn()) {
			((TextView) ((ViewGroup) holder.playButtonsLayout.getChildAt(3)).getChildAt(0))
				.setTextColor(Luser.getFavorites().contains(track.optString("id")) ? Utils.getFullVibrantColor(!mcpVars.isHoloDark) : holder.titleView.getTextColors().getDefaultColor());
			((TextView) ((ViewGroup) holder.playButtonsLayout.getChildAt(4)).getChildAt(0))
					.setTextColor(Luser.getReposts().contains(track.optString("id")) ? Utils.getFullVibrantColor(!mcpVars.isHoloDark) : holder.titleView.getTextColors().getDefaultColor());
			((ViewGroup) holder.playButtonsLayout.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
			((ViewGroup) holder.playButtonsLayout.getChildAt(1)).getChildAt(1).setVisibility(View.GONE);
			((ViewGroup) holder.playButtonsLayout.getChildAt(2)).getChildAt(1).setVisibility(View.GONE);
			// With the advanced menu on and a user logged in, the favorite and repost buttons
			// (children 3 and 4) are shown, their text tinted with the vibrant color when the
			// track id is in the user's favorites or reposts, and the second child of the first
			// three buttons is hidden.
			holder.playButtonsLayout.getChildAt(3).setVisibility(View.VISIBLE);
			holder.playButtonsLayout.getChildAt(4).setVisibility(View.VISIBLE);
			holder.playButtonsLayout.getChildAt(3).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mSelected = -1;
					activity.favoriteTrack(track.optString("id"));
				}
			});
			holder.playButtonsLayout.getChildAt(4).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mSelected = -1;
					activity.repostTrack(track.optString("id"));
				}
			});
		}

		// A track without an id is compared as "1"; when it matches the playing track's id, the
		// row is tinted with the vibrant color at alpha 30 of 255.
		if (track.optString("id", "1").equals(mcpVars.getCurrentTrackId())) {
			//mark currently playing track
			float[] hsv = new float[3];
			Color.colorToHSV(Utils.getVibrantColor(activity), hsv);
			holder.itemView.setBackgroundColor(Color.HSVToColor(30, hsv));
		} else if (Build.VERSION.SDK_INT < 16) {
			// setBackground exists only from API 16, so older versions clear the background
			// through setBackgroundDrawable; clearing matters because a recycled row may still
			// carry the highlight.
			holder.itemView.setBackgroundDrawable(null);
		} else {
			holder.itemView.setBackground(null);
		}
		String username = "", title = track.optString("title");
		if (track.has("user"))
			username = track.optJSONObject("user").optString("username");
		holder.titleView.setText(Html.fromHtml(title));
		if (track.has("extra")) {
			holder.authorView.setText( username.contains("unknown") ? "" : username );
			holder.authorView.setVisibility(View.VISIBLE);
			holder.titleView.setText(title);
			holder.titleView.setSingleLine();
		} else {
			holder.authorView.setText( username.contains("unknown") ? "" : username );
			holder.authorView.setVisibility(View.VISIBLE);
			holder.titleView.setText(title);
			holder.titleView.setSingleLine();
		}
		// optString turns a JSON null into the text "null", so that string counts as no genre, and
		// the view is hidden.
		if (!track.optString("genre").equals("null") && track.optString("genre").trim().length() > 0) {
			holder.genreView.setText(track.optString("genre"));
			holder.genreView.setVisibility(View.VISIBLE);
		} else
			holder.genreView.setVisibility(View.GONE);
		// duration is read in milliseconds and formatted by Utils.milliSecondsToTimer; a missing
		// field gives 0.
		holder.durationView.setText(Utils.milliSecondsToTimer(track.optInt("duration")));
		holder.durationView.setVisibility(View.VISIBLE);
		holder.activityView.setText(track.optString("plays") + " plays");
		holder.activityView.setVisibility(View.VISIBLE);
		String artwork = track.optString("artwork_url");
		// optString yields the text "null" for a JSON null, so such artwork falls back to the
		// uploader's avatar when there is one.
		if (artwork.equals("null") && track.has("user") && track.optJSONObject("user").has("avatar_url"))
			artwork = track.optJSONObject("user").optString("avatar_url");
		Picasso.with(activity).load(artwork).into(holder.artworkView);
		// The downloadable mark needs caching allowed and a download_url containing http;
		// INVISIBLE keeps its space in the layout.
		if (mcpVars.allowCaching && track.has("download_url") && track.optString("download_url").contains("http"))
			holder.downloadableView.setVisibility(View.VISIBLE);
		else
			holder.downloadableView.setVisibility(View.INVISIBLE);
		holder.playsView.setText(Utils.formatNumber(track.optInt("playback_count", 0)));
		// likes_count is preferred; favoritings_count is read only when likes_count is absent, and
		// 0 is shown when both are missing.
		holder.favsView.setText(Utils.formatNumber(track.optInt(track.has("likes_count") ? "likes_count" : "favoritings_count", 0)));
		holder.commentsView.setText(Utils.formatNumber(track.optInt("comment_count", 0)));
		holder.commentsView.setVisibility(View.VISIBLE);
		// The favorites icon switches to its on form when the logged-in user has favorited this
		// track.
		if (Luser.isLoggedIn() && Luser.getFavorites().contains(track.optString("id")))
			holder.favsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_on_item, 0, 0, 0);
		else
			holder.favsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_item, 0, 0, 0);
		// Tracks with reposts_count show reposts in place of comments; otherwise the comments view
		// is refilled from comments_count, replacing the comment_count value set above.
		if (track.has("reposts_count")) {
			holder.repostsView.setText( Utils.formatNumber( track.optInt("reposts_count", 0) ) );
			holder.commentsView.setVisibility(View.GONE);
			if (Luser.isLoggedIn() && Luser.getReposts().contains(track.optString("id")))
				holder.repostsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reposts_item_on, 0, 0, 0);
			else
				holder.repostsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reposts_item, 0, 0, 0);
			holder.repostsView.setVisibility(View.VISIBLE);
		} else {
			holder.repostsView.setVisibility(View.GONE);
			holder.commentsView.setVisibility(View.VISIBLE);
			holder.commentsView.setText(Utils.formatNumber(track.optInt("comments_count", 0)));
		}

		if (track.has("extra")) {
			holder.extraView.setText(track.optString("extra").trim());
			holder.extraView.setVisibility(View.VISIBLE);
		} else {
			holder.extraView.setVisibility(View.GONE);
		}
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder vh;
		if (viewType == 1) {
			// Ad rows get an AdView from mcpVars inside a RecyclerListAdapter holder, which
			// onBindViewHolder returns before casting.
			AdView adView = mcpVars.getAdViewRecycler(activity);
			vh = new com.belnolio.mycloudplayer.dsrv.RecyclerListAdapter.ItemViewHolder(adView);
		} else {
			View view = inflater.inflate(R.layout.item_track, parent, false);
			vh = new ViewHolder(view);
		}
		return vh;
	}
	@Override
	public int getItemCount() {
		// With 10 tracks and getAdCount(10) returning 2, 12 rows are reported.
		return data.length() + mcpVars.getAdCount(data.length());
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 marks an ad row; onCreateViewHolder and onBindViewHolder both branch on it.
		if (mcpVars.isAdItemType(position)) {
			return 1;
		}
		return 0;
	}
}
