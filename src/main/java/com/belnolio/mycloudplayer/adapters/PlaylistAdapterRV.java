/*
 * RecyclerView adapter that mixes ad rows in among playlist JSON objects. Positions for which
 * mcpVars.isAdItemType is true get view type 1 and an AdView. Other positions get an item_playlist
 * row whose data index is the position minus mcpVars.getAdCount(position). Binding fills the texts
 * and icons, and wires click handlers that act only when the fragment is a SetsFragment. mSelected
 * marks the single expanded row whose play buttons are visible, and clicks call notifyItemChanged
 * so the old and new rows rebind. type, copied from the SetsFragment at construction, decides
 * whether the edit button may appear.
 */
package com.belnolio.mycloudplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentsdata.SetsFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistAdapterRV extends RecyclerView.Adapter {

    public final Activity activity;
    public JSONArray data;
    /**
     * Static and shared, so each new adapter replaces it with the inflater of its own activity.
     */
    public static LayoutInflater inflater;
    public final FindFragment fragment;
    /**
     * Stays empty unless the fragment is a SetsFragment.
     */
    public String type = "";

    public PlaylistAdapterRV(Activity a, FindFragment f, JSONArray d) {
        activity = a;
        data = d;
        fragment = f;
        // Copied once, so later changes to the fragment's type are not seen by this adapter.
        if(fragment instanceof SetsFragment) {
            type = ((SetsFragment) fragment).type;
        }
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        // Row count is data plus ads. For example, 10 playlists with getAdCount(10) returning 2
        // give 12 rows.
        return data.length()+mcpVars.getAdCount(data.length());
    }

    @Override
    public int getItemViewType(int position) {
        if(mcpVars.isAdItemType(position)){
            return 1;
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Maps the adapter position back to a data index and uses the object's "id", which is 0
        // when absent.
        return data.optJSONObject(position-mcpVars.getAdCount(position)).optInt("id");
    }

    public void remove(int index) {
        // The index is a data index, not an adapter position. No notify call is made here.
        data = Utils.remove(data,index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The ad holder wraps the AdView, so its child lookups find nothing and its fields are
        // null. onBindViewHolder returns before touching them.
        if(viewType==1) {
            AdView ad = mcpVars.getAdViewRecycler(activity);
            return new ViewHolder(ad);
        }
        else {
            return new ViewHolder(inflater.inflate(R.layout.item_playlist, parent, false));
        }
    }


    /**
     * Adapter position of the expanded row, or -1 when no row is expanded.
     */
    public int mSelected = -1;

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder view, int position) {
        // Ad rows need no binding.
        if(view.getItemViewType()==1){
            return;
        }
        final ViewHolder holder = (ViewHolder)view;
        // For example, position 7 with getAdCount(7) returning 1 reads data index 6.
        JSONObject item = data.optJSONObject(position-mcpVars.getAdCount(position));
        // Final copies for the listeners below. Each bind installs new listeners, so they always
        // point at the row's current item.
        final JSONObject finalItem = item;
        final RecyclerView.ViewHolder viewHolder = view;

        ((ViewGroup) holder.itemView).getChildAt(0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The index is recomputed from the holder's current position when the long-click
                // happens, so it reflects moves since binding. Returning false leaves the event
                // unconsumed for other long-click handling.
                if (fragment instanceof SetsFragment) {
                    ((SetsFragment) fragment).selected = finalItem;
                    ((SetsFragment) fragment).selectedIndex = viewHolder.getAdapterPosition()-mcpVars.getAdCount(viewHolder.getAdapterPosition());
                }
                return false;
            }
        });

        ((ViewGroup) holder.itemView).getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mSelected takes the clicked position whatever the action is. defaultSetAction 1,
                // or a "station" kind, browses; 0 expands the row; 2 plays everything.
                int previous = mSelected;
                mSelected = holder.getPosition();
                if (fragment instanceof SetsFragment) {
                    // browse directly for stations or when browsing is the default action
                    if (mcpVars.defaultSetAction == 1 || "station".equals(finalItem.optString("kind"))) {
                        ((SetsFragment) fragment).browseTracks(finalItem);
                    } else if (mcpVars.defaultSetAction == 0) {
                        // The old row is rebound so its buttons hide. Clicking the expanded row
                        // again keeps it expanded, because previous equals mSelected.
                        if (previous != -1 && previous != mSelected) notifyItemChanged(previous);
                        notifyItemChanged(mSelected); // rebind so the play buttons are shown
                    } else if (mcpVars.defaultSetAction == 2) {
                        ((SetsFragment) fragment).playAll(finalItem, null);
                    }

                }
            }
        });
        // Play-all passes null as the second argument, while enqueue passes "1". Both then
        // collapse the row by clearing mSelected and rebinding.
        holder.playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment instanceof SetsFragment) {
                    ((SetsFragment) fragment).playAll(finalItem,null);
                    mSelected=-1;
                    notifyItemChanged(viewHolder.getAdapterPosition());
                }
            }
        });
        holder.enqueueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment instanceof SetsFragment) {
                    ((SetsFragment) fragment).playAll(finalItem,"1");
                    mSelected=-1;
                    notifyItemChanged(viewHolder.getAdapterPosition());
                }
            }
        });
        // Browsing leaves the expansion state unchanged.
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment instanceof SetsFragment) {
                    ((SetsFragment) fragment).browseTracks(finalItem);
                }
            }
        });
        // Rebinding after toggleFav refreshes the favorite button color and collapses the row.
        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment instanceof SetsFragment) {
                    ((SetsFragment) fragment).toggleFav(finalItem);
                    mSelected=-1;
                    notifyItemChanged(viewHolder.getAdapterPosition());
                }
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment instanceof SetsFragment) {
                    ((SetsFragment) fragment).editPlaylist(finalItem);
                }
            }
        });
        // Editing is allowed for every entry of "mysets", and for "myplaylists" entries only when
        // "ids" contains no "#".
        boolean enableEditing = false;
        if(type!=null && type.equals("mysets")){
            enableEditing = true;
        }
        else if(type!=null && type.equals("myplaylists") && !item.optString("ids").contains("#")) {
                enableEditing = true;
        }

        // Only the row at mSelected shows its play buttons.
        holder.playButtons.setVisibility(mSelected == position ? View.VISIBLE : View.GONE);
        holder.favoriteButton.setVisibility(mcpVars.showAdvancedMenu ? View.VISIBLE : View.GONE);
        // The edit button needs both the editing rule above and the advanced menu.
        holder.editButton.setVisibility(enableEditing && mcpVars.showAdvancedMenu ? View.VISIBLE : View.GONE);
        // hide the button labels when the advanced menu is shown
        ((ViewGroup) holder.playAllButton).getChildAt(1).setVisibility(mcpVars.showAdvancedMenu ? View.GONE : View.VISIBLE);
        ((ViewGroup) holder.enqueueButton).getChildAt(1).setVisibility(mcpVars.showAdvancedMenu ? View.GONE : View.VISIBLE);
        ((ViewGroup) holder.infoButton).getChildAt(1).setVisibility(mcpVars.showAdvancedMenu ? View.GONE : View.VISIBLE);
        try {
            // Any exception in the block below, such as a missing "title", stops the rest of the
            // binding. The visibility and listener setup above has already happened by then.
            String title = item.getString("title");

            String privatePrefix = item.optString("sharing").equals("private") ? "<font color='#ff8800'><small><small>" + activity.getString(R.string.private_track) + "</small></small></font> " : "";
            title = privatePrefix + title;

            String author = "";
            if (item.has("user")) {
                author = item.getJSONObject("user").getString("username");
            }

            String genre = "";
            if (item.has("genre") && !item.optString("genre").equals("null") && !(item.optString("genre").equals(""))) {
                genre = item.optString("genre");
            }
            holder.titleText.setText(Html.fromHtml(title));
            holder.authorText.setText(Html.fromHtml(author));

            holder.authorText.setVisibility(View.VISIBLE);
            if (genre.length() > 0) {
                holder.titleText.setSingleLine();
                holder.genreText.setText(genre);
                holder.genreText.setVisibility(View.VISIBLE);
            } else {
                    holder.genreText.setVisibility(View.GONE);
            }

            if (item.has("duration") && !item.getString("duration").equals("-1")) {
                String duration = Utils.milliSecondsToTimer(item.getInt("duration"));
                holder.durationText.setText(duration);
                holder.durationText.setVisibility(View.VISIBLE);
            } else {
                holder.durationText.setVisibility(View.GONE);
            }

            // Same track count rule as the list adapter. For example, "[3,4]" gives 2 and "#..."
            // gives -1, which hides the count.
            int i;
            if (item.has("ids")) {
                String ids = item.getString("ids");
                if (ids.startsWith("#")) {
                    i = -1;
                }
                else if (ids.startsWith("[")) {
                    try {
                        i = new JSONArray(ids).length();
                    } catch (Exception e) {
                        i = 0;
                    }
                }
                else {
                    i = ids.split(",").length;
                }
            } else {
                i = item.optInt("track_count", 0);
            }
            if (i > 0) {
                holder.playsText.setText("" + i);
                holder.playsText.setVisibility(View.VISIBLE);
                holder.playsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tracks_item, 0, 0, 0);
            } else {
                holder.playsText.setVisibility(View.GONE);
            }

            if (item.has("likes_count")) {
                holder.favsText.setText(item.optString("likes_count"));
                holder.favsText.setVisibility(View.VISIBLE);
                if (Luser.isLoggedIn() && Luser.getFavoriteSets().contains(item.getString("id"))) {
                    holder.favsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_on_item, 0, 0, 0);
                } else {
                    holder.favsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_item, 0, 0, 0);
                }
            } else {
                holder.favsText.setVisibility(View.GONE);
            }
            // The favorite button's first child is tinted with the vibrant color when the set is a
            // favorite, passing the inverse of the dark-theme flag. Otherwise it takes the title's
            // default color, so recycled rows lose the tint.
            if(Luser.isLoggedIn() && Luser.getFavoriteSets().contains(item.optString("id"))) {
                ((TextView)(((ViewGroup) holder.favoriteButton).getChildAt(0))).setTextColor(Utils.getFullVibrantColor(!mcpVars.isHoloDark));
            }
            else{
                ((TextView)(((ViewGroup) holder.favoriteButton).getChildAt(0))).setTextColor(holder.titleText.getTextColors().getDefaultColor());
            }
            if (item.has("reposts_count")) {
                // The repost icon is the "on" variant only when the logged-in user's repost sets
                // contain this id.
                if(Luser.isLoggedIn() && Luser.getRepostsSets().contains(item.optString("id"))) {
                    holder.repostsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reposts_item_on, 0, 0, 0);
                } else {
                    holder.repostsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reposts_item, 0, 0, 0);
                }
                holder.repostsText.setText(item.optString("reposts_count"));
                holder.repostsText.setVisibility(View.VISIBLE);
            } else {
                holder.repostsText.setVisibility(View.GONE);
            }
            if (item.has("artwork")) {
                // String.replace rewrites every "large" in the URL to "t500x500" before loading.
                Picasso.with(activity).load(item.getString("artwork").replace("large", "t500x500")).into(holder.artworkImage);
            } else {
                Picasso.with(activity).cancelRequest(holder.artworkImage);
                holder.artworkImage.setImageResource(R.drawable.default_artwork);
            }
        } catch (Exception e) {
          e.printStackTrace();
        }

    }

    /**
     * One holder class serves both view types. For the ad view every lookup returns null, because
     * those ids are not in it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView artworkImage;
        public final TextView titleText;
        public final TextView authorText;
        public final TextView genreText;
        public final TextView durationText;
        public final TextView repostsText;
        public final TextView favsText;
        public final TextView playsText;
        public final View editButton;
        public final View favoriteButton;
        public final View infoButton;
        public final View playAllButton;
        public final View enqueueButton;
        public final View playButtons;

        public ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.textTitle);
            authorText = (TextView) itemView.findViewById(R.id.textAuthor);
            genreText = (TextView) itemView.findViewById(R.id.textActivity);
            durationText = (TextView) itemView.findViewById(R.id.textTrDuration);
            repostsText = (TextView) itemView.findViewById(R.id.textTrReposts);
            favsText = (TextView) itemView.findViewById(R.id.textTrFavs);
            playsText = (TextView) itemView.findViewById(R.id.textTrPlays);
            artworkImage = (ImageView) itemView.findViewById(R.id.paraImg);
            editButton = itemView.findViewById(R.id.btnEdit);
            favoriteButton = itemView.findViewById(R.id.btnFavorite);
            infoButton = itemView.findViewById(R.id.btnInfo);
            playAllButton = itemView.findViewById(R.id.btnPlayAll);
            enqueueButton = itemView.findViewById(R.id.btnEnqueue);
            playButtons = itemView.findViewById(R.id.llPlayButtons);
        }

    }
}
