/*
 * Binds a JSON array of user records into a RecyclerView list that mixes ad rows in with user
 * rows, with ad positions and counts taken from mcpVars. getItemCount and getItemViewType decide
 * where ad rows fall, and onCreateViewHolder builds the matching ad holder or user ViewHolder.
 * onBindViewHolder maps each list position back to an index in data by subtracting the ads before
 * it, then fills the row. Tapping a row stores its position in mSelected and rebinds it so its
 * button row expands; those buttons open track, like, repost and set fragments through the
 * activity or ask the fragment for info.
 */
package com.belnolio.mycloudplayer.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.fragmentsdata.UsersFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final UsersFragment fragment;
    private final SlidingMenuActivity activity;
    /**
     * Static, so all adapters share one inflater, reassigned from the latest activity on each
     * construction.
     */
    public static LayoutInflater inflater=null;
    public String type = "";
    /**
     * List position, ads included, of the row whose button row is expanded; -1 means none is.
     */
    private int mSelected = -1;
    public JSONArray data;

	public UserAdapter(SlidingMenuActivity a, UsersFragment f, JSONArray d, String t) {
        activity = a;
        data = d;
        fragment = f;
        type = t;
        // The fragment's type replaces the t argument just stored, so the activity line in
        // onBindViewHolder follows fragment.type.
        type = fragment.type;

		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getItemCount() {
        // Total rows are the users plus the ad slots mcpVars reports for that many users.
        int adsCount = mcpVars.getAdCount( data.length());
	    return data.length() + adsCount;
	}    

	@Override
	public int getItemViewType(int position) {
        // Type 1 marks an ad row; onCreateViewHolder and onBindViewHolder both branch on this
        // value.
        if (mcpVars.isAdItemType(position)) {
            return 1;
        }
        return 0;
	}    

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder h) {
    }

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // Ad rows need no binding and are not UserAdapter.ViewHolder instances, so returning here
        // also keeps the cast below from failing.
        if ( h.getItemViewType() == 1) {
            return;
        }

        final ViewHolder holder = (ViewHolder)h;
        // Subtracts the ad rows up to this position to get the index into data; optJSONObject
        // gives null for an index outside the array.
        int newPos = position - mcpVars.getAdCount( position);
        final RecyclerView.ViewHolder baseHolder = holder;

        final JSONObject user = data.optJSONObject(newPos);

        // The logged ad figure uses its own integer formula, e.g. position 18 gives (18+6)/12 = 2,
        // and does not feed the index above.
        Utils.l("position:"+position + " shown ads:"+(int) Math.floor((position+6)/12) + " newpos:"+newPos);

        ((ViewGroup)holder.itemView).getChildAt(0).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
                fragment.selected = user;
                // Uses the holder's current adapter position, not the bound one, so the index
                // stays right if rows moved after binding; returning false leaves the long press
                // unconsumed for other handlers.
                fragment.selectedIndex = baseHolder.getAdapterPosition() - mcpVars.getAdCount( baseHolder.getAdapterPosition());
                return false;
            }


        });

        ((ViewGroup)holder.itemView).getChildAt(0).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rebinding both the old and the new row lets onBindViewHolder hide the old button
                // row and show the new one.
                int previous = mSelected;
                // Clicking the row that is already expanded keeps it expanded, since mSelected
                // just gets the same value again.
                mSelected = (holder.getPosition());
                // manual refresh for adapter
                if (previous >= 0 && previous != mSelected) notifyItemChanged(previous);
                notifyItemChanged(mSelected);
            }
        });

        // tracks
        holder.btnTracks.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each listener keeps the user captured at bind time, so a recycled row acts for
                // whichever user was bound to it last.
                activity.showFragment(activity.getTracksFragment(v, user.optString("username") + " " + activity.getString(R.string.tracks), "tracks",user.optString("id"),user.optString("username")));
            }
        });


        // favorites
        holder.btnFavs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.showFragment(activity.getLikesFragment(v, user));

            }
        });

        // info
        holder.btnInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fragment.showInfo(user);

            }
        });

        // reposts
        holder.btnReposts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.showFragment(activity.getRepostsFragment(v,user));

            }
        });

        // sets (playlists)
        holder.btnPlaylsits.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.showFragment(activity.getSetsFragment(v, "sets", user.optString("permalink"), user.optString("id"), user.optString("username")));

            }
        });


			try {
                // getString throws when avatar_url is absent, which jumps to the catch and leaves
                // every later field of this row as an earlier binding set it.
                String imageUrl = user.getString("avatar_url");

                Picasso.with(activity).load(imageUrl).into(holder.image);

                String title = user.optString("username","");
                if (title.length() > 0) {
                    holder.text.setText(title);
                    holder.text.setVisibility(View.VISIBLE);
                } else {
                    holder.text.setVisibility(View.GONE);
                }

                String full_name = "";
                // The full name shows only when present, not the text "null" (how a JSON null
                // reads through optString), not blank and different from the username; e.g.
                // full_name "dj" with username "dj" hides the line.
                if (user.has("full_name") && !user.optString("full_name", "null").equals("null") && !user.optString("full_name", "").trim().equals("") && !user.getString("full_name").equals(user.getString("username"))) {
                    full_name = user.getString("full_name");
                    holder.textName.setText(full_name);
                    holder.textName.setVisibility(View.VISIBLE);
                } else {
                    holder.textName.setText("");
                    holder.textName.setVisibility(View.GONE);
                }
                // When nobody is logged in, the following and followers icons keep whatever an
                // earlier binding set.
                if (Luser.isLoggedIn()) {
                    if (Luser.getFollowings().contains(user.optString("id"))) {
                        holder.following.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_following_item_on, 0, 0, 0);
                    } else {
                        holder.following.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_following_item, 0, 0, 0);
                    }

                    if (Luser.getFollowers().contains(user.optString("id"))) {
                        holder.followers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_followers_item_on, 0, 0, 0);
                    } else {
                        holder.followers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_followers_item, 0, 0, 0);
                    }
                }

                // track layout buttons
                holder.llPlayButtons.setVisibility(mSelected == position ? View.VISIBLE : View.GONE);
                // Per-button visibility is only worked out for the expanded row at mSelected.
                if (mSelected == position) {
                    holder.btnTracks.setVisibility(user.optInt("track_count", 0) ==0?View.GONE:View.VISIBLE);
                    holder.btnFavs.setVisibility(user.optInt("public_favorites_count", 0) == 0 ? View.GONE: View.VISIBLE);
                    // Keeps the result of the line above unless likes_count is non-zero, so
                    // favorites show when either count is; e.g. public_favorites_count 0 and
                    // likes_count 5 gives VISIBLE.
                    holder.btnFavs.setVisibility(user.optInt("likes_count", 0) == 0 ? holder.btnFavs.getVisibility(): View.VISIBLE);


                    // Reposts and sets buttons need both the advanced menu and a positive count.
                    holder.btnReposts.setVisibility((!mcpVars.showAdvancedMenu || user.optInt("reposts_count", 0) <=0) ?View.GONE:View.VISIBLE);
                    holder.btnPlaylsits.setVisibility((!mcpVars.showAdvancedMenu || user.optInt("playlist_count",0) <=0)?View.GONE:View.VISIBLE);

                    ((ViewGroup) holder.btnTracks).getChildAt(1).setVisibility(mcpVars.showAdvancedMenu?View.GONE:View.VISIBLE);
                    ((ViewGroup) holder.btnFavs).getChildAt(1).setVisibility(mcpVars.showAdvancedMenu ? View.GONE : View.VISIBLE);
                    ((ViewGroup) holder.btnInfo).getChildAt(1).setVisibility(mcpVars.showAdvancedMenu?View.GONE:View.VISIBLE);
                }

                holder.tracks.setText(Utils.formatNumber(user.optInt("track_count", 0)));
                // A present public_favorites_count wins even when zero, e.g. 0 there and
                // likes_count 7 shows 0; likes_count is used only when that key is missing.
                int favscount = user.has("public_favorites_count") ? user.optInt("public_favorites_count", 0) : user.optInt("likes_count", 0);
                holder.favs.setText(Utils.formatNumber(favscount));
                holder.reposts.setText(Utils.formatNumber(user.optInt("reposts_count", 0)));
                holder.sets.setText(Utils.formatNumber(user.optInt("playlist_count", 0)));

                holder.following.setText(Utils.formatNumber(user.optInt("followings_count", 0)));
                holder.followers.setText(Utils.formatNumber(user.optInt("followers_count", 0)));

                // The list type picks the activity line: "neigh" shows the count field, "friends"
                // shows how long ago lastlog was plus the count, any other type hides it.
                switch(type) {
                    case "neigh":
                        holder.textAct.setText(Html.fromHtml("listened " + user.optString("count", "0") + " tracks as you"));
                        holder.textAct.setVisibility(View.VISIBLE);
                        break;
                    case "friends":
                        // getString throws if lastlog is missing, sending control to the catch;
                        // otherwise the date becomes a span relative to now, such as "5 minutes
                        // ago".
                        CharSequence cs = DateUtils.getRelativeTimeSpanString(Utils.parseDate(user.getString("lastlog")).getTime());
                        holder.textAct.setText(Html.fromHtml("last play " + cs + ", " + user.optString("count", "0") + " tracks played"));
                        holder.textAct.setVisibility(View.VISIBLE);
                        break;
                    default:
                        holder.textAct.setVisibility(View.GONE);
                }

			} catch (Exception e) {
				e.printStackTrace();
			}

	}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {

            // Ad rows reuse PlaylistAdapterRV's holder around the view mcpVars builds; parent is
            // not used for it.
            return new PlaylistAdapterRV.ViewHolder(mcpVars.getAdViewRecycler(activity));
        }
        // attachToRoot is false because the RecyclerView attaches item views itself.
        View v = inflater.inflate(R.layout.item_user, parent, false);
        UserAdapter.ViewHolder h = new UserAdapter.ViewHolder(v);
        return h;
    }

	public static class ViewHolder extends RecyclerView.ViewHolder{
		public final TextView textName;
        public final TextView text;
		public final TextView textAct;
		public final ImageView image;
		public final TextView tracks;
		public final TextView favs;
		public final TextView reposts;
		public final TextView sets;
		public final TextView following;
		public final TextView followers;
		public final View btnTracks;
		public final View btnFavs;
		public final View btnInfo;
		public final View btnReposts;
		public final View btnPlaylsits;
		public final View llPlayButtons;
		
		/**
		 * Looks up every child view once by id so binding never searches the tree; an id missing
		 * from item_user leaves its field null.
		 */
		public ViewHolder(View view) {
			super(view);
			text = (TextView)view.findViewById(R.id.textUserTitle);
			textName = (TextView)view.findViewById(R.id.textUserName);
			textAct = (TextView)view.findViewById(R.id.textActivity);
			image = (ImageView)view.findViewById(R.id.paraImg);
			tracks = (TextView)view.findViewById(R.id.textUserTracks);
			favs = (TextView)view.findViewById(R.id.textUserFavs);
			reposts = (TextView)view.findViewById(R.id.textUserReposts);
			sets = (TextView)view.findViewById(R.id.textUserSets);
			following = (TextView)view.findViewById(R.id.textUserFollowing);
			followers = (TextView)view.findViewById(R.id.textUserFollowers);
			btnTracks = (View)view.findViewById(R.id.btnTracks);
			btnFavs = (View)view.findViewById(R.id.btnFavs);
			btnInfo = (View)view.findViewById(R.id.btnInfo);
			btnReposts = (View)view.findViewById(R.id.btnReposts);
			btnPlaylsits = (View)view.findViewById(R.id.btnPlaylists);
			llPlayButtons = (View)view.findViewById(R.id.llPlayButtons);


		}
	}

}
