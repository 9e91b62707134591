/*
 * Binds a JSONArray of activity entries to RecyclerView rows, each showing a title, HTML
 * description, relative age, activity icon and image. A single row at a time can be expanded to
 * show its action buttons. mSelected holds that row's position, with -1 meaning none, and row taps
 * change it and rebind the affected rows. Buttons in the expanded row call the hosting
 * SlidingMenuActivity to show tracks, likes, reposts or sets fragments, or ask the
 * ActivitiesFragment to show info. Button visibility depends on each entry's count fields and on
 * mcpVars.showAdvancedMenu.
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
import com.belnolio.mycloudplayer.fragmentsdata.ActivitiesFragment;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityAdapter extends RecyclerView.Adapter {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZZZ", Locale.getDefault());
    private final SlidingMenuActivity activity;
    /**
     * This field is static, so every adapter instance shares it, and each constructor overwrites
     * it. onCreateViewHolder relies on it being set before rows are created.
     */
    public static LayoutInflater inflater = null;
    public JSONArray data;
    /**
     * This field holds the position of the single expanded row, or -1 when none is expanded.
     */
    private int mSelected = -1;
    private final ActivitiesFragment fragment;

    public ActivityAdapter(SlidingMenuActivity a, ActivitiesFragment f, JSONArray d) {
        activity = a;
        data = d;
        fragment = f;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        ViewHolder holder = (ViewHolder) holder1;
        final JSONObject jo = data.optJSONObject(position);
        ViewGroup vg = (ViewGroup) holder.itemView;
        // Listeners are attached again on every bind, so they capture this row's jo and holder
        // after the view is recycled.
        vg.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row opened before is refreshed as well, so only the tapped row shows its
                // buttons.
                int previous = mSelected;
                // Tapping an already expanded row keeps it selected and only rebinds it. There is
                // no collapse toggle here.
                mSelected = holder.getPosition();
                if (previous != -1 && previous != mSelected) notifyItemChanged(previous);
                notifyItemChanged(mSelected);
            }
        });
        holder.tracksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After navigating, the row is collapsed by clearing mSelected and rebinding it.
                // The favourites button does the same, while reposts and playlists leave the row
                // expanded.
                activity.showFragment(activity.getTracksFragment(view, jo.optString("username") + " " + activity.getString(R.string.tracks), "tracks", jo.optString("id"), jo.optString("username")));
                mSelected = -1;
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
        holder.favsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(activity.getLikesFragment(view, jo));
                mSelected = -1;
                notifyItemChanged(holder.getAdapterPosition());

            }
        });
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This reads the entry at the holder's current adapter position at click time, not
                // the jo captured at bind.
                fragment.showInfo(data.optJSONObject(holder.getAdapterPosition()));
            }
        });
        holder.repostsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(activity.getTracksFragment(view, activity.getString(R.string.reposts), "reposts", jo.optString("id"), jo.optString("username")));
            }
        });
        holder.playlistsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(activity.getSetsFragment(view, "sets", jo.optString("permalink"), jo.optString("id"), jo.optString("username")));
            }
        });
        // Any exception while filling the row is printed, and the fields after the failing step
        // keep whatever the recycled view last showed.
        try {
            holder.userText.setText(jo.optString("title"));
            holder.messageText.setText(Html.fromHtml(jo.optString("descr")));
            Date sdate = Utils.parseDate(jo.optString("timestamp"));
            // The age is shown relative to now, such as "5 minutes ago", from the parsed
            // timestamp.
            CharSequence ageStr = DateUtils.getRelativeTimeSpanString(sdate.getTime());
            holder.activityText.setText(ageStr);
            holder.activityText.setVisibility(View.VISIBLE);
            if (jo.has("activity")) {
                // "comment" and "reply" share one icon. Any other value clears the icon.
                switch (jo.getString("activity")) {
                    case "repost":
                        holder.activityText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reposts_item, 0, 0, 0);
                        break;
                    case "follow":
                        holder.activityText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_followers_item, 0, 0, 0);
                        break;
                    case "favorite":
                        holder.activityText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_item, 0, 0, 0);
                        break;
                    case "comment":
                    case "reply":
                        holder.activityText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_comments_item, 0, 0, 0);
                        break;
                    default:
                        holder.activityText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
            Picasso.with(activity).load(jo.optString("img")).into(holder.paraImage);
            // The buttons layout is visible only for the row equal to mSelected. For example, with
            // mSelected = 3, only position 3 shows it.
            holder.playButtonsLayout.setVisibility(mSelected == position ? View.VISIBLE : View.GONE);
            if (mSelected == position) {
                // The tracks and favourites buttons are hidden when their count is missing or 0.
                holder.tracksButton.setVisibility(jo.optInt("track_count", 0) == 0 ? View.GONE : View.VISIBLE);
                holder.favsButton.setVisibility(jo.optInt("likes_count", 0) == 0 ? View.GONE : View.VISIBLE);
                // Reposts and playlists need both the advanced menu and a positive count.
                holder.repostsButton.setVisibility(mcpVars.showAdvancedMenu && jo.optInt("reposts_count", 0) > 0 ? View.VISIBLE : View.GONE);
                holder.playlistsButton.setVisibility(mcpVars.showAdvancedMenu && jo.optInt("playlist_count", 0) > 0 ? View.VISIBLE : View.GONE);
                ((ViewGroup) holder.tracksButton).getChildAt(1).setVisibility(mcpVars.showAdvancedMenu ? View.GONE : View.VISIBLE);
                ((ViewGroup) holder.favsButton).getChildAt(1).setVisibility(mcpVars.showAdvancedMenu ? View.GONE : View.VISIBLE);
                ((ViewGroup) holder.infoButton).getChildAt(1).setVisibility(mcpVars.showAdvancedMenu ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same item_comment layout, whatever the viewType.
        View v = inflater.inflate(R.layout.item_comment, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Looks up each row's views once, when the row is created, so binding can reuse them without
     * searching again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView userText;
        public final TextView messageText;
        public final TextView activityText;
        public final ImageView paraImage;
        public final View tracksButton, infoButton, repostsButton, playlistsButton;
        public final View favsButton;
        public final View playButtonsLayout;

        public ViewHolder(View vi) {
            super(vi);
            userText = (TextView) vi.findViewById(R.id.textUser);
            messageText = (TextView) vi.findViewById(R.id.textMessage);
            activityText = (TextView) vi.findViewById(R.id.textActivity);
            paraImage = (ImageView) vi.findViewById(R.id.paraImg);
            tracksButton = vi.findViewById(R.id.btnTracks);
            favsButton = vi.findViewById(R.id.btnFavs);
            infoButton = vi.findViewById(R.id.btnInfo);
            repostsButton = vi.findViewById(R.id.btnReposts);
            playlistsButton = vi.findViewById(R.id.btnPlaylists);
            playButtonsLayout = vi.findViewById(R.id.llPlayButtons);
        }
    }

    @Override
    public int getItemCount() {
        // data must not be null, since its length is the item count.
        return data.length();
    }
}
