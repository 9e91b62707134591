/*
 * Binds a list of station JSON objects, each with a nested "track" object, to item_station rows,
 * using a tag-held ViewHolder for recycled rows. When the station has a usable "stitle", that
 * becomes the heading, the track title and uploader drop to a one-line description, and the
 * station artwork and right image are shown. Otherwise the track title is the heading. The row
 * whose track id matches mcpVars.getCurrentTrackId gets a faint tint of the vibrant color, and
 * every other row has its background cleared. Duration, genre, start time, play count and artwork
 * follow.
 */
package com.belnolio.mycloudplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class StationAdapter extends BaseAdapter {

    public final Activity activity;
    public ArrayList<JSONObject> data;
    /**
     * Static and shared, so each new adapter replaces it with the inflater of its own activity.
     */
    public static LayoutInflater inflater;

    public StationAdapter(Activity a, ArrayList<JSONObject> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // The id equals the position, not any station id.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.item_station, parent, false);
            StationAdapter.ViewHolder holder = new StationAdapter.ViewHolder();
            holder.titleText = (TextView) vi.findViewById(R.id.textTitle);
            holder.durationText = (TextView) vi.findViewById(R.id.textTrDuration);
            holder.descriptionText = (TextView) vi.findViewById(R.id.textDescr);
            holder.tracksPlayedText = (TextView) vi.findViewById(R.id.textTracksPlayed);
            holder.genreText = (TextView) vi.findViewById(R.id.textGenre);
            holder.infoBottomText = (TextView) vi.findViewById(R.id.textInfoBottom);
            holder.artworkImage = (ImageView) vi.findViewById(R.id.paraImg);
            holder.rightImage = (ImageView) vi.findViewById(R.id.ivRight);
            vi.setTag(holder);
        }
        StationAdapter.ViewHolder holder = (StationAdapter.ViewHolder) vi.getTag();
        JSONObject item;
        try {
            JSONObject station=data.get(position);
            // getJSONObject throws when "track" is missing. The catch below then returns the row
            // unchanged.
            item=station.getJSONObject("track");
            // The title is HTML with the uploader in small text; a missing "user" leaves the
            // uploader out.
            JSONObject user = item.optJSONObject("user");
            String title = item.getString("title")+(user != null ? " <small>by "+user.optString("username")+"</small>" : "");

            // "stitle" counts only when present and not the literal text "null".
            if((station.has("stitle") && !station.optString("stitle").equals("null"))) {
                holder.titleText.setText(station.optString("stitle"));
                holder.descriptionText.setMaxLines(1);
                holder.descriptionText.setText(Html.fromHtml(title));
                holder.descriptionText.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setText(Html.fromHtml(title));
                holder.descriptionText.setVisibility(View.GONE);
                holder.descriptionText.setMaxLines(2);
            }

            // check if this track is currently playing/loaded
            if(item.optString("id", "1").equals(mcpVars.getCurrentTrackId())) {
                float[] hsv = new float[3];

                // tint the background with the vibrant color at low alpha
                int oldColor = Utils.getVibrantColor(activity);

                Color.colorToHSV(oldColor, hsv);

                // Keeps hue, saturation and value and sets alpha to 30 of 255, about 12% opacity.
                int myColor = Color.HSVToColor(30, hsv);
                vi.setBackgroundColor(myColor);
            }
            else {
                // setBackground exists only from API 16, so older versions use
                // setBackgroundDrawable. Clearing removes a tint a recycled row may still carry.
                if (Build.VERSION.SDK_INT < 16) {
                    vi.setBackgroundDrawable(null);
                } else {
                    vi.setBackground(null);
                }
            }

            // getInt throws when "duration" is missing or not numeric, which skips every later
            // step.
            holder.durationText.setText(Utils.milliSecondsToTimer(item.getInt("duration")));
            holder.durationText.setVisibility(View.VISIBLE);


            // An absent "genre" reads as "null" and clears the genre text.
            if(!item.optString("genre", "null").equals("null")) {
                holder.genreText.setText(item.optString("genre", "null"));
            }
            else {
                holder.genreText.setText("");
            }

            try {
                // Shows a relative time span since the station started. A missing or unparseable
                // date blanks this line instead of stopping the bind.
                holder.infoBottomText.setText("station started "+DateUtils.getRelativeTimeSpanString(Utils.parseDate(station.getString("streamStarted")).getTime()));
            } catch (Exception e) {
                holder.infoBottomText.setText("");
            }
            // getString throws when "plays" is absent, which skips the artwork steps.
            holder.tracksPlayedText.setText(station.getString("plays") + " tracks played");

            // Every "large" in the URL becomes "badge". A literal "null" URL can fall back to the
            // avatar below.
            String url=item.getString("artwork_url").replace("large","badge");

            // fall back to the user's avatar when the track has no artwork
            if(url.equals("null") && user != null && user.has("avatar_url")) {
                url = user.getString("avatar_url");
            }

            Picasso.with(activity).load(url).into(holder.artworkImage);

            if((station.has("stitle") && !station.optString("stitle").equals("null")))
            {
                // The second load into the same ImageView replaces the earlier request, so titled
                // stations show the station artwork.
                Picasso.with(activity).load(station.getString("artwork")).into(holder.artworkImage);
                holder.rightImage.setVisibility(View.VISIBLE);
            }
            else{
                holder.rightImage.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return vi;
    }


    static class ViewHolder {
        public ImageView artworkImage;
        public ImageView rightImage;
        public TextView titleText;
        public TextView descriptionText;
        public TextView genreText;
        public TextView tracksPlayedText;
        public TextView durationText;
        public TextView infoBottomText;

        public ViewHolder() {}
    }
}
