/*
 * Binds a JSONArray of playlist JSON objects to ListView rows, inflating item_track views and
 * keeping their child views in a ViewHolder stored as the row tag. getView reads fields from each
 * object: title, sharing, user, genre, duration, ids or track_count, likes_count, reposts_count
 * and artwork. For each optional field it shows or hides the matching view, so a recycled row does
 * not keep another item's count or duration. The array is held by reference, and remove replaces
 * it with the result of Utils.remove.
 */
package com.belnolio.mycloudplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Utils;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistAdapter extends BaseAdapter {

    public final Activity activity;
    public JSONArray data;
    /**
     * Static, so every new adapter overwrites it with the inflater of its own activity, and all
     * instances share the latest one.
     */
    public static LayoutInflater inflater;

    public PlaylistAdapter(Activity a, JSONArray d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.length();
    }

    public Object getItem(int position) {
        return data.optJSONObject(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so ids shift when remove drops an earlier element.
        return position;
    }

    public void remove(int index) {
        // Only swaps the array. The list does not redraw until the caller calls
        // notifyDataSetChanged.
        data = Utils.remove(data,index);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Only fresh rows are inflated and searched for children. Recycled rows reuse the holder
        // taken from their tag below.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.item_track, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.titleText = (TextView) vi.findViewById(R.id.textTitle);
            holder.authorText = (TextView) vi.findViewById(R.id.textAuthor);
            holder.genreText = (TextView) vi.findViewById(R.id.textActivity);
            holder.durationText = (TextView) vi.findViewById(R.id.textTrDuration);
            holder.repostsText = (TextView) vi.findViewById(R.id.textTrReposts);
            holder.favsText = (TextView) vi.findViewById(R.id.textTrFavs);
            holder.playsText = (TextView) vi.findViewById(R.id.textTrPlays);
            holder.artworkImage = (ImageView) vi.findViewById(R.id.paraImg);
            vi.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) vi.getTag();
        JSONObject item;
        try {
            item = data.getJSONObject(position);
            int i;
            // getString throws JSONException when "title" is missing. The catch then skips every
            // later step, so the row keeps whatever a recycled view last showed.
            String title = item.getString("title");

            // Private items get an orange, doubly shrunk label before the title as HTML markup,
            // which Html.fromHtml renders when the title is set.
            String privatePrefix = item.optString("sharing").equals("private") ? "<font color='#ff8800'><small><small>" + activity.getString(R.string.private_track) + "</small></small></font> " : "";
            title = privatePrefix + title;

            String author = "";
            if (item.has("user")) {
                author = item.getJSONObject("user").getString("username");
            }


            String genre = "";
            // Genre counts as present only when it is neither the literal text "null" nor empty.
            if (item.has("genre") && !item.optString("genre").equals("null") && !(item.optString("genre").equals(""))) {
                genre = item.optString("genre");
            }
            holder.titleText.setText(Html.fromHtml(title));
            holder.authorText.setText(Html.fromHtml(author));

            holder.authorText.setVisibility(View.VISIBLE);
            // Genre is shown when present and hidden otherwise.
            if (genre.length() > 0) {
                holder.titleText.setSingleLine();
                holder.genreText.setText(genre);
                holder.genreText.setVisibility(View.VISIBLE);
            } else {
                holder.genreText.setVisibility(View.GONE);
            }

            // A duration of "-1" means unknown and hides the duration view.
            if (item.has("duration") && !item.getString("duration").equals("-1")) {
                String duration = Utils.milliSecondsToTimer(item.getInt("duration"));
                holder.durationText.setText(duration);
                holder.durationText.setVisibility(View.VISIBLE);
            } else
                holder.durationText.setVisibility(View.GONE);

            // Track count comes from "ids" when present. A leading "#" gives -1, a leading "[" is
            // parsed as a JSON array, and anything else is split on commas, so "5,9,12" gives 3.
            // An empty string still gives 1 because split returns one empty element. Without
            // "ids", track_count is used, defaulting to 0.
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
            // Zero, negative or unparseable counts hide the view.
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
                // The favorite icon is filled only for a logged-in user whose favorite sets
                // contain this id. getString("id") throws when "id" is absent, which skips the
                // reposts and artwork steps.
                if (Luser.isLoggedIn() && Luser.getFavoriteSets().contains(item.getString("id"))) {
                    holder.favsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_on_item, 0, 0, 0);
                } else {
                    holder.favsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_item, 0, 0, 0);
                }
            } else {
                holder.favsText.setVisibility(View.GONE);
            }
            if (item.has("reposts_count")) {
                holder.repostsText.setText(item.optString("reposts_count"));
                holder.repostsText.setVisibility(View.VISIBLE);
            } else {
                holder.repostsText.setVisibility(View.GONE);
            }
            // Without "artwork" any pending load is cancelled and the default image is shown.
            if (item.has("artwork")) {
                // Picasso replaces any earlier request for the same ImageView, so a recycled row
                // does not end up with stale artwork.
                Picasso.with(activity).load(item.getString("artwork")).into(holder.artworkImage);
            } else {
                Picasso.with(activity).cancelRequest(holder.artworkImage);
                holder.artworkImage.setImageResource(R.drawable.default_artwork);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vi;
    }


    /**
     * Plain holder for the looked-up child views, created once per inflated row and attached as
     * its tag.
     */
    static class ViewHolder {
        public ImageView artworkImage;
        public TextView titleText;
        public TextView authorText;
        public TextView genreText;
        public TextView durationText;
        public TextView repostsText;
        public TextView favsText;
        public TextView playsText;

        public ViewHolder() {}
    }
}
