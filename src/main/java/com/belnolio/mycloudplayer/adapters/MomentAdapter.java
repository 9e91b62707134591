/*
 * Binds a list of track JSON objects to item_track rows, each showing the track's title, author
 * and artwork. A row also shows an extra line built from the moment stored under the track's
 * "activity" key. insert and remove change the list in place, so callers must call
 * notifyDataSetChanged afterwards.
 */
package com.belnolio.mycloudplayer.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Google+ moments list: tracks, each with the moment under "activity" {id, title, timestamp,
 * type}; the row shows the track with the moment's type and age.
 */
public class MomentAdapter extends BaseAdapter {
    private final SlidingMenuActivity activity;
    private final LayoutInflater inflater;
    public ArrayList<JSONObject> data;

    public MomentAdapter(SlidingMenuActivity a, ArrayList<JSONObject> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list is shown as zero rows rather than failing.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id no longer names the same track after an insert or a
        // removal.
        return position;
    }

    public void insert(JSONObject item) {
        data.add(item);
    }

    public void remove(int position) {
        data.remove(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view below is set on each call, including hidden ones.
        // Otherwise a row could keep text or visibility from an earlier track.
        View vi = convertView != null ? convertView : inflater.inflate(R.layout.item_track, parent, false);
        JSONObject track = data.get(position);
        JSONObject moment = track.optJSONObject("activity");
        ((TextView) vi.findViewById(R.id.textTitle)).setText(Sc.getTrackTitleText(track));
        ((TextView) vi.findViewById(R.id.textAuthor)).setText(Sc.getUserDisplayText(track));
        vi.findViewById(R.id.llStats).setVisibility(View.GONE);
        TextView act = (TextView) vi.findViewById(R.id.textActivity);
        if (moment != null) {
            Date when = Utils.parseDate(moment.optString("timestamp"));
            // For example, type "like" with a timestamp one hour old reads "like · 1 hour ago". An
            // unparseable timestamp leaves only the type.
            act.setText(moment.optString("type")
                    + (when != null ? " · " + DateUtils.getRelativeTimeSpanString(when.getTime()) : ""));
            act.setVisibility(View.VISIBLE);
        } else {
            act.setVisibility(View.GONE);
        }
        ImageView art = (ImageView) vi.findViewById(R.id.paraImg);
        String url = Sc.GetArtworkUrl(track, "");
        if (url.length() > 0) {
            Picasso.with(activity).load(url).into(art);
        } else {
            // Clears the artwork left over from a recycled row's earlier track.
            art.setImageDrawable(null);
        }
        return vi;
    }
}
