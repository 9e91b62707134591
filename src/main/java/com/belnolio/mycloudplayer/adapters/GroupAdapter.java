/*
 * Binds a JSONArray of group objects to RecyclerView rows showing artwork, a title with an
 * optional creator, a description, counts and a joined marker, plus a hidden action bar. Only one
 * row at a time is expanded, tracked by mSelected: tapping a row expands it and rebinds the
 * previously expanded one, and the play, enqueue and join actions collapse it again. Each action
 * is handed to the owning GroupsFragment with the row's JSONObject, and a long press stores that
 * object and its index in the fragment's fields. Binding also reads shared global state: the image
 * loader, theme and menu flags from mcpVars, and the logged-in user's group ids from Luser.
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

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentsdata.GroupsFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupAdapter extends RecyclerView.Adapter {

    private final Activity activity;
    /**
     * Static, so every adapter instance shares one inflater, and each constructor overwrites it
     * with one from its own activity.
     */
    private static LayoutInflater inflater = null;
    private final GroupsFragment fragment;
    /**
     * Public and reassigned by remove, so code holding the old reference keeps the array from
     * before the removal.
     */
    public JSONArray data;
    /**
     * Position of the expanded row, or -1 when none is expanded.
     */
    private int mSelected = -1;
    private String type = "";


    public GroupAdapter(Activity activity, GroupsFragment fragment, JSONArray data) {
        this.activity = activity;
        this.data = data;
        this.fragment = fragment;
        this.type = fragment.type;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Mirrors getItemCount; optJSONObject in getItem returns null for an index out of range or an
     * entry that is not an object.
     */
    public int getCount() {
        return data.length();
    }

    public Object getItem(int position) {
        return data.optJSONObject(position);
    }

    /**
     * Uses the adapter position as the id, so ids change when rows shift.
     */
    public long getItemId(int position) {
        return position;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.item_group, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels any pending artwork load for this ImageView, so a slow download for the group it
        // used to show cannot land on the row after it is reused.
        mcpVars.imageLoader.cancelDisplayTask(((GroupViewHolder) holder).artworkView);
        super.onViewRecycled(holder);


    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final GroupViewHolder groupHolder = (GroupViewHolder) holder;

        final JSONObject group = data.optJSONObject(position);

        ((ViewGroup) groupHolder.itemView).getChildAt(0).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Writes the fragment's selection fields before the long press is handled further;
                // returning false leaves the event unconsumed, so the view's default long-press
                // handling still runs and can read these fields.
                fragment.selected = group;
                fragment.selectedIndex = position;
                return false;
            }
        });

        ((ViewGroup) groupHolder.itemView).getChildAt(0).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the holder's current adapter position at click time, not the captured bind
                // position, so a row that moved after binding still expands itself. Only one row
                // is expanded at a time, and the previously expanded row is rebound so it
                // collapses.
                int previous = mSelected;
                mSelected = groupHolder.getPosition();
                if (previous != -1 && previous != mSelected)
                    notifyItemChanged(previous);
                notifyItemChanged(mSelected);
            }
        });

        groupHolder.playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null second argument plays the group, while the enqueue button passes "1";
                // both then collapse the row, rebinding the position captured at bind time.
                fragment.playAll(group, null);
                mSelected = -1;
                notifyItemChanged(position);
            }
        });

        groupHolder.enqueueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.playAll(group, "1");
                mSelected = -1;
                notifyItemChanged(position);
            }
        });

        groupHolder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openInfo(group);
            }
        });

        groupHolder.membersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.browseMembers(group);
            }
        });
        groupHolder.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses the row after asking the fragment to join or leave; the joined icon
                // and button colour update only when the row is rebound from the membership data
                // in Luser.
                fragment.toggleJoin(group);
                mSelected = -1;
                notifyItemChanged(position);
            }
        });
        try {
            // getString throws when artwork_url or name is missing, which jumps to the catch below
            // and skips every later step, leaving those views as a previous bind left them.
            final String artwork_url = group.getString("artwork_url");
            mcpVars.imageLoader.displayImage(artwork_url, groupHolder.artworkView);

            JSONObject creatorObject = group.optJSONObject("creator");
            String creator = "";
            // The title is parsed as HTML, so the username is wrapped in a small tag: name "Jazz"
            // with creator "someone" becomes "Jazz<small> by someone</small>".
            if (creatorObject != null)
                creator += "<small> by " + creatorObject.getString("username") + "</small>";

            final String group_title = group.getString("name") + creator;

            groupHolder.titleView.setText(Html.fromHtml(group_title));

            // With a description the title is held to one line so the two fit together; without
            // one the description is removed and the title may take two lines.
            if (group.optString("short_description", "").length() > 0) {
                groupHolder.titleView.setMaxLines(1);
                groupHolder.descriptionView.setVisibility(View.VISIBLE);
                groupHolder.descriptionView.setText(group.optString("short_description", ""));
            } else {
                groupHolder.descriptionView.setVisibility(View.GONE);
                groupHolder.titleView.setMaxLines(2);
            }

            // The joined icon needs both a login and the group's id, read with optString as a
            // string, in the user's group list.
            if (Luser.isLoggedIn() && Luser.getGroups().contains(group.optString("id"))) {
                groupHolder.joinedIconView.setVisibility(View.VISIBLE);
            } else {
                groupHolder.joinedIconView.setVisibility(View.GONE);
            }

            // Rebinding every row decides this from mSelected, which is how the notifyItemChanged
            // calls in the click listeners expand and collapse rows.
            groupHolder.playButtonsLayout.setVisibility(mSelected == position ? View.VISIBLE : View.GONE);

            if (mSelected == position) {
                // Only the expanded row colours the join button's first child: the theme's vibrant
                // colour (the isHoloDark flag inverted) when joined, otherwise the title's default
                // text colour.
                if (Luser.isLoggedIn() && Luser.getGroups().contains(group.optString("id"))) {
                    ((TextView) ((ViewGroup) groupHolder.joinButton).getChildAt(0)).setTextColor(Utils.getFullVibrantColor(mcpVars.isHoloDark ? false : true));
                } else {
                    ((TextView) ((ViewGroup) groupHolder.joinButton).getChildAt(0)).setTextColor(groupHolder.titleView.getTextColors().getDefaultColor());
                }
            }

            // Missing counts fall back to 0 before formatting.
            groupHolder.trackCountView.setText(Utils.formatNumber(group.optInt("track_count", 0)));
            groupHolder.memberCountView.setText(Utils.formatNumber(group.optInt("members_count", 0)));
            groupHolder.contributorCountView.setText(Utils.formatNumber(group.optInt("contributors_count", 0)));

            // With the advanced menu on, the join and members buttons appear and the second child
            // of the play, enqueue and info buttons is hidden; with it off the reverse.
            groupHolder.joinButton.setVisibility(mcpVars.showAdvancedMenu ? View.VISIBLE : View.GONE);
            groupHolder.membersButton.setVisibility(mcpVars.showAdvancedMenu ? View.VISIBLE : View.GONE);
            ((ViewGroup) groupHolder.playAllButton).getChildAt(1).setVisibility(mcpVars.showAdvancedMenu ? View.GONE : View.VISIBLE);
            ((ViewGroup) groupHolder.enqueueButton).getChildAt(1).setVisibility(mcpVars.showAdvancedMenu ? View.GONE : View.VISIBLE);
            ((ViewGroup) groupHolder.infoButton).getChildAt(1).setVisibility(mcpVars.showAdvancedMenu ? View.GONE : View.VISIBLE);

        } catch (Exception e) {
            // Binding errors are only printed, so a malformed group leaves a partly bound row
            // rather than stopping the list.
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        return data.length();
    }

    /**
     * Replaces the array reference with the one Utils.remove returns and does not notify the
     * RecyclerView; callers must do that.
     */
    public void remove(int index) {
        data = Utils.remove(data, index);
    }

    /**
     * Looks up every child view once per inflated row so each later bind can reuse the references.
     */
    static class GroupViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView descriptionView;
        public final ImageView artworkView;
        public final ImageView joinedIconView;
        public final TextView trackCountView;
        public final TextView memberCountView;
        public final TextView contributorCountView;
        public final View joinButton;
        public final View infoButton;
        public final View playAllButton;
        public final View enqueueButton;
        public final View membersButton;
        public final View playButtonsLayout;


        public GroupViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.textUserTitle);
            descriptionView = (TextView) view.findViewById(R.id.textDescr);
            artworkView = (ImageView) view.findViewById(R.id.paraImg);
            joinedIconView = (ImageView) view.findViewById(R.id.imgJoined);
            trackCountView = (TextView) view.findViewById(R.id.textUserTracks);
            memberCountView = (TextView) view.findViewById(R.id.textUserFollowing);
            contributorCountView = (TextView) view.findViewById(R.id.textUserFollowers);
            joinButton = view.findViewById(R.id.btnJoin);
            infoButton = view.findViewById(R.id.btnInfo);
            playAllButton = view.findViewById(R.id.btnPlayAll);
            enqueueButton = view.findViewById(R.id.btnEnqueue);
            membersButton = view.findViewById(R.id.btnMembers);
            playButtonsLayout = view.findViewById(R.id.llPlayButtons);
        }

    }

}
